/*
 * Keeps the transcriptions in memory and on disk, with one JSON file per id. It also builds their
 * plain-text form, writes that text into the app folder or into a document tree the user chose,
 * and draws the archive screen. A new result enters through consegnarisultatofnz. That function
 * applies the markers, stores the audio, writes the TXT and then the JSON, puts the item at the
 * head of glotrascrizioni and switches to review. glotrascrizioni and glotrascrizioneattuale are
 * Compose state read by the screens, so changing them redraws the UI. avviadatifnz must run before
 * the archive is shown, because it is what fills the list from disk.
 */
package it.dortalin.trascrivi

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ========== PERSISTENZA, ARCHIVIO E CONSEGNA DEL RISULTATO ==========

// tutte le trascrizioni caricate, dalla piu' recente
val glotrascrizioni = mutableStateListOf<Trascrizione>()

// la trascrizione aperta in revisione o archivio
var glotrascrizioneattuale: Trascrizione? by mutableStateOf(null)

// --- Serializzazione ---
fun cartellatrascrizionifnz(): File = cartellaappfnz("dati/trascrizioni")
/**
 * Audio files sit in the app's "audio" folder, and Trascrizione.audio stores only the bare file
 * name.
 */
fun fileaudiofnz(nome: String) = File(cartellaappfnz("audio"), nome)

/**
 * Segments use short keys (i, f, u, t, p, pr, s), and every key written here must match the one
 * deserializzafnz reads back.
 */
fun serializzafnz(t: Trascrizione): JSONObject {
    val o = JSONObject().put("id", t.id).put("titolo", t.titolo)
        .put("dataora", t.dataora).put("audio", t.audio).put("txturi", t.txturi)
        .put("imparato", t.imparato).put("inviatopc", t.inviatopc)
        .put("pcfinito", t.pcfinito).put("vuolepc", t.vuolepc)
    val segs = JSONArray()
    for (s in t.segmenti)
        segs.put(JSONObject().put("i", s.inizio).put("f", s.fine).put("u", s.utente)
            .put("t", s.testo).put("p", s.parlanteid).put("pr", s.proposto).put("s", s.sicurezza))
    o.put("segmenti", segs)
    o.put("originali", JSONArray(t.originali))
    val imp = JSONObject()
    // JSON object keys must be strings, so speaker ids are written as text and the floats are
    // widened to Double; deserializzafnz undoes both with toInt and toFloat.
    for ((k, v) in t.impronte) imp.put(k.toString(), JSONArray(v.map { it.toDouble() }))
    o.put("impronte", imp)
    val ap = JSONObject()
    for ((k, v) in t.appresi) ap.put(k.toString(), v)
    o.put("appresi", ap)
    return o
}

/**
 * id, titolo, dataora and each segment's i, f, u and t are read with get*, which throws when a key
 * is absent; all other fields fall back to opt* defaults (0, "", false or an empty collection), so
 * JSON without them still loads.
 */
fun deserializzafnz(o: JSONObject): Trascrizione {
    val segs = ArrayList<Segmento>()
    val sa = o.getJSONArray("segmenti")
    for (i in 0 until sa.length()) {
        val s = sa.getJSONObject(i)
        segs.add(Segmento(s.getDouble("i").toFloat(), s.getDouble("f").toFloat(),
            s.getString("u"), s.getString("t"), s.optInt("p", 0),
            s.optString("pr", ""), s.optDouble("s", 0.0).toFloat()))
    }
    val originali = ArrayList<String>()
    val oa = o.optJSONArray("originali") ?: JSONArray()
    for (i in 0 until oa.length()) originali.add(oa.getString(i))
    val imp = HashMap<Int, FloatArray>()
    val io = o.optJSONObject("impronte") ?: JSONObject()
    for (k in io.keys()) {
        val ja = io.getJSONArray(k)
        imp[k.toInt()] = FloatArray(ja.length()) { ja.getDouble(it).toFloat() }
    }
    val ap = HashMap<Int, String>()
    val ao = o.optJSONObject("appresi") ?: JSONObject()
    for (k in ao.keys()) ap[k.toInt()] = ao.getString(k)
    return Trascrizione(o.getString("id"), o.getString("titolo"), o.getString("dataora"),
        segs, originali, imp, o.optString("audio", ""), o.optString("txturi", ""),
        o.optBoolean("imparato", false), o.optBoolean("inviatopc", false),
        o.optBoolean("pcfinito", false), ap, o.optBoolean("vuolepc", false))
}

fun salvatrascrizionefnz(t: Trascrizione) {
    // The file name is the id, so saving the same transcription again overwrites its own file.
    scrivitestoatomicofnz(File(cartellatrascrizionifnz(), "${t.id}.json"), serializzafnz(t).toString())
}

/**
 * Clearing first means a repeated call rebuilds the list instead of appending duplicates; if
 * listFiles returns null, the list simply stays empty.
 */
fun caricatrascrizionifnz() {
    glotrascrizioni.clear()
    val files = cartellatrascrizionifnz().listFiles { f -> f.name.endsWith(".json") } ?: return
    // Ids begin with a yyyyMMddHHmmss stamp, so sorting names in descending order puts newer
    // seconds first, matching the insert at index 0 in consegnarisultatofnz.
    for (f in files.sortedWith(compareByDescending { it.name })) {
        // Each file gets its own protettafnz call, so whatever that wrapper does with a failure
        // applies to that one file, not to the rest of the loop.
        protettafnz("carica trascrizione", Unit) {
            glotrascrizioni.add(deserializzafnz(leggijsonfnz(f)!!))
        }
    }
}

fun avviadatifnz() {
    caricaprofilifnz(); caricadizionariofnz(); caricatrascrizionifnz(); controllaaudiofnz()
}

// --- Testo leggibile ---
fun testotxtfnz(t: Trascrizione): String =
    t.segmenti.joinToString("\r\n") { "${it.utente}: ${it.testo}" } + "\r\n"

// --- Scrittura sul TXT (senza cartella scelta: file nella cartella dell'app, altrimenti dentro la cartella scelta) ---
fun scrivitxtfnz(t: Trascrizione) {
    protettafnz("scrivi txt", Unit) {
        val ctx = gloctx!!
        val bytes = testotxtfnz(t).toByteArray(Charsets.UTF_8)
        val cartella = glocfg.optString("cartelladest", "")
        if (cartella.isEmpty()) {
            val f = File(cartellaappfnz("txt"), "${sanificanomefilefnz(t.titolo)}_${t.id}.txt")
            f.writeBytes(bytes)
            t.txturi = Uri.fromFile(f).toString()
            return@protettafnz
        }
        var doc: DocumentFile? = if (t.txturi.startsWith("content")) DocumentFile.fromSingleUri(ctx, Uri.parse(t.txturi)) else null
        if (doc == null || !doc.exists()) {
            val albero = DocumentFile.fromTreeUri(ctx, Uri.parse(cartella))
            if (albero == null || !albero.canWrite()) {
                mostraavvisofnz("La cartella scelta non e' piu' accessibile. Sceglila di nuovo in Impostazioni.", Categoria.AVVISO)
                return@protettafnz
            }
            // createFile can return null, and in that case the let below skips the write and
            // txturi keeps its old value.
            doc = albero.createFile("text/plain", "${sanificanomefilefnz(t.titolo)}_${t.id}")
        }
        doc?.let {
            // Mode "wt" truncates, so rewriting with shorter text leaves none of the old content
            // at the end.
            ctx.contentResolver.openOutputStream(it.uri, "wt")?.use { os -> os.write(bytes) }
            t.txturi = it.uri.toString()
        }
    }
}

// --- Consegna del risultato + marcatori da incollare ---
fun consegnarisultatofnz(
    titolo: String, campioni: FloatArray, segmenti: List<Segmento>,
    impronte: Map<Int, FloatArray>, marcatori: List<Float>, fileaudioesistente: File? = null
) {
    protettafnz("consegna risultato", Unit) {
        // The id is the timestamp followed by nanoTime % 1000, an unpadded number from 0 to 999,
        // so ids vary in length and two results in the same second differ only by that suffix.
        val id = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) + (System.nanoTime() % 1000)
        var segs: MutableList<Segmento> = ArrayList(segmenti)
        // The segments are copied, so applying markers never touches the caller's list.
        if (marcatori.isNotEmpty()) segs = ArrayList(applicamarcatorifnz(segs, marcatori))
        val nomeaudio = "a_$id.wav"
        val fa = fileaudiofnz(nomeaudio)
        // An existing recording is moved into place by renaming; otherwise the samples are written
        // as a new WAV.
        if (fileaudioesistente != null) fileaudioesistente.renameTo(fa) else salvawavfnz(fa, campioni)
        // originali keeps each segment's text as it was at creation, aligned by index with segs;
        // txturi starts empty, so scrivitxtfnz creates a new file.
        val t = Trascrizione(id, titolo, adessoisofnz(), segs, ArrayList(segs.map { it.testo }), HashMap(impronte), nomeaudio, "",
            false, false, false)
        // Writing the TXT before saving lets the txturi it sets go into the stored JSON.
        scrivitxtfnz(t)
        salvatrascrizionefnz(t)
        glotrascrizioni.add(0, t)
        glotrascrizioneattuale = t
        scrivilogfnz("archivio", "trascrizione creata", "OK", id)
        glosezione = "revisione"
    }
}

// --- Condivisione del testo ---
fun condividitrascrizionefnz(ctx: Context, t: Trascrizione) {
    try {
        val invio = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, t.titolo).putExtra(Intent.EXTRA_TEXT, testotxtfnz(t))
        // FLAG_ACTIVITY_NEW_TASK allows starting the chooser from a context that is not an
        // Activity.
        ctx.startActivity(Intent.createChooser(invio, "Condividi la trascrizione").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) { scrivilogfnz("archivio", "condivisione non riuscita", "ERRORE", "$e") }
}

// --- Anteprima parziale ---
fun anteprimafnz(t: Trascrizione): String {
    // At most 12 interventions are shown; for example, with 15 the text ends with "... (3
    // interventi in piu')".
    val righe = t.segmenti.take(12).joinToString("\n\n") { "${it.utente}: ${it.testo}" }
    val coda = if (t.segmenti.size > 12) "\n\n... (${t.segmenti.size - 12} interventi in piu')" else ""
    return righe + coda
}

// --- Schermata Archivio ---
@Composable
fun schermataarchiviofnz() {
    val ctx = LocalContext.current
    // Each of these holds the transcription whose dialog is open, null means no dialog, and the
    // dialog buttons reset them.
    var davedere by remember { mutableStateOf<Trascrizione?>(null) }
    var daeliminare by remember { mutableStateOf<Trascrizione?>(null) }
    val stato = rememberLazyListState()
    Column(Modifier.fillMaxSize()) {
    Column(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Archivio trascrizioni (${glotrascrizioni.size})", color = glocolsaccento, fontSize = 18.sp)
        if (glotrascrizioni.isEmpty()) Text("Nessuna trascrizione ancora.", color = glocolsnota)
        LazyColumn(Modifier.weight(1f), state = stato, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The list is copied with toList, so the items shown are a snapshot of
            // glotrascrizioni.
            items(glotrascrizioni.toList()) { t ->
                Column(Modifier.fillMaxWidth().background(glocolspannello, RoundedCornerShape(8.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the title block makes this the current transcription and opens it in
                    // review.
                    Column(Modifier.fillMaxWidth().clickable { glotrascrizioneattuale = t; vaisezionefnz("revisione") }) {
                        Text(t.titolo, color = glocolstesto, fontSize = 15.sp, maxLines = 1)
                        Text("${formatadatafnz(t.dataora)}  -  ${t.segmenti.size} interventi", color = glocolsnota, fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        pulsanteruolofnz("Anteprima", glocolsneutro) { davedere = t }
                        pulsanteruolofnz("Condividi", glocolsaccento) { condividitrascrizionefnz(ctx, t) }
                        pulsanteruolofnz("Elimina", glocolserrore) { daeliminare = t }
                    }
                }
            }
        }
    }
    // The indicator is driven by whether the list can still scroll forward.
    indicatorescorrifnz(stato.canScrollForward)
    }
    // The delegated var is copied into a local val so it can be smart-cast to non-null.
    val anteprima = davedere
    if (anteprima != null) {
        finestraconfermafnz(anteprima.titolo, anteprimafnz(anteprima),
            listOf(Pulsante("Chiudi", Ruolo.ANNULLA) { davedere = null }))
    }
    val dacancellare = daeliminare
    if (dacancellare != null) {
        finestraconfermafnz("Eliminare la trascrizione?",
            "Vengono cancellati testo, audio e correzioni. L'operazione non si puo' annullare.",
            listOf(Pulsante("Annulla", Ruolo.ANNULLA) { daeliminare = null },
                Pulsante("Elimina", Ruolo.DISTRUTTIVO) { cancellatrascrizionefnz(dacancellare); daeliminare = null }))
    }
}
