/*
 * Builds a text-change callback that writes each new value into the address state.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal fun getAddressChanged(address: MutableState<String>): (String) -> Unit = { newValue ->
    address.value = newValue
}
