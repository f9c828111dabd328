package it.dortalin.trascrivi

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll reaches idx.
 */
suspend fun vaiAlTesto(lista: LazyListState, idx: Int) {
    lista.animateScrollToItem(idx)
}
