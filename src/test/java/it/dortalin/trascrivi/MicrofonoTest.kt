package it.dortalin.trascrivi

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** J4 microphone (service, live text, marks) and the language pack of J9. */
@Config(qualifiers = "w400dp-h1400dp")
class MicrofonoTest : ProvaApp() {
    private fun tono(sec: Double, f: Double) = ShortArray((sec * 16000).toInt()) { (8000 * sin(2 * PI * f * it / 16000)).toInt().toShort() }

    /** The microphone gives these samples, then waits in silence like a blocking read. */
    private fun microfono(vararg pezzi: ShortArray) {
        val dati = pezzi.reduce { a, b -> a + b }
        var pos = 0
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(d: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size, dati.size - pos)
                if (n <= 0) { Thread.sleep(5); return 0 }
                dati.copyInto(d, off, pos, pos + n); pos += n
                return n
            }
        } }
    }

    /** "Registra" on the mic screen; the host runs the service with the intent the app started. */
    private fun registra(): ServiceController<ServizioRegistrazione> {
        rule.onNodeWithText("Registra").performClick()
        val i = shadowOf(app).nextStartedService
        assertEquals("avvia", i.action)
        return Robolectric.buildService(ServizioRegistrazione::class.java, i).create().startCommand(0, 1).also { rule.waitForIdle() }
    }

    private fun ferma(c: ServiceController<ServizioRegistrazione>) {
        val i = shadowOf(app).nextStartedService
        assertEquals("ferma", i.action)
        c.get().onStartCommand(i, 0, 2)
        rule.waitUntil(30000) { !glotrascrizioneincorso }
        rule.waitForIdle()
    }

    @Test fun registraDueVociConSegno() {
        val voci = arrayOf(tono(1.5, 220.0), ShortArray(16000), tono(1.5, 2500.0), ShortArray(16000))
        microfono(*voci)
        val s = avvia(prima = { modelli() })
        rule.onNodeWithText("Registra dal microfono").performClick()
        val c = registra()
        assertTrue(glorecordinatto)
        assertTrue(shadowOf(c.get()).lastForegroundNotification != null)
        val wav = glofilerec!!
        rule.waitUntil(10000) { glodurataacquisita == 5000L }
        rule.onNodeWithText("In registrazione: 00:05").assertIsDisplayed()
        val sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("it", sr.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        sr.triggerOnPartialResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("buongiorno a tutti")) })
        rule.onNodeWithText("buongiorno a tutti").assertIsDisplayed()
        rule.onNodeWithText("Segna questo momento").performClick()
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals("mic", glosezione)
        rule.onNodeWithText("Ferma").performClick()
        ferma(c)
        assertFalse(glorecordinatto)
        val t = glotrascrizioni.single()
        assertEquals("revisione", glosezione)
        // the recorded WAV itself, moved into the archive, with its sizes in the header
        assertFalse(wav.exists())
        val audio = fileaudiofnz(t.audio)
        assertArrayEquals(intestazionewavfnz(5 * 32000), audio.readBytes().copyOf(44))
        assertArrayEquals(voci.reduce { a, b -> a + b }.map { it / 32768f }.toFloatArray(), leggiwavfnz(audio), 0f)
        assertEquals(listOf("Utente 1", "Utente 2", "Utente 2"), t.segmenti.map { it.utente })
        val segno = t.segmenti[2]
        assertEquals(listOf(5f, 10f, 1f), listOf(segno.inizio, segno.fine, segno.parlanteid.toFloat()))
        assertEquals("", segno.testo)
    }

    @Test fun downloadFermaEModelliMancanti() {
        microfono(tono(1.0, 300.0))
        avvia()
        rule.onNodeWithText("Registra dal microfono").performClick()
        rule.onNodeWithText("Registra").performClick()
        rule.onNodeWithText("Modelli di trascrizione mancanti", substring = true).assertIsDisplayed()
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(glotrascrizioni.isEmpty())
        rule.onNodeWithText("OK").performClick()
        modelli()
        val c = registra()
        rule.waitUntil(10000) { glodurataacquisita == 1000L }
        // online: a model download (nothing to fetch here) stops the recording first
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ripristinamodellifnz()
        ferma(c)
        assertFalse(glorecordinatto)
        rule.onNodeWithText("Registrazione fermata per scaricare i modelli.").assertIsDisplayed()
    }

    @Test fun regoleMarcatori() {
        val segs = listOf(Segmento(1f, 3f, "Anna", "ciao", 0), Segmento(5f, 7f, "Utente 2", "si'", 1))
        val r = applicamarcatorifnz(segs, listOf(6f, 4f, 0.5f))
        assertEquals(listOf(0.5f, 1f, 4f, 5f, 6f), r.map { it.inizio })
        // before the first: the first speaker; between: the one before; inside: that one
        assertEquals(listOf("Anna", "Anna", "Anna", "Utente 2", "Utente 2"), r.map { it.utente })
        assertEquals(listOf(0, 0, 0, 1, 1), r.map { it.parlanteid })
        assertEquals(listOf(5.5f, 3f, 9f, 7f, 11f), r.map { it.fine })
        assertEquals(listOf("", "ciao", "", "si'", ""), r.map { it.testo })
    }

    @Test fun scaricaPacchettoLingua() {
        avvia(prima = { glocfg.put("lingueaggiuntive", "en"); glosezione = "impostazioni" })
        rule.onNodeWithText("Testi e lingua").performClick()
        rule.onNodeWithText("Scarica").performClick()
        val sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en", sr.latestModelDownloadIntent?.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // where the system has no on-device recognizer, a notice says so
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        rule.onNodeWithText("Scarica").performClick()
        rule.onNodeWithText("non permette di scaricare il pacchetto vocale", substring = true).assertIsDisplayed()
    }
}
