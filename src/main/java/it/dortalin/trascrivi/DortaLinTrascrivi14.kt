package it.dortalin.trascrivi

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

// ========== COLLEGAMENTO AL PC ==========
// Token mostrato dalla companion: prefisso + base64 di {"nome","host","porta","vpn","internet","chiave"}.
const val gloprefissotoken = "TRASCRIVI-PC:"
// Una sessione alla volta: due sincronizzazioni insieme manderebbero gli stessi file.
val glolockpc = Any()

fun idtelefonofnz(): String = glocfg.optString("idtelefono", "").ifEmpty {
    UUID.randomUUID().toString().also { glocfg.put("idtelefono", it); salvacfgfnz() }
}

fun statopcfnz(): String = glostatopc

fun cercapcfnz() {
    if (!pcattivofnz()) { glostatopc = "PC non abbinato"; glostatopccolore = 2; return }
    avviasincronizzazionefnz()
}

fun avviasincronizzazionefnz() { Thread { protettafnz("sincronizzazione pc", Unit) { sessionepcfnz(true) } }.start() }

/** Indirizzi da provare in ordine: LAN, VPN, internet ("host:porta"; senza porta vale quella della LAN). */
fun candidatipcfnz(): List<Candidato> = listOf("LAN" to "pclan", "VPN" to "pcvpn", "internet" to "pcinternet")
    .map { (canale, chiave) -> canale to glocfg.optString(chiave, "") }.filter { it.second.isNotEmpty() }
    .map { (canale, h) -> Candidato(canale, if (':' in h) h else "$h:${glocfg.optInt("pcporta", 0)}") }

/** Saluto (versione del protocollo, id del telefono) al primo candidato che risponde sotto la chiave;
 *  con [scambia], poi il pacchetto del telefono e quello del PC. Restituisce il nome del PC, o null. */
fun sessionepcfnz(scambia: Boolean): String? = synchronized(glolockpc) {
    if (!pcattivofnz()) return null
    val chiave = Base64.getDecoder().decode(glocfg.optString("pcchiave"))
    glostatopc = "Ricerca del PC..."; glostatopccolore = 3
    for (c in candidatipcfnz()) {
        var nome: String? = null
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(c.destinazione.substringBeforeLast(':'), c.destinazione.substringAfterLast(':').toInt()), 3000)
                s.soTimeout = glotimeoutrete
                val out = DataOutputStream(s.getOutputStream().buffered()); val inp = DataInputStream(s.getInputStream().buffered())
                scriviframefnz(out, chiave, JSONObject().put("pv", gloversioneprotocollo).put("id", idtelefonofnz())
                    .put("sincronizza", scambia).toString().toByteArray(Charsets.UTF_8))
                val r = JSONObject(String(leggiframefnz(inp, chiave), Charsets.UTF_8))
                nome = r.optString("nome", "PC")
                glopcdaaggiornare = r.optInt("pv", 0) < gloversioneprotocollo
                glostatopc = "Collegato a $nome (${c.canale})" + if (glopcdaaggiornare) ": aggiorna la companion del PC" else ""
                glostatopccolore = if (glopcdaaggiornare) 1 else 0
                if (scambia) {
                    scambiapacchettifnz(out, inp, chiave)
                    if (!glopcdaaggiornare) glostatopc = "Sincronizzato con $nome (${c.canale}) alle " +
                        SimpleDateFormat("HH:mm", Locale.ITALY).format(Date())
                }
            }
            scrivilogfnz("pc", "sessione", "OK", c.canale)
            return nome
        } catch (e: Exception) {
            scrivilogfnz("pc", "sessione non riuscita", "ERRORE", "${c.canale}: $e")
            // Il PC ha risposto ma lo scambio si e' interrotto: si riprova alla prossima sincronizzazione.
            if (nome != null) { glostatopc = "Sincronizzazione con $nome non riuscita"; glostatopccolore = 1; return null }
        }
    }
    glostatopc = "PC non raggiungibile"; glostatopccolore = 2
    null
}

/** Pacchetto del telefono (WAV e JSON chiesti al PC, cancellazioni, profili e dizionario come backup), poi quello del PC. */
fun scambiapacchettifnz(out: DataOutputStream, inp: DataInputStream, chiave: ByteArray) {
    val dainviare = glotrascrizioni.filter { it.vuolepc && !it.inviatopc }
    val elenco = mutableListOf<FileDaInviare>()
    for (t in dainviare) {
        val id = JSONObject().put("id", t.id)
        if (t.audio.isNotEmpty() && fileaudiofnz(t.audio).exists()) elenco.add(FileDaInviare(fileaudiofnz(t.audio), t.audio, "wav", id))
        elenco.add(FileDaInviare(File(cartellatrascrizionifnz(), "${t.id}.json"), "${t.id}.json", "trascrizione", id))
    }
    val cancellazioni = filecancellazionifnz()
    if (cancellazioni.exists()) elenco.add(FileDaInviare(cancellazioni, cancellazioni.name, "cancellazioni", JSONObject()))
    for (f in listOf(fileprofilifnz(), filedizionariofnz())) if (f.exists()) elenco.add(FileDaInviare(f, f.name, "backup", JSONObject()))
    if (inviapacchettofnz(out, inp, chiave, elenco, JSONObject())) {
        cancellazioni.delete()
        for (t in dainviare) { t.inviatopc = true; salvatrascrizionefnz(t) }
    }
    ricevipacchettofnz(out, inp, chiave, ::applicadalpcfnz)
}

fun abbinadatokenfnz(token: String, esito: (Boolean, String) -> Unit) {
    Thread {
        // A token that does not decode is the user's mistake: only the message below shows.
        val d = runCatching {
            JSONObject(String(Base64.getDecoder().decode(token.trim().removePrefix(gloprefissotoken)), Charsets.UTF_8))
        }.getOrNull()
        if (d == null) esito(false, "Token non valido: incolla il testo completo mostrato sotto il QR.")
        else abbinaeprovafnz(d, esito)
    }.start()
}

fun abbinafnz(codice: String, esito: (Boolean, String) -> Unit) {
    Thread {
        val d = protettafnz("scoperta pc", null) { scopripcfnz(codice) }
        if (d == null) esito(false, "Nessun PC con questo codice sulla rete locale.")
        else abbinaeprovafnz(d, esito)
    }.start()
}

/** Scoperta UDP all'indirizzo di broadcast: la companion risponde con nome, porta, un suo nonce e la sua chiave
 *  cifrata con SHA-256(codice|nonce del telefono|nonce del PC); si apre solo quella che mostra il codice. */
fun scopripcfnz(codice: String): JSONObject? {
    val nt = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
    DatagramSocket().use { s ->
        s.broadcast = true; s.soTimeout = 2000
        val msg = JSONObject().put("trascrivi", "cerca").put("pv", gloversioneprotocollo).put("nonce", nt).toString().toByteArray()
        s.send(DatagramPacket(msg, msg.size, InetAddress.getByName(glocfg.optString("pcbroadcast", "255.255.255.255")),
            glocfg.optInt("pcportascoperta", 47810)))
        while (true) {
            val p = DatagramPacket(ByteArray(4096), 4096)
            try { s.receive(p) } catch (_: SocketTimeoutException) { return null }
            try {
                val r = JSONObject(String(p.data, 0, p.length, Charsets.UTF_8))
                val k = MessageDigest.getInstance("SHA-256").digest("$codice|$nt|${r.getString("nonce")}".toByteArray())
                val chiave = leggiframefnz(DataInputStream(ByteArrayInputStream(Base64.getDecoder().decode(r.getString("chiave")))), k)
                return JSONObject().put("nome", r.optString("nome")).put("host", p.address.hostAddress)
                    .put("porta", r.getInt("porta")).put("chiave", Base64.getEncoder().encodeToString(chiave))
            } catch (_: Exception) { }   // altra companion, o codice diverso
        }
    }
}

private val glochiavipc = listOf("pcnome", "pclan", "pcporta", "pcvpn", "pcinternet", "pcchiave")

/** Salva i dati del PC e prova il saluto; se nessun indirizzo risponde, il PC non resta abbinato. */
private fun abbinaeprovafnz(d: JSONObject, esito: (Boolean, String) -> Unit) {
    protettafnz("abbina pc", Unit) {
        glocfg.put("pcnome", d.optString("nome")).put("pclan", d.getString("host")).put("pcporta", d.getInt("porta"))
            .put("pcvpn", d.optString("vpn")).put("pcinternet", d.optString("internet")).put("pcchiave", d.getString("chiave"))
    }
    val nome = protettafnz("abbina pc", null) { sessionepcfnz(false) }
    if (nome != null) { salvacfgfnz(); esito(true, "PC abbinato: $nome.") }
    else { dimenticapcfnz(); esito(false, "Il PC non risponde: controlla che la companion sia aperta e raggiungibile.") }
}

fun dimenticapcfnz() {
    glochiavipc.forEach { glocfg.remove(it) }
    salvacfgfnz()
    glostatopc = "PC non abbinato"; glostatopccolore = 2; glopcdaaggiornare = false
}
