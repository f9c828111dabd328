package it.dortalin.trascrivi

import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class DizionarioTest : ProvaApp() {
    @Test fun dizionarioDalloSchermo() {
        val s = avvia()
        rule.onNodeWithText("Dizionario").performScrollTo().performClick()
        for (t in listOf("Mario Rossi", "Verdi", "verdi", " ")) {
            rule.onNode(hasSetTextAction()).performTextInput(t)
            rule.onNodeWithText("Aggiungi").performClick()
        }
        rule.onNodeWithText("Termini (2)").assertExists()
        rule.onNodeWithText("Mario Rossi").assertExists()
        val copia = File(app.cacheDir, "dizionario.json")
        rule.onNodeWithText("Esporta").performClick()
        scegli(s, Uri.fromFile(copia))
        rule.onAllNodesWithText("x")[1].performClick()
        rule.onNodeWithText("Termini (1)").assertExists()
        rule.onNodeWithText("Importa").performClick()
        scegli(s, Uri.fromFile(copia))
        assertEquals(listOf("Mario Rossi", "Verdi"), glotermini.toList())
        val rotto = File(app.cacheDir, "rotto.json").apply { writeText("{non json") }
        rule.onNodeWithText("Importa").performClick()
        scegli(s, Uri.fromFile(rotto))
        assertEquals(listOf("Mario Rossi", "Verdi"), glotermini.toList())
        assertTrue(filedizionariofnz().readText().contains("Verdi"))
        assertTrue(gloultimoerrore.isNotEmpty())
    }

    @Test fun regoleCorrezione() {
        avvia()
        glotermini.addAll(listOf("Rossi", "Rosso", "Mario Bianchi", "Bianchi", "Zeta"))
        assertEquals("Il signor Rossi", correggicondizionariofnz("Il signor Rosi"))
        assertEquals("Zeta Zet", correggicondizionariofnz("zeta Zet"))
        assertEquals("Bianchi", correggicondizionariofnz("Bianci"))
        glotermini.clear(); glotermini.add("Mario Rossi")
        assertEquals("Mario Rosi", correggicondizionariofnz("Mario Rosi"))
    }

    @Test fun regoleApprendimento() {
        avvia()
        imparafnz(listOf("ciao rosi come va", "una riga diversa"), listOf("ciao Rossi come va", "una riga tutta diversa"))
        assertEquals(1, glosostituzioni.size)
        assertEquals("rosi", glosostituzioni[0].prima); assertEquals("Rossi", glosostituzioni[0].dopo)
        assertEquals(listOf("Rossi"), glotermini.toList())
        assertEquals("Rossi, prosit rosià Rossi", applicasostituzionifnz("rosi, prosit rosià Rosi"))
        imparafnz(listOf("rosi"), listOf("Rossi"))
        assertEquals(2, glosostituzioni[0].volte)
        assertTrue(filedizionariofnz().readText().contains("\"volte\": 2"))
    }
}
