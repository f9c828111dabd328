/*
 * Keeps a shared list of named voice profiles (a vector plus a sample count), saves it to a JSON
 * file, and uses sherpa-onnx to split audio into speaker turns and match each speaker to a
 * profile. The usual path runs from separaparlantifnz to calcolaimpronteparlantifnz, which builds
 * one embedding per speaker id. assegnanomifnz then writes a name, a suggested name or only a
 * score onto that speaker's segments. Naming a voice calls affinaprofilofnz, which folds the
 * embedding into the matching profile. gloprofili is the state that all of these functions and the
 * profile screen read, and each path that changes a profile ends by calling salvaprofilifnz.
 */
package it.dortalin.trascrivi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig

import java.io.File
import kotlin.math.max
import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Compose snapshot list, so the profile screen recomposes when entries are added or removed here.
 */
val gloprofili = mutableStateListOf<Profilovoce>()

fun fileprofilifnz(): File =
    File(cartellaappfnz("dati"), "profili.json")

/**
 * Replaces the in-memory list with the file's contents. A missing "nome" or "vettore" key throws
 * from org.json, and a missing "campioni" defaults to 1.
 */
fun caricaprofilifnz() {
    gloprofili.clear()
    val arr = leggijsonarrayfnz(fileprofilifnz())
    for (i in 0 until arr.length()) {
        val x = arr.getJSONObject(i)
        val v = x.getJSONArray("vettore")
        // JSON numbers are read as doubles and narrowed to Float for each vector component.
        val vet = FloatArray(v.length()) { k -> v.getDouble(k).toFloat() }
        gloprofili.add(
            Profilovoce(
                x.getString("nome"),
                x.optInt("campioni", 1),
                vet
            )
        )
    }
}

fun salvaprofilifnz() {
    val arr = JSONArray()
    for (p in gloprofili) {
        arr.put(JSONObject()
            .put("nome", p.nome)
            .put("campioni", p.campioni)
            .put("vettore", JSONArray(p.vettore.map { it.toDouble() }))
        )
    }
    // Writes the whole list each time, with vectors widened to Double, through the atomic
    // text-write helper.
    scrivitestoatomicofnz(fileprofilifnz(), arr.toString())
}

/**
 * Builds and frees a new diarizer on every call. With numClusters = -1 the clustering uses the 0.5
 * threshold to decide how many speakers there are.
 */
fun separaparlantifnz(campioni: FloatArray): List<SegmentoParlato> {
    val config = OfflineSpeakerDiarizationConfig(
        segmentation = OfflineSpeakerSegmentationModelConfig(
            pyannote = OfflineSpeakerSegmentationPyannoteModelConfig(
                model = percorsosegmentazionefnz()
            ),
            numThreads = 2,
            debug = false,
            provider = "cpu"
        ),
        embedding = SpeakerEmbeddingExtractorConfig(
            model = percorsoimprontafnz(),
            numThreads = 2,
            debug = false,
            provider = "cpu"
        ),
        clustering = FastClusteringConfig(numClusters = -1, threshold = 0.5f),
        minDurationOn = 0.2f,
        minDurationOff = 0.5f
    )
    val sd = OfflineSpeakerDiarization(config = config)
    // The release in finally frees the native diarizer even when process throws.
    try {
        val segmenti = sd.process(campioni)
        // Results are re-ordered by start time, so callers get segments in chronological order.
        return segmenti.map { SegmentoParlato(it.start, it.end, it.speaker) }
            .sortedBy { it.inizio }
    } finally {
        sd.release()
    }
}

/**
 * Scales to unit L2 length, summing squares in Double. For example [3,4] has norm 5 and becomes
 * [0.6,0.8]. The 1e-9 floor keeps an all-zero vector from dividing by zero, and it comes back as
 * zeros.
 */
fun normalizzafnz(v: FloatArray): FloatArray {
    var n = 0.0
    for (x in v) n += (x * x).toDouble()
    val m = sqrt(n).toFloat().coerceAtLeast(1e-9f)
    return FloatArray(v.size) { v[it] / m }
}

fun cosenofnz(a: FloatArray, b: FloatArray): Float {
    // -1 is the lowest possible cosine. assegnanomifnz starts its best score at -1 and needs a
    // strictly greater value, so a profile of the wrong size is never picked.
    if (a.size != b.size || a.isEmpty()) return -1f
    val a2 = normalizzafnz(a)
    val b2 = normalizzafnz(b)
    var s = 0f
    for (i in a2.indices) s += a2[i] * b2[i]
    return s
}

fun calcolaimpronteparlantifnz(
    campioni: FloatArray, segmenti: List<Segmento>
): Map<Int, FloatArray> {
    val mappa = HashMap<Int, FloatArray>()
    val ex = SpeakerEmbeddingExtractor(
        config = SpeakerEmbeddingExtractorConfig(
            model = percorsoimprontafnz(),
            numThreads = 2,
            debug = false,
            provider = "cpu"
        )
    )
    try {
        for (parlante in segmenti.map { it.parlanteid }.distinct()) {
            val sub = ArrayList<Float>()
            for (s in segmenti.filter { it.parlanteid == parlante }) {
                // Segment times in seconds become sample indices at 16000 per second, so 1.5 s
                // gives 24000. The start is clamped to [0, size] and the end to [start, size], so
                // an out-of-range or reversed segment adds nothing.
                var iniz = (s.inizio * 16000).toInt().coerceIn(0, campioni.size)
                val fine = (s.fine * 16000).toInt().coerceIn(iniz, campioni.size)
                // Each speaker gets at most 320000 samples, which is 20 s. Once the cap is hit,
                // that speaker's later segments are skipped.
                while (iniz < fine && sub.size < 320_000) {
                    sub.add(campioni[iniz]); iniz++
                }
                if (sub.size >= 320_000) break
            }
            // A speaker with under 16000 samples (1 s) gets no embedding and is left out of the
            // returned map.
            if (sub.size < 16_000) continue
            val stream = ex.createStream()
            stream.acceptWaveform(sub.toFloatArray(), 16000)
            stream.inputFinished()
            // The embedding is stored only if the extractor reports the stream ready.
            if (ex.isReady(stream)) mappa[parlante] = ex.compute(stream)
            stream.release()
        }
    } finally {
        ex.release()
    }
    return mappa
}

fun assegnanomifnz(segmenti: List<Segmento>, impronte: Map<Int, FloatArray>) {
    // Both thresholds come from the config, defaulting to 0.60 and 0.40. A best cosine of 0.65
    // sets utente and 0.50 sets only proposto. A score of 0.30 sets neither, but sicurezza still
    // records 0.30. Earlier utente or proposto values are not cleared.
    val sogliaSicura = glocfg.optDouble("sogliasicura", 0.60).toFloat()
    val sogliaMedia = glocfg.optDouble("sogliamedia", 0.40).toFloat()
    for ((parlante, imp) in impronte) {
        var migliore: Profilovoce? = null
        var migliorecoseno = -1f
        for (p in gloprofili) {
            val s = cosenofnz(imp, p.vettore)
            // The comparison is strictly greater, so on a tie the earlier profile in the list
            // wins. With no profiles, migliore stays null and every segment gets sicurezza -1.
            if (s > migliorecoseno) { migliorecoseno = s; migliore = p }
        }
        for (seg in segmenti.filter { it.parlanteid == parlante }) {
            seg.sicurezza = migliorecoseno
            if (migliore != null && migliorecoseno >= sogliaSicura)
                seg.utente = migliore.nome
            else if (migliore != null && migliorecoseno >= sogliaMedia)
                seg.proposto = migliore.nome
        }
    }
}

/**
 * The normalized new vector joins a running mean weighted by the stored count. With n = 3, an old
 * component of 0.5 and a new one of 0.9 give (1.5+0.9)/4 = 0.6, and the result is then
 * renormalized. If no profile has this name, or its size differs, any profiles with the name are
 * replaced by a fresh one with count 1.
 */
fun affinaprofilofnz(nome: String, vettore: FloatArray) {
    val v = normalizzafnz(vettore)
    val esistente = gloprofili.firstOrNull { it.nome == nome }
    if (esistente != null && esistente.vettore.size == v.size) {
        val n = esistente.campioni
        val mediato = FloatArray(v.size) { i ->
            (esistente.vettore[i] * n + v[i]) / (n + 1)
        }
        esistente.vettore = normalizzafnz(mediato)
        esistente.campioni = n + 1
    } else {
        gloprofili.removeAll { it.nome == nome }
        gloprofili.add(Profilovoce(nome, 1, v))
    }
    salvaprofilifnz()
    scrivilogfnz("profili", "affinato $nome")
}

/**
 * Merges an exported array of profiles, stripping a leading byte-order mark. New names are
 * appended. A known name with a same-size vector is overwritten rather than averaged and keeps the
 * larger count, and a size mismatch is skipped. Parse errors throw, otherwise the result is true.
 */
fun applicaprofilipcfnz(file: File): Boolean {
    val arr = JSONArray(file.readText().trimStart('\uFEFF'))
    for (i in 0 until arr.length()) {
        val x = arr.getJSONObject(i)
        val v = x.getJSONArray("vettore")
        val vet = FloatArray(v.length()) { v.getDouble(it).toFloat() }
        val presente = gloprofili.firstOrNull { it.nome == x.getString("nome") }
        if (presente == null)
            gloprofili.add(Profilovoce(x.getString("nome"), x.optInt("campioni", 1), vet))
        else if (presente.vettore.size == vet.size)
            { presente.vettore = vet; presente.campioni = max(presente.campioni, x.optInt("campioni", 1)) }
    }
    salvaprofilifnz()
    return true
}

// schermata profili vocali
@Composable
fun schermataprofilifnz() {
    // The profile whose editor panel is open. Setting it to null hides the panel.
    var selezionato by remember { mutableStateOf<Profilovoce?>(null) }
    var nuovoNome by remember { mutableStateOf("") }
    val statoLista = rememberLazyListState()
    Column(
        Modifier.fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Profili vocali (${gloprofili.size})",
            color = glocolsaccento, fontSize = 18.sp)
        Text("Il profilo si affina da solo ogni volta che dai un nome a una voce.",
            color = glocolsnota, fontSize = 12.sp)
        LazyColumn(
            state = statoLista,
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The list receives a copy taken at composition time, while the button handlers below
            // change gloprofili itself.
            items(gloprofili.toList()) { p ->
                Row(
                    Modifier.fillMaxWidth()
                        .background(glocolspannello, RoundedCornerShape(8.dp))
                        .clickable { selezionato = p; nuovoNome = p.nome }
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(p.nome, color = glocolstesto, modifier = Modifier.weight(1f))
                    Text("${p.campioni} campioni",
                        color = glocolsnota, fontSize = 12.sp)
                }
            }
        }
        // Shows the scroll hint only while the list can scroll further down.
        indicatorescorrifnz(statoLista.canScrollForward)
        selezionato?.let { p ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                campotestofnz(nuovoNome, "Nome", { nuovoNome = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pulsanteruolofnz("Rinomina", glocolsprimario) {
                        val n = nuovoNome.trim()
                        if (n.isNotEmpty()) {
                            // The identity check (!==) stops the profile from counting as its own
                            // duplicate.
                            val doppione = gloprofili.firstOrNull { it !== p && it.nome == n }
                            if (doppione != null) {
                                // Renaming onto a name that already exists merges the two. This
                                // profile's vector is averaged into the other one, then this
                                // profile is removed.
                                affinaprofilofnz(n, p.vettore)
                                gloprofili.remove(p)
                            } else p.nome = n
                            // affinaprofilofnz has already saved, but that was before the removal,
                            // so saving again stores the list without the merged entry.
                            salvaprofilifnz()
                            selezionato = null
                        }
                    }
                    pulsanteruolofnz("Elimina", glocolserrore) {
                        gloprofili.remove(p); salvaprofilifnz(); selezionato = null
                    }
                    pulsanteruolofnz("Chiudi", glocolsneutro) { selezionato = null }
                }
            }
        }
    }
}
