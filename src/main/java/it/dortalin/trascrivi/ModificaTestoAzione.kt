/*
 * Handles an edit to a segment's text: the new value goes to both the UI state and the segment,
 * modificato becomes true and the transcription's imparato flag is cleared.
 */
package it.dortalin.trascrivi

import androidx.compose.runtime.MutableState

class ModificaTestoAzione(
    private val s: Segmento,
    private val t: Trascrizione,
    private val testo: MutableState<String>,
    private val modificato: MutableState<Boolean>
) : Function1<String, Unit> {

    override operator fun invoke(value: String) {
        testo.value = value
        s.testo = value
        modificato.value = true
        t.imparato = false
    }
}
