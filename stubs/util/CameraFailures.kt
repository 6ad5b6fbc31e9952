// Stand-in for the camera library's failures: camera access and camera initialization.
package util

class CameraAccessFailure(message: String?) : Exception(message)

class InitializationFailure(cause: Throwable?) : Exception(cause)
