package com.galteBex.gxDisplay

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import stubs.gxdevice.GxDevice
import stubs.vrm.AndroidKeyStoreStandIn

/**
 * The start command (README): starts the app as Android does, through its launcher intent, under
 * Robolectric. It runs the main looper for -Dstart.seconds (default 30) in step with the clock,
 * prints the texts on screen whenever they change and each activity the app asks Android to
 * start, and at the end writes a PNG of the screen to -Dstart.png (default target/start.png).
 * -Dstart.prefs=key=value,... stores DeviceOwnerPrefs values first, as provisioning or an earlier
 * run leaves them (e.g. cerboIP=<address of the GX stand-in>); -Dstart.gx=<address> runs the GX
 * stand-in (stubs/gx-device) there for the run.
 * Not named *Test, so `mvn test` does not run it; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit()
        System.getProperty("start.prefs").orEmpty().split(',').filter { '=' in it }
            .forEach { prefs.putString(it.substringBefore('=').trim(), it.substringAfter('=').trim()) }
        prefs.commit()

        hostSetup(app)
        // As Android does at process start: the manifest's content providers (InitializationProvider
        // starts WorkManager).
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        // Frames come as the clock moves, so an animation does not run the clock on by itself.
        ShadowChoreographer.setPaused(true)
        val gx = System.getProperty("start.gx")?.let { GxDevice.start(it, "HQ0000TEST1", "c0619ab00001", "GX HQ0000TEST1") }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("[start] ${launch.action} ${launch.categories} -> ${launch.component?.className}")
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val seconds = System.getProperty("start.seconds", "30").toLong()
        var shown = emptyList<String>()
        for (tenth in 0..seconds * 10) {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                println("[%5.1fs] started: %s".format(tenth / 10.0, it.component?.className ?: "${it.action} ${it.data ?: ""}"))
            }
            val now = texts()
            if (now != shown) {
                println("[%5.1fs] screen: %s".format(tenth / 10.0, now.joinToString("  |  ")))
                shown = now
            }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png", "target/start.png"))
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[end] screen written to ${png.absolutePath}")
        gx?.stop()
    }

    companion object {
        /**
         * What a device gives and Robolectric lacks: the default icon of an app that names none,
         * and the "AndroidKeyStore" provider (its stand-in from stubs/vrm).
         */
        fun hostSetup(app: Application) {
            shadowOf(app.packageManager).setApplicationIcon(app.packageName, app.packageManager.defaultActivityIcon)
            AndroidKeyStoreStandIn.install()
        }

        /** The windows on screen, the activity's first, then dialogs. */
        @Suppress("UNCHECKED_CAST")
        fun windows(): List<View> {
            val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            return (field.get(WindowManagerGlobal.getInstance()) as List<View>).toList()
        }

        private fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

        private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

        /** The semantics nodes of a Compose root that lie on screen (a closed drawer lies left of it). */
        @OptIn(ExperimentalComposeUiApi::class)
        private fun shown(root: ViewRootForTest): List<SemanticsNode> = root.measureAndLayoutForTest().let { nodes(root.semanticsOwner.unmergedRootSemanticsNode) }
            .filter { val b = it.boundsInWindow; b.right > 0 && b.bottom > 0 && b.left < root.view.width && b.top < root.view.height }

        private fun semantics(): List<SemanticsNode> = windows().flatMap { views(it) }
            .filterIsInstance<ViewRootForTest>().flatMap { shown(it) }

        private fun textsOf(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

        /** Texts on screen: Compose texts, plain TextViews, and the page the web view shows. */
        fun texts(): List<String> = windows().flatMap { views(it) }.flatMap { v ->
            when (v) {
                is ViewRootForTest -> shown(v).flatMap { textsOf(it) }
                is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotEmpty() })
                is GeckoView -> listOfNotNull(page(v))
                else -> emptyList()
            }
        }

        /** The web view's loaded address and title, as the renderer stand-in draws them. */
        private fun page(v: GeckoView): String? {
            val session = v.session ?: return null
            fun read(name: String) = session.javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(session)
            val uri = read("getLoadedUri") ?: return null
            return "[page $uri${read("getTitle")?.let { " \"$it\"" } ?: ""}]"
        }

        /** Clicks the innermost clickable element that shows [label]; false when there is none. */
        fun click(label: String): Boolean {
            val target = semantics().filter { SemanticsActions.OnClick in it.config }
                .lastOrNull { n -> nodes(n).any { label in textsOf(it) } } ?: return false
            target.config[SemanticsActions.OnClick].action?.invoke()
            return true
        }

        /**
         * Steps the main looper a task at a time (at most [steps]) until all of [wanted] show
         * together; so a screen is seen even when a running animation moves the clock on.
         */
        fun sees(vararg wanted: String, steps: Int = 2000): Boolean {
            val looper = shadowOf(Looper.getMainLooper())
            repeat(steps) {
                Snapshot.sendApplyNotifications()
                if (texts().containsAll(wanted.toList())) return true
                if (looper.isIdle) looper.idleFor(Duration.ofMillis(10)) else looper.runOneTask()
            }
            return false
        }

        /** Runs the main looper for 100 ms of its clock, a few frames: enough to recompose. */
        fun settle() = repeat(10) {
            // As Compose's test rule does: state written outside a composition reaches it now.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }
}
