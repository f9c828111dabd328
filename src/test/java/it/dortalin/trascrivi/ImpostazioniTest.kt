package it.dortalin.trascrivi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Header gear -> Impostazioni, then opens a group. */
fun ProvaApp.apriimpostazioni(gruppo: String) {
    rule.onNodeWithText("?").onSiblings().filterToOne(hasClickAction() and !hasContentDescription("logo")).performClick()
    rule.onNodeWithText(gruppo).performScrollTo().performClick()
}

/** J9 (testi e lingua), J13 (dati), J16 (pulizia dell'audio all'avvio). */
class ImpostazioniTest : ProvaApp() {
    @Test fun testiELingua() {
        val s = avvia(prima = { modelli() })
        apriimpostazioni("Testi e lingua")
        org.robolectric.Robolectric.setupContentProvider(CartellaProva::class.java, "prova.documenti")
        rule.onNodeWithText("Scegli la cartella").performClick()
        scegli(s, android.provider.DocumentsContract.buildTreeDocumentUri("prova.documenti", "radice"))
        rule.onNodeWithText("Cartella dei testi scelta").assertExists()
        scrivitxtfnz(Trascrizione("1", "Prova", "", mutableListOf(Segmento(0f, 1f, "Anna", "ciao", 0)), mutableListOf(), HashMap(), "", "", false, false, false))
        assertEquals("Anna: ciao\r\n", File(app.cacheDir, "albero/Prova_1").readText())
        rule.onAllNodesWithText("English")[0].performScrollTo().performClick()
        rule.onNodeWithText("Lingua English: presente").assertExists()
        assertEquals("en", creariconoscitorefnz().config.modelConfig.whisper.language)
        rule.onAllNodesWithText("Deutsch")[1].performScrollTo().performClick()
        assertEquals(listOf("de"), lingueaggiuntivefnz())
        rule.onNodeWithText("Rimuovi").performScrollTo().performClick()
        rule.onNodeWithText("Nessuna lingua aggiuntiva.").assertExists()
    }

    private fun trascrizione(id: String, audio: String, extra: String = "") {
        File(app.filesDir, "dati/trascrizioni").apply { mkdirs() }.resolve("$id.json").writeText(
            """{"id":"$id","titolo":"T$id","dataora":"2024-01-01T12:00:00","segmenti":[],"audio":"$audio"$extra}""")
        File(app.filesDir, "audio").apply { mkdirs() }.resolve(audio).writeText("RIFF")
    }

    /** The picker's answer and its document provider (the host's part): a content Uri read from / written to memory. */
    private fun scelto(s: ActivityScenario<MainActivity>, nome: String, dentro: String? = null): java.io.ByteArrayOutputStream {
        val uri = Uri.parse("content://documenti/$nome"); val fuori = java.io.ByteArrayOutputStream()
        if (dentro != null) shadowOf(app.contentResolver).registerInputStream(uri, dentro.byteInputStream())
        else shadowOf(app.contentResolver).registerOutputStream(uri, fuori)
        s.onActivity { a -> val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        return fuori
    }

    @Test fun dati() {
        val s = avvia(prima = {
            fileprofilifnz().writeText("""[{"nome":"Anna","campioni":2,"vettore":[0.1,0.2]}]""")
            filedizionariofnz().writeText("""{"termini":["Trascrivi"],"sostituzioni":[{"prima":"ciao","dopo":"Ciao"}]}""")
            trascrizione("1", "a1.wav")
        })
        apriimpostazioni("Dati")
        rule.onNodeWithText("Cancella tutto l'audio").performScrollTo().performClick()
        assertEquals(0, File(app.filesDir, "audio").list()!!.size)
        assertEquals("", leggijsonfnz(File(app.filesDir, "dati/trascrizioni/1.json"))!!.getString("audio"))
        assertEquals("", glotrascrizioni[0].audio)
        rule.onNodeWithText("Esporta backup completo").performScrollTo().performClick()
        val backup = scelto(s, "backup.json").toString()
        rule.onNodeWithText("Backup esportato.").assertExists(); rule.onNodeWithText("OK").performClick()
        fileprofilifnz().delete(); filedizionariofnz().delete(); caricaprofilifnz(); caricadizionariofnz()
        // a file that is not a backup changes nothing and shows the error
        rule.onNodeWithText("Importa backup completo").performScrollTo().performClick()
        scelto(s, "altro.json", """{"altro":1}""")
        rule.onNodeWithText("pacchetto di backup non valido").assertExists(); rule.onNodeWithText("OK").performClick()
        assertFalse(fileprofilifnz().exists())
        rule.onNodeWithText("Importa backup completo").performScrollTo().performClick()
        scelto(s, "backup.json", "\uFEFF" + backup)
        rule.onNodeWithText("Backup ripristinato: 1 profili vocali, 2 voci di dizionario.").assertExists()
        assertEquals(listOf("Anna"), gloprofili.map { it.nome })
        assertEquals(listOf("Trascrivi"), glotermini.toList())
    }

    @Test fun puliziaAudioAllAvvio() {
        avvia(prima = {
            trascrizione("1", "a1.wav", ""","imparato":true""")                   // imparata, nessun PC: via
            trascrizione("2", "a2.wav", ""","imparato":true,"vuolepc":true""")    // attende il PC: resta
            trascrizione("3", "a3.wav")                                          // da imparare: resta
            File(app.filesDir, "audio/orfano.wav").writeText("RIFF")
        })
        assertEquals(setOf("a2.wav", "a3.wav"), File(app.filesDir, "audio").list()!!.toSet())
        assertEquals("", leggijsonfnz(File(app.filesDir, "dati/trascrizioni/1.json"))!!.getString("audio"))
    }
}
