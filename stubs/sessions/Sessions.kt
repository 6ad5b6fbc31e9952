// Stand-in for the camera's capture-session callback wrapper and its compat calls.
package sessions

import android.hardware.camera2.CameraCaptureSession
import android.view.Surface

/** Wraps the app's session [callback]. */
class SessionStateCallback(@JvmField val callback: CameraCaptureSession.StateCallback)

object SessionCallbackCompat {
  fun onSurfacePrepared(callback: CameraCaptureSession.StateCallback, session: CameraCaptureSession?, surface: Surface?) {
    callback.onSurfacePrepared(session!!, surface!!)
  }
}
