/*
 * Draws one row of a lazy review list, taking the row's speaker id, transcription, assign callback
 * and version state from its constructor. invoke must run inside a composition, and it looks up
 * that speaker's first segment and asks whether its user could be the proposed name.
 */
package it.dortalin.trascrivi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One review row per speaker id in items: "Si" hands the assignment to eseguiassegna, "No" clears
 * the name proposed for that speaker and keeps its text.
 */
class SchermataRevisioneItemsContent(
    private val items: List<Int>,
    private val trascrizione: Trascrizione,
    private val eseguiassegna: (parlanteid: Int, segmento: Segmento) -> Unit,
    private val versione: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index picks a speaker id from items. first then throws NoSuchElementException if no
        // segment has that id, so every id in items must appear in trascrizione.segmenti.
        val parlanteid = items[index]
        // primo segmento del parlante: deve esistere
        val segmento =
            trascrizione.segmenti.first { it.parlanteid == parlanteid }
        Row(
            Modifier
                .fillMaxWidth()
                .background(glocolspannello, RoundedCornerShape(8.dp))
                .padding(8.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // weight(1f) gives the question all the width the buttons leave, so Si and No stay at
            // the right end of the row.
            Text(
                "${segmento.utente} potrebbe essere ${segmento.proposto}?",
                Modifier.weight(1f),
                glocolstesto,
                fontSize = 13.sp
            )
            pulsanteruolofnz("Si", glocolsprimario) {
                eseguiassegna(parlanteid, segmento)
            }
            Spacer(Modifier.width(6.dp))
            // No gets a prebuilt action object instead of a lambda, and that object receives
            // versione along with the transcription and speaker id.
            pulsanteruolofnz("No", glocolsneutro, azione = AzzeraParlanteAzione(trascrizione, parlanteid, versione))
        }
    }
}
