package it.dortalin.trascrivi

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ========== NUCLEO: contesto, impostazioni, file, errori, avvisi, log ==========

var gloctx: Context? = null
var gloversione = ""
var glosito = "https://mirtillo.example"

// impostazioni dell'app (file impostazioni.json nella cartella dei file)
var glocfg = JSONObject()

var gloultimoerrore by mutableStateOf("")
var gloavviso: Avviso? by mutableStateOf(null)
var gloattivolog by mutableStateOf(false)

// stati letti dalle schermate
var gloversionepermessi by mutableStateOf(0)
var gloapripermessi = false
var gloattesaconfermaavvio = false
var gloconfermaavvio by mutableStateOf(false)
var glorecordinatto by mutableStateOf(false)
var glofilerec: File? = null
var glostatopc by mutableStateOf("PC non abbinato")
var glostatopccolore by mutableStateOf(2)
var glopcdaaggiornare by mutableStateOf(false)
var gloversioneprotocollo = 1
var glodimensioneblocco = 65536
var glomaxframe = 4 * 1024 * 1024

// colori (tema scuro)
var glocolsprimario = Color(0xFF2F6FB3)
var glocolsfondo = Color(0xFF12161C)
var glocolstesto = Color(0xFFE6EAF0)
var glocolspannello = Color(0xFF1E2630)
var glocolsaccento = Color(0xFF64C8FF)
var glocolswarning = Color(0xFFFFB432)
var glocolsneutro = Color(0xFF4A5563)
var glocolserrore = Color(0xFFD9534F)
var glocolsnota = Color(0xFFA0AAB8)
var glocolsbordo = Color(0xFF3A4654)
var glocolsareascura = Color(0xFF0C0F13)
var glocolsok = Color(0xFF5CB85C)
var glocolsvoce = Color(0xFFCFE8FF)
var glocolsavviso = Color(0xFFFF8C64)
var glocolsbordoinput = Color(0xFF6A7888)

fun filecfgfnz(): File = File(gloctx!!.filesDir, "impostazioni.json")

fun caricacfgfnz() { glocfg = leggijsonfnz(filecfgfnz()) ?: JSONObject() }

fun salvacfgfnz() = scrivitestoatomicofnz(filecfgfnz(), glocfg.toString())

/** Cartella (creata se manca) sotto i file dell'app. */
fun cartellaappfnz(sotto: String): File = File(gloctx!!.filesDir, sotto).also { it.mkdirs() }

fun leggijsonfnz(f: File): JSONObject? = try { JSONObject(f.readText().trimStart('\uFEFF')) } catch (_: Exception) { null }

fun leggijsonarrayfnz(f: File): JSONArray = try { JSONArray(f.readText().trimStart('\uFEFF')) } catch (_: Exception) { JSONArray() }

/** Scrive in un file temporaneo e poi lo rinomina: il file non resta mai a meta'. */
fun scrivitestoatomicofnz(f: File, testo: String) {
    f.parentFile?.mkdirs()
    val temp = File(f.path + ".tmp")
    temp.writeText(testo)
    if (!temp.renameTo(f)) { f.delete(); temp.renameTo(f) }
}

/** Esegue il blocco; su qualunque errore lo registra, lo mostra e restituisce il predefinito. */
fun <T> protettafnz(nome: String, predefinito: T, blocco: () -> T): T = try {
    blocco()
} catch (e: Throwable) {
    scrivilogfnz(nome, "errore", "ERRORE", e.stackTraceToString())
    gloultimoerrore = e.message ?: e.toString()
    predefinito
}

fun mostraavvisofnz(messaggio: String, categoria: Categoria = Categoria.INFORMAZIONE) {
    gloavviso = Avviso(nomeappvisualizzatofnz(glonomeprogetto), messaggio, categoria)
}

// ---- log ----
fun filelogfnz(): File = File(cartellaappfnz("log"), "log.json")

fun iniziallogfnz() { gloattivolog = glocfg.optBoolean("log", false) }

fun impostalogfnz(attivo: Boolean) {
    gloattivolog = attivo
    glocfg.put("log", attivo); salvacfgfnz()
    if (!attivo) filelogfnz().delete()
}

fun disattivalogsenzacancellarefnz() {
    gloattivolog = false
    glocfg.put("log", false); salvacfgfnz()
}

/** Una riga JSON per evento, solo a log attivo. */
@Synchronized
fun scrivilogfnz(area: String, messaggio: String, esito: String = "", dettaglio: String = "") {
    if (!gloattivolog || gloctx == null) return
    try {
        val riga = JSONObject().put("ora", adessoisofnz()).put("area", area).put("messaggio", messaggio)
            .put("esito", esito).put("dettaglio", dettaglio)
        filelogfnz().appendText(riga.toString() + "\n")
    } catch (_: Exception) {}
}

/** Registra il crash e segna la chiusura anomala, poi passa al gestore precedente. */
fun installagestoreeccezionifnz(ctx: Context) {
    if (gloctx == null) gloctx = ctx
    val precedente = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { th, e ->
        try {
            scrivilogfnz("crash", "eccezione non gestita", "ERRORE", e.stackTraceToString())
            glocfg.put("chiusuraanomala", true); salvacfgfnz()
        } catch (_: Throwable) {}
        precedente?.uncaughtException(th, e)
    }
}

// ---- versione, nomi, date, dimensioni ----
fun leggiversionefnz(ctx: Context): String =
    try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }

/** Nome dell'app come lo mostra il sistema, o il nome del progetto. */
fun nomeappvisualizzatofnz(nome: String): String =
    gloctx?.let { c -> c.applicationInfo.loadLabel(c.packageManager).toString() } ?: nome

fun adessoisofnz(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())

fun formatadatafnz(iso: String): String = try {
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso)!!)
} catch (_: Exception) { iso }

fun formatadimensionefnz(byte: Long): String = when {
    byte >= 1L shl 30 -> String.format(Locale.ITALY, "%.1f GB", byte / 1073741824.0)
    byte >= 1L shl 20 -> String.format(Locale.ITALY, "%.1f MB", byte / 1048576.0)
    byte >= 1L shl 10 -> String.format(Locale.ITALY, "%.1f KB", byte / 1024.0)
    else -> "$byte B"
}

fun sanificanomefilefnz(titolo: String): String =
    titolo.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().take(60).ifEmpty { "trascrizione" }
