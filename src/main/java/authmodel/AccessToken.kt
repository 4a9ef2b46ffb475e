package authmodel

/** An ID token and when it expires, in milliseconds since the epoch. */
class AccessToken(val token: String, val expirationTimestamp: Long)
