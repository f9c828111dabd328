/*
 * Starts naming a segment's speaker: it stores the speaker id in the assign state and prefills the
 * new-name field with the segment's user name.
 */
package it.dortalin.trascrivi

import androidx.compose.runtime.MutableState

class ImpostaNomeAzione(
    private val s: Segmento,
    private val assegna: MutableState<Int?>,
    private val nuovonome: MutableState<String>
) : Function0<Unit> {

    override operator fun invoke() {
        assegna.value = s.parlanteid
        // un nome generico non si precompila
        nuovonome.value = if (nomegenericofnz(s.utente)) "" else s.utente
    }
}
