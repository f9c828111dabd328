/*
 * Renders one segment of the review list as a card. The speaker name is coloured by id and, when
 * clicked, passes the segment and the assegna and nuovonome states to ImpostaNomeAzione. A listen
 * button is added when a player exists. Below is an editable text field whose edits go through
 * ModificaTestoAzione together with the modificato flag.
 */
package it.dortalin.trascrivi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SchermataRevisioneVoce(
    private val items: List<Segmento>,
    private val versione: MutableState<*>,
    private val modificato: MutableState<Boolean>,
    private val t: Trascrizione,
    private val assegna: MutableState<Int?>,
    private val nuovonome: MutableState<String>,
    private val controllore: ControlloreAudio?
) {

    /**
     * Called for each row with the index into items, which must be within the list passed in.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        // Changing versione discards the remembered state below, so each field reloads
        // from s.testo instead of keeping stale text.
        key(versione.value, i) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(glocolspannello, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The modulo cycles the six colours: id 8 gets the third colour.
                    val c = glocolorivoci[s.parlanteid % glocolorivoci.size]
                    Text(
                        modifier = Modifier.weight(1f).clickable(onClick = ImpostaNomeAzione(s, assegna, nuovonome)),
                        text = s.utente,
                        color = c,
                        fontSize = 13.sp
                    )
                    // The button is only shown when the screen could build a player for the audio
                    // file.
                    if (controllore != null) {
                        pulsanteruolofnz("Ascolta", glocolsneutro, azione = RiproduciSegmentoAzione(controllore, s))
                    }
                }
                // Starts from s.testo and is recreated only when the key block changes; typing
                // updates this state, not the list.
                val testo = remember { mutableStateOf(s.testo) }
                campomultilineafnz(testo.value, ModificaTestoAzione(s, t, testo, modificato))
            }
        }
    }
}
