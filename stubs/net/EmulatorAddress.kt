// Stand-in for a backend emulator's address.
package net

/** Kind 1: the host and port a functions client sends its calls to. */
class EmulatorAddress(@JvmField val host: String?, @JvmField val port: Int, @JvmField val kind: Int)
