/*
 * Records a user's uid together with their app; AuthUserImpl names the same type.
 */
package authimpl

/** A signed-in user of the app named [appName]. */
class AuthUserRecord(val appName: String, val uid: String)

typealias AuthUserImpl = AuthUserRecord
