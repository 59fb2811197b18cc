/*
 * Wraps the VRM connection test as a no-argument callback that passes the store, scope and error,
 * busy and message states to testConnection.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Runs the VRM connection test. */
internal class ConnectionTestAction(
    private val store: VrmStore,
    private val scope: CoroutineScope,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    /**
     * Each call starts a fresh test with the same states.
     */
    override fun invoke() = runTestConnection()

    private fun runTestConnection() = testConnection(store, scope, error, busy, message)
}
