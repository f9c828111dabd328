/*
 * Renders the settings column for the text folder and the speech languages, reading and writing
 * the shared glocfg configuration. Each change to the language choices bumps versione so the
 * caller recomposes with the new selection. The folder button only launches the picker passed in.
 * Added languages are listed with download and remove actions, followed by buttons for the
 * languages still available.
 */
package it.dortalin.trascrivi

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Contenuto della colonna delle impostazioni (cartella dei testi + lingue). */
@Composable
internal fun ColumnScope.schermataImpostazioniColumnContent(
	cartella: ManagedActivityResultLauncher<Uri?, Uri?>,
	versione: MutableState<Int>,
	ctx: Context
) {
	// An empty or missing "cartelladest" entry counts as not chosen, and the text then says the
	// app's internal folder is in use.
	Text(if (glocfg.optString("cartelladest", "").isEmpty()) "Cartella dei testi: non scelta (uso la cartella interna dell'app)" else "Cartella dei testi scelta", color = glocolstesto, fontSize = 13.sp)
	pulsanteruolofnz("Scegli la cartella", glocolsprimario) {
		// Launches with a null input; the chosen folder is handled wherever this launcher was
		// registered.
		cartella.launch(null)
	}
	Text("Lingua principale del parlato", color = glocolsnota, fontSize = 12.sp)
	Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
		glolinguedisponibili.forEach { p ->
			val sel = glocfg.optString("lingua", "it") == p.first
			// The current main language, defaulting to "it" when unset, gets the primary colour
			// and the others get the neutral one.
			pulsanteruolofnz(p.second, if (sel) glocolsprimario else glocolsneutro) {
				glocfg.put("lingua", p.first)
				salvacfgfnz()
				// Bumping versione after saving makes the screen redraw with the new highlight.
				versione.value++
			}
		}
	}
	// Lingue aggiuntive: per ognuna si può scaricare il pacchetto o rimuoverla.
	Text("Lingue aggiuntive scaricate", color = glocolsnota, fontSize = 12.sp)
	if (lingueaggiuntivefnz().isEmpty()) {
		Text("Nessuna lingua aggiuntiva.", color = glocolsnota, fontSize = 12.sp)
	}
	lingueaggiuntivefnz().forEach { c ->
		Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
			Text(nomelinguafnz(c), color = glocolstesto, fontSize = 13.sp, modifier = Modifier.weight(1f))
			// Download leaves versione untouched, so this row does not change.
			pulsanteruolofnz("Scarica", glocolsprimario) { proponipacchettolinguafnz(ctx, c) }
			pulsanteruolofnz("Rimuovi", glocolserrore) { rimuovilinguaaggiuntivafnz(c); versione.value++ }
		}
	}
	// Selettore "Aggiungi lingua": lingue disponibili che non sono né la principale né già aggiunte.
	val daaggiungere = glolinguedisponibili.filter { it.first != glocfg.optString("lingua", "it") && !lingueaggiuntivefnz().contains(it.first) }
	// Example: with it, en and de available, main "it" and "en" already added, only de is offered;
	// when nothing remains, the whole section is hidden.
	if (daaggiungere.isNotEmpty()) {
		Text("Aggiungi lingua", color = glocolsnota, fontSize = 12.sp)
		Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
			// Adding bumps versione, so the language moves into the list above and drops out of
			// these buttons.
			daaggiungere.forEach { p ->
				pulsanteruolofnz(p.second, glocolsneutro) { aggiungilinguaaggiuntivafnz(p.first); versione.value++ }
			}
		}
	}
}
