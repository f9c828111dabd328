/*
 * Moves a list of files over an AES-GCM encrypted stream so that an interrupted transfer can
 * resume, and then applies each received file on the PC side according to its kind. Every message
 * is a length-prefixed frame holding a random nonce and the ciphertext. The sender sends a JSON
 * manifest with each file's name, kind, size and SHA-256. The receiver answers with one resume
 * offset per file, taken from leftover .part files in staging. The sender then streams the missing
 * bytes of each file and waits for an ok reply before starting the next, so both sides must follow
 * this exact frame order. The receiver checks each file's hash and hands it to a callback such as
 * applicadalpcfnz.
 */
package it.dortalin.trascrivi

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

// ========== PROTOCOLLO: TRASFERIMENTO FILE RIPRENDIBILE ==========
/** Scrive/legge un frame cifrato con lunghezza: [4 len][12 nonce][GCM+16]. */
fun scriviframefnz(out: DataOutputStream, chiave: ByteArray, dati: ByteArray) {
    // A new random 12-byte nonce is drawn for every frame and sent in clear ahead of the
    // ciphertext, so the receiver can decrypt each frame on its own.
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(chiave, "AES"), GCMParameterSpec(128, nonce))
    val enc = c.doFinal(dati)
    // The length counts the nonce plus the ciphertext with its 16-byte tag, so a 100-byte payload
    // gives 12 + 116 = 128. Flushing puts each frame on the wire at once so the peer can reply.
    out.writeInt(12 + enc.size); out.write(nonce); out.write(enc); out.flush()
}
fun leggiframefnz(inp: DataInputStream, chiave: ByteArray): ByteArray {
    val n = inp.readInt()
    // 28 is the smallest possible frame: a 12-byte nonce plus the 16-byte tag of an empty payload.
    // The glomaxframe bound stops a bad length from allocating a huge buffer.
    if (n < 28 || n > glomaxframe) throw java.io.IOException("frame non valido")
    val b = ByteArray(n); inp.readFully(b)
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.DECRYPT_MODE, SecretKeySpec(chiave, "AES"), GCMParameterSpec(128, b.copyOfRange(0, 12)))
    // doFinal checks the GCM tag and throws if the frame was altered or the key differs, so bad
    // frames never come back as data.
    return c.doFinal(b, 12, n - 12)
}
/** File di nome [nome] nella cartella [base]; il nome non può uscire dalla cartella. */
private fun fileincartellafnz(base: File, nome: String): File {
    val f = File(base, nome)
    val b = base.canonicalFile
    // A trailing separator is added before the prefix check, so "../x" is rejected, and so is a
    // sibling such as "staging2" next to "staging". The base folder itself is also rejected.
    if (!f.canonicalFile.path.startsWith(b.path.trimEnd(File.separatorChar) + File.separator))
        throw java.io.IOException("nome non valido")
    return f
}
fun hashfilefnz(file: File): String {
    val d = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { ins ->
        val buf = ByteArray(64 * 1024); var r: Int
        while (ins.read(buf).also { r = it } > 0) d.update(buf, 0, r)
    }
    // The result is lowercase hex, which the receiver compares as text with the manifest's "sha".
    return d.digest().joinToString("") { "%02x".format(it) }
}
/** MITTENTE di un pacchetto: manda i metadati; il ricevente dice da dove riprendere; si salta il già ricevuto. */
fun inviapacchettofnz(
    out: DataOutputStream, inp: DataInputStream, chiave: ByteArray,
    elenco: List<FileDaInviare>, extra: JSONObject,
): Boolean {
    val meta = JSONArray()
    for (d in elenco) {
        val h = hashfilefnz(d.file)
        meta.put(JSONObject().put("nome", d.nome).put("kind", d.kind).put("size", d.file.length()).put("sha", h).put("meta", d.meta))
    }
    // extra is re-parsed from its text, so the caller's object is left untouched, and pv, id and
    // files override any keys of the same name.
    val manifest = JSONObject(extra.toString()).put("pv", gloversioneprotocollo)
        .put("id", idtelefonofnz()).put("files", meta)
    scriviframefnz(out, chiave, manifest.toString().toByteArray(Charsets.UTF_8))
    val ans = JSONObject(String(leggiframefnz(inp, chiave), Charsets.UTF_8))
    // A refusal ends the exchange before any file data is sent.
    if (!ans.optBoolean("ok")) return false
    val offsets = ans.getJSONArray("offsets")
    var tuttiOk = true
    // Offsets are matched to files by position, so the reply must follow the manifest order.
    elenco.forEachIndexed { i, d ->
        val off = offsets.getLong(i)
        // When the offset equals the size, no data is sent, but the end reply for that file is
        // still read below.
        if (off < d.file.length()) {
            d.file.inputStream().use { ins ->
                ins.skip(off)
                val buf = ByteArray(glodimensioneblocco); var r: Int
                while (ins.read(buf).also { r = it } > 0) scriviframefnz(out, chiave, buf.copyOf(r))
            }
        }
        // The sender waits for the receiver's verdict on each file before moving to the next,
        // which keeps both sides in step.
        val end = JSONObject(String(leggiframefnz(inp, chiave), Charsets.UTF_8))
        if (!end.optBoolean("ok")) tuttiOk = false
    }
    return tuttiOk
}

/** RICEVENTE di pacchetto: riceve e applica (staging→verifica→applica). */
fun ricevipacchettofnz(
    out: DataOutputStream, inp: DataInputStream, chiave: ByteArray,
    ricevuto: (String, String, JSONObject, File) -> Boolean,
) {
    val manifest = JSONObject(String(leggiframefnz(inp, chiave), Charsets.UTF_8))
    val meta = manifest.getJSONArray("files")
    val stage = cartellaappfnz("staging")
    // dove riprendere: dimensione del .part allineata al blocco
    val offsets = JSONArray()
    for (i in 0 until meta.length()) {
        val sha = meta.getJSONObject(i).getString("sha")
        val part = fileincartellafnz(stage, "${sha}.part")
        // The offset is rounded down to whole blocks. For example, with a block size of 1000, a
        // .part of 2500 bytes resumes at 2000.
        var off = if (part.exists()) (part.length() / glodimensioneblocco) * glodimensioneblocco else 0L
        // The tail beyond the offset is cut off so that appending continues exactly where the
        // sender will restart.
        if (part.exists() && part.length() != off) RandomAccessFile(part, "rw").use { it.setLength(off) }
        offsets.put(off)
    }
    scriviframefnz(out, chiave, JSONObject().put("ok", true)
        .put("pv", minOf(gloversioneprotocollo, manifest.optInt("pv", 1))).put("offsets", offsets).toString().toByteArray(Charsets.UTF_8))
    for (i in 0 until meta.length()) {
        val m = meta.getJSONObject(i)
        val sha = m.getString("sha"); val part = fileincartellafnz(stage, "${sha}.part")
        val totale = m.getLong("size"); var off = offsets.getLong(i)
        FileOutputStream(part, true).use { outf ->
            while (off < totale) {
                val blocco = leggiframefnz(inp, chiave)
                outf.write(blocco); off += blocco.size
            }
        }
        // On a hash mismatch the file counts as failed and ricevuto is not called.
        val riuscito = if (hashfilefnz(part) == m.getString("sha"))
            ricevuto(m.getString("nome"), m.getString("kind"), m.optJSONObject("meta") ?: JSONObject(), part) else false
        // The .part is removed after every attempt, whether it succeeded or not, so a file that
        // fails verification starts again from zero next time.
        part.delete()   // conservati solo gli eventuali .part interrotti (per riprendere)
        scriviframefnz(out, chiave, JSONObject().put("ok", riuscito).toString().toByteArray(Charsets.UTF_8))
    }
}

// ========== CANCELLAZIONI REGISTRATE ==========
fun filecancellazionifnz() = File(cartellaappfnz("dati"), "cancellazioni.json")
/** Lato PC: aggiunge l'id cancellato all'elenco delle cancellazioni. */
fun registracancellazionepcfnz(id: String) {
    // The id is appended without checking for duplicates.
    val a = leggijsonarrayfnz(filecancellazionifnz()); a.put(id)
    scrivitestoatomicofnz(filecancellazionifnz(), a.toString())
}

// ========== APPLICAZIONI LATO PC ==========
/** Applica un file arrivato su un pacchetto in base al suo tipo. */
fun applicadalpcfnz(nome: String, kind: String, meta: JSONObject, file: File): Boolean = protettafnz("applica dal pc", false) {
    var ok = true
    // A kind not listed here falls through, and the result stays true.
    when (kind) {
        "backup" -> file.copyTo(fileincartellafnz(cartellaappfnz("dati/backup_pc"), nome), overwrite = true)
        "profili" -> ok = applicaprofilipcfnz(file)
        "txtproposto" -> file.copyTo(fileincartellafnz(cartellaappfnz("dati/proposte"), meta.getString("id") + ".txt"), overwrite = true)
        "modello" -> {
            val dest = File(cartellamodellifnz(), "aggiornato"); dest.mkdirs()
            file.copyTo(fileincartellafnz(dest, meta.getString("nome")), overwrite = true)
            // usa.flag is written only when the meta field "ultimo" is true.
            if (meta.optBoolean("ultimo", false)) File(dest, "usa.flag").writeText("1")
        }
        "notifica" -> {
            // Ids listed in "finiti" that match no entry in glotrascrizioni are ignored.
            val id = JSONObject(file.readText()).optJSONArray("finiti") ?: JSONArray()
            for (j in 0 until id.length()) {
                val tt = glotrascrizioni.firstOrNull { it.id == id.getString(j) }
                if (tt != null) { tt.pcfinito = true; salvatrascrizionefnz(tt) }
            }
        }
    }
    ok
}

/** Ripristina profili e dizionario dalla copia in dati/backup_pc e li ricarica. */
fun ripristinadabackupfnz(): Boolean = protettafnz("ripristina backup", false) {
    val dir = cartellaappfnz("dati/backup_pc")
    val pr = File(dir, "profili.json"); val di = File(dir, "dizionario.json")
    if (pr.exists()) pr.copyTo(fileprofilifnz(), overwrite = true)
    if (di.exists()) di.copyTo(filedizionariofnz(), overwrite = true)
    caricaprofilifnz(); caricadizionariofnz()
    // Both reloads run even when neither copy exists, and the result is true if at least one copy
    // was found.
    pr.exists() || di.exists()
}
