/*
 * Lets the UI end the setup activity with an OK result.
 */
package com.galteBex.gxDisplay

internal class FinishAction(
    private val activity: VrmSetupActivity,
) : () -> Unit {
    override fun invoke() {
        activity.finishWithResult()
    }
}
