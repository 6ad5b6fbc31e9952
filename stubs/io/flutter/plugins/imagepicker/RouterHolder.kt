// Stand-in for a (value, kind) holder: the keyboard channel's router, or the kind-24 adapter's handler.
package io.flutter.plugins.imagepicker

class RouterHolder(@JvmField var value: Any?, @JvmField val kind: Int)
