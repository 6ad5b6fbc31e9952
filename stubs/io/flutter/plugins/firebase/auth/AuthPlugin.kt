// Stand-in for the FlutterFire Auth plugin's messages, result callbacks and error.
package io.flutter.plugins.firebase.auth

import authimpl.AuthUserImpl
import com.google.firebase.auth.FirebaseAuth
import platform.PlatformApp

/** Success [a] or error [b] of a plugin call. */
interface q_2 {
  fun a(result: Any?)
  fun b(error: Throwable?)
}

/** Success [d] or error [b] of a plugin call. */
interface r_2 {
  fun d(result: Any?)
  fun b(error: Throwable?)
}

/** Names the app a call is for. */
class o_2(@JvmField val appName: String)

object k_2 {
  /** The current user of the app [app] names, or null. */
  @JvmStatic
  fun a(app: o_2): AuthUserImpl? = FirebaseAuth.getInstance(PlatformApp.getInstance(app.appName)).currentUser
}

/** An error sent to Flutter with its [code]. */
class FlutterError(@JvmField val code: String, message: String?) : RuntimeException(message)
