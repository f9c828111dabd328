/*
 * If ottieniistanzafnz returns false, the activity sets secondaIstanza and shows only a notice
 * that receives finish() as its callback. Otherwise it runs startup inside protettafnz, reads the
 * intent, reports a flagged abnormal exit and sets the Compose content. secondaIstanza makes
 * onResume skip its checks and makes onDestroy keep the instance file. An apripermessi extra, at
 * launch or through onNewIntent, sets gloapripermessi and calls vaisezionefnz.
 */
package it.dortalin.trascrivi

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.core.app.NotificationManagerCompat

class MainActivity : ComponentActivity() {

    private var secondaIstanza = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gloctx = applicationContext
        enableEdgeToEdge()

        if (!ottieniistanzafnz()) {
            secondaIstanza = true
            setContent { MaterialTheme(colorScheme = darkColorScheme()) { finestraavvisofnz(nomeappvisualizzatofnz(glonomeprogetto), "Trascrivi e' gia' in esecuzione.", Categoria.INFORMAZIONE) { finish() } } }
            return
        }

        protettafnz("avvio", Unit) {
            avviadatifnz()
            pianificapromemoriafnz(applicationContext)
            scrivilogfnz("MainActivity", "avvio app")

        }
        leggiintentofnz(intent)
        if (glocfg.optBoolean("chiusuraanomala", false)) {
            // The flag is cleared and saved before the notice is shown, so the message appears on
            // one launch only.
            glocfg.put("chiusuraanomala", false); salvacfgfnz()
            mostraavvisofnz("L'app si e' chiusa per un problema imprevisto. I tuoi testi sono al sicuro. Se succede di nuovo, attiva il log dalle Impostazioni e condividilo.", Categoria.AVVISO)
        }
        setContent { DortaLinTrascrivi() }
    }

    /** Intent con "apripermessi" -> salta a Impostazioni. */
    private fun leggiintentofnz(i: Intent?) {
        if (i?.getBooleanExtra("apripermessi", false) == true) {
            gloapripermessi = true
            vaisezionefnz("impostazioni")
        }
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); leggiintentofnz(intent) }

    override fun onResume() {
        super.onResume()
        if (secondaIstanza) return
        protettafnz("ripresa", Unit) {
            gloversionepermessi++
            if (gloattesaconfermaavvio) { gloattesaconfermaavvio = false; gloconfermaavvio = true }
            if (controllostatopermessifnz(applicationContext).tuttoverde) NotificationManagerCompat.from(this).cancel(41)
            cercapcfnz()
            controllamodellifnz()
            controllaaggiornamentifnz()
        }
    }

    override fun onDestroy() {
        // The instance file is deleted only when this activity owns it and isFinishing is true,
        // which is false during a configuration-change recreation.
        if (!secondaIstanza && isFinishing) try { fileistanzafnz().delete() } catch (_: Exception) {}
        super.onDestroy()
    }
}
