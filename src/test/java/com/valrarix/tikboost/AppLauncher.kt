/*
 * Launches the app through its launcher intent under Robolectric. It then names the screen the app
 * lands on by looking for marker texts in the Compose semantics tree, and captures the activity's
 * window as a PNG. All of this runs inside the activity scenario, which closes the activity when
 * the block ends.
 */
package com.valrarix.tikboost

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a launcher does (README's start command): Robolectric creates TikBoostApp
 * from the manifest, the launcher intent starts MainActivity, and this prints the screen it shows
 * with its texts and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * An empty rule sets no content of its own; it attaches to the Compose hierarchy that the
     * launched activity creates.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each pair is a screen name and its marker text. The first pair whose text appears wins, so a
     * screen showing both Next and Sign Out is reported as Onboarding.
     */
    private val screens = listOf(
        "Onboarding" to "Next", "Auth" to "Continue as Guest", "Home" to "Recent Activity",
        "Boost" to "Create New Boost", "Profile" to "Sign Out", "Tasks" to "Earn Coins",
    )

    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<TikBoostApp>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitForIdle()
            val texts = mutableListOf<String>()
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::collect)
            }
            // The unmerged tree keeps each Text on its own node, so texts that would be merged
            // into a parent are still collected one by one.
            collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            val screen = screens.firstOrNull { it.second in texts }?.first ?: "unknown"
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The target folder must already exist, because outputStream does not create it.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("${context.javaClass.simpleName} started MainActivity; screen shown: $screen")
            println("Texts on screen: ${texts.joinToString(" | ")}")
        }
    }
}
