// Stand-in for a signed-in Firebase Auth user.
package authimpl

import authmodel.TokenResult

/** A user of the app named [appName]; [token] is the ID token last issued to it. */
class AuthUserImpl(@JvmField val appName: String, @JvmField val uid: String) {
  @JvmField var token: TokenResult? = null
}
