package com.galtanix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command: the backend stand-in on 127.0.0.1 (port -Dgaltanix.stub.port, default 8787)
 * and MainActivity under Robolectric pointed at it. Prints the route reached and writes what the
 * window shows to a PNG (-Dgaltanix.png, default target/screenshots/start.png).
 *   mvn -q -DskipTests test-compile exec:exec@start
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("galtanix.stub.port", System.getProperty("galtanix.stub.port", "8787"))
        val result = JUnitCore.runClasses(LaunchMainActivity::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Run only by StartApp: its name is not one that Surefire picks up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchMainActivity {
    @Test
    fun start() {
        Harness.prepare()
        println("backend stand-in: ${Harness.backend.url}")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val model = Harness.model(scenario)
        val deadline = System.currentTimeMillis() + 20_000
        while ((model.route == "splash" || model.busy != null) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val out = File(System.getProperty("galtanix.png") ?: "target/screenshots/start.png").absoluteFile
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("route: ${model.route}")
            println("screen: $out")
        }
    }
}
