package it.dortalin.trascrivi

import androidx.compose.runtime.MutableState

// azzera il nome proposto in tutti i segmenti del parlante
class AzzeraParlanteAzione(
    private val t: Trascrizione,
    private val id: Int,
    private val versione: MutableState<Int>
) : Function0<Unit> {

    override operator fun invoke() {
        t
            .segmenti
            .filter { s -> s.parlanteid == id }.forEach { s -> s.proposto = "" }
        // Segments change in place, so this bump signals the change, even when none matched.
        versione.value++
    }
}
