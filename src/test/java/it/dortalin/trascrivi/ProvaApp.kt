package it.dortalin.trascrivi

import android.Manifest
import android.app.Application
import android.os.Looper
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

    /** Grants the permissions, resets what a new process would have fresh, runs prima, starts. */
    fun avvia(vararg permessi: String = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
              prima: () -> Unit = {}): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(*permessi)
        glosezione = "home"; gloavviso = null; gloultimoerrore = ""; glotrascrizioneattuale = null
        glotrascrizioneincorso = false; glorecordinatto = false; glodownloadattivo = false
        glostatodownload = ""; gloaggiornamentodisponibile = ""; glomostradialoglog = false
        gloconfermaavvio = false; gloattesaconfermaavvio = false; gloapripermessi = false
        prima()
        val s = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        return s
    }

    /** Runs what is still queued on the main thread (e.g. Compose's notice of a state change), so a reset looper cannot lose it for the next tests. */
    @After fun svuota() = shadowOf(Looper.getMainLooper()).idle()
}
