/*
 * Runs the app against a Companion started in this process on a temporary folder, acting as the
 * paired PC. The Companion supplies the token, six-digit code, key and discovery port, and writes
 * what it receives under its folder. Pairing is tested through the settings screen with good,
 * wrong, corrupted and stale inputs. The other tests pair first, let the app sync, and check the
 * files that reach the companion and what comes back. regoleDeiFrame tests the keyed frame
 * transport directly over a loopback socket, including resuming a partial upload.
 */
package it.dortalin.trascrivi

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import companion.Companion
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** J11 and the PC's part of J2/J6, against the companion stand-in started here on 127.0.0.1. */
class PcTest : ProvaApp() {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own folder and
     * companion.
     */
    private val cartellapc = Files.createTempDirectory("pc").toFile()
    /**
     * The token carries these two addresses, which abbinaDalloSchermo expects to find in the
     * address fields after pairing.
     */
    private val pc = Companion(cartellapc, vpn = "127.0.0.2", internet = "localhost").avvia()

    /**
     * The empty block waits until whoever holds glolockpc releases it, so that work ends before
     * the companion stops.
     */
    @After fun ferma() { synchronized(glolockpc) {}; pc.ferma() }

    private fun aspetta(cond: () -> Boolean) = rule.waitUntil(15000) { cond() }
    private fun clic(testo: String) = rule.onNodeWithText(testo).performClick()
    /**
     * Scrolls first because the settings list can be longer than the screen.
     */
    private fun tocca(testo: String) = rule.onNodeWithText(testo).performScrollTo().performClick()
    /**
     * Waits for gloavviso to be set, checks the dialog text and dismisses it with OK.
     */
    private fun avviso(testo: String) { aspetta { gloavviso != null }; rule.onNodeWithText(testo).assertIsDisplayed(); rule.onNodeWithText("OK").performClick() }
    /**
     * Pairs without the UI. The callback counts the latch down, and the await result, true if the
     * callback came within 15 s, is not checked by callers.
     */
    private fun abbina() = CountDownLatch(1).let { l -> abbinadatokenfnz(pc.token) { _, _ -> l.countDown() }; l.await(15, TimeUnit.SECONDS) }
    /**
     * The code or token is typed into the field and submitted with Abbina.
     */
    private fun inserisci(valore: String) { rule.onNodeWithText("Codice/token del PC").performTextInput(valore); tocca("Abbina") }

    @Test fun abbinaDalloSchermo() {
        // The pcbroadcast address and the discovery port point at the local companion, which is
        // what lets the six-digit code find it later.
        avvia(prima = { glosezione = "impostazioni"; glocfg.put("pcbroadcast", "127.0.0.1").put("pcportascoperta", pc.portaScoperta) })
        tocca("Collegamento al PC")
        inserisci(pc.token)
        avviso("PC abbinato: PC di prova.")
        rule.onNodeWithText("Collegato a PC di prova (LAN)").assertIsDisplayed()
        rule.onNodeWithText("Indirizzo VPN del PC").performScrollTo().assertIsDisplayed()
        // the fields show the token's addresses, and saving keeps them
        rule.onNodeWithText("127.0.0.2").assertExists(); rule.onNodeWithText("localhost").assertExists()
        tocca("Salva gli indirizzi")
        assertEquals("127.0.0.2" to "localhost", glocfg.optString("pcvpn") to glocfg.optString("pcinternet"))
        // Forgetting the PC while that sync runs would change the state the sync reports.
        aspetta { glostatopc.startsWith("Sincronizzato") }   // saving starts a sync: it ends before the PC is forgotten
        // The first tap opens a confirmation; the second hits the last node with that text, which
        // appeared after the first tap.
        tocca("Dimentica il PC"); rule.onAllNodesWithText("Dimentica il PC").onLast().performClick()
        assertFalse(pcattivofnz()); rule.onNodeWithText("PC non abbinato").assertExists()
        // 6 cifre: un codice diverso non apre la chiave della companion; quello giusto si'
        inserisci(if (pc.codice == "000000") "111111" else "000000")
        avviso("Nessun PC con questo codice sulla rete locale.")
        assertFalse(pcattivofnz())
        // un token rovinato: solo il messaggio dell'app, nessun errore grezzo
        inserisci(gloprefissotoken + "-rovinato")
        avviso("Token non valido: incolla il testo completo mostrato sotto il QR.")
        assertEquals("", gloultimoerrore)
        // token di una companion ferma
        inserisci(Companion(Files.createTempDirectory("spento").toFile()).apply { ferma() }.token)
        avviso("Il PC non risponde: controlla che la companion sia aperta e raggiungibile.")
        assertFalse(pcattivofnz())
        inserisci(pc.codice)
        avviso("PC abbinato: PC di prova.")
        // The key saved in the configuration as Base64 equals the companion's raw key.
        assertArrayEquals(pc.chiave, java.util.Base64.getDecoder().decode(glocfg.getString("pcchiave")))
    }

    @Test fun miglioramentoSulPc() {
        val id = "20240101120000"
        // The sync started at launch uses this pairing.
        abbina()   // before the lock below: pairing takes it too
        // the start-up sync waits for the first screen: Robolectric loses a state written while it is first composed
        val s = synchronized(glolockpc) { avvia(prima = {
            File(cartellaappfnz("audio"), "$id.wav").writeBytes(ByteArray(3000) { it.toByte() })
            File(cartellatrascrizionifnz(), "$id.json").writeText("""{"id":"$id","titolo":"Riunione","dataora":"2024-01-01T12:00:00",
                "audio":"$id.wav","originali":["ciao   a tutti"],"segmenti":[{"i":0,"f":2,"u":"Anna","t":"ciao   a tutti"}]}""")
        }) }
        // The start-up sync has to finish before the transcript is opened.
        aspetta { glostatopc.startsWith("Sincronizzato") }
        rule.onNodeWithText("Sincronizzato con PC di prova (LAN)", substring = true).performScrollTo().assertIsDisplayed()
        clic("Archivio trascrizioni"); clic("Riunione")
        clic("Usa il testo per imparare"); clic("Miglioramento extra sul PC")
        // The only transcript is the one written in prima.
        val t = glotrascrizioni.first()
        // pcfinito becomes true once the PC's result is back. inviatopc and the proposal file then
        // show both directions.
        aspetta { t.pcfinito }
        assertTrue(t.inviatopc && fileproposta(t).exists())
        // The audio is stored in the companion's folder, under the phone's id and wav/, with its
        // original name.
        assertTrue(File(cartellapc, "${idtelefonofnz()}/wav/$id.wav").exists())
        // Back to the archive, then the transcript is reopened so the screen shows the proposal.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        clic("Riunione")
        rule.onNodeWithText("Il PC ha preparato una versione migliore del testo.").assertIsDisplayed()
        clic("Accetta")
        // Accepting replaces the segment text, which had extra spaces, with the PC's version and
        // deletes the proposal file.
        assertEquals("Ciao a tutti.", t.segmenti[0].testo)
        assertFalse(fileproposta(t).exists())
    }

    @Test fun cancellazioniEBackup() {
        val id = "20240102120000"
        // Pairing inside prima means the start-up sync already targets the companion. A transcript
        // marked as sent, one profile and a dictionary exist before launch, and the restore at the
        // end expects them back.
        avvia(prima = {
            abbina(); glosezione = "impostazioni"
            File(cartellatrascrizionifnz(), "$id.json").writeText(
                """{"id":"$id","titolo":"Vecchia","dataora":"2024-01-02T12:00:00","vuolepc":true,"inviatopc":true,"segmenti":[]}""")
            fileprofilifnz().writeText("""[{"nome":"Anna","campioni":2,"vettore":[0.5,0.5]}]""")
            filedizionariofnz().writeText("""{"termini":["Mirtillo"],"sostituzioni":[]}""")
        })
        aspetta { glostatopc.startsWith("Sincronizzato") }
        // runOnIdle runs the deletion on the main thread once Compose is idle. The id then waits
        // in the deletions file for the next sync.
        rule.runOnIdle { cancellatrascrizionefnz(glotrascrizioni.first()) }
        assertTrue(filecancellazionifnz().readText().contains(id))
        tocca("Collegamento al PC"); tocca("Sincronizza ora")
        // The deletions file disappears once a sync has delivered it.
        aspetta { !filecancellazionifnz().exists() }
        // Waits for the sync to release glolockpc before reading the companion's files.
        synchronized(glolockpc) {}
        assertTrue(File(cartellapc, "${idtelefonofnz()}/cancellazioni/cancellazioni.json").readText().contains(id))
        // profili e dizionario persi sul telefono: tornano dal backup che il PC ha rimandato
        rule.runOnIdle { fileprofilifnz().delete(); filedizionariofnz().delete(); caricaprofilifnz(); caricadizionariofnz() }
        tocca("Ripristina dal backup del PC")
        avviso("Profili e dizionario ripristinati dal backup del PC.")
        assertEquals(listOf("Anna"), gloprofili.map { it.nome }); assertEquals(listOf("Mirtillo"), glotermini.toList())
    }

    @Test fun regoleDeiFrame() {
        // A 32-byte key with bytes 0 to 31.
        val k = ByteArray(32) { it.toByte() }
        // One frame holding "ciao" is written into memory with k.
        val buf = ByteArrayOutputStream().also { scriviframefnz(DataOutputStream(it), k, "ciao".toByteArray()) }.toByteArray()
        fun leggi(b: ByteArray, chiave: ByteArray) = String(leggiframefnz(DataInputStream(ByteArrayInputStream(b)), chiave))
        assertEquals("ciao", leggi(buf, k))
        // A different key of the same length must make reading fail.
        assertThrows(Exception::class.java) { leggi(buf, ByteArray(32)) }
        // Changing the single byte at offset 20 must also make reading fail.
        assertThrows(Exception::class.java) { leggi(buf.copyOf().also { it[20] = (it[20] + 1).toByte() }, k) }
        // ripresa: 100000 byte gia' in staging (gli ultimi rovinati) -> si riprende da 65536
        val dati = ByteArray(150000) { (it * 7).toByte() }
        val src = File(app.filesDir, "x.bin").apply { writeBytes(dati) }
        // The .part file is named by the source's hash and holds its first 100000 bytes, with
        // bytes 70000 onward zeroed.
        File(cartellaappfnz("staging"), hashfilefnz(src) + ".part").writeBytes(dati.copyOf(100000).also { it.fill(0, 70000, 100000) })
        var spediti = 0; var inviato = false; var ricevuto = ByteArray(0)
        // The sender runs on its own thread because both ends exchange messages and would block
        // each other on one thread.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { ss ->
            val mittente = Thread {
                Socket(InetAddress.getLoopbackAddress(), ss.localPort).use { s ->
                    val conta = object : FilterOutputStream(s.getOutputStream()) {
                        override fun write(b: Int) { spediti++; out.write(b) }
                        override fun write(b: ByteArray, o: Int, l: Int) { spediti += l; out.write(b, o, l) }
                    }
                    inviato = inviapacchettofnz(DataOutputStream(conta), DataInputStream(s.getInputStream()), k,
                        listOf(FileDaInviare(src, "x.bin", "backup", JSONObject())), JSONObject())
                }
            }.apply { start() }
            ss.accept().use { s ->
                ricevipacchettofnz(DataOutputStream(s.getOutputStream()), DataInputStream(s.getInputStream()), k) { _, _, _, f -> ricevuto = f.readBytes(); true }
            }
            // join ensures the sender's writes to spediti and inviato are visible before the
            // checks.
            mittente.join()
        }
        assertTrue(inviato); assertArrayEquals(dati, ricevuto)
        // From 65536, 150000 − 65536 = 84464 bytes remain. The range allows that count plus up to
        // 1000 bytes of framing, and a resend from the start would exceed it.
        assertTrue("$spediti", spediti in (150000 - 65536)..(150000 - 65536 + 1000))
    }
}
