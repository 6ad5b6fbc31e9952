// Stand-in for the Firebase Auth sign-in service: one per app, issuing ID tokens for its current user.
package com.google.firebase.auth

import authimpl.AuthUserImpl
import authmodel.TokenResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import platform.PlatformApp

class FirebaseAuth private constructor() {
  @JvmField var currentUser: AuthUserImpl? = null
  private var issued = 0

  /** The user's ID token: the one it holds until [forceRefresh], then a new one valid for an hour. */
  @Synchronized
  fun getAccessToken(user: AuthUserImpl, forceRefresh: Boolean): Task<TokenResult> {
    var token = user.token
    // Expired tokens come back unrefreshed here, unlike Firebase Auth.
    if (token == null || forceRefresh) {
      val now = System.currentTimeMillis() / 1000
      token = TokenResult(user.appName + "." + user.uid + "." + now + "." + ++issued, now, now + 3600)
      user.token = token
    }
    return Tasks.forResult(token)
  }

  companion object {
    private val instances = HashMap<PlatformApp, FirebaseAuth>()

    @JvmStatic
    fun getInstance(app: PlatformApp) = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
  }
}
