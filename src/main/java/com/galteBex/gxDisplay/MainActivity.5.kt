package com.galteBex.gxDisplay

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.viewinterop.AndroidView
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

class MainActivity : ComponentActivity() {

    val TAG: String

    // Tracker: page loaded in GeckoView
    lateinit var webLoaded: MutableState<Boolean>

    // Tracker: WebError from GeckoView
    lateinit var webViewError: MutableState<Boolean>

    private val geckoViewState: MutableState<GeckoView?>

    // The target the view is currently connecting to
    val connectingTo: MutableState<Connecting?>

    // Blank-view recovery. A blank GeckoView is allowed a short grace period to repaint on its own;
    // if it is still blank at the end of that period it is recovered.
    private val blankCheckHandler: Handler
    private val blankCheck: Runnable
    private var blankCheckPending = false
    private var blankCheckReason = "unknown" // why a blank check was scheduled (for the recovery log)

    // Until this time the MQTT silence watchdog does not fire.
    private var mqttDisarmedUntil: Long = 0

    // This long with no MQTT traffic while the page is up gets a recovery load.
    private val mqttSilenceLimitMs: Long
    // How long the MQTT silence watchdog stays disarmed after a disarm.
    private val mqttGraceMs: Long

    // How long a blank view is allowed to heal on its own before recovery.
    private val blankRecoveryDelayMs: Long

    // ── Watchdog: pixel-confirm a blank page, and recover it ────────────────────────────────────

    private fun confirmBlankThenRecover() {
        val view = geckoViewState.value
        // With no view to capture there is nothing to confirm, so this goes straight to recovery.
        if (view == null) {
            handleCrashOrKill("no-view")
            return
        }
        // A failed capture is recovered the same way as a blank one, so the view is never left
        // unchecked.
        view.capturePixels().accept({ bitmap ->
            if (bitmap == null || isBlankFrame(bitmap)) {
                Log.d("GeckoViewDebug", "the view is blank after the display came back, reloading")
                handleCrashOrKill("blank-after-$blankCheckReason")
            } else {
                Log.d("GeckoViewDebug", "the view has content, nothing to recover")
            }
            // The bitmap is only needed for this check, so it is released here on both the blank
            // and the content path.
            bitmap?.recycle()
        }, { _ ->
            Log.d("GeckoViewDebug", "could not read the view, treating it as blank")
            handleCrashOrKill("capture-failed-after-$blankCheckReason")
        })
    }

    // A frame counts as blank when a 47x47 grid of samples over the whole bitmap all match the top-left pixel.
    private fun isBlankFrame(bitmap: Bitmap): Boolean {
        // Bitmaps smaller than the grid never count as blank, so they never trigger a recovery.
        if (bitmap.width < 47 || bitmap.height < 47) return false
        val first = bitmap.getPixel(0, 0)
        val steps = 47
        for (yIndex in 0 until steps) {
            for (xIndex in 0 until steps) {
                // Integer division spreads the samples from edge to edge, so index 0 is pixel 0
                // and index 46 is the last pixel. For a width of 1080, xIndex 1 gives 1079/46 =
                // 23.
                val xPixel = xIndex * (bitmap.width - 1) / (steps - 1)
                val yPixel = yIndex * (bitmap.height - 1) / (steps - 1)
                if (bitmap.getPixel(xPixel, yPixel) != first) return false
            }
        }
        return true
    }

    private fun checkMqttSilence() {
        if (!MqttWatch.observed) return
        // Only recover when someone is actually looking at the page.
        if (!MqttWatch.pageVisible) return
        if (loadInFlight()) return                    // a load is just expected to be quiet
        if (webViewError.value) return            // crash recovery owns this
        if (!webLoaded.value) return         // no page up yet: not our concern
        if (System.currentTimeMillis() < mqttDisarmedUntil) return           // see mqttDisarmedUntil
        val elapsed = MqttWatch.sinceLastMs
        // A negative elapsed value is ignored, the same as one under the limit.
        if (elapsed < 0 || elapsed < mqttSilenceLimitMs) return
        Log.d("GeckoViewDebug", "no MQTT for ${elapsed / 1000}s with the page up, recovering")
        // Clearing the MQTT state and disarming before the recovery load keeps this watchdog from
        // firing again while the new page is still coming up.
        MqttWatch.forget()
        disarmMqttWatch()
        handleCrashOrKill("mqtt-silent")
    }

    private fun disarmMqttWatch() {
        mqttDisarmedUntil = System.currentTimeMillis() + mqttGraceMs
    }

    // Run the recovery check shortly after waking, to confirm whether the view repainted on its own.
    // `reason` is recorded only so the eventual recovery log says what the blank check was armed for.
    private fun scheduleBlankCheck(reason: String = "unknown") {
        // Only one check can be pending at a time. Later calls are dropped until cancelBlankCheck
        // runs, and the first reason stands.
        if (!webViewError.value && webLoaded.value && !blankCheckPending) {
            blankCheckReason = reason
            blankCheckPending = true
            blankCheckHandler.postDelayed(blankCheck, blankRecoveryDelayMs)
        }
    }

    private fun cancelBlankCheck() {
        // The flag is cleared here so that the next scheduleBlankCheck can post again.
        blankCheckPending = false
        blankCheckHandler.removeCallbacks(blankCheck)
    }

    // ── GeckoView factory & composable ──────────────────────────────────────────────────────────

    fun createGeckoView(
        context: Context,
        url: String,
        geckoSession: GeckoSession,
        webLoaded: MutableState<Boolean>,
        webViewError: MutableState<Boolean>
    ): GeckoView {
        val geckoView = GeckoView(context)

        val drawListener = ViewTreeObserver.OnDrawListener {
            Log.d(TAG, "GeckoView is rendering")
        }
        geckoView.viewTreeObserver.addOnDrawListener(drawListener)

        geckoView.setSession(geckoSession)

        Log.d("GeckoViewDebug", "Loading initial URL: $url")

        if (url.isNotEmpty()) connectingTo.value = describeTarget(url)
        // The load is skipped when a page is already up, and when the URL is empty. An empty URL
        // also leaves connectingTo unchanged.
        if (!webLoaded.value && url.isNotEmpty()) {
            geckoSession.loadUri(url)
        }

        return geckoView
    }

    @Composable
    fun GeckoViewContent(
        url: String,
        geckoSession: GeckoSession,
        webLoaded: MutableState<Boolean>,
        webViewError: MutableState<Boolean>,
        geckoViewState: MutableState<GeckoView?>
    ) {
        AndroidView(
            factory = { ctx ->
                createGeckoView(ctx, url, geckoSession, webLoaded, webViewError).also {
                    // The new view is published so the blank-view watchdog can capture its pixels.
                    geckoViewState.value = it
                }
            },
            modifier = Modifier.layout { measurable, constraints ->
                val padding = 0
                // With padding 0 the view gets the incoming maximum size. coerceAtLeast keeps the
                // constraints from going negative.
                val newMaxWidth = (constraints.maxWidth - 2 * padding).coerceAtLeast(0)
                val newMaxHeight = (constraints.maxHeight - 2 * padding).coerceAtLeast(0)

                val newConstraints = constraints.copy(maxWidth = newMaxWidth, maxHeight = newMaxHeight)

                // Measure the view with new constraints
                val placeable = measurable.measure(newConstraints)

                // Position the view with the padding at the start
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(padding, 0)
                }
            }
        )
    }
}
