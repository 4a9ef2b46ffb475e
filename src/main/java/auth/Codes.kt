/*
 * Holds an action code's result and a tenant ID carried with its settings.
 */
package auth

/** The outcome of checking an action code. */
class CodeResult(val code: String?)

class CodeSettingsBuilder

/** Settings sent with an action code. */
class CodeSettings(builder: CodeSettingsBuilder) {
    var tenantId: String? = null
}
