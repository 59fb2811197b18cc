/*
 * Flips a shared Boolean screen state on each call, so two calls restore the original value.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

/** Shows or hides the details. */
internal class DetailsToggle(private val showDetails: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = toggle()

    private fun toggle() {
        showDetails.value = !showDetails.value
    }
}
