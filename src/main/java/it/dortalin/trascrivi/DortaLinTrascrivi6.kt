/*
 * Drives the review of one transcription. The screen reads the current transcription and shows its
 * audio player, any pending proposal, the speakers that have a proposed name, and one editable row
 * per segment, with save, learn, PC-improvement and delete actions below. Each change is written
 * onto the Trascrizione and then persisted with scrivitxtfnz followed by salvatrascrizionefnz.
 * Screen state is remembered per transcription id. A shared tick counter is bumped after each
 * change so keyed state, such as the proposal flag and the segment rows, is rebuilt. Naming a
 * speaker goes through the selection dialog, sometimes a second confirmation dialog, and finally
 * assegnanomeparlantefnz.
 */
package it.dortalin.trascrivi

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlinx.coroutines.launch

/**
 * Suspends until the animated scroll ends, so it must be called from a coroutine.
 */
suspend fun vaiAlTesto(lista: LazyListState, idx: Int) {
    lista.animateScrollToItem(idx)
}

/**
 * Speaker colours are chosen by parlanteid modulo the list size, so with six entries id 7 gets the
 * second colour.
 */
val glocolorivoci = listOf(Color(0xFF64C8FF), Color(0xFFFFB432), Color(0xFF64C864),
    Color(0xFFE08CFF), Color(0xFFFF8C64), Color(0xFF8CFFE0))

/**
 * The whole name must match, case-sensitively: "Utente 3" is generic, while "utente 3" and "Utente
 * 3b" are not.
 */
fun nomegenericofnz(nome: String): Boolean = nome.matches(Regex("""Utente \d+"""))

/**
 * Renames every segment of the speaker and clears its proposto, which removes the speaker from the
 * screen's list of names still to confirm; the id is logged rather than the name.
 */
fun assegnanomeparlantefnz(t: Trascrizione, parlanteid: Int, nome: String) {
    t.segmenti.filter { it.parlanteid == parlanteid }.forEach { it.utente = nome; it.proposto = "" }
    scrivitxtfnz(t); salvatrascrizionefnz(t)
    scrivilogfnz("revisione", "nome assegnato", "OK", "$parlanteid")
}

/**
 * Each speaker is refined at most once per name: generic names, speakers without an impronta, and
 * speakers whose appresi entry already equals the name are skipped.
 */
fun imparadatrascrizionefnz(t: Trascrizione) {
    protettafnz("impara dalla trascrizione", Unit) {
        t.segmenti.map { it.parlanteid }.distinct().forEach { parlanteid ->
            val nome = t.segmenti.first { it.parlanteid == parlanteid }.utente
            if (nomegenericofnz(nome)) return@forEach
            val imp = t.impronte[parlanteid] ?: return@forEach
            if (t.appresi[parlanteid] == nome) return@forEach
            affinaprofilofnz(nome, imp)
            t.appresi[parlanteid] = nome
        }
        // Compares the previous baseline texts with the corrected ones. It must run before the
        // next line overwrites originali, which becomes the baseline for the next learning pass.
        imparafnz(t.originali, t.segmenti.map { it.testo })
        t.originali = ArrayList(t.segmenti.map { it.testo })
        t.imparato = true
        scrivitxtfnz(t); salvatrascrizionefnz(t)
    }
}

/**
 * Without a PC key in the configuration, only a notice is shown and vuolepc stays false, so the
 * screen keeps offering the request.
 */
fun richiedimiglioramentopcfnz(t: Trascrizione) {
    protettafnz("richiedi miglioramento pc", Unit) {
        if (!pcattivofnz()) { mostraavvisofnz("Abbina un PC nelle Impostazioni per usare il miglioramento extra.", Categoria.AVVISO); return@protettafnz }
        t.vuolepc = true
        salvatrascrizionefnz(t)
        avviasincronizzazionefnz()
    }
}

/**
 * The text file is removed through DocumentFile for a content URI and through its path for a file
 * URI; any other scheme leaves it in place. The json, proposals file and audio are removed by id
 * and name.
 */
fun cancellatrascrizionefnz(t: Trascrizione) {
    protettafnz("cancella trascrizione", Unit) {
        val ctx = gloctx!!
        if (t.txturi.startsWith("content")) { DocumentFile.fromSingleUri(ctx, Uri.parse(t.txturi))?.delete() }
        else if (t.txturi.startsWith("file")) { File(Uri.parse(t.txturi).path!!).delete() }
        if (t.audio.isNotEmpty()) fileaudiofnz(t.audio).delete()
        File(cartellatrascrizionifnz(), "${t.id}.json").delete()
        File(cartellaappfnz("dati/proposte"), "${t.id}.txt").delete()
        // The PC is told about the deletion only while the job was sent and not yet finished.
        if (t.inviatopc && !t.pcfinito) registracancellazionepcfnz(t.id)
        glotrascrizioni.remove(t)
        scrivilogfnz("archivio", "trascrizione cancellata", "OK", t.id)
        // Clearing the current transcription makes the review screen show its empty message on the
        // next composition.
        if (glotrascrizioneattuale?.id == t.id) glotrascrizioneattuale = null
    }
}

@Composable
fun schermatarevisionefnz() {
    val t = glotrascrizioneattuale
    if (t == null) { Text("Nessuna trascrizione selezionata.", color = glocolsnota, modifier = Modifier.padding(16.dp)); return }
    // Incremented after each change; it keys the proposal flag and is passed to the rows as their
    // version, forcing both to reload.
    val tickStato = remember(t.id) { mutableStateOf(0) }
    var tick by tickStato
    val sceltoStato = remember(t.id) { mutableStateOf<Int?>(null) }
    var scelto by sceltoStato
    val nuovoStato = remember(t.id) { mutableStateOf("") }
    var nuovo by nuovoStato
    var eliminaAperto by remember(t.id) { mutableStateOf(false) }
    var inAttesa by remember(t.id) { mutableStateOf<Pair<Int, String>?>(null) }
    var messaggioConferma by remember(t.id) { mutableStateOf("") }
    // Keyed on tick, so the proposal file's existence is checked again after every change.
    val propostaStato = remember(t.id, tick) { mutableStateOf(fileproposta(t).exists()) }
    val propostaPresente by propostaStato
    val parlanti = t.segmenti.map { it.parlanteid }.distinct()
    val listState = rememberLazyListState()

    // A player is built only when the audio name is set and the file still exists. The effect
    // releases it whenever the transcription or its audio changes.
    val audio = remember(t.id, t.audio) { if (t.audio.isNotEmpty() && fileaudiofnz(t.audio).exists()) ControlloreAudio(fileaudiofnz(t.audio).absolutePath) else null }
    DisposableEffect(t.id, t.audio) { RilascioControlloreEffetto(audio) }
    // Aggiunge un nuovo parlante con un segmento di 5 s (entro la durata dell'audio) dalla posizione data.
    val toccaOnda: (Float) -> Unit = { pos ->
        val dur = (audio?.duratams() ?: 0) / 1000f
        val fine = if (dur > pos) (pos + 5f).coerceAtMost(dur) else pos + 5f
        val nuovoId = (t.segmenti.maxOfOrNull { it.parlanteid } ?: -1) + 1
        val pezzo = Segmento(pos, fine, "Utente ${nuovoId + 1}", "", nuovoId)
        t.segmenti.add(pezzo)
        t.segmenti.sortBy { it.inizio }
        // originali stays row by row with segmenti: the new piece has no transcribed text (a file
        // saved without "originali" has none to keep in step).
        t.originali.add(t.segmenti.indexOf(pezzo).coerceAtMost(t.originali.size), "")
        t.imparato = false
        scrivitxtfnz(t); salvatrascrizionefnz(t)
        tick++
    }
    // Used by scrollAlTesto, which runs outside composition.
    val scope = rememberCoroutineScope()

    // Enables the Salva button; segment rows set it when text is edited.
    val modificatoStato = remember(t.id) { mutableStateOf(false) }
    var modificato by modificatoStato
    // Uses the segment containing pos, or else the last one starting before it. For example, with
    // segments 0–5 s and 8–12 s, pos 7.2 gives index 0. Nothing scrolls when pos precedes every
    // segment. The segment rows are the list's last ones (after the player, proposal and
    // "potrebbe essere" rows).
    val scrollAlTesto: (Float) -> Unit = { pos ->
        val i = t.segmenti.indexOfFirst { pos >= it.inizio && pos <= it.fine }.takeIf { it >= 0 }
            ?: t.segmenti.indices.lastOrNull { t.segmenti[it].inizio <= pos } ?: -1
        if (i >= 0) scope.launch { listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - t.segmenti.size + i) }
    }
    // Any rename invalidates the learning state, so the learn button comes back.
    val assegna: (Int, String) -> Unit = { pid, nome ->
        assegnanomeparlantefnz(t, pid, nome)
        t.imparato = false
        tick++
    }
    // Parlanti ancora generici per cui esiste un nome proposto.
    val daNominare = parlanti.filter {
        // Only the first segment's proposto is checked, since assegnanomeparlantefnz clears it on
        // all of the speaker's segments together.
        val s = t.segmenti.first { s -> s.parlanteid == it }
        nomegenericofnz(s.utente) && s.proposto.isNotEmpty()
    }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(t.titolo, color = glocolsaccento, fontSize = 17.sp, maxLines = 1)

        // Row order is player, proposal, names to confirm, then segments; scrollAlTesto depends on
        // the segments being last.
        LazyColumn(modifier = Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (audio != null) item {
                LettoreAudioItem(t, audio, toccaOnda, scrollAlTesto)(this)
            }
            if (propostaPresente) item { TrascrizioneColonnaItem(t, tickStato, propostaStato)(this) }
            items(daNominare.size) { i ->
                SchermataRevisioneItemsContent(daNominare, t, { pid, s -> AssegnaSegmentoAzione(assegna, pid, s)() }, tickStato)(this, i)
            }
            // A copy, so the rows index a fixed list even if toccaOnda inserts into t.segmenti
            // during the same frame.
            val vistaSegmenti = t.segmenti.toList()
            itemsIndexed(vistaSegmenti, itemContent = { i, s ->
            SchermataRevisioneVoce(vistaSegmenti, tickStato, modificatoStato, t, sceltoStato, nuovoStato, audio)(this, i)
        })
        }
        // Placed outside the list, so it tracks whether more rows lie below.
        indicatorescorrifnz(listState.canScrollForward)
        // Comandi sempre visibili — l'elenco non li spinge mai fuori schermo.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Saving writes both the text file and the json, then disables the button until the
            // next edit.
            pulsanteruolofnz("Salva", glocolsprimario, modificato) {
                scrivitxtfnz(t); salvatrascrizionefnz(t); modificato = false
            }
            // Exactly one of four buttons is shown: learn while not learned, then a disabled
            // "done" button once the PC finished, a disabled "waiting" button after a request, and
            // otherwise the request button.
            if (!t.imparato) pulsanteruolofnz("Usa il testo per imparare", glocolsaccento) {
                imparadatrascrizionefnz(t); modificato = false; tick++
            }
            else if (t.pcfinito) pulsanteruolofnz("Migliorato anche sul PC", glocolsaccento, false) {}
            else if (t.vuolepc) pulsanteruolofnz("In attesa del PC...", glocolsaccento, false) {}
            else pulsanteruolofnz("Miglioramento extra sul PC", glocolsaccento) {
                richiedimiglioramentopcfnz(t)
                // Recomposes so the button switches to the waiting state when the request was
                // accepted.
                tick++
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            pulsanteruolofnz("Elimina", glocolserrore) { eliminaAperto = true }
            if (t.imparato) Text("Appreso.", color = glocolsok, fontSize = 12.sp)
        }
    }

    // The name dialog stays open until Annulla or a valid assignment; an empty or generic name
    // does nothing.
    scelto?.let { pid ->
        // Elenco dai profili gia' memorizzati, per riusare un nome e non creare doppioni.
        val seg = t.segmenti.first { it.parlanteid == pid }
        val generico = nomegenericofnz(seg.utente)
        finestraconfermafnz("Chi sta parlando?",
            if (!generico) "Questa voce e' gia' associata a ${seg.utente}." else "",
            listOf(Pulsante("Annulla", Ruolo.ANNULLA) { scelto = null },
                Pulsante("Assegna", Ruolo.CONFERMA) {
                    val n = nuovo.trim()
                    if (n.isNotEmpty() && !nomegenericofnz(n)) {
                        val esiste = gloprofili.any { it.nome.equals(n, ignoreCase = true) }
                        // Renaming an already named speaker always needs confirmation. A generic
                        // speaker given a name that matches an existing profile ignoring case
                        // ("anna" against "Anna") also needs it. Any other case, including
                        // re-entering the same name, assigns at once.
                        if (!generico && !seg.utente.equals(n, ignoreCase = true)) {
                            messaggioConferma = "Questa voce e' gia' associata a ${seg.utente}. Vuoi cambiarla in \"$n\"?"
                            inAttesa = pid to n; scelto = null
                        } else if (generico && esiste) {
                            messaggioConferma = "Esiste gia' un profilo \"$n\". Associare questa voce alla stessa persona?"
                            inAttesa = pid to n; scelto = null
                        } else { assegna(pid, n); scelto = null }
                    }
                }))
        {
            campotestofnz(nuovo, "Cerca o scrivi un nome", { nuovo = it })
            // An empty search lists all profiles; otherwise it is a case-insensitive substring
            // match, capped at 20 entries.
            val cerca = nuovo.trim().lowercase()
            val trovati = gloprofili.filter { cerca.isEmpty() || it.nome.lowercase().contains(cerca) }
            if (gloprofili.isNotEmpty()) {
                Text("Nomi gia' registrati (tocca per riusarne uno):", color = glocolsnota, fontSize = 11.sp)
                trovati.take(20).forEach { p ->
                    Text(p.nome, modifier = Modifier.fillMaxWidth()
                        .clickable { nuovo = p.nome }.padding(4.dp), color = glocolsaccento)
                }
                // Shown only when profiles exist but none match.
                if (trovati.isEmpty()) Text("Nessun nome corrisponde: verra' creato un nuovo profilo.",
                    color = glocolsnota, fontSize = 11.sp)
            }
            Text("La voce viene memorizzata quando premi 'Usa il testo per imparare'.", color = glocolsnota, fontSize = 11.sp)
        }
    }

    // The second dialog holds the pending speaker and name until Conferma assigns them or Annulla
    // drops them.
    inAttesa?.let { (pid, n) ->
        finestraconfermafnz("Attenzione", messaggioConferma, listOf(
            Pulsante("Annulla", Ruolo.ANNULLA) { inAttesa = null },
            Pulsante("Conferma", Ruolo.CONFERMA) { assegna(pid, n); inAttesa = null }
        ))
    }

    if (eliminaAperto) {
        finestraconfermafnz("Eliminare la trascrizione?", "Vengono cancellati testo, audio e correzioni. Non entra nell'apprendimento.",
            listOf(Pulsante("Annulla", Ruolo.ANNULLA) { eliminaAperto = false },
                Pulsante("Elimina", Ruolo.DISTRUTTIVO) {
                    // After deletion the app moves to the archive section, since the current
                    // transcription has been cleared.
                    eliminaAperto = false; cancellatrascrizionefnz(t); glosezione = "archivio"
                }))
    }
}
