/*
 * Launches one activity, chosen by a system property, under Robolectric with native graphics. It
 * waits for Compose to settle, logs the unmerged semantics tree and draws the decor view into a
 * bitmap saved as PNG. The empty compose rule starts no activity of its own; it attaches to
 * whatever ActivityScenario launches, so waitForIdle and onRoot see that activity's composition.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, not a test: Robolectric is the Android host and launches one activity
 * (-Dactivity=Name, MainActivity by default), prints its semantics tree and writes a PNG of its
 * window to target/screens/Name.png. Excluded from `mvn test`; run it by name (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // A missing or blank property falls back to MainActivity. The name is looked up in this
        // package only, so an unknown name makes Class.forName throw ClassNotFoundException.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        val intent = Intent(ApplicationProvider.getApplicationContext(), Class.forName("com.example.myapplication.$name"))
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            println(compose.onRoot(useUnmergedTree = true).printToString())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, so it needs a window that has
                // already been measured, which waitForIdle above allows for.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
                // PNG is lossless, so the quality of 100 has no effect.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen written to ${file.absolutePath}")
            }
        }
    }
}
