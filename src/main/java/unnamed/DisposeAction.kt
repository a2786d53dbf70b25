/*
 * Notes in the extension's journal how the unknown-credential signal for a disposed passkey ended.
 */
package unnamed

class DisposeAction(
    private val extension: PasskeyExtension,
    private val credentialId: String,
    private val kind: Int,
) : ResultCallback<Any?, Any?> {
    override fun invoke(outcome: Any?): Any? {
        extension.context.log("dispose passkeys $credentialId: signalled unknown, $outcome")
        return Unit
    }
}
