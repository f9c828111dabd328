/*
 * At process start, stores the application context, runs configuration, version, log setup inside
 * protettafnz, then installs the exception handler outside that wrapper.
 */
package it.dortalin.trascrivi

import android.app.Application

@Suppress("unused")
class AppTrascrivi : Application() {
    override fun onCreate() {
        super.onCreate()
        gloctx = applicationContext
        protettafnz("avvio processo", Unit) {
            caricacfgfnz()
            gloversione = leggiversionefnz(applicationContext)
            iniziallogfnz()
            scrivilogfnz("Application", "avvio processo")
        }
        installagestoreeccezionifnz(applicationContext)
    }
}
