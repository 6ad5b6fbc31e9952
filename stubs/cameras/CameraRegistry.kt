// Stand-in for the device's cameras, read from Android's CameraManager.
package cameras

import android.hardware.camera2.CameraManager
import cameraimpl.CameraInstance
import util.CameraAccessFailure

class CameraRegistry(private val manager: CameraManager) {
  /** The ids the manager listed when this registry was made. */
  @JvmField val availableCameraIds = ArrayList(manager.cameraIdList.asList())

  /** The camera with [id]; one the manager no longer knows throws [CameraAccessFailure]. */
  fun getCamera(id: String?): CameraInstance {
    if (id !in manager.cameraIdList) throw CameraAccessFailure("Camera not found: $id")
    return CameraInstance()
  }
}
