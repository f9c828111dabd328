package it.dortalin.trascrivi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// ========== COMPONENTI: radice, finestre, campi ==========

@Composable
fun DortaLinTrascrivi() {
    appradicefnz()
}

fun coloreruolofnz(r: Ruolo): Color = when (r) {
    Ruolo.CONFERMA -> glocolsprimario
    Ruolo.ANNULLA -> glocolsneutro
    Ruolo.DISTRUTTIVO -> glocolserrore
    Ruolo.SECONDARIO -> glocolsaccento.copy(alpha = 0.6f)
}

/** Finestra con titolo, messaggio, contenuto libero e pulsanti; chiudibile = si chiude
 *  toccando fuori o col tasto indietro (come il pulsante ANNULLA). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun finestraconfermafnz(
    titolo: String,
    messaggio: String,
    pulsanti: List<Pulsante>,
    chiudibile: Boolean = true,
    contenuto: @Composable ColumnScope.() -> Unit = {}
) {
    val annulla = pulsanti.firstOrNull { it.ruolo == Ruolo.ANNULLA }
    Dialog(
        onDismissRequest = { if (chiudibile) annulla?.azione?.invoke() },
        properties = DialogProperties(dismissOnBackPress = chiudibile, dismissOnClickOutside = chiudibile)
    ) {
        Column(
            Modifier.fillMaxWidth().background(glocolspannello, RoundedCornerShape(12.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(titolo, color = glocolsaccento, fontSize = 17.sp)
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (messaggio.isNotEmpty()) Text(messaggio, color = glocolstesto, fontSize = 14.sp)
                contenuto()
            }
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
                pulsanti.forEach { p -> pulsanteruolofnz(p.testo, coloreruolofnz(p.ruolo), azione = p.azione) }
            }
        }
    }
}

/** Messaggio con un solo pulsante "OK"; il titolo prende il colore della categoria. */
@Composable
fun finestraavvisofnz(titolo: String, messaggio: String, categoria: Categoria, chiudi: () -> Unit) {
    val colore = when (categoria) {
        Categoria.ERRORE -> glocolserrore
        Categoria.AVVISO -> glocolswarning
        Categoria.INFORMAZIONE -> glocolsaccento
    }
    Dialog(onDismissRequest = chiudi) {
        Column(
            Modifier.fillMaxWidth().background(glocolspannello, RoundedCornerShape(12.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(titolo, color = colore, fontSize = 17.sp)
            Text(messaggio, color = glocolstesto, fontSize = 14.sp)
            pulsanteruolofnz("OK", glocolsprimario, azione = chiudi)
        }
    }
}

@Composable
fun coloricampofnz() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = glocolstesto, unfocusedTextColor = glocolstesto,
    focusedBorderColor = glocolsaccento, unfocusedBorderColor = glocolsbordoinput,
    focusedLabelColor = glocolsaccento, unfocusedLabelColor = glocolsnota, cursorColor = glocolsaccento
)

@Composable
fun campotestofnz(valore: String, etichetta: String, alcambio: (String) -> Unit) {
    OutlinedTextField(
        value = valore, onValueChange = alcambio, singleLine = true,
        label = if (etichetta.isEmpty()) null else { { Text(etichetta) } },
        modifier = Modifier.fillMaxWidth(), colors = coloricampofnz()
    )
}

@Composable
fun campomultilineafnz(valore: String, alcambio: (String) -> Unit) {
    OutlinedTextField(
        value = valore, onValueChange = alcambio, minLines = 2,
        modifier = Modifier.fillMaxWidth(), colors = coloricampofnz()
    )
}

/** Sotto un elenco scorrevole: avvisa che c'e' altro piu' in basso. */
@Composable
fun indicatorescorrifnz(altro: Boolean) {
    if (altro) {
        Text("▼ altro sotto", color = glocolsnota, fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().background(glocolsareascura, RoundedCornerShape(6.dp)).padding(vertical = 3.dp))
    }
}
