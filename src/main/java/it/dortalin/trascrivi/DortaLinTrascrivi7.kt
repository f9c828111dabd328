/*
 * Keeps a personal dictionary of terms and learned word substitutions in two observable Compose
 * lists, stores both in one JSON file, and uses them to rewrite transcribed text. Both lists start
 * empty until caricadizionariofnz refills them from the file, and every change made by learning or
 * on the screen is followed by a full save of both lists. Correction has two separate passes: one
 * snaps words to the nearest dictionary term by edit distance, and the other replaces whole words
 * using the learned pairs in list order. Learning compares original and corrected text line by
 * line, only where the word counts match. The dictionary screen edits the same lists and exports
 * or imports the file through the system document pickers.
 */
package it.dortalin.trascrivi

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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

import java.io.File
import java.util.Locale
import java.util.regex.Matcher

import org.json.JSONArray
import org.json.JSONObject

// dizionario personale e apprendimento dalle correzioni
// Ogni correzione fatta in modifica insegna due cose:
// - micro-correzioni (stessa lunghezza di parole) diventano sostituzioni automatiche
// - i termini scritti bene sono salvati nel dizionario (esportabile)
val glotermini = mutableStateListOf<String>()
/**
 * Order matters: substitutions are applied in this order, and learning updates the first entry
 * whose prima matches case-insensitively instead of adding a duplicate.
 */
val glosostituzioni = mutableStateListOf<Sostituzione>()

fun filedizionariofnz(): File {
    return File(cartellaappfnz("dati"), "dizionario.json")
}

fun caricadizionariofnz() {
    // Both lists are cleared first, so a missing or unreadable file leaves an empty dictionary
    // rather than keeping old entries.
    glotermini.clear()
    glosostituzioni.clear()
    val o = leggijsonfnz(filedizionariofnz()) ?: return
    val termini = o.optJSONArray("termini") ?: JSONArray()
    for (i in 0 until termini.length()) glotermini.add(termini.getString(i))
    val sost = o.optJSONArray("sostituzioni") ?: JSONArray()
    for (i in 0 until sost.length()) {
        val s = sost.getJSONObject(i)
        // Entries saved without a count load with volte 1; a missing prima or dopo makes org.json
        // getString throw partway through, after the earlier entries are already added.
        glosostituzioni.add(Sostituzione(s.getString("prima"), s.getString("dopo"), s.optInt("volte", 1)))
    }
}

fun salvadizionariofnz() {
    val o = JSONObject()
    o.put("termini", JSONArray(glotermini.toList()))
    val sost = JSONArray()
    for (s in glosostituzioni) {
        sost.put(JSONObject().put("prima", s.prima).put("dopo", s.dopo).put("volte", s.volte))
    }
    o.put("sostituzioni", sost)
    // The JSON is indented by 2 spaces, and the whole file is rewritten on every save.
    scrivitestoatomicofnz(filedizionariofnz(), o.toString(2))
}

// distanza di Levenshtein (modifiche minime necessarie a trasformare una parola nell'altra)
fun distanzafnz(a: String, b: String): Int {
    // This is a dynamic-programming table where d[i][j] is the distance between the first i chars
    // of a and the first j chars of b; row and column 0 are pure insertion or deletion costs. For
    // example, "casa" and "cassa" give 1, which is one insertion.
    val d = Array(a.length + 1) { IntArray(b.length + 1) }
    for (i in 0..a.length) d[i][0] = i
    for (j in 0..b.length) d[0][j] = j
    for (i in 1..a.length) {
        for (j in 1..b.length) {
            val costo = if (a[i - 1] == b[j - 1]) 0 else 1
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + costo)
        }
    }
    return d[a.length][b.length]
}

// sostituisce le parole simili a un termine del dizionario. conservativo: solo parole
// di 4+ lettere; fino a 6 lettere basta distanza 1, oltre fino a 2, e il numero di lettere
// deve differire al massimo della stessa soglia; a parita' di distanza vince il primo
// termine scritto nel dizionario
fun correggicondizionariofnz(testo: String): String {
    if (glotermini.isEmpty()) return testo
    // i termini con spazi non si confrontano con le singole parole
    val cand = glotermini.filter { ' ' !in it }
    return Regex("""\p{L}+""").replace(testo) { m ->
        val w = m.value
        // Words shorter than 4 letters are never touched, not even for exact matches.
        if (w.length < 4) w
        else {
            val esatta = cand.firstOrNull { it.equals(w, ignoreCase = true) }
            // An exact case-insensitive hit returns the dictionary spelling, so "roma" becomes
            // "Roma" if "Roma" is a term.
            if (esatta != null) esatta
            else {
                // For example, "cane" (4 letters, threshold 1) becomes "pane" at distance 1, and
                // "Milanno" (7 letters, threshold 2) becomes "Milano" at distance 1. Distance 0 is
                // excluded below because exact matches were handled above.
                val soglia = if (w.length <= 6) 1 else 2
                cand.filter { it.length >= 4 && kotlin.math.abs(it.length - w.length) <= soglia }
                    .map { it to distanzafnz(it.lowercase(Locale.ROOT), w.lowercase(Locale.ROOT)) }
                    .filter { it.second in 1..soglia }
                    .minByOrNull { it.second }
                    ?.first ?: w
            }
        }
    }
}

// applica le sostituzioni apprese al testo
fun applicasostituzionifnz(testo: String): String {
    var t = testo
    for (s in glosostituzioni) {
        // A blank prima is skipped because the pattern would otherwise match between characters
        // everywhere.
        if (s.prima.isBlank()) continue
        // parole intere: una lettera o cifra accanto (anche accentata) non fa scattare la sostituzione
        t = t.replace(Regex("""(?<![\p{L}\p{N}])""" + Regex.escape(s.prima) + """(?![\p{L}\p{N}])""", RegexOption.IGNORE_CASE),
            Matcher.quoteReplacement(s.dopo))
    }
    return t
}

// confronta il testo trascritto con quello corretto: nelle righe con lo stesso numero
// di parole, impara le parole cambiate come sostituzioni e come termini nuovi
fun imparafnz(originali: List<String>, corretti: List<String>) {
    // Only leading and trailing non-alphanumerics are stripped, so "nero," compares as "nero" but
    // inner apostrophes stay.
    val pulisci: (String) -> String = { p -> p.trim { !it.isLetterOrDigit() } }
    var appreso = false
    for (riga in 0 until minOf(originali.size, corretti.size)) {
        val aParole = Regex("""\s+""").split(originali[riga]).filter { it.isNotEmpty() }
        val bParole = Regex("""\s+""").split(corretti[riga]).filter { it.isNotEmpty() }
        // Lines are matched by index, and words by position only when counts agree. For example,
        // "il gato nero" against "il gatto nero," learns gato→gatto, while a line that gained a
        // word teaches nothing.
        if (aParole.size != bParole.size) continue
        for (k in aParole.indices) {
            val vecchia = pulisci(aParole[k])
            val nuova = pulisci(bParole[k])
            if (vecchia.isEmpty() || nuova.isEmpty() || vecchia == nuova) continue
            val esistente = glosostituzioni.firstOrNull { it.prima.equals(vecchia, ignoreCase = true) }
            if (esistente != null) {
                // A repeated correction overwrites the target with the latest one and counts how
                // often this word was corrected.
                esistente.dopo = nuova
                esistente.volte += 1
            } else {
                glosostituzioni.add(Sostituzione(vecchia, nuova, 1))
            }
            // New terms need at least 3 characters and are deduplicated case-insensitively.
            if (nuova.length >= 3 && glotermini.none { it.equals(nuova, ignoreCase = true) }) {
                glotermini.add(nuova)
            }
            appreso = true
        }
    }
    if (appreso) salvadizionariofnz()
    // The log is written even when nothing was learned.
    scrivilogfnz("apprendimento", "correzioni apprese", "", "sostituzioni=${glosostituzioni.size}")
}

// ================= SCHERMATA DIZIONARIO PERSONALE =================
@Composable
fun schermatadizionariofnz() {
    val context = LocalContext.current
    var nuovo by remember { mutableStateOf("") }
    val lista = rememberLazyListState()

    val esportaLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) protettafnz("esporta dizionario", Unit) {
            // Exports the stored file byte for byte into the document the user created.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(filedizionariofnz().readBytes())
            }
        }
    }
    val importaLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) protettafnz("importa dizionario", Unit) {
            val contenuto = context.contentResolver.openInputStream(uri)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The parse throws on invalid JSON before the write below runs, so a bad file does not
            // overwrite the stored dictionary; the exception goes to protettafnz.
            JSONObject(contenuto.trimStart()) // controllo di integrita' prima di sovrascrivere
            scrivitestoatomicofnz(filedizionariofnz(), contenuto)
            // The file was replaced without loading it, so the lists are reloaded from the new
            // content.
            caricadizionariofnz()
        }
    }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Dizionario personale", color = glocolsaccento, fontSize = 18.sp)
        // aggiunta manuale di un termine
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { campotestofnz(nuovo, "") { nuovo = it } }
            // Adds the trimmed text only if no term matches case-insensitively, then saves; the
            // field is cleared in either case.
            pulsanteruolofnz("Aggiungi", glocolsprimario, azione = {
                val t = nuovo.trim()
                if (t.isNotEmpty() && glotermini.none { it.equals(t, ignoreCase = true) }) {
                    glotermini.add(t)
                    salvadizionariofnz()
                }
                nuovo = ""
            })
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), state = lista) {
            item { Text("Termini (${glotermini.size})", color = glocolsaccento, fontSize = 14.sp) }
            // The list is copied, so removing a row inside its click handler does not change the
            // collection being rendered.
            items(glotermini.toList()) { termine ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(termine, color = glocolsvoce, modifier = Modifier.weight(1f))
                    Text("x", color = glocolsavviso, modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 2.dp)
                        .clickable { glotermini.remove(termine); salvadizionariofnz() })
                }
            }
            item { Text("Sostituzioni (${glosostituzioni.size}) — imparate dalle tue correzioni",
                color = glocolsaccento, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp)) }
            items(glosostituzioni.toList()) { s ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("\"${s.prima}\" → \"${s.dopo}\" ×${s.volte}", color = glocolsvoce,
                        modifier = Modifier.weight(1f))
                    Text("x", color = glocolsavviso, modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 2.dp)
                        .clickable { glosostituzioni.remove(s); salvadizionariofnz() })
                }
            }
        }
        indicatorescorrifnz(lista.canScrollForward)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pulsanteruolofnz("Esporta", glocolsaccento, azione = {
                esportaLauncher.launch("dizionario_DortaLinTrascrivi.json")
            })
            pulsanteruolofnz("Importa", glocolsneutro, azione = {
                importaLauncher.launch(arrayOf("*/*"))
            })
        }
    }
}
