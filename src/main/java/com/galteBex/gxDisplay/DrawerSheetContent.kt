/*
 * Builds the navigation drawer's contents as a composable: a square-cornered sheet holding a
 * scrolling column that hands the activity's DrawerContent every action, handler, enabled-state
 * provider and display string it needs. The constructor captures the activity, coroutine scope,
 * drawer state, reload counter and device identifiers, and invoke() is then called during
 * composition to draw the sheet. The reload callback closes the drawer first, then either reloads
 * the VRM connection or bumps the counter and reloads the Gecko session. The stored URL, theme
 * mode and connection mode are read each time invoke runs, so the sheet reflects their current
 * values.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

import com.galteBex.gxDisplay.ui.theme.ThemeMode
import com.galteBex.gxDisplay.ui.theme.victronColors

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; the counter and showBattery state belong to the caller, and the
 * counter is changed here while showBattery is passed on to the toggle.
 */
class DrawerSheetContent(private val activity : MainActivity, private val scope: CoroutineScope, private val drawerState: DrawerState, private val counter: Ref.IntRef, private val cerboSerial : String,
                         private val cerboIp : String, private val showBattery : MutableState<Boolean>) {

    /**
     * Calls composables, so it must run inside composition; callers use the instance like a
     * function.
     */
    @Composable
    operator fun invoke() {
        ModalDrawerSheet(
            drawerShape = RoundedCornerShape(0.dp), // Disable rounded corners
            drawerContainerColor = victronColors.pageBackground, // Set background color
            drawerContentColor = victronColors.fontPrimary, // Set default text color
        ) {
            // Filling the sheet and scrolling vertically lets entries taller than the screen
            // scroll instead of being cut off.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Read during composition, so the URL field shows whatever is stored when the
                // sheet is drawn.
                val url = activity.storedLocalUrl()
                activity.DrawerContent(CloseDrawerAction(scope, drawerState), {
                    // Launched in the scope because close() suspends; the reload starts only after
                    // the drawer has finished closing.
                    scope.launch {
                        drawerState.close()
                        // VRM mode reloads through the connection manager; any other mode reloads
                        // the local Gecko page and counts it.
                        if(activity.connectionManager.mode.value == ConnectionMode.VRM) {
                            activity.connectionManager.reloadCurrent()
                        } else {
                            // Counts each reload of the GX page, for example 3 becomes 4.
                            counter.element++
                            activity.reloadGeckoSession()

                        }
                    }
                },
                    url, UrlChangedHandler(activity, scope, drawerState),
                OpenMdnsExplorerAction(activity, cerboSerial, cerboIp),
                activity.kioskHelper,
                KeepScreenOnHandler(activity),
                AutorotateHandler(activity),
                AutoUpdateHandler(activity),
                BetaFeedHandler(activity),
                CheckForUpdatesAction(activity),
                KeepScreenOnEnabledProvider(activity),
                AutorotateEnabledProvider(activity),
                AutoUpdateEnabledProvider(activity),
                BetaFeedEnabledProvider(activity),
                ShowBatteryToggle(activity, showBattery),
                activity.describePairedInstallation(),
                activity.connectionManager.describeConnection(),
                activity.themeMode.value,
                ThemeModeSelected(activity),
                onVrm = activity.connectionManager.mode.value == ConnectionMode.VRM,
                deviceText = activity.vrmStore.deviceName.ifEmpty {
                    "Serial: ${activity.vrmStore.machineSerial().ifEmpty { "unknown" }}"
                },
                deviceDetails = activity.deviceDetails()
            )
            }
        }
    }
}
