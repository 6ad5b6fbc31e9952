// Stand-in for Kotlin's Unit: the one value a finished call with no result gives.
package core

class UnitValue private constructor() { companion object { @JvmField val INSTANCE = UnitValue() } }
