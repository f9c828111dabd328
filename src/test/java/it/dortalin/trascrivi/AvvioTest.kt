package it.dortalin.trascrivi

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class AvvioTest : ProvaApp() {
    @Test fun homeEArchivio() {
        avvia()
        rule.onNodeWithText("Trascrivi file audio o video").assertIsDisplayed()
        rule.onNodeWithText("Registra dal microfono").assertIsDisplayed()
        rule.onNodeWithText("Archivio trascrizioni").performClick()
        rule.onNodeWithText("Nessuna trascrizione ancora.").assertIsDisplayed()
    }

    @Test fun secondaIstanza() {
        val altro = ProcessBuilder("sh", "-c", "sleep 30", app.packageName).start()
        try {
            val s = avvia(prima = { File(app.filesDir, "istanza.lock").writeText(altro.pid().toString()) })
            rule.onNodeWithText("Trascrivi e' gia' in esecuzione.").assertIsDisplayed()
            rule.onNodeWithText("OK").performClick()
            s.onActivity { assertTrue(it.isFinishing) }
        } finally { altro.destroy() }
    }

    @Test fun gestoreEccezioni() {
        avvia().close()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("prova"))
        assertTrue(leggijsonfnz(File(app.filesDir, "impostazioni.json"))!!.getBoolean("chiusuraanomala"))
        avvia()
        rule.onNodeWithText("L'app si e' chiusa", substring = true).assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        assertEquals(false, glocfg.getBoolean("chiusuraanomala"))
    }

    @Test fun guida() {
        avvia()
        rule.onNodeWithText("?").performClick()
        rule.onNodeWithText("Guida rapida").assertIsDisplayed()
        rule.onNodeWithText("1. Trascrivere un file").performClick()
        rule.onNodeWithText("Scegli un file audio", substring = true).assertIsDisplayed()
        rule.onNodeWithText("1. Trascrivere un file").performClick()
        rule.onNodeWithText("Scegli un file audio", substring = true).assertDoesNotExist()
    }

    @Test fun trascrizioneCorrottaSaltata() {
        avvia(prima = {
            val dir = File(app.filesDir, "dati/trascrizioni").apply { mkdirs() }
            File(dir, "20240101120000.json").writeText("{rotto")
            File(dir, "20240102120000.json").writeText("""{"id":"20240102120000","titolo":"Buona","dataora":"2024-01-02T12:00:00","segmenti":[]}""")
        })
        assertEquals(listOf("Buona"), glotrascrizioni.map { it.titolo })
    }
}
