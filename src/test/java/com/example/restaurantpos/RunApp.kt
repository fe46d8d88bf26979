package com.example.restaurantpos

import android.app.Activity
import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.InitializationError
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the real PosApplication and MainActivity under Robolectric, outside the test suite
 * (the name matches no surefire include pattern):
 *
 *   mvn -q test -Dtest=RunApp [-Drun.seconds=2] [-Drun.click="Reports,Open dialog"]
 *
 * A step `#N=text` types text into the N-th text field on screen (from 0), `@N` flips the N-th
 * switch or checkbox, `+S` lets S real seconds pass, `^text` clicks the last node with that text
 * (the open dialog's); any other step clicks the first node with that text. A service the app starts or stops is run or destroyed as the device would.
 *
 * Writes target/app-run/screen.png (every window drawn where it sits on the screen),
 * target/app-run/semantics.txt (the semantics tree of every compose root) and texts.txt.
 */
@RunWith(RunApp.Runner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h640dp-land-mdpi")
class RunApp {
    /** Looks the app's classes up by name first: while one is on build-excludes.txt the app can't start. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        init {
            for (name in listOf("PosApplication", "MainActivity")) {
                runCatching { Class.forName("com.example.restaurantpos.$name", false, javaClass.classLoader) }
                    .onFailure { throw InitializationError("$name is still on build-excludes.txt: it does not compile yet, so the app can't start") }
            }
        }
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val main = javaClass.classLoader!!.loadClass("com.example.restaurantpos.MainActivity")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(main as Class<out Activity>).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(System.getProperty("run.seconds", "2").toLong()))
        runServices(activity.application)
        System.getProperty("run.click", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            val typed = Regex("#(\\d+)=(.*)").matchEntire(it)
            when {
                typed != null -> compose.onAllNodes(hasSetTextAction())[typed.groupValues[1].toInt()].performTextReplacement(typed.groupValues[2])
                it.startsWith("@") -> compose.onAllNodes(isToggleable())[it.drop(1).toInt()].performClick()
                it.startsWith("^") -> compose.onAllNodesWithText(it.drop(1)).onLast().performClick()
                it.startsWith("+") -> repeat(it.drop(1).toInt() * 10) { runServices(activity.application); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.mainClock.advanceTimeBy(100); Thread.sleep(100) }
                else -> compose.onAllNodesWithText(it).onFirst().performClick()
            }
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            runServices(activity.application)
        }

        val out = File(System.getProperty("basedir", "."), "target/app-run").apply { mkdirs() }
        val screen = activity.window.decorView.let { Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888) }
        val canvas = Canvas(screen)
        val wm = WindowManagerGlobal.getInstance()
        for (root in wm.viewRootNames.map { wm.getRootView(it) }) {   // activity window first, then dialogs
            val lp = root.layoutParams as WindowManager.LayoutParams
            val at = Rect()
            Gravity.apply(lp.gravity, root.width, root.height, Rect(0, 0, screen.width, screen.height), lp.x, lp.y, at)
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); root.draw(canvas); canvas.restore()
        }
        File(out, "screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val roots = compose.onAllNodes(isRoot())
        File(out, "semantics.txt").writeText(roots.printToString(Int.MAX_VALUE) + "\n")
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n ->
                n.config[SemanticsProperties.Text].map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
        File(out, "texts.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("RunApp: ${roots.fetchSemanticsNodes().size} compose root(s); texts: $texts; wrote $out/{screen.png,semantics.txt,texts.txt}")
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Runs each service the app asked to start (once created, later starts only deliver the command), destroys each one it stopped. */
    private fun runServices(app: Application) {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { i ->
            @Suppress("UNCHECKED_CAST")
            val cls = javaClass.classLoader!!.loadClass(i.component!!.className) as Class<Service>
            services.getOrPut(cls.name) { Robolectric.buildService(cls, i).create() }.startCommand(0, 1)
        }
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
    }
}
