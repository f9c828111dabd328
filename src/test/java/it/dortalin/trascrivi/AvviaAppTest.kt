package it.dortalin.trascrivi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: the app as it starts, its texts printed and a PNG of its screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvviaAppTest : ProvaApp() {
    @Test fun avviaApp() {
        val s = avvia()
        val testi = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { radice ->
            generateSequence(listOf(radice)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text } }
        }
        println("== Testi sullo schermo ==\n" + testi.joinToString("\n"))
        s.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val out = File("target/schermata.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Schermata: " + out.absolutePath)
        }
        assertTrue(testi.contains("Trascrivi file audio o video"))
    }
}
