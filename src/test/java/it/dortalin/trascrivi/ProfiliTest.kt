/*
 * Tests the voice profile screen and name assignment. Profiles are seeded as JSON before launch,
 * then renamed, merged by renaming one to an existing name, and removed by giving a blank name;
 * reloading the saved file confirms the result. soglieDeiNomi runs assegnanomifnz with three
 * vectors against one profile at [1, 0] and checks which segment gets the name, which only a
 * proposal, and which neither.
 */
package it.dortalin.trascrivi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class ProfiliTest : ProvaApp() {
    private fun rinomina(da: String, a: String) {
        rule.onNodeWithText(da).performClick()
        // The rename dialog holds the only text field on screen.
        rule.onNode(hasSetTextAction()).performTextReplacement(a)
        rule.onNodeWithText("Rinomina").performClick()
    }

    @Test fun profiliDalloSchermo() {
        avvia(prima = {
            File(app.filesDir, "dati").mkdirs()
            File(app.filesDir, "dati/profili.json").writeText("""[{"nome":"Anna","vettore":[1,0]},{"nome":"Bruno","vettore":[0,1]},{"nome":"Carla","vettore":[1,1]}]""")
        })
        rule.onNodeWithText("Profili vocali").performScrollTo().performClick()
        rule.onNodeWithText("Profili vocali (3)").assertExists()
        rinomina("Anna", "Anna Rossi")
        rule.onNodeWithText("Anna Rossi").assertExists()
        // Renaming to a name already in use merges the two profiles, so the count drops and the
        // merged profile shows 2 samples.
        rinomina("Bruno", "Carla")
        rule.onNodeWithText("Profili vocali (2)").assertExists()
        rule.onNodeWithText("2 campioni").assertExists()
        // A blank name offers deletion instead of a rename.
        rinomina("Carla", " ")
        rule.onNodeWithText("Elimina").performClick()
        rule.onNodeWithText("Profili vocali (1)").assertExists()
        caricaprofilifnz()
        assertEquals(listOf("Anna Rossi"), gloprofili.map { it.nome })
    }

    @Test fun soglieDeiNomi() {
        avvia()
        gloprofili.add(Profilovoce("Anna", 1, floatArrayOf(1f, 0f)))
        val segs = (0..2).map { Segmento(it.toFloat(), it + 1f, "Utente ${it + 1}", "testo", it) }
        // Segment 0 is close to the profile, segment 1 only partly so, and segment 2 is orthogonal
        // to it.
        assegnanomifnz(segs, mapOf(0 to floatArrayOf(1f, 0.1f), 1 to floatArrayOf(1f, 1.8f), 2 to floatArrayOf(0f, 1f)))
        assertEquals(listOf("Anna", "Utente 2", "Utente 3"), segs.map { it.utente })
        assertEquals(listOf("", "Anna", ""), segs.map { it.proposto })
    }
}
