// Stand-in for the camera implementation's state: one camera, its lifecycle and its sessions.
package cameraimpl

import android.hardware.camera2.CameraDevice

enum class LifecycleState { INITIALIZED, REOPENING, CLOSING, RELEASING }

/** A capture session that is being released. */
class SessionHandle

/** One device camera: its open device and the sessions still being released. */
class CameraInstance {
  @JvmField var state = LifecycleState.INITIALIZED
  @JvmField var errorCode = 0
  @JvmField var cameraDevice: CameraDevice? = null
  @JvmField val releasedSessions = LinkedHashSet<SessionHandle?>()

  /** True once no released session is still closing. */
  fun isSessionCloseComplete() = releasedSessions.isEmpty()
}
