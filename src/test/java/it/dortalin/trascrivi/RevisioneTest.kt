/*
 * Tests file transcription, the archive and the review screen with audio built here. Sums of sine
 * tones at low and high frequencies form two voices, registered with Robolectric's media extractor
 * as stereo 16-bit PCM under content URIs. avviaconmodelli sets a pass-through decoder, a 9-second
 * player and sparse model files before launch. trascrivi answers the file picker and waits for the
 * work to end. The tests then check glotrascrizioni, the saved text file and the review screen,
 * scrolling with vedi.
 */
package it.dortalin.trascrivi

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

/** J3 file, J5 archive, J6 review: two test-made "voices" (tone mixes) at 44.1 kHz stereo. */
class RevisioneTest : ProvaApp() {
    private val mime = "audio/mp4a-latm"
    /**
     * Pairs of frequency in Hz and amplitude. voceA is low and voceB high, so the two are far
     * apart in the spectrum.
     */
    private val voceA = arrayOf(220.0 to 0.3, 660.0 to 0.1)
    private val voceB = arrayOf(1500.0 to 0.3, 3000.0 to 0.1)

    /**
     * Produces sec seconds at 44100 samples per second; for example, suono(1.5, ...) gives 66150
     * samples.
     */
    private fun suono(sec: Double, vararg toni: Pair<Double, Double>) =
        DoubleArray((sec * 44100).toInt()) { i -> toni.sumOf { (f, a) -> a * sin(2 * PI * f * i / 44100) } }

    /** Registers a stereo PCM track (right = half the left) under a content Uri. */
    private fun registra(nome: String, vararg pezzi: DoubleArray): Uri {
        val uri = Uri.parse("content://prova/$nome")
        // Each piece is followed by 30870 zero samples, 0.7 s of silence at 44100 Hz, so
        // consecutive pieces are separated.
        val x = pezzi.flatMap { it.asList() + List(30870) { 0.0 } }
        // Four bytes per frame: two 16-bit little-endian samples, left then right.
        val pcm = ByteBuffer.allocate(x.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Left is scaled by 32000 and right by 16000. The largest amplitude sum in these tests,
        // 0.85, gives 27200, within the Short range.
        x.forEach { pcm.putShort((it * 32000).toInt().toShort()); pcm.putShort((it * 16000).toInt().toShort()) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri), MediaFormat.createAudioFormat(mime, 44100, 2), pcm.array())
        return uri
    }

    private fun avviaconmodelli(): ActivityScenario<MainActivity> {
        // Every player reports a duration of 9000 ms, which revisionePropostaEPezzo uses to map a
        // tap on the waveform to a time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(9000, 0) }
        // Copies each input buffer to the output unchanged, so the extractor's PCM reaches the app
        // as decoded audio.
        ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        return avvia(prima = { modelli() })
    }

    /** Home > "Trascrivi file audio o video" > "Scegli il file" > picker result > end of the work. */
    private fun trascrivi(s: ActivityScenario<MainActivity>, uri: Uri, attendi: Boolean = true) {
        rule.onNodeWithText("Trascrivi file audio o video").performClick()
        rule.onNodeWithText("Scegli il file").performClick()
        s.onActivity { a ->
            val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Waits up to 30 s for glotrascrizioneincorso to become false, then for Compose to settle.
        if (attendi) { rule.waitUntil(30000) { !glotrascrizioneincorso }; rule.waitForIdle() }
    }

    private fun indietro(s: ActivityScenario<MainActivity>) { s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    /**
     * txturi is a file Uri, so its path is read directly.
     */
    private fun txt(t: Trascrizione) = File(Uri.parse(t.txturi).path!!).readText()
    /**
     * Matches only the clickable node with that text, skipping labels that repeat it.
     */
    private fun clic(testo: String) = rule.onNode(hasText(testo) and hasClickAction()).performClick()
    /** Scrolls the review list to the first node matching m (the screen is small). */
    private fun vedi(m: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls the one scrollable container until a match is composed, then returns the first
        // match.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(m)
        return rule.onAllNodes(m)[0]
    }

    @Test fun fileDueVoci() {
        val s = avviaconmodelli()
        trascrivi(s, registra("due.m4a", suono(1.5, *voceA), suono(1.2, *voceB), suono(1.0, *voceA)))
        val t = glotrascrizioni.single()
        // Three pieces, A, B and A, separated by silence, must give two speakers, with the
        // repeated voice recognised as the first.
        assertEquals(listOf("Utente 1", "Utente 2", "Utente 1"), t.segmenti.map { it.utente })
        assertTrue(t.segmenti.all { it.testo.isNotBlank() })
        vedi(hasText("Utente 2")).assertIsDisplayed()
        vedi(hasText(t.segmenti[1].testo)).assertIsDisplayed()
        // The audio file holds more than a 44-byte WAV header, and the JSON is saved under the
        // transcript's id.
        assertTrue(fileaudiofnz(t.audio).length() > 44 && File(cartellatrascrizionifnz(), "${t.id}.json").exists())
        assertTrue(txt(t).contains("Utente 2: ${t.segmenti[1].testo}"))
    }

    @Test fun fileErrori() {
        val s = avvia()
        trascrivi(s, registra("a.m4a", suono(1.0, *voceA)))
        // Without model files, the work stops with an error before transcribing.
        rule.onNodeWithText("Modelli di trascrizione mancanti", substring = true).assertIsDisplayed()
        clic("OK"); indietro(s)
        modelli()
        // No track was added for this URI, so the file has no audio.
        trascrivi(s, Uri.parse("content://prova/video-muto.mp4"))
        rule.onNodeWithText("Nessuna traccia audio nel file.").assertIsDisplayed()
        clic("OK"); indietro(s)
        // the test's decoder holds the work until "Annulla" is pressed
        val via = CountDownLatch(1)
        // This decoder waits on via for up to 10 s per buffer, so the work is still running when
        // Annulla is tapped.
        ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> via.await(10, TimeUnit.SECONDS); o.put(i) })
        trascrivi(s, registra("b.m4a", suono(2.0, *voceA)), attendi = false)
        clic("Annulla"); via.countDown()
        rule.waitUntil(30000) { !glotrascrizioneincorso }
        // Cancelling leaves no transcript in memory and no file in the transcripts folder.
        assertTrue(glotrascrizioni.isEmpty() && cartellatrascrizionifnz().list()!!.isEmpty())
    }

    @Test fun archivio() {
        val file = mutableListOf<File>()
        avvia(prima = {
            for ((id, n) in listOf("20240101120000" to 2, "20240301120000" to 15)) {
                val wav = fileaudiofnz("a_$id.wav").apply { writeText("RIFF") }
                val tx = File(cartellaappfnz("txt"), "$id.txt").apply { writeText("x") }
                val segs = JSONArray((1..n).map { JSONObject().put("i", it).put("f", it + 0.5).put("u", "Utente 1").put("t", "frase $it") })
                val js = File(cartellatrascrizionifnz(), "$id.json")
                js.writeText(JSONObject().put("id", id).put("titolo", "T$n").put("dataora", "2024-01-01T12:00:00")
                    .put("audio", wav.name).put("txturi", Uri.fromFile(tx).toString()).put("segmenti", segs).toString())
                if (n == 15) file += listOf(wav, tx, js)
            }
        })
        clic("Archivio trascrizioni")
        val su = { x: String -> rule.onNodeWithText(x).fetchSemanticsNode().boundsInRoot.top }
        // T15, whose id sorts later, is listed above T2.
        assertTrue(su("T15") < su("T2"))
        rule.onAllNodesWithText("Anteprima")[0].performClick()
        val anteprima = rule.onNodeWithText("(3 interventi in piu')", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        // With 15 segments, the preview ends at "frase 12" and notes the 3 further ones, so it
        // shows 12 segments.
        assertTrue(anteprima.contains("Utente 1: frase 12") && !anteprima.contains("frase 13"))
        clic("Chiudi")
        rule.onAllNodesWithText("Elimina")[0].performClick()
        // The first Elimina, in T15's row, opens a confirmation, and the one inside the dialog
        // confirms it.
        rule.onNode(hasText("Elimina") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        // The audio, text and JSON files of that transcript are all deleted.
        assertTrue(file.none { it.exists() })
        assertEquals(listOf("T2"), glotrascrizioni.map { it.titolo })
    }

    @Test fun revisioneNomiEImparare() {
        val s = avviaconmodelli()
        trascrivi(s, registra("due.m4a", suono(1.5, *voceA), suono(1.2, *voceB), suono(1.0, *voceA)))
        val t = glotrascrizioni.single()
        // Tapping a speaker label opens a naming dialog. The name applies to every segment of that
        // speaker.
        vedi(hasText("Utente 1")).performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Anna")
        clic("Assegna")
        assertEquals(listOf("Anna", "Utente 2", "Anna"), t.segmenti.map { it.utente })
        // The text file puts the speaker's name at the start of each line and ends lines with
        // CRLF.
        assertTrue(txt(t).startsWith("Anna: ") && txt(t).contains("\r\nUtente 2: "))
        // Salva stays disabled until a segment's text is edited.
        rule.onNodeWithText("Salva").assertIsNotEnabled()
        vedi(hasSetTextAction()).performTextReplacement("Buongiorno a tutti")
        rule.onNodeWithText("Salva").assertIsEnabled().performClick()
        assertTrue(txt(t).startsWith("Anna: Buongiorno a tutti\r\n"))
        clic("Usa il testo per imparare")
        rule.onNodeWithText("Appreso.").assertIsDisplayed()
        // Learning creates a profile named after the speaker and writes it to the profiles file.
        assertEquals(listOf("Anna"), gloprofili.map { it.nome })
        assertTrue(fileprofilifnz().exists())
        // two new voices, each half like Anna's: the names are only proposed
        indietro(s); indietro(s)
        // Each new voice mixes voceA with a strong extra tone, so each is only partly like the
        // learned voice.
        trascrivi(s, registra("altre.m4a", suono(1.5, *voceA, 1500.0 to 0.45), suono(1.5, *voceA, 4000.0 to 0.45)))
        val u = glotrascrizioni[0]
        assertEquals(listOf("Anna", "Anna"), u.segmenti.map { it.proposto })
        vedi(hasText("Utente 1 potrebbe essere Anna?")).assertIsDisplayed()
        vedi(hasText("Si")).performClick()
        assertEquals("Anna", u.segmenti[0].utente)
        val testo = u.segmenti[1].testo
        // Rejecting clears the proposal and keeps the speaker label and the text unchanged.
        vedi(hasText("No")).performClick()
        rule.onNodeWithText("potrebbe essere", substring = true).assertDoesNotExist()
        assertEquals(listOf("Utente 2", "", testo), listOf(u.segmenti[1].utente, u.segmenti[1].proposto, u.segmenti[1].testo))
    }

    @Test fun revisionePropostaEPezzo() {
        val s = avviaconmodelli()
        trascrivi(s, registra("due.m4a", suono(1.5, *voceA), suono(1.2, *voceB), suono(1.0, *voceA)))
        val t = glotrascrizioni.single()
        // Writes a proposal file, then goes back and reopens the transcript so the screen reads
        // it.
        val riapri = { testo: String -> fileproposta(t).writeText(testo); indietro(s); clic(t.titolo) }
        // a tap on the waveform at the third segment's midpoint (the player lasts 9 s) brings its row into view
        val terzo = t.segmenti[2]
        // x is the 8 dp margin plus the share of the remaining width given by the midpoint over 9
        // s, which is (inizio + fine) / 18. For example, a segment from 5 to 6 s lands at 11/18 of
        // that width.
        rule.onNode(hasScrollToNodeAction()).performTouchInput { click(Offset(8.dp.toPx() + (width - 16.dp.toPx()) * (terzo.inizio + terzo.fine) / 18f, 40.dp.toPx())) }
        // Advances the test clock by 2 s so that time-based work started by the tap can finish.
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithText(terzo.testo).assertIsDisplayed()
        // the PC writes each line with the name the speaker had when the text was sent
        riapri("Anna: uno\r\nUtente 2: due\r\ntre\r\n")
        vedi(hasText("Accetta")).performClick()
        assertEquals(listOf("uno", "due", "tre"), t.segmenti.map { it.testo })
        // Only the text after each name is taken. The saved file keeps the transcript's own
        // speakers, and the line with no name still fills the third segment.
        assertEquals("Utente 1: uno\r\nUtente 2: due\r\nUtente 1: tre\r\n", txt(t))
        assertFalse(fileproposta(t).exists())
        riapri("Utente 1: altro\r\n")
        vedi(hasText("Rifiuta")).performClick()
        // Rejecting deletes the proposal without touching the segments.
        assertFalse(fileproposta(t).exists())
        assertEquals("uno", t.segmenti[0].testo)
        rule.onNodeWithText("Il PC ha preparato", substring = true).assertDoesNotExist()
        clic("Usa il testo per imparare")
        vedi(hasText("Aggiungi pezzo")).performClick()
        // Adding a piece appends a fourth segment with a new speaker, Utente 3.
        assertEquals(4, t.segmenti.size)
        vedi(hasText("Utente 3")).assertIsDisplayed()
        // nothing corrected: the new piece teaches nothing
        clic("Usa il testo per imparare")
        // The new piece's text was not corrected, so learning again adds no substitution.
        assertTrue(glosostituzioni.isEmpty())
        vedi(hasText("Ascolta")).performClick()
        // Ascolta starts playback, after which a Pausa control is present.
        vedi(hasText("Pausa")).assertExists()
    }
}
