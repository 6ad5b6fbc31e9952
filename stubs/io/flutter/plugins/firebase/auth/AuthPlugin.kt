// Stand-in for the FlutterFire Auth plugin's messages, result callbacks and error.
package io.flutter.plugins.firebase.auth

import authimpl.AuthUserImpl
import com.google.firebase.auth.FirebaseAuth
import platform.PlatformApp

/** Success or error of a plugin call. */
interface Result {
  fun success(result: Any?)
  fun error(error: Throwable?)
}

/** Success, possibly with null, or error of a plugin call. */
interface NullableResult {
  fun success(result: Any?)
  fun error(error: Throwable?)
}

/** Names the app a call is for. */
class AuthApp(@JvmField val appName: String)

object AuthPlugin {
  /** The current user of the app [app] names, or null. */
  @JvmStatic
  fun getCurrentUser(app: AuthApp): AuthUserImpl? = FirebaseAuth.getInstance(PlatformApp.getInstance(app.appName)).currentUser
}

/** An error sent to Flutter with its [code]. */
class FlutterError(@JvmField val code: String, message: String?) : RuntimeException(message)
