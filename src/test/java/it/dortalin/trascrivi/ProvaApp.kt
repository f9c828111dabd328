package it.dortalin.trascrivi

import android.Manifest
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Base of the tests: starts the real AppTrascrivi + MainActivity from the manifest. */
@RunWith(RobolectricTestRunner::class)
abstract class ProvaApp {
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val aperte = mutableListOf<ActivityScenario<MainActivity>>()

    /** A composition left alive would keep observing the global states in the next test. */
    @After fun chiudi() { aperte.forEach { runCatching { it.close() } } }

    /** Grants the permissions, resets what a new process would have fresh, runs prima, starts. */
    fun avvia(vararg permessi: String = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
              prima: () -> Unit = {}): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(*permessi)
        glosezione = "home"; gloavviso = null; gloultimoerrore = ""; glotrascrizioneattuale = null
        glotrascrizioneincorso = false; glorecordinatto = false; glodownloadattivo = false
        glostatodownload = ""; gloaggiornamentodisponibile = ""; glomostradialoglog = false
        gloconfermaavvio = false; gloattesaconfermaavvio = false; gloapripermessi = false
        glostatopc = "PC non abbinato"; glostatopccolore = 2; glopcdaaggiornare = false
        prima()
        val s = ActivityScenario.launch(MainActivity::class.java).also { aperte += it }
        rule.waitForIdle()
        return s
    }

    /** The model files at the sizes of glomodelli, sparse (their content is never read). */
    fun modelli() = glomodelli.forEach { m ->
        java.io.RandomAccessFile(java.io.File(app.filesDir, "modelli/${m.nome}").apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(m.dimensione) }
    }

    /** The picker (any Activity Result launcher) answers with uri. */
    fun scegli(s: ActivityScenario<MainActivity>, uri: android.net.Uri) {
        s.onActivity { a ->
            val r = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(r.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        }
        rule.waitForIdle()
    }

    companion object {
        // Compose's own apply loop is lost when the host clears the main looper between tests:
        // writes made outside a composition (threads, listeners) would stay unapplied.
        init { Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } } }
    }

    /** Runs what is still queued on the main thread (e.g. Compose's notice of a state change), so a reset looper cannot lose it for the next tests. */
    @After fun svuota() = shadowOf(Looper.getMainLooper()).idle()
}
