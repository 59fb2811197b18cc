/*
 * Builds the installation-switcher drawer and the helper that acts on a row chosen from it.
 * InstallationSwitcherPanel narrows the given rows by a search query, splits them into favourites,
 * recents and the rest by InstallationPreferences.keyOf, and shows each one through SwitcherRow in
 * a scrolling list. Taps on a row and on its star are handed back through callbacks.
 * adoptInstallationChoice is a suspend function, so it must run in a coroutine: it pairs the row
 * on VRM when an auth is present, saves the row's portal id in the store, and returns the row's
 * identifiers.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galteBex.gxDisplay.ui.theme.VictronRowSpacer
import com.galteBex.gxDisplay.ui.theme.VictronSectionHeader
import com.galteBex.gxDisplay.ui.theme.VictronTextField
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens

/**
 * Adopts the row's installation on VRM when signed in and the row is on VRM, stores its
 * portal id, and returns serial, IP address and portal id.
 */
suspend fun adoptInstallationChoice(
    store: VrmStore,
    registry: DeviceRegistry,
    row: DiscoveredDevice,
): Triple<String, String, String> {
    // A null auth means no VRM adoption happens at all, but the portal id is still saved and the
    // triple is still returned.
    store.auth()?.let { auth ->
        if (row.onVrm) {
            // This is reached only when auth is non-null and the row is flagged onVrm; the
            // installation is built from the row's own idSite, siteName and portalId.
            VrmPairing.adopt(
                store = store, auth = auth,
                installation = VrmInstallation(row.idSite, row.siteName, row.portalId),
                registry = registry,
            )
        }
    }
    // An empty portal id leaves the stored one as it was, while the returned triple still carries
    // the empty string.
    if (row.portalId.isNotEmpty()) store.portalId = row.portalId
    // The order is serial, IP address, portal id.
    return Triple(row.serial, row.ipAddress, row.portalId)
}

/**
 * "Installation" drawer: title, search field and a scrolling list grouped into
 * favourites, recents and all other installations.
 */
@Composable
fun InstallationSwitcherPanel(
    rows: List<DiscoveredDevice>,
    favourites: Set<String>,
    recents: List<String>,
    busy: Boolean,
    searching: Boolean,
    currentKey: String,
    onSelect: (DiscoveredDevice) -> Unit,
    onToggleFavourite: (DiscoveredDevice) -> Unit,
    onClose: () -> Unit,
) {
    // The query is kept across recompositions but starts empty again each time the panel enters
    // composition.
    var query by remember { mutableStateOf("") }
    val colors = victronColors

    // This is recomputed only when rows or query change. A blank query such as "  " keeps every
    // row. Otherwise the match is a case-insensitive substring test on title or identity after
    // trimming, so "  Boat " becomes "boat" and matches "My Boat".
    val filtered = remember(rows, query) {
        if (query.isBlank()) rows else {
            val q = query.trim().lowercase()
            rows.filter { d ->
                d.title().lowercase().contains(q) || d.identity().lowercase().contains(q)
            }
        }
    }
    // Favourites first, then recents in recent order, then the rest; empty groups are dropped.
    val grouped = remember(filtered, favourites, recents) {
        val favs = filtered.filter { InstallationPreferences.keyOf(it) in favourites }
        val others = filtered.filter { InstallationPreferences.keyOf(it) !in favourites }
        // Recents exclude favourites and follow their order in recents: with recents = [b, a] and
        // neither a favourite, b is listed before a.
        val recentGroup = others.filter { InstallationPreferences.keyOf(it) in recents }
            .sortedBy { recents.indexOf(InstallationPreferences.keyOf(it)) }
        // A row goes here only when its key is in neither favourites nor recents, so each filtered
        // row lands in exactly one group.
        val allGroup = filtered.filter {
            val key = InstallationPreferences.keyOf(it)
            key !in favourites && key !in recents
        }
        // Empty groups are removed, so no header appears without rows, and grouped is empty when
        // nothing matched.
        listOf(
            "FAVOURITES" to favs,
            "RECENT" to recentGroup,
            "ALL INSTALLATIONS" to allGroup,
        ).filter { it.second.isNotEmpty() }
    }

    // The drawer has a fixed 380dp width and takes the full height.
    Column(
        modifier = Modifier.fillMaxHeight().width(380.dp).background(colors.pageBackground)
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(16.dp))

        // Header: title, spinner while busy or searching, close button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Installation",
                color = colors.fontPrimary,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )

            // The spinner stays on while either flag is true, and it sits before the close button.
            if (searching || busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp), color = colors.button, strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(12.dp))
            }

            Box(
                modifier = Modifier.size(victronDimens.closeButtonSize)
                    .background(colors.closeButtonBackground, CircleShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "CLOSE",
                    tint = colors.closeButtonForeground,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        VictronTextField(value = query, onValueChange = { query = it }, placeholder = "Search")
        Spacer(Modifier.height(12.dp))

        // The message depends on searching: while a search runs, an empty list reads as still
        // loading, not as no results.
        if (grouped.isEmpty()) {
            Text(
                if (searching) "Looking for installations." else "Nothing found.",
                color = colors.fontSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Only the list scrolls beneath the header and search field.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Each group adds a header keyed by its heading and then its rows keyed by keyOf.
            // LazyColumn needs every key to be unique across the whole list.
            grouped.forEach { (heading, devices) ->
                item(key = "head-$heading") { VictronSectionHeader(heading) }
                items(devices.size, key = { InstallationPreferences.keyOf(devices[it]) }) { i ->
                    val d = devices[i]
                    // Row selection is blocked while busy, but the star button takes no enabled
                    // flag and stays usable.
                    SwitcherRow(
                        device = d,
                        favourite = InstallationPreferences.keyOf(d) in favourites,
                        current = InstallationPreferences.keyOf(d) == currentKey,
                        enabled = !busy,
                        onSelect = { onSelect(d) },
                        onToggleFavourite = { onToggleFavourite(d) },
                    )
                    // A spacer follows every row, including the last one in a group.
                    VictronRowSpacer()
                }
            }
        }
    }
}

/** One list row: title, reach line and favourite toggle. */
@Composable
internal fun SwitcherRow(
    device: DiscoveredDevice,
    favourite: Boolean,
    current: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    onToggleFavourite: () -> Unit,
) {
    val colors = victronColors
    // Padding comes after clickable, so the whole rounded background, padding included, responds
    // to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(colors.listItemBackground, RoundedCornerShape(victronDimens.listItemRadius))
            .clickable(enabled = enabled, onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the width left over after the star button, so long titles are
        // cut with an ellipsis and do not push the star out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                device.title(),
                color = colors.fontPrimary,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val line = device.reach()
            // The current installation gets a "showing now" prefix and the button colour; other
            // rows show only the reach line.
            Text(
                if (current) "showing now  ·  $line" else line,
                color = if (current) colors.button else colors.fontSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onToggleFavourite) {
            // The star icon is filled for a favourite and outlined otherwise, and the description
            // names the action a tap will take.
            val res = if (favourite) R.drawable.ic_star else R.drawable.ic_star_outline
            Icon(
                painter = painterResource(res),
                contentDescription = if (favourite) "Remove from favourites" else "Add to favourites",
                tint = if (favourite) colors.button else colors.fontDisabled,
            )
        }
    }
}
