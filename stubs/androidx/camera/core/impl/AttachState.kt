// Stand-in for the camera library's use-case configs and attach info.
package androidx.camera.core.impl

/** A use case's session config. */
class b0_2

/** A use case's own config. */
class j0_2

/** Attach info of one use case: session config [a], use-case config [b], attached [c], active [d]. */
class h0_2(@JvmField val a: b0_2?, @JvmField val b: j0_2?) {
  @JvmField var c = false
  @JvmField var d = false
}

/** Collects the session configs given to [a], in order. */
class a0_2 {
  @JvmField val configs = ArrayList<b0_2?>()

  fun a(config: b0_2?) {
    configs.add(config)
  }
}
