/*
 * Draws a panel telling the user that a better version of the text is ready, with Accept and
 * Reject buttons. Accept applies the proposal to t through accettapropostafnz, clears imparato and
 * bumps versione. Reject deletes the proposal file. Both buttons then set proposta to false.
 */
package it.dortalin.trascrivi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TrascrizioneColonnaItem(
    val t: Trascrizione,
    private val versione: MutableState<Int>,
    val proposta: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(glocolspannello, RoundedCornerShape(8.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Il PC ha preparato una versione migliore del testo.",
                color = glocolswarning, fontSize = 13.sp
            )
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                pulsanteruolofnz("Accetta", glocolsprimario) {
                    accettapropostafnz(t)
                    // The accepted text no longer matches what was learned, so imparato is reset,
                    // as ModificaTestoAzione does after a manual edit.
                    t.imparato = false
                    // Bumping versione makes composables that read it recompose once t has been
                    // changed.
                    versione.value++
                    proposta.value = false
                }
                pulsanteruolofnz(
                    "Rifiuta",
                    glocolsneutro
                ) {
                    // Rejecting only deletes the proposal file; t is left unchanged and versione
                    // is not bumped.
                    fileproposta(t).delete()
                    proposta.value = false
                }
            }
        }
    }
}
