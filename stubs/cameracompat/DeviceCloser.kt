// Stand-in for the camera compat layer's device close.
package cameracompat

import android.hardware.camera2.CameraDevice

object DeviceCloser {
  fun close(device: CameraDevice) {
    device.close()
  }
}
