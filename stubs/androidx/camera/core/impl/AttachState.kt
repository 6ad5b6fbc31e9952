// Stand-in for the camera library's use-case configs and attach info.
package androidx.camera.core.impl

/** A use case's session config. */
class SessionConfig

/** A use case's own config. */
class UseCaseConfig

/** Attach info of one use case: its configs, and whether it is attached and active. */
class UseCaseAttachInfo(@JvmField val sessionConfig: SessionConfig?, @JvmField val useCaseConfig: UseCaseConfig?) {
  @JvmField var attached = false
  @JvmField var active = false
}

/** Collects the session configs given to [add], in order. */
class ValidatingBuilder {
  @JvmField val configs = ArrayList<SessionConfig?>()

  fun add(config: SessionConfig?) {
    configs.add(config)
  }
}
