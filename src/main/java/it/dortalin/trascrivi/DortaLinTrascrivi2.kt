/*
 * Turns an audio or video file picked by the user into mono samples and passes them to the
 * transcription pipeline, while a Compose screen shows progress. The picker hands the Uri to
 * avviafilefnz. It ignores the pick if a run is active, resets the shared state and starts a
 * worker thread that calls decodificaaudiofnz and then pipelinetrascrizionefnz. The top-level
 * mutableStateOf fields carry the running flag, percentage, message and duration from that thread
 * to the composables, which recompose when they change. The cancel button only sets
 * gloannullatrascrizione, which the decoding loop and the worker check.
 */
package it.dortalin.trascrivi

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

var glotrascrizioneincorso by mutableStateOf(false)
/**
 * Percentage from 0 to 100. Decoding fills only 0–10, and the pipeline callback sets later values
 * directly.
 */
var gloprogresso by mutableStateOf(0)
var glotestoprogresso by mutableStateOf("")
/**
 * Media duration in milliseconds. A value of 0 means unknown and hides the duration line.
 */
var glodurataacquisita by mutableStateOf(0L)

fun formatadurazionefnz(ms: Long): String {
    val totsec = ms / 1000
    // Minutes are not folded into hours: 125000 ms gives "02:05", and 3725000 ms gives "62:05".
    return String.format("%02d:%02d", totsec / 60, totsec % 60)
}

/** Decodifica un file audio/video scelto dall'utente in campioni mono ricampionati.
 *  Viene usata la prima traccia audio; le tracce non audio vengono saltate. */
fun decodificaaudiofnz(ctx: Context, uri: Uri, progresso: (Int) -> Unit): FloatArray {
    val extr = MediaExtractor()
    var codec: MediaCodec? = null
    val acc = Accumulatore()
    try {
        extr.setDataSource(ctx, uri, null)
        var idxTraccia = -1
        var formato: MediaFormat? = null
        for (i in 0 until extr.trackCount) {
            val f = extr.getTrackFormat(i)
            // A track without a MIME string yields null, and comparing with true treats that track
            // as not audio.
            if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                idxTraccia = i
                formato = f
                break
            }
        }
        if (idxTraccia < 0 || formato == null) {
            throw RuntimeException("Nessuna traccia audio nel file.")
        }
        extr.selectTrack(idxTraccia)
        // The duration is in microseconds. When the key is missing it stays 0, which later
        // disables both progress reports and the duration display.
        val durataus = if (formato.containsKey(MediaFormat.KEY_DURATION)) formato.getLong(MediaFormat.KEY_DURATION) else 0L
        glodurataacquisita = durataus / 1000
        codec = MediaCodec.createDecoderByType(formato.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(formato, null, null, 0)
        codec.start()
        var ricampionatore: Ricampionatore? = null
        val info = MediaCodec.BufferInfo()
        var canaliout = formato.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        var daLeggere = true
        var fine = false
        // Input feeding and output draining alternate in one loop with 10 ms timeouts. If the run
        // is cancelled, the loop exits early and the function still returns whatever acc has
        // collected.
        while (!fine && !gloannullatrascrizione) {
            if (daLeggere) {
                val idxIn = codec.dequeueInputBuffer(10000)
                if (idxIn >= 0) {
                    val buf = codec.getInputBuffer(idxIn)!!
                    val letti = extr.readSampleData(buf, 0)
                    if (letti < 0) {
                        // An empty buffer flagged end of stream closes the input. Output is still
                        // drained until a buffer carrying the same flag comes back.
                        codec.queueInputBuffer(idxIn, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        daLeggere = false
                    } else {
                        codec.queueInputBuffer(idxIn, 0, letti, extr.sampleTime, 0)
                        extr.advance()
                    }
                }
            }
            val idxOut = codec.dequeueOutputBuffer(info, 10000)
            when {
                idxOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val nf = codec.outputFormat
                    canaliout = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    // The decoder's real output rate and channel count can differ from the
                    // container's, so both are read from the new format. The new Ricampionatore
                    // keeps writing into the same acc.
                    ricampionatore = Ricampionatore(nf.getInteger(MediaFormat.KEY_SAMPLE_RATE), acc)
                }
                idxOut < 0 -> {}
                else -> {
                    // If output arrives before any format change, the input format's sample rate
                    // is used instead.
                    if (ricampionatore == null) {
                        ricampionatore = Ricampionatore(formato.getInteger(MediaFormat.KEY_SAMPLE_RATE), acc)
                    }
                    val buf = codec.getOutputBuffer(idxOut)!!
                    buf.order(ByteOrder.LITTLE_ENDIAN)
                    val corti = buf.asShortBuffer()
                    // Output is read as interleaved 16-bit little-endian PCM and averaged per
                    // frame. For example, 4096 shorts with 2 channels give 2048 frames, and a
                    // frame of 16384 and -16384 averages to 0.
                    val nFrame = corti.remaining() / canaliout
                    val mono = FloatArray(nFrame)
                    for (f in 0 until nFrame) {
                        var somma = 0f
                        for (c in 0 until canaliout) somma += corti.get() / 32768f
                        mono[f] = somma / canaliout
                    }
                    ricampionatore.processa(mono)
                    codec.releaseOutputBuffer(idxOut, false)
                    // Example: at 30 s of a 60 s file, 30000000 * 100 / 60000000 gives 50.
                    if (durataus > 0) progresso((info.presentationTimeUs * 100 / durataus).toInt().coerceIn(0, 100))
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) fine = true
                }
            }
        }
    } finally {
        // Runs on normal end, on cancellation and on exceptions (also before the codec exists), so
        // codec and extractor are always released.
        codec?.stop()
        codec?.release()
        extr.release()
    }
    return acc.risultato()
}

/** Salva i campioni come WAV 16 kHz mono 16 bit. */
fun salvawavfnz(file: File, campioni: FloatArray) {
    file.parentFile?.mkdirs()
    RandomAccessFile(file, "rw").use { raf ->
        raf.setLength(0)
        val byteDati = ByteBuffer.allocate(campioni.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Values are clamped before scaling, so 1.0 becomes 32767 and -1.5 becomes -32767.
        for (c in campioni) byteDati.putShort((c.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        raf.write(intestazionewavfnz(byteDati.capacity()))
        raf.write(byteDati.array())
    }
}

fun intestazionewavfnz(byteDati: Int): ByteArray {
    val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size counts everything after its own 8 bytes, which is 36 header bytes plus the
    // data. For example, 64000 data bytes give 64036.
    h.put("RIFF".toByteArray()); h.putInt(36 + byteDati); h.put("WAVE".toByteArray())
    h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1)
    // The byte rate is 16000 samples × 1 channel × 2 bytes = 32000. The next line sets block align
    // 2 and 16 bits per sample.
    h.putInt(16000); h.putInt(32000)
    h.putShort(2); h.putShort(16); h.put("data".toByteArray()); h.putInt(byteDati)
    return h.array()
}

/** Rilegge un WAV (intestazione di 44 byte) in float. */
fun leggiwavfnz(file: File): FloatArray {
    val bytes = file.readBytes()
    // Only the fixed 44-byte header is skipped, and no header field is parsed. A file of 44 bytes
    // or fewer yields an empty array.
    if (bytes.size <= 44) return FloatArray(0)
    val buf = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN)
    // An odd trailing byte is dropped: 1045 bytes give 1001 data bytes and 500 samples.
    val n = (bytes.size - 44) / 2
    return FloatArray(n) { buf.short / 32768f }
}

/** Nome leggibile del file scelto dall'utente, o "audio" se non disponibile. */
fun nomedafilefnz(ctx: Context, uri: Uri): String {
    try {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // The early return gives back the display name. A missing column, an empty cursor, a
            // null name or any exception all fall through to "audio".
            if (c.moveToFirst() && col >= 0) c.getString(col)?.let { return it }
        }
    } catch (_: Exception) {}
    return "audio"
}

/** Pipeline completa sul file scelto, lanciata in thread separato. */
fun avviafilefnz(ctx: Context, uri: Uri) {
    if (glotrascrizioneincorso) return
    if (!modellopresentefnz()) { mostraavvisofnz("Modelli di trascrizione mancanti: scaricali dalla schermata principale.", Categoria.AVVISO); return }
    // State is reset on the calling thread before the worker starts, so the screen switches to the
    // progress view right away.
    glotrascrizioneincorso = true
    gloprogresso = 0
    glotestoprogresso = "Lettura del file..."
    glodurataacquisita = 0L
    // "lezione.mp3" becomes "lezione", and a name without a dot stays whole.
    val nome = nomedafilefnz(ctx, uri).substringBeforeLast('.')
    Thread {
        protettafnz("trascrizione file", Unit) {
            // The flag is cleared at the start so that a cancel from an earlier run does not stop
            // this one.
            gloannullatrascrizione = false
            // Decoding reports 0–100, which is divided by 10 so it fills the first tenth of the
            // bar.
            val audio = decodificaaudiofnz(ctx, uri) { p -> gloprogresso = p / 10 }
            // This step is skipped after a cancel, so partial audio is not transcribed.
            if (!gloannullatrascrizione && audio.isNotEmpty()) {
                val (righe, blocchi) = pipelinetrascrizionefnz(
                    audio,
                    { p, m -> gloprogresso = p; glotestoprogresso = m }
                )
                if (!gloannullatrascrizione) consegnarisultatofnz(nome, audio, righe, blocchi, emptyList())
            }
        }
        // This runs once protettafnz returns and brings back the file button.
        glotrascrizioneincorso = false
    }.start()
}

/** Schermata di scelta e trascrizione di un file. */
@Composable
fun schermatafilefnz() {
    val ctx = LocalContext.current
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) avviafilefnz(ctx, uri) }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Trascrivi file audio o video", color = glocolsaccento, fontSize = 18.sp)
        Text("Formati: tutti quelli che Android sa leggere (mp3, m4a, wav, ogg, flac, aac, mp4, mkv, 3gp, webm).", color = glocolsnota, fontSize = 12.sp)
        if (!glotrascrizioneincorso) {
            bottonegrandefnz("Scegli il file", glocolsprimario) {
                // Any MIME type can be picked. A file with no audio track makes decoding throw
                // inside the worker.
                pickLauncher.launch(arrayOf("*/*"))
            }
        } else {
            progressotrascrizionefnz()
        }
    }
}

/** Avanzamento della trascrizione in corso (file e microfono), con "Annulla". */
@Composable
fun progressotrascrizionefnz() {
    Text(glotestoprogresso, color = glocolstesto, fontSize = 14.sp)
    if (glodurataacquisita > 0) Text("Durata: ${formatadurazionefnz(glodurataacquisita)}", color = glocolsnota, fontSize = 12.sp)
    LinearProgressIndicator(
        progress = { gloprogresso / 100f },
        modifier = Modifier.fillMaxWidth(),
        color = glocolsaccento, trackColor = glocolsbordo
    )
    // The button only sets the flag. This view stays until the worker notices the flag and clears
    // glotrascrizioneincorso.
    pulsanteruolofnz("Annulla", glocolserrore) { gloannullatrascrizione = true }
}
