/*
 * Lists credential scopes, each with its own filename suffix.
 */
package win.lava.mod.auth

enum class AuthCredentialScope(val filenameSuffix: String) {
    PUBLIC(""),
    LOCAL("_local"),
}
