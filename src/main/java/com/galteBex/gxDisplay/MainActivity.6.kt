package com.galteBex.gxDisplay

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import com.galteBex.gxDisplay.ui.theme.VictronGroupSpacer
import com.galteBex.gxDisplay.ui.theme.VictronListRow
import com.galteBex.gxDisplay.ui.theme.VictronRowSpacer
import com.galteBex.gxDisplay.ui.theme.VictronSectionHeader
import com.galteBex.gxDisplay.ui.theme.VictronSwitchRow
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens

class MainActivity : ComponentActivity() {

    @Composable
    fun DrawerContent(
        onCloseDrawer: () -> Unit,
        onReloadWeb: () -> Unit,
        urlText: String,
        onUrlSubmit: (String) -> Unit,
        onChooseIp: () -> Unit,
        kioskHelper: KioskHelper,
        setKeepScreenOn: (Boolean) -> Unit,
        setAutorotate: (Boolean) -> Unit,
        setAutoUpdate: (Boolean) -> Unit,
        setBetaFeed: (Boolean) -> Unit,
        checkForUpdates: () -> Unit,
        isKeepScreenOnEnabled: () -> Boolean,
        isAutorotateEnabled: () -> Boolean,
        isAutoupdateEnabled: () -> Boolean,
        isBetaFeedEnabled: () -> Boolean,
        onShowBatteryChange: (Boolean) -> Unit,
        installationText: String,
        connectionText: String,
        themeMode: ThemeMode,
        onThemeModeChange: (ThemeMode) -> Unit,
        onVrm: Boolean,
        deviceText: String,
        deviceDetails: List<Pair<String, String>>
    ) {
        val configuration = LocalConfiguration.current
        // Worked widths: a 600dp screen gives 40% = 240dp, raised to 360dp; a 1280dp screen gives
        // 512dp; a 320dp screen would want 360dp but is capped at 90% = 288dp, so the cap wins on
        // narrow screens.
        val screenWidthDp = configuration.screenWidthDp.toFloat()
        // At least 360dp or 40% of the screen, but never more than 90% of it
        val drawerWidth = maxOf(360.dp, (0.4f * screenWidthDp).dp).coerceAtMost((0.9f * screenWidthDp).dp)
        val context = LocalContext.current
        val colors = victronColors
        var showFactoryReset by remember { mutableStateOf(false) }
        var showFactoryResetSecond by remember { mutableStateOf(false) }
        // These switch states read the stored settings only once, when the drawer first composes,
        // because remember has no keys. A change made elsewhere while the drawer stays composed is
        // not reflected here.
        var keepScreenOn by remember { mutableStateOf(isKeepScreenOnEnabled()) }
        var autorotate by remember { mutableStateOf(isAutorotateEnabled()) }
        var showBattery by remember { mutableStateOf(getShowBatteryPreference(context)) }
        var touchLock by remember { mutableStateOf(isTouchLockEnabled()) }
        var installationSwipe by remember { mutableStateOf(isInstallationSwipeEnabled()) }
        var autoUpdate by remember { mutableStateOf(isAutoupdateEnabled()) }
        var betaFeed by remember { mutableStateOf(isBetaFeedEnabled()) }
        var showDeviceDetails by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(drawerWidth)
                .background(colors.pageBackground)
                .padding(victronDimens.drawerMargin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Settings",
                    color = colors.fontPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f)
                )
                Box(
                    modifier = Modifier
                        .size(victronDimens.closeButtonSize)
                        .background(colors.closeButtonBackground, CircleShape)
                        .pointerInput(Unit) {
                            detectTapGestures { onCloseDrawer() }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "CLOSE MENU",
                        tint = colors.closeButtonForeground
                    )
                }
            }

            VictronSectionHeader("Connection")
            val connectionSubtitle = if (onVrm) "Showing VRM" else "Showing the local GX"
            VictronListRow(
                title = connectionSubtitle,
                subtitle = connectionText,
                onRowClick = remember(onCloseDrawer, onReloadWeb) {
                    {
                        onCloseDrawer()
                        onReloadWeb()
                    }
                },
                valueLeadingContent = if (onVrm) {
                    {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(colors.fontSecondary, CircleShape)
                        )
                    }
                } else {
                    null
                }
            )
            VictronRowSpacer()
            VictronListRow(
                title = "Installation",
                subtitle = installationText,
                onRowClick = remember(onCloseDrawer, onChooseIp) {
                    {
                        onCloseDrawer()
                        onChooseIp()
                    }
                }
            )
            VictronRowSpacer()
            // The drawer closes before the system Wi-Fi screen starts, so it is already shut when
            // that screen is left.
            VictronListRow(
                title = "Wi-Fi settings",
                onRowClick = {
                    onCloseDrawer()
                    context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }
            )
            VictronSectionHeader("Display")
            val themeValue = themeMode.label()
            VictronListRow(
                title = "Theme",
                subtitle = "Reloads the page to apply it there too",
                value = themeValue,
                onRowClick = remember(onThemeModeChange, themeMode) {
                    {
                        // Cycle to the next theme mode
                        val modes = ThemeMode.entries
                        // The modulo wraps the last entry back to the first. For example, with
                        // three entries, ordinal 2 goes to index 0.
                        onThemeModeChange(modes[(themeMode.ordinal + 1) % modes.size])
                    }
                }
            )
            VictronRowSpacer()
            VictronSwitchRow(
                title = "Keep screen on",
                checked = keepScreenOn,
                onCheckedChange = remember(setKeepScreenOn) {
                    { enabled ->
                        keepScreenOn = enabled
                        setKeepScreenOn(enabled)
                    }
                }
            )
            VictronRowSpacer()
            VictronSwitchRow(
                title = "Autorotate",
                checked = autorotate,
                onCheckedChange = remember(setAutorotate) {
                    { enabled ->
                        autorotate = enabled
                        setAutorotate(enabled)
                    }
                }
            )
            VictronRowSpacer()
            VictronSwitchRow(
                title = "Show battery status",
                checked = showBattery,
                onCheckedChange = remember(onShowBatteryChange) {
                    { enabled ->
                        showBattery = enabled
                        onShowBatteryChange(enabled)
                    }
                }
            )

            VictronRowSpacer()
            VictronSwitchRow(
                title = "Quick installation switch",
                subtitle = "Swipe in from the right edge to pick an installation",
                checked = installationSwipe,
                onCheckedChange = { enabled ->
                    installationSwipe = enabled
                    setInstallationSwipe(enabled)
                }
            )

            VictronRowSpacer()
            VictronSwitchRow(
                title = "Lock touch",
                subtitle = "Tap 5 times to unlock until the display is turned off",
                checked = touchLock,
                onCheckedChange = { enabled ->
                    touchLock = enabled
                    setTouchLock(enabled)
                    if (enabled) onCloseDrawer()
                }
            )

            VictronSectionHeader("Updates")
            VictronSwitchRow(
                title = "Auto update check",
                checked = autoUpdate,
                onCheckedChange = remember(setAutoUpdate) {
                    { enabled ->
                        autoUpdate = enabled
                        setAutoUpdate(enabled)
                    }
                }
            )
            VictronRowSpacer()
            VictronSwitchRow(
                title = "Beta updates",
                checked = betaFeed,
                onCheckedChange = remember(setBetaFeed) {
                    { enabled ->
                        betaFeed = enabled
                        setBetaFeed(enabled)
                    }
                }
            )
            VictronRowSpacer()
            VictronListRow(
                title = "Check for updates",
                onRowClick = remember(onCloseDrawer, checkForUpdates) {
                    {
                        onCloseDrawer()
                        checkForUpdates()
                    }
                }
            )

            VictronSectionHeader("System")
            VictronListRow(
                title = "Paired GX",
                subtitle = deviceText,
                onRowClick = remember { { showDeviceDetails = !showDeviceDetails } }
            )
            // Detail rows exist only while expanded. An empty deviceDetails list adds nothing
            // below the Paired GX row.
            if (showDeviceDetails) {
                deviceDetails.forEach { (dlabel, dvalue) ->
                    VictronRowSpacer()
                    VictronListRow(
                        title = dlabel,
                        value = dvalue
                    )
                }
            }
            VictronRowSpacer()
            VictronListRow(
                title = "Android settings",
                onRowClick = {
                    onCloseDrawer()
                    kioskHelper.openAndroidSettings()
                }
            )
            VictronRowSpacer()
            VictronListRow(
                title = "Reload display",
                onRowClick = remember(onCloseDrawer, onReloadWeb) {
                    {
                        onCloseDrawer()
                        onReloadWeb()
                    }
                }
            )
            VictronRowSpacer()
            VictronListRow(
                title = "Factory reset",
                titleColor = colors.critical,
                onRowClick = remember { { showFactoryReset = true } }
            )

            // Two-step confirmation before the reset is performed
            FactoryResetDialogs(
                showFirst = showFactoryReset,
                showSecond = showFactoryResetSecond,
                onCancel = remember { { showFactoryReset = false } },
                onConfirm = remember {
                    {
                        showFactoryReset = false
                        showFactoryResetSecond = true
                    }
                },
                onDone = remember { { showFactoryResetSecond = false } },
                onConfirmDone = {
                    showFactoryResetSecond = false
                    onCloseDrawer()
                    kioskHelper.factoryReset()
                }
            )
            VictronGroupSpacer()
            Text(
                text = "GX Display v2.0beta1",
                color = colors.fontSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

}
