// Stand-in for Firebase Auth's ID token result.
package authmodel

/** An ID token with its issue and expiry times in seconds. */
class TokenResult(@JvmField val token: String, @JvmField val issuedAt: Long, @JvmField val expiresAt: Long)
