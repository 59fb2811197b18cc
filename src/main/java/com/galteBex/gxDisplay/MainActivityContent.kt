/*
 * Builds the main screen as a stack of layers in one full-screen black Box, where later children
 * draw over earlier ones. The GeckoView content is always composed first, and each overlay after
 * it is chosen by reading MutableState values held by MainActivity or passed into this class. When
 * the page is not loaded, this code shows a connecting screen, a connection-failure screen or an
 * error screen. The download bar, installation swipe edge, touch lock and delay button are added
 * only under their own conditions, and the status overlay is always drawn last.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galteBex.gxDisplay.ui.theme.VictronButton
import com.galteBex.gxDisplay.ui.theme.VictronSecondaryButton
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens

/** Composable root content for [MainActivity]. */
internal class MainActivityContent(
    private val activity: MainActivity,
    private val pinManager: PinManager,
    private val showTouchUnlockPin: MutableState<Boolean>,
    private val showVerifyPinDialog: MutableState<Boolean>,
    private val showBattery: MutableState<Boolean>,
) {
    /**
     * Reading each state's value here subscribes this composable to it, so any change recomposes
     * it and the layers are chosen again.
     */
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val url = activity.connectionManager.initialUrl()
            // The web view is composed on every pass and placed first, so each screen below covers
            // it rather than replacing it in the composition.
            activity.GeckoViewContent(url, activity.geckoSession, activity.webLoaded, activity.webViewError, activity.geckoViewState)
            // Read once so the two loading branches below agree on whether a connection target
            // exists.
            val target = activity.connectingTo.value
            // While neither loaded nor errored, a non-null target shows the connecting screen with
            // a reload action.
            if (!activity.webLoaded.value && !activity.webViewError.value) {
                if (target != null) activity.ConnectingScreen(target, ReloadConnection(activity))
            }
            if (!activity.webLoaded.value && !activity.webViewError.value) {
                // In the same not-loaded, no-error state, a null target shows the failure screen
                // instead. For example, webLoaded=false, webViewError=false and connectingTo=null
                // give "Unable to connect to the GX" with a logged reload.
                if (target == null) {
                    Box(Modifier.fillMaxSize().background(victronColors.pageBackground)) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(victronDimens.pageHorizontalMargin),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                "Unable to connect to the GX",
                                style = MaterialTheme.typography.headlineMedium,
                                color = victronColors.fontPrimary,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Reload, or check the network configuration.",
                                style = MaterialTheme.typography.bodyLarge,
                                color = victronColors.fontSecondary,
                            )
                            Spacer(Modifier.height(24.dp))
                            VictronButton("RELOAD", ReloadConnectionLogged(activity))
                        }
                    }
                }
            }
            // When webViewError is true, both loading branches above are off, so this error screen
            // is the only one of the three shown.
            if (activity.webViewError.value) {
                Box(Modifier.fillMaxSize().background(victronColors.pageBackground)) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(victronDimens.pageHorizontalMargin),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "An unexpected error has occurred",
                            style = MaterialTheme.typography.headlineMedium,
                            color = victronColors.fontPrimary,
                        )
                        Spacer(Modifier.height(24.dp))
                        // This reload uses a different handler from the failure screen's RELOAD
                        // button, and a secondary RESTART button sits below it.
                        VictronButton("RELOAD", ReloadGxDisplay(activity))
                        Spacer(Modifier.height(victronDimens.buttonSpacing))
                        VictronSecondaryButton("RESTART", RestartAppAction(activity))
                    }
                }
            }
            val downloadPercent = activity.downloadPercent.value
            // Null means no download. Any non-null percentage draws the bar over whatever screen
            // is showing.
            if (downloadPercent != null) {
                activity.DownloadProgressBar(downloadPercent)
            }
            if (activity.installationSwipeEnabled.value) {
                // wrapContentSize(CenterEnd) places the swipe edge at the vertical middle of the
                // right side instead of stretching it across the screen.
                Box(Modifier.fillMaxSize().wrapContentSize(Alignment.CenterEnd)) {
                    activity.InstallationSwipeEdge(OpenInstallationPanel(activity))
                }
            }
            // All four conditions must hold. Engaged=true, unlockedForNow=false, loaded=true and
            // error=false show the overlay, so it is never drawn over the connecting, failure or
            // error screens.
            if (activity.touchLockEngaged.value && !activity.touchUnlockedForNow.value) {
                if (activity.webLoaded.value && !activity.webViewError.value) {
                    activity.TouchLockOverlay(activity.touchUnlocking.value, TouchUnlockAction(pinManager, activity, showTouchUnlockPin))
                }
            }
            // remember keeps one handler instance across recompositions, so DelayButton receives
            // the same object each time.
            val delayButtonHandler = remember { HoldToVerifyPin(showVerifyPinDialog) }
            activity.DelayButton(delayButtonHandler, Modifier.align(Alignment.BottomStart).size(100.dp).fillMaxHeight())
            // Composed last, so it sits above every other layer in every state.
            activity.StatusOverlay(showBattery.value)
        }
    }
}
