/*
 * Keeps the speech and speaker models on the device present and up to date. For each entry of
 * glomodelli, scaricadaufficialifnz first tries the direct single-file sources, then downloads
 * each archive URL once and extracts the wanted members; ripristinamodellifnz then falls back to
 * the models site over HTTPS and judges success by size checks. Every transfer goes through
 * scaricafilefnz, which writes a .part file, resumes with HTTP Range and reports progress through
 * shared globals and one notification. An update that controllaaggiornamentifnz finds in the
 * remote manifest is kept in gloaggiornamentomanifesto, and scaricaaggiornamentofnz installs it
 * into the aggiornato folder, whose flag makes the path functions prefer it. glodownloadattivo
 * keeps restore and update downloads from overlapping.
 */
package it.dortalin.trascrivi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.json.JSONObject

// Scaricamento modelli: ripristino da internet, sito modelli come ripiego,
// aggiornamenti da manifesto.

val glourlwhisperdefault =
    "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-whisper-small.tar.bz2"
/**
 * Defaults apply only when glocfg has no value for the matching key, as read by the url functions
 * below.
 */
val glourlsegmentazionedefault =
    "https://github.com/k2-fsa/sherpa-onnx/releases/download/" +
        "speaker-segmentation-models/sherpa-onnx-pyannote-segmentation-3-0.tar.bz2"
val glourlimprontadefault =
    "https://github.com/k2-fsa/sherpa-onnx/releases/download/" +
        "speaker-recongition-models/wespeaker_en_voxceleb_resnet34_LM.onnx"

// Modelli necessari con dimensione attesa e fonti ufficiali (membro vuoto = file diretto).
val glomodelli: List<Modello> = listOf(
    Modello("small-encoder.int8.onnx", 112442483L, "",
        listOf(Fonte({ urlwhisperfnz() }, "sherpa-onnx-whisper-small/small-encoder.int8.onnx"))),
    Modello("small-decoder.int8.onnx", 262226114L, "",
        listOf(Fonte({ urlwhisperfnz() }, "sherpa-onnx-whisper-small/small-decoder.int8.onnx"))),
    Modello("small-tokens.txt", 816730L, "",
        listOf(Fonte({ urlwhisperfnz() }, "sherpa-onnx-whisper-small/small-tokens.txt"))),
    Modello("segmentazione.int8.onnx", 1540506L, "",
        listOf(Fonte({ urlsegmentazionefnz() }, "sherpa-onnx-pyannote-segmentation-3-0/model.int8.onnx"))),
    Modello("impronta.onnx", 26530550L, "",
        listOf(Fonte({ urlimprontaufficialefnz() })))
)

/**
 * Last percentage sent to the notification. The value -1 makes the first value of a transfer, 0
 * included, always count as a change.
 */
var gloultimanotificaperc = -1

/**
 * A configured value replaces the default, and trim drops whitespace around the stored string.
 */
fun urlwhisperfnz(): String =
    glocfg.optString("urlwhisper", glourlwhisperdefault).trim()
fun urlsegmentazionefnz(): String =
    glocfg.optString("urlsegmentazione", glourlsegmentazionedefault).trim()
fun urlimprontaufficialefnz(): String =
    glocfg.optString("urlimpronta", glourlimprontadefault).trim()

fun cartellamodellifnz() = cartellaappfnz("modelli")
fun filemodellofnz(nome: String) = File(cartellamodellifnz(), nome)

/**
 * Trailing slashes are removed so urlsitofnz never builds a double slash. With a stored site
 * ending in '/' and the name small-tokens.txt, the result is site/modelli/small-tokens.txt.
 */
fun sitomodellifnz(): String =
    glocfg.optString("sitomodelli", glositopredefinito).trim().trimEnd('/')
fun urlsitofnz(nome: String) = "${sitomodellifnz()}/modelli/$nome"

/**
 * Checks only that the file exists and has the exact byte length, with no hash, so it stays cheap
 * in the download loops. A corrupt file of the right size still passes.
 */
fun modellointegrofnz(m: Modello): Boolean {
    val f = filemodellofnz(m.nome)
    if (!f.exists() || f.length() != m.dimensione) return false
    return true
}

/**
 * True only when every listed model passes the size check. The aggiornato folder plays no part
 * here.
 */
fun modellopresentefnz() = glomodelli.all { modellointegrofnz(it) }

// Percorsi effettivi dei modelli: i file aggiornati (cartella modelli/aggiornato, con flag
// usa.flag) hanno la precedenza; se assenti si usano gli originali.
fun usaaggiornatofnz(): Boolean {
    // The flag and all three files must exist. For example, a flag present with tokens.txt missing
    // leaves the original models in use.
    val cartella = File(cartellamodellifnz(), "aggiornato")
    return File(cartella, "usa.flag").exists() &&
        File(cartella, "encoder.int8.onnx").exists() &&
        File(cartella, "decoder.int8.onnx").exists() &&
        File(cartella, "tokens.txt").exists()
}

/**
 * Every call checks the folder again, so deleting or installing an update changes the path on the
 * next call.
 */
fun percorsoencoderfnz(): String =
    if (usaaggiornatofnz()) File(cartellamodellifnz(), "aggiornato/encoder.int8.onnx").path
    else filemodellofnz("small-encoder.int8.onnx").path

fun percorsodecoderfnz(): String =
    if (usaaggiornatofnz()) File(cartellamodellifnz(), "aggiornato/decoder.int8.onnx").path
    else filemodellofnz("small-decoder.int8.onnx").path

fun percorsotokensfnz(): String =
    if (usaaggiornatofnz()) File(cartellamodellifnz(), "aggiornato/tokens.txt").path
    else filemodellofnz("small-tokens.txt").path

/**
 * Segmentation and speaker models are never taken from aggiornato. Only the three transcription
 * files can be replaced.
 */
fun percorsosegmentazionefnz() = filemodellofnz("segmentazione.int8.onnx").path
fun percorsoimprontafnz() = filemodellofnz("impronta.onnx").path

// Torna al modello originale (cartella aggiornato rimossa, versionemodello riportata alla base).
fun tornamodellooriginalefnz() {
    // Removing the folder also removes usa.flag, so usaaggiornatofnz turns false. Resetting the
    // version lets the manifest check offer the newer version again.
    File(cartellamodellifnz(), "aggiornato").deleteRecursively()
    glocfg.put("versionemodello", glomodellobase)
    salvacfgfnz()
}

// Notifica riassuntiva sullo stato del download (canale "modelli").
fun notificadownloadfnz(testo: String, incorso: Boolean) {
    // Does nothing when there is no context or NotificationManager. Errors are only logged, so a
    // notification problem never stops a download.
    val ctx = gloctx ?: return
    try {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not duplicate it, so this runs on every
        // progress step.
        nm.createNotificationChannel(NotificationChannel("modelli", "Download modelli", NotificationManager.IMPORTANCE_LOW))
        val notifica = Notification.Builder(ctx, "modelli")
            .setContentTitle("Trascrivi - modelli")
            .setContentText(testo)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(incorso)
            .setAutoCancel(!incorso)
            .build()
        // The fixed id 3 makes each call replace the previous notification instead of adding a new
        // one.
        nm.notify(3, notifica)
    } catch (e: Exception) {
        scrivilogfnz("download", "notifica", "WARN", e.toString())
    }
}

// Durante il download la registrazione in corso va fermata.
fun fermaregistrazioneperdownloadfnz() {
    // Returns at once when no recording is active. Otherwise it asks the recording service to stop
    // with the "ferma" action.
    if (!glorecordinatto) return
    val ctx = gloctx ?: return
    avviaservizioregfnz(ctx, "ferma")
    mostraavvisofnz("Registrazione fermata per scaricare i modelli.", Categoria.AVVISO)
    scrivilogfnz("download", "registrazione fermata per download", "")
}

fun retedisponibilefnz(): Boolean {
    // gloctx must be set, because the !! throws otherwise. The result reflects only the INTERNET
    // capability the active network declares, not real reachability.
    val cm = gloctx!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val rete = cm.activeNetwork ?: return false
    val cap = cm.getNetworkCapabilities(rete) ?: return false
    return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

fun retewififnz(): Boolean {
    val cm = gloctx!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val rete = cm.activeNetwork ?: return false
    val cap = cm.getNetworkCapabilities(rete) ?: return false
    // Used to warn before a large download on a network that is not Wi-Fi.
    return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
}

// Scarica un file con percentuale, ripresa (HTTP Range) e nuovi tentativi automatici.
fun scaricafilefnz(indirizzo: String, destinazione: File, etichetta: String, tentativi: Int = glotentativirete): Boolean {
    // Returns true only when a non-empty file ends up at destinazione. Bytes go to
    // destinazione.part, which is renamed at the end, so an interrupted transfer leaves its bytes
    // for the next attempt or call to resume.
    var ultimoErrore = ""
    // The reset makes the first percentage of this file notify even when it equals the last one of
    // the previous file.
    gloultimanotificaperc = -1
    glopercentualedownload = 0
    // Exceptions (network errors, 429, 5xx) wait and retry, while success and other 4xx return at
    // once. With tentativi 3 the waits are 2 s, 4 s and 6 s, and false is returned after the last
    // wait.
    for (giro in 0 until tentativi) {
        try {
            destinazione.parentFile?.mkdirs()
            val temp = File(destinazione.path + ".part")
            // The length of an existing .part file becomes the resume offset. For example,
            // 40000000 bytes sends Range: bytes=40000000-.
            val ripresa = if (temp.exists()) temp.length() else 0L

            val connessione = URL(indirizzo).openConnection() as HttpURLConnection
            connessione.connectTimeout = glotimeoutrete
            connessione.readTimeout = glotimeoutrete
            connessione.instanceFollowRedirects = true
            if (ripresa > 0) connessione.setRequestProperty("Range", "bytes=$ripresa-")

            val codice = connessione.responseCode
            // The connection for a non-success code is released here. 416 and 4xx return below,
            // and the remaining codes throw into the retry path.
            if (codice != 200 && codice != 206) connessione.disconnect()
            // 416 with a partial file means the offset is at or past the end, so the partial file
            // becomes the result with no check here. Callers then verify size and hash.
            if (codice == 416 && ripresa > 0) {
                if (destinazione.exists()) destinazione.delete()
                temp.renameTo(destinazione); return destinazione.exists()
            }
            // Errore definitivo (es. 404): inutile riprovare.
            if (codice in 400..499 && codice != 429) {
                scrivilogfnz("download", "fonte non disponibile", "WARN", "HTTP $codice $indirizzo")
                return false
            }
            // Reached by 429, 5xx and any other code that is not a success. Throwing sends them to
            // the catch for a delayed retry.
            if (codice != 200 && codice != 206) throw RuntimeException("HTTP $codice")

            // For 206, Content-Length covers only the remainder, so the offset is added back.
            // Resuming at 40 MB of a 100 MB file gets 60 MB, and totale is 100 MB. For 200 an
            // unknown length (-1) turns percentages off.
            val totale = connessione.contentLengthLong + (if (codice == 206) ripresa else 0L)
            // Append mode is used only for 206. A 200 reply to a Range request rewrites the file
            // from zero and drops the old partial bytes.
            FileOutputStream(temp, codice == 206).use { uscita ->
                connessione.inputStream.use { entrata ->
                    val buffer = ByteArray(65536)
                    var scaricati = if (codice == 206) ripresa else 0L
                    var n = entrata.read(buffer)
                    while (n > 0) {
                        uscita.write(buffer, 0, n)
                        scaricati += n
                        if (totale > 0) {
                            // The multiplication is done in Long before toInt. For example,
                            // 56221241 of 112442483 bytes gives 49. Notifying only on a change
                            // caps updates at about 101 per file.
                            val perc = (scaricati * 100 / totale).toInt()
                            if (perc != gloultimanotificaperc) {
                                gloultimanotificaperc = perc
                                glopercentualedownload = perc
                                glostatodownload = "$etichetta: $perc%"
                                notificadownloadfnz("$etichetta: $perc%", true)
                            }
                        }
                        n = entrata.read(buffer)
                    }
                }
            }
            // The existing target is deleted before the rename, because renameTo can fail when the
            // target exists.
            if (destinazione.exists()) destinazione.delete()
            temp.renameTo(destinazione)
            // A failed rename or an empty body returns false without another attempt.
            return destinazione.exists() && destinazione.length() > 0
        } catch (e: Exception) {
            ultimoErrore = e.toString()
            scrivilogfnz("download", "tentativo ${giro + 1}", "WARN", ultimoErrore)
            Thread.sleep((giro + 1) * 2000L)   // attesa crescente tra un tentativo e l'altro
        }
    }
    return false
}

/**
 * Reads in 64 KB chunks so large models are hashed without loading them whole, and returns
 * lowercase hex.
 */
fun shafilefnz(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { entrata ->
        val buffer = ByteArray(65536)
        var n = entrata.read(buffer)
        while (n > 0) { md.update(buffer, 0, n); n = entrata.read(buffer) }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
}

/**
 * An empty sha256 skips hashing. Every entry in glomodelli has an empty one, so for them only the
 * exact size counts.
 */
fun modellovalidofnz(m: Modello, file: File): Boolean =
    file.exists() && file.length() == m.dimensione &&
        (m.sha256.isEmpty() || shafilefnz(file).equals(m.sha256, ignoreCase = true))

// Scarica un file singolo e verifica SHA-256+dimensione; se non valido lo elimina.
fun scaricaverificatofnz(m: Modello, url: String): Boolean {
    // Uses three attempts instead of the global default. A file that fails size or hash is
    // deleted, so the size-only check cannot accept it later.
    val destinazione = filemodellofnz(m.nome)
    if (!scaricafilefnz(url, destinazione, m.nome, 3)) return false
    if (modellovalidofnz(m, destinazione)) return true
    scrivilogfnz("download", "verifica fallita", "ERRORE", "${m.nome}$url")
    destinazione.delete()
    return false
}

// Estrae da un archivio .tar.bz2 solo i membri richiesti.
fun estraimembrifnz(archivio: File, richiesti: Map<String, File>): Boolean {
    // Counts the matched members. The loop stops once all are found, so the rest of the bzip2
    // stream is never decompressed.
    var trovati = 0
    TarArchiveInputStream(BZip2CompressorInputStream(BufferedInputStream(archivio.inputStream(), 65536))).use { tar ->
        var voce = tar.nextTarEntry
        while (voce != null && trovati < richiesti.size) {
            // Keys must equal the tar entry path exactly, including the top folder, e.g.
            // sherpa-onnx-whisper-small/small-tokens.txt.
            val uscita = richiesti[voce.name]
            if (uscita != null && !voce.isDirectory) {
                uscita.parentFile?.mkdirs()
                FileOutputStream(uscita).use { tar.copyTo(it) }
                trovati++
            }
            voce = tar.nextTarEntry
        }
    }
    // False when any requested member was missing. The caller still validates each output file on
    // its own.
    return trovati == richiesti.size
}

// Scarica i modelli mancanti dalle fonti ufficiali e li verifica.
fun scaricadaufficialifnz() {
    // First pass, direct files only (empty membro). The first source that downloads and verifies
    // ends the search for that model.
    for (m in glomodelli) {
        if (modellointegrofnz(m)) continue
        for (fonte in m.ufficiali) {
            if (fonte.membro.isEmpty() && scaricaverificatofnz(m, fonte.urlfnz())) break
        }
    }
    // Gli archivi vengono scaricati una sola volta e ne vengono estratti piu' file.
    val daArchivio = linkedMapOf<String, MutableList<Pair<Modello, String>>>()
    // Archive members are grouped only after the first pass, so models restored directly are
    // skipped. The three whisper files share one URL and cause one download, and insertion order
    // keeps model order.
    for (m in glomodelli) {
        if (modellointegrofnz(m)) continue
        for (fonte in m.ufficiali) {
            if (fonte.membro.isNotEmpty()) daArchivio.getOrPut(fonte.urlfnz()) { mutableListOf() }
                .add(m to fonte.membro)
        }
    }
    for ((url, elenco) in daArchivio) {
        // The archive is saved under a fixed name, so a .part left by an earlier failed run is
        // resumed.
        val archivio = File(cartellamodellifnz(), "archivio_${url.substringAfterLast('/')}")
        if (!scaricafilefnz(url, archivio, "Archivio ${url.substringAfterLast('/')}", 3)) continue
        glostatodownload = "Estrazione dei file dall'archivio..."
        glopercentualedownload = 0
        // Members are extracted under a .estratto name, so an existing model file is replaced only
        // after the new one validates.
        val mappa = elenco.associate { (m, membro) ->
            membro to File(cartellamodellifnz(), m.nome + ".estratto")
        }
        // An extraction error is logged, and the loop below still validates whatever was written.
        try { estraimembrifnz(archivio, mappa) } catch (e: Exception) {
            scrivilogfnz("download", "estrazione fallita", "ERRORE", e.toString())
            archivio.delete()
        }
        for ((m, membro) in elenco) {
            // The !! cannot fail, because mappa was built from this same list.
            val estratto = mappa[membro]!!
            if (modellovalidofnz(m, estratto)) {
                // The old file is removed first, because renameTo may not replace an existing
                // target.
                filemodellofnz(m.nome).delete()
                estratto.renameTo(filemodellofnz(m.nome))
            } else {
                if (estratto.exists()) scrivilogfnz("download", "file estratto non valido", "ERRORE", m.nome)
                estratto.delete()
            }
        }
        archivio.delete()
    }
}

// Scarica da internet i modelli mancanti e quelli corrotti; ferma prima la registrazione in corso.
fun ripristinamodellifnz(verifica: Boolean = false) {
    if (glodownloadattivo) return
    if (!retedisponibilefnz()) {
        mostraavvisofnz("Nessuna connessione a internet.", Categoria.AVVISO)
        return
    }
    fermaregistrazioneperdownloadfnz()
    // The flag is set before the thread starts and is cleared at its end on every path, errors
    // included.
    glodownloadattivo = true
    scrivilogfnz("download", "avvio ripristino modelli", "")
    gloultimanotificaperc = -1
    notificadownloadfnz("Scaricamento dei modelli in corso...", true)
    Thread {
        var erroreControllato: String? = null
        val riuscito = try {
            // With verifica, each existing file is checked for size and hash and deleted if wrong,
            // so the steps below treat it as missing.
            if (verifica) {
                for (m in glomodelli) {
                    val f = filemodellofnz(m.nome)
                    if (f.exists()) {
                        glostatodownload = "Verifica ${m.nome}"
                        if (!modellovalidofnz(m, f)) f.delete()
                    }
                }
            }
            // Free space is checked only when a transcription model is missing. With only
            // impronta.onnx missing, the download goes ahead regardless of space.
            if (glomodelli.any { !modellointegrofnz(it) && it.nome.startsWith("small-") } &&
                cartellamodellifnz().usableSpace < 1_300_000_000L
            ) {
                erroreControllato = "Spazio insufficiente: servono circa 1,3 GB liberi per scaricare i modelli."
                false
            } else {
                scaricadaufficialifnz()
                // Ripiego sul sito modelli solo se HTTPS.
                if (sitomodellifnz().startsWith("https://")) {
                    for (m in glomodelli) {
                        if (modellointegrofnz(m)) continue
                        glostatodownload = "Ripiego su ${sitomodellifnz()}: ${m.nome}"
                        scaricaverificatofnz(m, urlsitofnz(m.nome))
                    }
                }
                // Success comes from the size check of all models, not from the results of the
                // individual downloads.
                val ok = modellopresentefnz()
                if (!ok) erroreControllato =
                    "Download non riuscito: controlla la connessione e il sito di ripiego in Impostazioni, poi riprova."
                ok
            }
        } catch (e: Throwable) {
            // Catching Throwable covers errors as well as exceptions, so glodownloadattivo is
            // still cleared below.
            erroreControllato = "Errore durante il download dei modelli: " + (e.message ?: e.toString())
            scrivilogfnz("ripristino modelli", "errore grave", "ERRORE", e.toString())
            false
        }
        glostatodownload = if (riuscito) "Modelli pronti." else (erroreControllato ?: "Download non riuscito.")
        notificadownloadfnz(if (riuscito) "Modelli pronti." else "Download non riuscito.", false)
        if (!riuscito) mostraavvisofnz(
            erroreControllato ?: "Download dei modelli non riuscito. Controlla la connessione e il sito di ripiego in Impostazioni.",
            Categoria.ERRORE)
        glodownloadattivo = false
    }.start()
}

// Se mancano i modelli prova a scaricarli (su rete mobile con avviso).
fun controllamodellifnz() {
    // Skips when the models are complete, a download is running or there is no network. Without
    // Wi-Fi it warns first but still downloads.
    if (modellopresentefnz() || glodownloadattivo) return
    if (!retedisponibilefnz()) return
    if (!retewififnz()) mostraavvisofnz(
        "Scarico i modelli di trascrizione (~650 MB) su rete mobile.", Categoria.AVVISO)
    ripristinamodellifnz()
}

// Cerca aggiornamenti del modello confrontando la versione con il manifesto remoto.
// Se trova una versione piu' recente la segnala.
fun controllaaggiornamentifnz(forza: Boolean = false) {
    // Needs an https site and no running download. Without forza it also waits gloorecontrolloagg
    // milliseconds since the last saved check.
    if (!sitomodellifnz().startsWith("https://") || glodownloadattivo) return
    val ultimo = glocfg.optLong("ultimocontrolloagg", 0)
    if (!forza && System.currentTimeMillis() - ultimo < gloorecontrolloagg) return
    if (!retedisponibilefnz()) return
    Thread {
        protettafnz("controllo aggiornamenti", Unit) {
            val connessione = URL(urlsitofnz("modelli.json")).openConnection() as HttpURLConnection
            connessione.connectTimeout = glotimeoutrete
            connessione.readTimeout = glotimeoutrete
            if (connessione.responseCode != 200) {
                scrivilogfnz("aggiornamenti", "manifesto non disponibile", "WARN", "HTTP ${connessione.responseCode}")
                connessione.disconnect()
                return@protettafnz
            }
            // A leading byte-order mark is stripped so the text starts with '{' for JSONObject.
            val testo = connessione.inputStream.bufferedReader().use { it.readText() }.trimStart('\uFEFF')
            val manifesto = JSONObject(testo)
            // The timestamp is saved only after the manifest parses, so a failed fetch is tried
            // again on the next call.
            glocfg.put("ultimocontrolloagg", System.currentTimeMillis())
            salvacfgfnz()
            val m = manifesto.optJSONObject("modello") ?: return@protettafnz
            val versioneLocale = glocfg.optInt("versionemodello", glomodellobase)
            // Only a strictly higher version is offered. For example, local 2 and manifest 3
            // stores the manifest object for scaricaaggiornamentofnz.
            if (m.optInt("versione", 0) > versioneLocale) {
                gloaggiornamentomanifesto = m
                gloaggiornamentodisponibile = "Disponibile una versione piu' recente del modello di " +
                    "trascrizione (${formatadimensionefnz(m.optLong("dimensione", 0))})."
                scrivilogfnz("aggiornamenti", "aggiornamento trovato", "", "versione ${m.optInt("versione", 0)}")
            }
        }
    }.start()
}

/**
 * Canonical paths resolve entries such as ../x before the check. The separator suffix keeps a
 * sibling like aggiornato_temp2 from matching aggiornato_temp, and base itself never matches.
 */
private fun dentrocartellafnz(base: File, file: File): Boolean {
    val radice = base.canonicalFile.path
    val percorso = file.canonicalFile.path
    return percorso.startsWith(radice + File.separator)
}

// Scarica il modello aggiornato dal sito, lo verifica e lo attiva.
fun scaricaaggiornamentofnz() {
    // Does nothing until controllaaggiornamentifnz has stored a manifest.
    val m = gloaggiornamentomanifesto ?: return
    if (glodownloadattivo) return
    fermaregistrazioneperdownloadfnz()
    glodownloadattivo = true
    scrivilogfnz("download", "avvio scarica aggiornamento", "")
    gloultimanotificaperc = -1
    notificadownloadfnz("Scaricamento dell'aggiornamento in corso...", true)
    Thread {
        val riuscito = try {
            val cartellaTemp = File(cartellamodellifnz(), "aggiornato_temp")
            // Clears any temp folder left by an earlier attempt.
            cartellaTemp.deleteRecursively()
            cartellaTemp.mkdirs()
            val elenco = m.getJSONArray("file")
            var ok = true
            for (i in 0 until elenco.length()) {
                val f = elenco.getJSONObject(i)
                // The optional come field sets the local name, which must be encoder.int8.onnx,
                // decoder.int8.onnx or tokens.txt for usaaggiornatofnz to activate the update.
                val destinazione = File(cartellaTemp, f.optString("come", f.getString("nome")))
                if (!dentrocartellafnz(cartellaTemp, destinazione)) {
                    scrivilogfnz("aggiornamenti", "nome file non valido", "ERRORE", f.getString("nome"))
                    ok = false; break
                }
                // The optional url field overrides the models-site address. The download uses the
                // default retry count.
                val indirizzo = f.optString("url", urlsitofnz(f.getString("nome")))
                if (!scaricafilefnz(indirizzo, destinazione, f.getString("nome"))) { ok = false; break }
                val shaAtteso = f.optString("sha256", "")
                // An empty sha256 in the manifest skips the hash check for that file.
                if (shaAtteso.isNotEmpty() && !shaAtteso.equals(shafilefnz(destinazione), ignoreCase = true)) {
                    scrivilogfnz("aggiornamenti", "sha256 non corrispondente", "ERRORE", f.getString("nome"))
                    ok = false; break
                }
            }
            if (ok) {
                val cartellaAggiornato = File(cartellamodellifnz(), "aggiornato")
                // The old folder is removed so the rename has a free target. The flag is written
                // only after the files are in place.
                cartellaAggiornato.deleteRecursively()
                cartellaTemp.renameTo(cartellaAggiornato)
                File(cartellaAggiornato, "usa.flag").writeText("1")
                // The new version is stored so later manifest checks compare against it.
                glocfg.put("versionemodello", m.optInt("versione", glomodellobase))
                salvacfgfnz()
                gloaggiornamentodisponibile = ""
            } else {
                // Any failure discards the temp folder and leaves the models in use untouched.
                cartellaTemp.deleteRecursively()
            }
            ok
        } catch (e: Throwable) {
            scrivilogfnz("scarica aggiornamento", "errore grave", "ERRORE", e.toString())
            false
        }
        glostatodownload = if (riuscito) "Modello aggiornato." else "Aggiornamento non riuscito: riprova piu' tardi."
        notificadownloadfnz(if (riuscito) "Modello aggiornato." else "Aggiornamento non riuscito.", false)
        if (!riuscito) mostraavvisofnz(
            "Aggiornamento del modello non riuscito. Controlla la connessione e riprova.", Categoria.ERRORE)
        glodownloadattivo = false
    }.start()
}
