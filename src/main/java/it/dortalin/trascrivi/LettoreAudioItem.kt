/*
 * Wraps the audio player as a lazy list item; invoking it from an item scope draws lettoreaudiofnz
 * with the stored transcription, controller and both Float callbacks.
 */
package it.dortalin.trascrivi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LettoreAudioItem(
    private val t: Trascrizione,
    private val controllore: ControlloreAudio,
    private val aggiungipezzo: (Float) -> Unit,
    private val vaialtesto: (Float) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        lettoreaudiofnz(t, controllore, aggiungipezzo, vaialtesto)
    }
}
