/*
 * Turns 16 kHz audio samples into speaker-labelled text segments with a sherpa-onnx Whisper
 * offline recognizer. The pipeline splits the audio by speaker, decodes each piece in 28-second
 * chunks, joins close pieces from the same speaker, then computes speaker fingerprints and assigns
 * names. Top-level globals hold network and update settings and Compose state for download
 * progress. The pipeline clears the cancellation flag at its start and checks it before each
 * piece.
 */
package it.dortalin.trascrivi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import org.json.JSONObject
import kotlin.math.min

var glositopredefinito = "https://servizio.example/app"
var glomodellobase = 1
var glotimeoutrete = 20000
var glotentativirete = 5
var gloorecontrolloagg = 86400000L

var glodownloadattivo by mutableStateOf(false)
var glostatodownload by mutableStateOf("")
var glopercentualedownload by mutableStateOf(0)
var gloaggiornamentodisponibile by mutableStateOf("")

var gloannullatrascrizione = false
var gloaggiornamentomanifesto: JSONObject? = null

// ==================== sherpa-onnx ====================

fun creariconoscitorefnz(): OfflineRecognizer {
    val whisper = OfflineWhisperModelConfig(
        encoder = percorsoencoderfnz(),
        decoder = percorsodecoderfnz(),
        language = glocfg.optString("lingua", "it"),
        task = "transcribe",
        tailPaddings = 1000,
    )
    val modello = OfflineModelConfig(
        whisper = whisper,
        tokens = percorsotokensfnz(),
        numThreads = 4,
        debug = false,
        provider = "cpu",
        modelType = "whisper",
    )
    val configurazione = OfflineRecognizerConfig(
        modelConfig = modello,
        featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
        decodingMethod = "greedy_search",
    )
    // The caller owns the recognizer and must release it, as the pipeline does in its finally
    // block.
    return OfflineRecognizer(config = configurazione)
}

fun trascrivisegmentofnz(rec: OfflineRecognizer, campioni: FloatArray): String {
    val parti = StringBuilder()
    // Tratti da 28 secondi a 16 kHz
    val tratto = 28 * 16000
    var inizio = 0
    // For 60 s of audio (960000 samples) this decodes chunks of 448000, 448000 and 64000 samples,
    // each in a fresh stream.
    while (inizio < campioni.size) {
        val fine = min(inizio + tratto, campioni.size)
        val stream = rec.createStream()
        stream.acceptWaveform(campioni.copyOfRange(inizio, fine), 16000)
        rec.decode(stream)
        parti.append(rec.getResult(stream).text.trim()).append(' ')
        stream.release()
        inizio = fine
    }
    return applicasostituzionifnz(correggicondizionariofnz(parti.toString().trim()))
}

fun pipelinetrascrizionefnz(
    campioni: FloatArray,
    progresso: (Int, String) -> Unit,
): Pair<List<Segmento>, Map<Int, FloatArray>> {
    gloannullatrascrizione = false
    progresso(2, "Separazione degli interlocutori...")
    val pezzi = separaparlantifnz(campioni)
    // Cancelling here returns before a recognizer is built.
    if (gloannullatrascrizione) return Pair(emptyList(), emptyMap())
    val rec = creariconoscitorefnz()
    val segmenti = mutableListOf<Segmento>()
    try {
        pezzi.forEachIndexed { i, p ->
            if (gloannullatrascrizione) return@forEachIndexed
            val a = (p.inizio * 16000).toInt().coerceIn(0, campioni.size)
            // Clamping the end to at least the start keeps copyOfRange from getting a reversed
            // range.
            val b = (p.fine * 16000).toInt().coerceIn(a, campioni.size)
            // Pezzi sotto un decimo di secondo vengono saltati
            if (b - a < 1600) return@forEachIndexed
            val testo = trascrivisegmentofnz(rec, campioni.copyOfRange(a, b))
            if (testo.isNotEmpty()) {
                segmenti += Segmento(p.inizio, p.fine, "Utente ${p.parlante + 1}", testo, p.parlante)
            }
            // With 4 pieces, progress goes 30, 50, 70, 90.
            progresso(10 + ((i + 1) * 80 / pezzi.size), "Trascrizione ${i + 1} di ${pezzi.size}")
        }
    } finally {
        rec.release()
    }
    // Accorpa i pezzi consecutivi dello stesso utente intervallati da pause brevi
    val accorpati = mutableListOf<Segmento>()
    for (s in segmenti) {
        val precedente = accorpati.lastOrNull()
        // A piece ending at 5.0 s followed by one starting at 6.2 s is merged, since the gap of
        // 1.2 s is under 1.5 s. The earlier Segmento is changed in place.
        if (precedente != null && precedente.parlanteid == s.parlanteid && s.inizio - precedente.fine < 1.5f) {
            precedente.testo += " " + s.testo
            precedente.fine = s.fine
        } else {
            accorpati += s
        }
    }
    progresso(95, "Riconoscimento delle voci...")
    val impronte = calcolaimpronteparlantifnz(campioni, accorpati)
    assegnanomifnz(accorpati, impronte)
    progresso(100, "Fatto")
    return Pair(accorpati, impronte)
}
