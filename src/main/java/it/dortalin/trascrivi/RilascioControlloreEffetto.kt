/*
 * This dispose result calls rilasciafnz on the controller when there is one, and does nothing when
 * it is null.
 */
package it.dortalin.trascrivi

import androidx.compose.runtime.DisposableEffectResult

class RilascioControlloreEffetto(
    private val controllore: ControlloreAudio?
) : DisposableEffectResult {

    override fun dispose() {
        controllore?.rilasciafnz()
    }
}
