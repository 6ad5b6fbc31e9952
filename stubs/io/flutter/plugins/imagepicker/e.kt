// Stand-in for a (b, kind) holder: the keyboard channel's router, or the kind-24 adapter's handler.
package io.flutter.plugins.imagepicker

class e(@JvmField var b: Any?, @JvmField val kind: Int)
