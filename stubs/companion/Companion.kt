// Stand-in for the Trascrivi PC companion (another program, on the PC, that can't be had here).
// A plain JVM program, no Android classes. It prints its token, its 6-digit code and its ports,
// answers the phone's UDP discovery and sessions with the wire format of DortaLinTrascrivi25.kt,
// keeps what it receives in its folder (one subfolder per phone), and sends back for each
// transcription received a tidied text ("txtproposto") and a "notifica" that it is finished, the
// last backup received ("backup") and the files of a models folder, if given ("modello").
// Reuses the app's frame functions (scriviframefnz, leggiframefnz), hashfilefnz and FileDaInviare (no Android there).
// Start (README, "Stand-ins"): mvn -B -q compile exec:java -Dexec.classpathScope=compile
//   -Dexec.mainClass=companion.CompanionKt -Dexec.arguments=<folder>[,--modelli,<folder>][,--porta,N][,--scoperta,N]
package companion

import it.dortalin.trascrivi.FileDaInviare
import it.dortalin.trascrivi.hashfilefnz
import it.dortalin.trascrivi.leggiframefnz
import it.dortalin.trascrivi.scriviframefnz
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

const val PREFISSO = "TRASCRIVI-PC:"
const val PV = 1
const val BLOCCO = 65536

private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
private fun casuali(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
private fun json(b: ByteArray) = JSONObject(String(b, Charsets.UTF_8))
private fun JSONObject.bytes() = toString().toByteArray(Charsets.UTF_8)

/** Tidies the received text: single spaces, capital first letter, final full stop; one "Name: text" line a segment. */
fun proposta(t: JSONObject): String {
    val segmenti = t.getJSONArray("segmenti")
    return (0 until segmenti.length()).joinToString("") { i ->
        val s = segmenti.getJSONObject(i)
        var x = s.getString("t").trim().replace(Regex("\\s+"), " ").replaceFirstChar { it.uppercaseChar() }
        if (x.isNotEmpty() && x.last() !in ".!?") x += "."
        "${s.getString("u")}: $x\r\n"
    }
}

class Companion(val cartella: File, val host: String = "127.0.0.1", porta: Int = 0, portaScoperta: Int = 0,
                val modelli: File? = null, val nome: String = "PC di prova", val vpn: String = "", val internet: String = "") {
    private val server = ServerSocket(porta, 50, InetAddress.getByName(host))
    private val udp = DatagramSocket(InetSocketAddress(host, portaScoperta))
    val porta: Int get() = server.localPort
    val portaScoperta: Int get() = udp.localPort
    val codice = "%06d".format(SecureRandom().nextInt(1_000_000))
    // The key stays in the folder, so a phone paired before a restart still gets in.
    val chiave: ByteArray = File(cartella.apply { mkdirs() }, "chiave").let { f ->
        if (f.exists()) Base64.getDecoder().decode(f.readText().trim()) else casuali(32).also { f.writeText(b64(it)) }
    }
    val token: String get() = PREFISSO + b64(JSONObject().put("nome", nome).put("host", host).put("porta", porta)
        .put("vpn", vpn).put("internet", internet).put("chiave", b64(chiave)).bytes())

    fun avvia(): Companion {
        Thread { while (!server.isClosed) try { val s = server.accept(); Thread { sessione(s) }.start() } catch (_: IOException) {} }.apply { isDaemon = true }.start()
        Thread { while (!udp.isClosed) try { scoperta() } catch (_: Exception) {} }.apply { isDaemon = true }.start()
        return this
    }

    fun ferma() { server.close(); udp.close() }

    /** Discovery: answers with name, port, a nonce and its key sealed under SHA-256(code|phone nonce|own nonce). */
    private fun scoperta() {
        val p = DatagramPacket(ByteArray(4096), 4096); udp.receive(p)
        val r = json(p.data.copyOf(p.length))
        if (r.optString("trascrivi") != "cerca") return
        val ns = b64(casuali(16))
        val k = MessageDigest.getInstance("SHA-256").digest("$codice|${r.getString("nonce")}|$ns".toByteArray())
        val sigillo = ByteArrayOutputStream().also { scriviframefnz(DataOutputStream(it), k, chiave) }.toByteArray()
        val a = JSONObject().put("nome", nome).put("porta", porta).put("pv", PV).put("nonce", ns).put("chiave", b64(sigillo)).bytes()
        udp.send(DatagramPacket(a, a.size, p.socketAddress))
    }

    /** Greeting under the key (a wrong key ends here), answer; with "sincronizza" the phone's package, then its own. */
    private fun sessione(s: Socket) = s.use {
        try {
            s.soTimeout = 30000
            val inp = DataInputStream(s.getInputStream().buffered()); val out = DataOutputStream(s.getOutputStream().buffered())
            val saluto = json(leggiframefnz(inp, chiave))
            scriviframefnz(out, chiave, JSONObject().put("ok", true).put("nome", nome).put("pv", PV).bytes())
            if (!saluto.optBoolean("sincronizza")) return@use
            val dir = File(cartella, saluto.getString("id").replace(Regex("[^A-Za-z0-9-]"), "_"))
            ricevi(out, inp, dir)
            invia(out, inp, dir)
            println("Sincronizzato con ${saluto.getString("id")}")
        } catch (e: Exception) { println("Sessione interrotta: $e") }
    }

    /** As ricevipacchettofnz: resumes .part files from a block-aligned offset, checks SHA-256, keeps dir/<kind>/<name>. */
    private fun ricevi(out: DataOutputStream, inp: DataInputStream, dir: File) {
        val files = json(leggiframefnz(inp, chiave)).getJSONArray("files")
        val stage = File(dir, "staging").apply { mkdirs() }
        val parti = (0 until files.length()).map { File(stage, files.getJSONObject(it).getString("sha").filter(Char::isLetterOrDigit) + ".part") }
        val offsets = JSONArray()
        for (p in parti) {
            val off = if (p.exists()) p.length() / BLOCCO * BLOCCO else 0L
            if (p.exists()) RandomAccessFile(p, "rw").use { it.setLength(off) }
            offsets.put(off)
        }
        scriviframefnz(out, chiave, JSONObject().put("ok", true).put("pv", PV).put("offsets", offsets).bytes())
        for (i in parti.indices) {
            val m = files.getJSONObject(i); var off = offsets.getLong(i)
            FileOutputStream(parti[i], true).use { f -> while (off < m.getLong("size")) { val b = leggiframefnz(inp, chiave); f.write(b); off += b.size } }
            val kind = m.getString("kind")
            val ok = hashfilefnz(parti[i]) == m.getString("sha") && kind in listOf("wav", "trascrizione", "cancellazioni", "backup")
            if (ok) {
                val f = parti[i].copyTo(File(File(dir, kind), File(m.getString("nome")).name), overwrite = true)
                if (kind == "trascrizione") File(dir, "proposte/${f.nameWithoutExtension}.txt").apply { parentFile.mkdirs() }
                    .writeText(proposta(json(f.readBytes())))
                if (kind == "cancellazioni") cancella(dir, JSONArray(f.readText()))
            }
            parti[i].delete()
            scriviframefnz(out, chiave, JSONObject().put("ok", ok).bytes())
        }
    }

    /** The phone dropped these: their files and any proposal not yet delivered go. */
    private fun cancella(dir: File, ids: JSONArray) {
        for (j in 0 until ids.length()) {
            val t = File(dir, "trascrizione/${File(ids.getString(j)).name}.json")
            if (t.exists()) File(dir, "wav/" + File(json(t.readBytes()).optString("audio", "-")).name).delete()
            t.delete(); File(dir, "proposte/${t.nameWithoutExtension}.txt").delete()
            println("Cancellata: ${ids.getString(j)}")
        }
    }

    /** As inviapacchettofnz: proposals, the notice of the finished ones, the last backup, models not yet sent to this phone. */
    private fun invia(out: DataOutputStream, inp: DataInputStream, dir: File) {
        val elenco = mutableListOf<FileDaInviare>()
        val proposte = File(dir, "proposte").listFiles().orEmpty().sorted()
        proposte.forEach { elenco.add(FileDaInviare(it, it.name, "txtproposto", JSONObject().put("id", it.nameWithoutExtension))) }
        if (proposte.isNotEmpty()) {
            val n = File(dir, "notifica.json").apply { writeText(JSONObject().put("finiti", JSONArray(proposte.map { it.nameWithoutExtension })).toString()) }
            elenco.add(FileDaInviare(n, n.name, "notifica", JSONObject()))
        }
        File(dir, "backup").listFiles().orEmpty().sorted().forEach { elenco.add(FileDaInviare(it, it.name, "backup", JSONObject())) }
        val registro = File(dir, "modelli_inviati.txt")
        val nuovi = modelli?.listFiles().orEmpty().filter { it.isFile && firma(it) !in registro.takeIf { r -> r.exists() }?.readLines().orEmpty() }.sorted()
        nuovi.forEachIndexed { i, f -> elenco.add(FileDaInviare(f, f.name, "modello", JSONObject().put("nome", f.name).put("ultimo", i == nuovi.lastIndex))) }
        val meta = JSONArray(elenco.map { d ->
            JSONObject().put("nome", d.nome).put("kind", d.kind).put("size", d.file.length()).put("sha", hashfilefnz(d.file)).put("meta", d.meta)
        })
        scriviframefnz(out, chiave, JSONObject().put("pv", PV).put("id", nome).put("files", meta).bytes())
        val offsets = json(leggiframefnz(inp, chiave)).getJSONArray("offsets")
        var tutti = true
        elenco.forEachIndexed { i, d ->
            d.file.inputStream().use { ins ->
                ins.skip(offsets.getLong(i))
                val buf = ByteArray(BLOCCO); var r: Int
                while (ins.read(buf).also { r = it } > 0) scriviframefnz(out, chiave, buf.copyOf(r))
            }
            if (!json(leggiframefnz(inp, chiave)).optBoolean("ok")) tutti = false
        }
        if (!tutti) return
        // Delivered: the proposals move to consegnate/, the models are recorded for this phone.
        proposte.forEach { File(dir, "consegnate").mkdirs(); it.copyTo(File(dir, "consegnate/${it.name}"), true); it.delete() }
        nuovi.forEach { registro.appendText(firma(it) + "\n") }
    }

    private fun firma(f: File) = "${f.name}|${f.length()}|${f.lastModified()}"
}

fun main(args: Array<String>) {
    fun opz(nome: String) = args.indexOf(nome).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val c = Companion(File(args.firstOrNull { !it.startsWith("--") } ?: "companion-dati"), opz("--host") ?: "127.0.0.1",
        opz("--porta")?.toInt() ?: 47811, opz("--scoperta")?.toInt() ?: 47810, opz("--modelli")?.let(::File),
        vpn = opz("--vpn") ?: "", internet = opz("--internet") ?: "").avvia()
    println("Companion Trascrivi (stand-in): ${c.nome}, cartella ${c.cartella.absolutePath}")
    println("Token: ${c.token}")
    println("Codice: ${c.codice}")
    println("Sessioni: ${c.host}:${c.porta} (TCP)  Scoperta: ${c.host}:${c.portaScoperta} (UDP)")
    Thread.currentThread().join()
}
