package it.dortalin.trascrivi

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import androidx.compose.ui.test.*
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.*

/** J10: fonti ufficiali e sito di ripiego serviti da un server HTTPS (certificato fatto qui) su 127.0.0.1. */
class ModelliTest : ProvaApp() {
    private lateinit var server: HttpsServer
    private lateinit var base: String
    // A Long lets a full model size be served without allocating it in memory.
    private val dati = HashMap<String, Any>()   // percorso -> ByteArray, oppure Long = tanti byte a zero
    // The server's handler appends here from its own threads, hence the lock on the list. Tests
    // compare the whole list, so both the order and the count of requests are checked.
    private val richieste = mutableListOf<String>()
    // modelli.json answers once the first screen is up: Robolectric loses a state written while it is first composed
    private val schermatapronta = CountDownLatch(1)

    @Before fun avviaserver() {
        val pw = "segreto".toCharArray()
        // Only the unique path is kept: the empty file is removed so that keytool creates the
        // keystore itself.
        val ks = File.createTempFile("chiave", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-keystore", ks.path,
            "-storetype", "PKCS12", "-storepass", "segreto").start().waitFor()
        // The store password also unlocks the key entry, which is why pw is passed both to load
        // and to the key manager below.
        val k = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, pw) } }
        val ssl = SSLContext.getInstance("TLS")
        // The same keystore is the server's key material and the client's only trust anchor, so
        // the self-signed certificate is both presented and accepted.
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(k, pw) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(k) }.trustManagers, null)
        // Replaces the default for every HttpsURLConnection in the test process, so connections
        // that use it trust only this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // Port 0 lets the system pick a free port, read back into base below; backlog 0 takes the
        // system default.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex ->
            if (ex.requestURI.path.endsWith("modelli.json")) schermatapronta.await(20, TimeUnit.SECONDS)
            val v = dati[ex.requestURI.path]
            // Recorded after the wait, so a held modelli.json request enters the list only when it
            // is answered.
            synchronized(richieste) { richieste += ex.requestURI.path }
            // A length of -1 sends the 404 with no body.
            if (v == null) ex.sendResponseHeaders(404, -1) else ex.responseBody.use { o ->
                val n = (v as? ByteArray)?.size?.toLong() ?: v as Long
                ex.sendResponseHeaders(200, n)
                // The zeros are written from one 64 KiB buffer. For a Long of 150000, the writes
                // are 65536, 65536 and 18928 bytes.
                if (v is ByteArray) o.write(v) else { val z = ByteArray(65536); var r = n
                    while (r > 0) { val c = minOf(r, 65536L).toInt(); o.write(z, 0, c); r -= c } }
            }
            ex.close()
        }
        server.start()
        base = "https://127.0.0.1:${server.address.port}"
        // Every model is also served by name under /modelli/, the path that ripiegoEVerifica
        // expects for the fallback site.
        glomodelli.forEach { dati["/modelli/${it.nome}"] = it.dimensione }
        // The fifth entry of glomodelli is served as a bare file of its size, and the fourth is
        // packed alone in its own archive.
        dati["/impronta.onnx"] = glomodelli[4].dimensione
        dati["/segm.tar.bz2"] = archivio(glomodelli[3])
    }

    @After fun fermaserver() { server.stop(0) }

    /** .tar.bz2 con i membri dei modelli, a zero: membri "sparse" PAX 0.1 (come tar --sparse), costruirlo resta rapido. */
    private fun archivio(vararg modelli: Modello): ByteArray {
        val b = ByteArrayOutputStream()
        // Each model adds two entries: a PAX header declaring a sparse file of the model's size,
        // then an empty regular entry. The map "size,0" is one data region of length 0 at the end,
        // so a reader that honours the sparse header produces only zeros.
        TarArchiveOutputStream(BZip2CompressorOutputStream(b)).use { t ->
            for (m in modelli) {
                // record PAX "<lunghezza> chiave=valore\n" (qui la lunghezza ha sempre due cifre)
                val h = listOf("GNU.sparse.size=${m.dimensione}", "GNU.sparse.map=${m.dimensione},0")
                    .joinToString("") { " $it\n".let { r -> "${r.length + 2}$r" } }.toByteArray()
                // The declared size must equal the bytes written next, or closing the entry fails.
                t.putArchiveEntry(TarArchiveEntry("PaxHeaders/x", TarConstants.LF_PAX_EXTENDED_HEADER_LC).apply { size = h.size.toLong() })
                t.write(h); t.closeArchiveEntry()
                // The size stays 0, so no data block follows; the real length is only in the PAX
                // header. The name is the first official member of the model.
                t.putArchiveEntry(TarArchiveEntry(m.ufficiali[0].membro)); t.closeArchiveEntry()
            }
        }
        // The tar and bzip2 streams are finished when use closes them, so the array is read only
        // after that block.
        return b.toByteArray()
    }

    private fun siti(online: Boolean) {
        // The URLs are written even when offline, so a test can set them before launch and bring
        // the network up later.
        glocfg.put("urlwhisper", "$base/whisper.tar.bz2").put("urlsegmentazione", "$base/segm.tar.bz2")
            .put("urlimpronta", "$base/impronta.onnx").put("sitomodelli", "$base/"); salvacfgfnz()
        if (!online) return
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(TRANSPORT_WIFI); shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        // Robolectric then reports a Wi-Fi transport with internet capability for the active
        // network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun presenti(modelli: List<Modello>) = modelli.forEach {
        // setLength fixes each file's length to its model's size without writing any content.
        RandomAccessFile(filemodellofnz(it.nome), "rw").use { f -> f.setLength(it.dimensione) }
    }

    // This polls for up to two minutes. It returns at once if no download is active when it is
    // called.
    private fun attendi() = rule.waitUntil(120_000) { !glodownloadattivo }

    @Test fun scaricaIModelli() {
        // The whisper archive holds the first three models, so together with the two other sources
        // every model is covered.
        dati["/whisper.tar.bz2"] = archivio(*glomodelli.take(3).toTypedArray())
        // The URLs are set before launch, while the network is marked online only afterwards.
        avvia(prima = { siti(false) })
        siti(true)
        rule.onNodeWithText("Scarica i modelli").performClick()
        attendi()
        assertEquals("Modelli pronti.", glostatodownload)
        assertTrue(glomodelli.all { filemodellofnz(it.nome).length() == it.dimensione })
        // Exactly these three requests, in this order: no path under /modelli/ is hit when the
        // official sources answer.
        assertEquals(listOf("/impronta.onnx", "/whisper.tar.bz2", "/segm.tar.bz2"), richieste)
        rule.onNodeWithText("Scarica i modelli").assertDoesNotExist()
    }

    @Test fun ripiegoEVerifica() {
        // alla ripresa, online: manca l'impronta e la sua fonte risponde 404 -> sito di ripiego
        dati.remove("/impronta.onnx")
        // The first four models exist, so only the fifth is missing when the app starts online.
        avvia(prima = { presenti(glomodelli.take(4)); siti(true) })
        attendi()
        // The official path is tried first, and its 404 leads to the same file name under the
        // fallback site.
        assertEquals(listOf("/impronta.onnx", "/modelli/impronta.onnx"), richieste)
        assertTrue(modellopresentefnz())
        // dimensione sbagliata: "Verifica e ripristina" lo riscarica
        RandomAccessFile(filemodellofnz(glomodelli[3].nome), "rw").use { it.setLength(10) }
        // Cleared so the next check sees only the requests caused by verification.
        richieste.clear()
        apriimpostazioni("Modelli di trascrizione")
        rule.onNodeWithText("Verifica e ripristina").performScrollTo().performClick()
        attendi()
        assertEquals(listOf("/segm.tar.bz2"), richieste)
        assertTrue(modellopresentefnz())
    }

    @Test fun aggiornamentoESito() {
        // Each update file is served under /modelli/v2-<name>. It is described by its served name,
        // its local name and the lowercase hex SHA-256 of exactly the served bytes.
        val file = listOf("encoder.int8.onnx", "decoder.int8.onnx", "tokens.txt").map { nome ->
            val c = "nuovo $nome".toByteArray(); dati["/modelli/v2-$nome"] = c
            """{"nome":"v2-$nome","come":"$nome","sha256":"${MessageDigest.getInstance("SHA-256").digest(c).joinToString("") { "%02x".format(it) }}"}"""
        }
        // The manifest starts with a byte order mark. file is a List of JSON strings, and its
        // toString gives "[a, b, c]", a valid JSON array.
        dati["/modelli/modelli.json"] = "\uFEFF{\"modello\":{\"versione\":2,\"dimensione\":3000,\"file\":$file}}".toByteArray()
        avvia(prima = { presenti(glomodelli); siti(true) })
        // The latch is released only after avvia has returned with the first screen idle.
        schermatapronta.countDown()
        rule.waitUntil(20_000) { gloaggiornamentodisponibile.isNotEmpty() }
        rule.onNodeWithText("Scarica l'aggiornamento").performClick()
        attendi()
        assertEquals("Modello aggiornato.", glostatodownload)
        // After the update, the recognizer's encoder path points inside the directory that
        // filemodellofnz returns for "aggiornato".
        assertEquals(File(filemodellofnz("aggiornato"), "encoder.int8.onnx").path, creariconoscitorefnz().config.modelConfig.whisper.encoder)
        apriimpostazioni("Modelli di trascrizione")
        rule.onNodeWithText("Versione del modello: 2 (aggiornata)").assertExists()
        rule.onNodeWithText("Torna al modello originale").performScrollTo().performClick()
        // Going back to the original model restores the encoder path of the bundled file.
        assertEquals(percorsoencoderfnz(), filemodellofnz("small-encoder.int8.onnx").path)
        rule.onNodeWithText("Versione del modello: 1 (originale)").assertExists()
        // "Salva il sito": solo https:// (la "/" finale si toglie)
        rule.onNodeWithText("Sito (https://...)").performTextReplacement("http://127.0.0.1/")
        rule.onNodeWithText("Salva il sito").performClick()
        rule.onNodeWithText("L'indirizzo deve iniziare con https://", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Sito (https://...)").performTextReplacement("https://127.0.0.1/")
        rule.onNodeWithText("Salva il sito").performClick()
        assertEquals("https://127.0.0.1", glocfg.getString("sitomodelli"))
    }
}
