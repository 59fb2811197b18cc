/*
 * Fills a lazy list with DeviceItem rows, handing the paired portal id, serial and IP and the
 * selection callback unchanged to every row.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier

import com.galteBex.gxDisplay.ui.theme.victronDimens

// One row per discovered device, each followed by the list item spacing.
internal fun LazyListScope.MdnsExplorerItemContent(
    items: List<DiscoveredDevice>,
    pairedPortalId: String,
    pairedSerial: String,
    pairedIp: String,
    onSelected: (DiscoveredDevice) -> Unit
) {
    // An empty list adds neither rows nor spacers. No key is given, so rows are identified by
    // position, and the spacer also follows the last row.
    items(items) { device ->
        DeviceItem(device, pairedPortalId, pairedSerial, pairedIp, onSelected)
        Spacer(Modifier.height(victronDimens.listItemSpacing))
    }
}
