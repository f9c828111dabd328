/*
 * Builds the settings screen and the helpers it uses. statomodellofnz summarizes the
 * active-language model from the download globals and the config, and each gruppofnz accordion
 * section is driven by one open-group string held in schermataimpostazionifnz, so opening a group
 * closes whichever was open. A `versione` counter is bumped after actions that change stored data,
 * such as pairing, choosing a folder, importing a backup, forgetting the PC, deleting audio or
 * reverting the model. Because the scrolling content sits inside key(versione), each bump rebuilds
 * it, and the PC address fields are reloaded from the config. The backup helpers pack the profile
 * and dictionary files into one JSON document and later write them back and reload them. The
 * forget-PC dialog is shown while the top-level glodomandadimenticapc flag is set; the button sets
 * that flag and either dialog button clears it.
 */
package it.dortalin.trascrivi

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lingue disponibili: codice e nome leggibile.
val glolinguedisponibili = listOf(
    "it" to "Italiano", "en" to "English", "fr" to "Francais",
    "de" to "Deutsch", "es" to "Espanol"
)

// Richiesta di conferma per dimenticare il PC abbinato.
var glodomandadimenticapc by mutableStateOf(false)

/** Nome leggibile della lingua (mostrato nello stato). */
fun nomelinguafnz(codice: String): String =
    glolinguedisponibili.firstOrNull { it.first == codice }?.second ?: codice

/** Stato del modello per la lingua attiva. */
@Composable
fun statomodellofnz() {
    // Falls back to "it" when the config has no "lingua". nomelinguafnz shows the code itself for
    // a language not in the list, so "pt" is displayed as "pt".
    val codice = glocfg.optString("lingua", "it")
    val lingua = nomelinguafnz(codice)
    val presente = modellopresentefnz()
    // An active download outranks model presence. The percentage is shown only when it lies in
    // 1..100: a value of 42 reads "in download 42%", while 0 or any out-of-range value reads "in
    // download...".
    val testo = when {
        glodownloadattivo -> if (glopercentualedownload in 1..100) "in download $glopercentualedownload%"
            else "in download..."
        presente -> "presente"
        else -> "da scaricare"
    }
    // The colour follows the same priority as the text: accent while downloading, ok when present,
    // warning otherwise.
    val colore = when {
        glodownloadattivo -> glocolsaccento
        presente -> glocolsok
        else -> glocolswarning
    }
    Column(
        Modifier.fillMaxWidth().background(glocolspannello, RoundedCornerShape(10.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Lingua $lingua: $testo", color = colore, fontSize = 14.sp)
        if (glodownloadattivo) {
            // A value in range gives a determinate bar (42 becomes a progress of 0.42f). Otherwise
            // the bar is indeterminate, so a download that has not reported progress still shows
            // movement.
            if (glopercentualedownload in 1..100) {
                LinearProgressIndicator(
                    progress = { glopercentualedownload / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = glocolsaccento, trackColor = glocolsbordo
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = glocolsaccento, trackColor = glocolsbordo
                )
            }
            // The download status line appears here only during a download. The model group below
            // shows it whenever it is non-empty.
            if (glostatodownload.isNotEmpty()) {
                Text(glostatodownload, color = glocolsnota, fontSize = 11.sp)
            }
        } else if (!presente) {
            // This is reached only when no download is running and the model is missing. The
            // button lets the user start the download without waiting.
            Text("Serve per trascrivere (~650 MB). Si scarica da solo appena c'e' rete; puoi anche avviarlo ora.",
                color = glocolsnota, fontSize = 11.sp)
            pulsanteruolofnz("Scarica ora", glocolsprimario) { ripristinamodellifnz() }
        }
    }
}

/** Costruisce il file unico di backup di profili vocali + dizionario. */
fun costruiscibackupcompletofnz(): String {
    // Profiles are read as an array. A null dictionary result becomes an empty object, so the
    // backup always has both keys.
    val dati = org.json.JSONObject()
        .put("profili", leggijsonarrayfnz(fileprofilifnz()))
        .put("dizionario", leggijsonfnz(filedizionariofnz()) ?: org.json.JSONObject())
    // The payload goes under "dati", inside a wrapper carrying "_versione" 1 and a creation
    // timestamp, and toString(2) indents it by two spaces. applicabackupcompletofnz reads only
    // "dati" and ignores the wrapper fields.
    return org.json.JSONObject().put("_versione", 1).put("creato", adessoisofnz()).put("dati", dati).toString(2)
}

/** Applica un backup completo (lancia se il pacchetto non e' valido).
 *  Restituisce (n profili, n voci) per il messaggio. */
fun applicabackupcompletofnz(testo: String): Pair<Int, Int> {
    // Leading U+FEFF byte-order marks are stripped so files saved with a BOM still parse.
    // Malformed JSON makes the JSONObject constructor throw before any file is written.
    val radice = org.json.JSONObject(testo.trimStart('\uFEFF'))
    // A missing "dati" object aborts the import. A missing "profili" or "dizionario" inside it
    // becomes empty, so `{"dati":{}}` replaces both files with empty content.
    val dati = radice.optJSONObject("dati") ?: throw IllegalArgumentException("pacchetto di backup non valido")
    val profili = dati.optJSONArray("profili") ?: org.json.JSONArray()
    val dizionario = dati.optJSONObject("dizionario") ?: org.json.JSONObject()
    // The profiles file is written compact and the dictionary file indented. Both writes finish
    // before anything is reloaded.
    scrivitestoatomicofnz(fileprofilifnz(), profili.toString())
    scrivitestoatomicofnz(filedizionariofnz(), dizionario.toString(2))
    // The in-memory profiles and dictionary are reloaded from the files just written, so the
    // counts below describe the imported data.
    caricaprofilifnz()
    caricadizionariofnz()
    // The counts come from the reloaded globals, and terms and substitutions are summed. For
    // example, 3 profiles, 10 terms and 5 substitutions return (3, 15).
    return gloprofili.size to (glotermini.size + glosostituzioni.size)
}

/** Lingue aggiuntive salvate nella configurazione (separate da virgole). */
fun lingueaggiuntivefnz(): List<String> =
    glocfg.optString("lingueaggiuntive", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }

/**
 * A code already in the list is ignored and nothing is saved. A new code is appended and the list
 * is rejoined, so "en,fr" plus "de" becomes "en,fr,de".
 */
fun aggiungilinguaaggiuntivafnz(codice: String) {
    val l = lingueaggiuntivefnz().toMutableList()
    if (codice !in l) { l.add(codice); glocfg.put("lingueaggiuntive", l.joinToString(",")); salvacfgfnz() }
}

/**
 * This removes only the first matching entry and saves even if the code was absent. Entries are
 * trimmed when read, so a stored " en" matches "en".
 */
fun rimuovilinguaaggiuntivafnz(codice: String) {
    val l = lingueaggiuntivefnz().toMutableList()
    l.remove(codice); glocfg.put("lingueaggiuntive", l.joinToString(",")); salvacfgfnz()
}

/** Una voce (gruppo) del menu impostazioni ad accordion. Se `aperto` e' la sua
 *  voce mostra il contenuto; toccando l'intestazione espande/riduce e avvisa
 *  con `alcambio`. */
@Composable
fun gruppofnz(
    voce: String,
    titolo: String,
    aperto: String,
    alcambio: (String) -> Unit,
    contenuto: @Composable ColumnScope.() -> Unit
) {
    // A group is open only when the shared key equals its own key. Tapping the header sends "" to
    // close it or its own key to open it, so with one shared key at most one group is open.
    val acceso = (aperto == voce)
    Column(Modifier.fillMaxWidth()) {
        // When the group is open, the header keeps only its top corners rounded so it joins the
        // content panel below.
        Row(
            Modifier.fillMaxWidth()
                .background(glocolspannello, if (acceso) RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp) else RoundedCornerShape(10.dp))
                .clickable { alcambio(if (acceso) "" else voce) }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take the free width and pushes the +/- marker to the right
            // edge.
            Text(titolo, color = glocolstesto, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(if (acceso) "-" else "+", color = glocolsaccento, fontSize = 18.sp)
        }
        if (acceso) {
            Column(
                Modifier.fillMaxWidth()
                    .background(glocolsareascura, RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = contenuto
            )
        }
    }
}

/** Schermata impostazioni: modello, sito di ripiego, fonti ufficiali,
 *  collegamento al PC, permessi e dati. */
@Composable
fun schermataimpostazionifnz() {
    // This context is used for the permission check, the content resolver in the launchers and the
    // QR scanner.
    val contesto = LocalContext.current
    // Con gloapripermessi o permessi mancanti si apre direttamente la voce Permessi;
    // altrimenti il menu parte raccolto.
    val gruppoaperto = remember { mutableStateOf(if (gloapripermessi || !controllostatopermessifnz(contesto).tuttoverde) "permessi" else "") }
    // Azzerato dopo la prima composizione: la richiesta vale una volta sola.
    LaunchedEffect(Unit) { gloapripermessi = false }
    // Bumping this counter rebuilds the key block below and refreshes the remembered PC address
    // fields.
    val versione = remember { mutableStateOf(0) }
    // Holds the text of the manual pairing field; it is cleared only when a valid token or 6-digit
    // code is submitted.
    val codice = remember { mutableStateOf("") }
    // The site and source fields are remembered outside key(versione), so unsaved edits survive a
    // rebuild. They start from the config or the defaults.
    val sito = remember { mutableStateOf(glocfg.optString("sitomodelli", glositopredefinito)) }
    val urlWhisper = remember { mutableStateOf(glocfg.optString("urlwhisper", glourlwhisperdefault)) }
    val urlSegm = remember { mutableStateOf(glocfg.optString("urlsegmentazione", glourlsegmentazionedefault)) }
    val urlImpr = remember { mutableStateOf(glocfg.optString("urlimpronta", glourlimprontadefault)) }
    // Read again after each pairing (versione), which may store the token's addresses.
    val vpn = remember(versione.value) { mutableStateOf(glocfg.optString("pcvpn", "")) }
    // Like vpn, this is re-read whenever versione changes, discarding any unsaved edit.
    val inet = remember(versione.value) { mutableStateOf(glocfg.optString("pcinternet", "")) }
    val scroll = rememberScrollState()
    // Scelta della cartella di destinazione: il permesso sulla cartella e' reso persistente.
    val scegliCartella = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) protettafnz("scelta cartella", Unit) {
            // Taking persistable read and write permission keeps the chosen tree URI usable after
            // the app restarts. The URI is then saved as a string, and the counter is bumped so
            // the text settings group redraws with the new folder.
            contesto.contentResolver.takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            glocfg.put("cartelladest", uri.toString()); salvacfgfnz(); versione.value++
        }
    }
    // Backup completo (profili vocali + dizionario) in un file unico: esportazione
    // e importazione tramite documenti scelti dall'utente.
    val esportaBackup = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) protettafnz("esporta backup completo", Unit) {
        // openOutputStream can return null. use closes the stream after the UTF-8 backup text is
        // written.
        contesto.contentResolver.openOutputStream(uri)?.use {
            it.write(costruiscibackupcompletofnz().toByteArray(Charsets.UTF_8))
        }
        mostraavvisofnz("Backup esportato.")
    } }
    val importaBackup = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) protettafnz("importa backup completo", Unit) {
        // A null input stream yields "", which fails to parse in applicabackupcompletofnz, so no
        // file is overwritten.
        val testo = contesto.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: ""
        // Applicazione diretta: se il file non e' valido l'errore arriva prima di scrivere.
        val (np, nd) = applicabackupcompletofnz(testo)
        mostraavvisofnz("Backup ripristinato: $np profili vocali, $nd voci di dizionario.")
        // The rebuild makes the rest of the screen reflect the imported profiles and dictionary.
        versione.value++
    } }
    // Menu ad accordion (un gruppo aperto alla volta) in un'area scorrevole; sotto,
    // l'indicazione che ci sono altre impostazioni.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // Everything inside is discarded and recomposed when versione changes, re-reading globals and
    // resetting any state remembered inside. The scroll state is held outside, so the position
    // survives.
    key(versione.value) {
    // weight(1f) gives the scroll area the remaining height, which keeps the hint line below it
    // visible.
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start
    ) {
        Text("Impostazioni", color = glocolsaccento, fontSize = 18.sp)

        statomodellofnz()

        // --- Gruppo: Testi e lingua ---
        gruppofnz("testi", "Testi e lingua", gruppoaperto.value, { gruppoaperto.value = it }) {
            // The folder launcher and the version counter are passed in so that group can pick a
            // destination and trigger rebuilds.
            schermataImpostazioniColumnContent(scegliCartella, versione, contesto)
        }

        // --- Gruppo: Modelli di trascrizione ---
        gruppofnz("modello", "Modelli di trascrizione", gruppoaperto.value, { gruppoaperto.value = it }) {
            // Each model gets a line naming it, marked "mancante" in warning colour when
            // modellointegrofnz reports it incomplete.
            glomodelli.forEach {
                Text("${it.nome}: " + (if (modellointegrofnz(it)) "" else "mancante"),
                    color = if (modellointegrofnz(it)) glocolsok else glocolswarning, fontSize = 12.sp)
            }
            // Uses glomodellobase when the config has no "versionemodello"; the suffix comes from
            // usaaggiornatofnz.
            Text("Versione del modello: ${glocfg.optInt("versionemodello", glomodellobase)}" +
                (if (usaaggiornatofnz()) " (aggiornata)" else " (originale)"),
                color = glocolstesto, fontSize = 12.sp)
            if (glostatodownload.isNotEmpty()) Text(glostatodownload, color = glocolsaccento, fontSize = 12.sp)
            if (gloaggiornamentodisponibile.isNotEmpty()) Text(gloaggiornamentodisponibile,
                color = glocolswarning, fontSize = 12.sp)
            Text("Sito di ripiego, usato se le fonti ufficiali non rispondono (vuoto = nessun ripiego)",
                color = glocolsnota, fontSize = 12.sp)
            campotestofnz(sito.value, "Sito (https://...)") { sito.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                pulsanteruolofnz("Salva il sito", glocolsprimario) {
                    val pulito = sito.value.trim().trimEnd('/')
                    if (pulito.isEmpty() || pulito.startsWith("https://")) {
                        glocfg.put("sitomodelli", pulito); salvacfgfnz(); sito.value = pulito
                    } else mostraavvisofnz("L'indirizzo deve iniziare con https:// (oppure lascialo vuoto per non usare nessun ripiego).", Categoria.AVVISO)
                }
                // Restores the default site in both the config and the field.
                pulsanteruolofnz("Predefinito", glocolsneutro) {
                    glocfg.put("sitomodelli", glositopredefinito); salvacfgfnz(); sito.value = glositopredefinito
                }
            }
            Text("Fonti ufficiali (avanzate): indirizzi da cui scaricare i modelli, provati per primi",
                color = glocolsnota, fontSize = 12.sp)
            campotestofnz(urlWhisper.value, "Archivio Whisper (https://...)") { urlWhisper.value = it }
            campotestofnz(urlSegm.value, "Segmentazione voci (https://...)") { urlSegm.value = it }
            campotestofnz(urlImpr.value, "Modello impronte (https://...)") { urlImpr.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                pulsanteruolofnz("Salva le fonti", glocolsprimario) {
                    glocfg.put("urlwhisper", urlWhisper.value.trim())
                    glocfg.put("urlsegmentazione", urlSegm.value.trim())
                    glocfg.put("urlimpronta", urlImpr.value.trim()); salvacfgfnz()
                    mostraavvisofnz("Fonti ufficiali salvate.")
                }
                // Resets the three sources to their defaults and updates the fields to match.
                pulsanteruolofnz("Predefinite", glocolsneutro) {
                    glocfg.put("urlwhisper", glourlwhisperdefault)
                    glocfg.put("urlsegmentazione", glourlsegmentazionedefault)
                    glocfg.put("urlimpronta", glourlimprontadefault); salvacfgfnz()
                    urlWhisper.value = glourlwhisperdefault
                    urlSegm.value = glourlsegmentazionedefault; urlImpr.value = glourlimprontadefault
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                pulsanteruolofnz("Verifica e ripristina", glocolsprimario) { ripristinamodellifnz(true) }
                pulsanteruolofnz("Cerca aggiornamenti", glocolsneutro) {
                    // The update check is started before the connection test, so the test only
                    // chooses which notice to show.
                    controllaaggiornamentifnz(true)
                    if (!retedisponibilefnz()) mostraavvisofnz("Nessuna connessione a internet.", Categoria.AVVISO)
                    else mostraavvisofnz("Controllo avviato: se c'e' un aggiornamento comparira' nella schermata principale.")
                }
            }
            // This button appears only when an update has been announced.
            if (gloaggiornamentodisponibile.isNotEmpty()) pulsanteruolofnz("Scarica l'aggiornamento", glocolsprimario) { scaricaaggiornamentofnz() }
            // Reverting changes the reported model version, and the bump redraws the group with
            // "(originale)".
            if (usaaggiornatofnz()) pulsanteruolofnz("Torna al modello originale", glocolsneutro) {
                tornamodellooriginalefnz(); versione.value++
            }
        }

        // --- Gruppo: Collegamento al PC ---
        gruppofnz("pc", "Collegamento al PC", gruppoaperto.value, { gruppoaperto.value = it }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot colour comes from glostatopccolore through coloreledfnz.
                Box(Modifier.size(10.dp).clip(CircleShape).background(coloreledfnz(glostatopccolore)))
                Spacer(Modifier.width(8.dp))
                Text(glostatopc, color = glocolstesto, fontSize = 13.sp)
            }
            // If a PC is active, this branch shows the remote-address and sync controls; otherwise
            // it shows the pairing controls.
            if (pcattivofnz()) {
                Text("Se il PC e' fuori casa, indica come raggiungerlo (facoltativo):",
                    color = glocolsnota, fontSize = 12.sp)
                // Input is trimmed on every change, so spaces cannot be typed into these fields.
                campotestofnz(vpn.value, "Indirizzo VPN del PC") { vpn.value = it.trim() }
                campotestofnz(inet.value, "Indirizzo internet o nome DDNS del PC") { inet.value = it.trim() }
                pulsanteruolofnz("Salva gli indirizzi", glocolsprimario) {
                    // Saves both addresses together and then starts a PC search with them.
                    glocfg.put("pcvpn", vpn.value); glocfg.put("pcinternet", inet.value); salvacfgfnz(); cercapcfnz()
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    pulsanteruolofnz("Sincronizza ora", glocolsprimario) { cercapcfnz() }
                    // This only raises the flag; the confirmation dialog itself is drawn at the
                    // end of the screen.
                    pulsanteruolofnz("Dimentica il PC", glocolserrore) { glodomandadimenticapc = true }
                }
                pulsanteruolofnz("Ripristina dal backup del PC", glocolsneutro) {
                    // The boolean result only selects which notice is shown.
                    if (ripristinadabackupfnz()) mostraavvisofnz("Profili e dizionario ripristinati dal backup del PC.")
                    else mostraavvisofnz("Nessun backup ricevuto dal PC.", Categoria.AVVISO)
                }
            } else {
                Text("Apri la companion sul PC: inquadra il QR che mostra (funziona anche fuori casa, via VPN o internet).",
                    color = glocolsnota, fontSize = 12.sp)
                pulsanteruolofnz("Inquadra il QR del PC", glocolsprimario) {
                    // Scanner di codici GMS limitato ai QR.
                    val opzioni = com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions.Builder()
                        .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE).build()
                    val scanner = com.google.mlkit.vision.codescanner.GmsBarcodeScanning.getClient(contesto, opzioni)
                    scanner.startScan()
                        .addOnSuccessListener { qr ->
                            val contenuto = qr.rawValue.orEmpty()
                            // A null rawValue becomes empty and is treated as unreadable. Any
                            // other content goes to token pairing, whose callback reports the
                            // result and bumps versione.
                            if (contenuto.isEmpty()) mostraavvisofnz("QR non leggibile. Riprova.", Categoria.AVVISO)
                            else abbinadatokenfnz(contenuto) { ok, msg ->
                                mostraavvisofnz(msg, if (ok) Categoria.INFORMAZIONE else Categoria.ERRORE); versione.value++
                            }
                        }
                        .addOnFailureListener { errore ->
                            mostraavvisofnz("Scansione non riuscita: ${errore.message ?: "errore"}", Categoria.AVVISO)
                        }
                }
                Text("Oppure incolla qui il testo sotto il QR, o le 6 cifre se siete sulla stessa rete locale:",
                    color = glocolsnota, fontSize = 12.sp)
                // The field trims input as it is typed, so a pasted token loses surrounding
                // spaces.
                campotestofnz(codice.value, "Codice/token del PC") { codice.value = it.trim() }
                pulsanteruolofnz("Abbina", glocolsprimario) {
                    val valore = codice.value
                    // The token prefix is tested first, then exactly six digits. "123456" goes to
                    // abbinafnz, while "12345" or "12a456" gets the warning and stays in the
                    // field.
                    when {
                        valore.startsWith(gloprefissotoken) -> {
                            codice.value = ""
                            // In both pairing paths the callback bumps versione so any addresses
                            // stored by the pairing appear in the fields.
                            abbinadatokenfnz(valore) { ok, msg ->
                                mostraavvisofnz(msg, if (ok) Categoria.INFORMAZIONE else Categoria.ERRORE); versione.value++
                            }
                        }
                        valore.length == 6 && valore.all { it.isDigit() } -> {
                            codice.value = ""
                            abbinafnz(valore) { ok, msg ->
                                mostraavvisofnz(msg, if (ok) Categoria.INFORMAZIONE else Categoria.ERRORE); versione.value++
                            }
                        }
                        else -> mostraavvisofnz("Codice non valido: incolla il token completo mostrato sotto il QR, oppure le 6 cifre.", Categoria.AVVISO)
                    }
                }
            }
        }

        // --- Gruppo: Permessi ---
        gruppofnz("permessi", "Permessi", gruppoaperto.value, { gruppoaperto.value = it }) {
            // The permission content is drawn by contenutoPermessi; this group opens automatically
            // when permissions are missing.
            contenutoPermessi()
        }

        // --- Gruppo: Dati ---
        gruppofnz("dati", "Dati", gruppoaperto.value, { gruppoaperto.value = it }) {
            // Shows the current audio size, recomputed on each recomposition.
            Text("Audio presente sul telefono: ${formatadimensionefnz(spazioaudiofnz())}",
                color = glocolstesto, fontSize = 13.sp)
            // The bump recomposes the block so the size line above shows the space after deletion.
            pulsanteruolofnz("Cancella tutto l'audio", glocolserrore) { cancellatuttoaudiofnz(); versione.value++ }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                pulsanteruolofnz("Profili vocali", glocolsneutro) { vaisezionefnz("profili") }
                pulsanteruolofnz("Dizionario", glocolsneutro) { vaisezionefnz("dizionario") }
            }
            // Backup completo (profili vocali + dizionario) in un file unico, per non
            // perdere dati cambiando telefono.
            Text("Backup completo (profili vocali + dizionario) in un file unico, per non perderli cambiando telefono",
                color = glocolsnota, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                pulsanteruolofnz("Esporta backup completo", glocolsaccento) {
                    // The name is only a suggestion in the system save dialog.
                    esportaBackup.launch("backup_DortaLinTrascrivi.json")
                }
                pulsanteruolofnz("Importa backup completo", glocolsneutro) {
                    importaBackup.launch(arrayOf("*/*"))
                }
            }
        }
    }
    }
    // canScrollForward stays true while content remains below, so the hint disappears at the
    // bottom of the list.
    if (scroll.canScrollForward) {
        Text("▲ altre impostazioni", color = glocolsnota, fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().background(glocolsareascura, RoundedCornerShape(6.dp)).padding(vertical = 3.dp))
    }
    }
    // The dialog sits outside key(versione), so the rebuild after forgetting the PC does not
    // affect it.
    if (glodomandadimenticapc) {
        finestraconfermafnz("Dimenticare il PC?",
            "Il telefono smettera' di sincronizzarsi con questo PC. I dati gia' sul PC non vengono toccati.",
            listOf(Pulsante("Annulla", Ruolo.ANNULLA) { glodomandadimenticapc = false },
                Pulsante("Dimentica il PC", Ruolo.DISTRUTTIVO) {
                    // Forgets the PC, closes the dialog and bumps the counter so the group
                    // switches back to the pairing controls.
                    dimenticapcfnz(); glodomandadimenticapc = false; versione.value++
                }))
    }
}

/** Colore del pallino di stato PC (verde / giallo / rosso / accento). */
fun coloreledfnz(stato: Int): Color = when (stato) { 0 -> glocolsok; 1 -> glocolswarning; 3 -> glocolsaccento; else -> glocolserrore }
