package it.dortalin.trascrivi

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// ========== FUNZIONI DI LOG SPECIALI ========== 
// Pressione nel piede tenuta 5 sec: se il log è spento lo attiva;
// se è attivo ma il file di log manca lo spegne, altrimenti mostra il dialog del log
suspend fun AwaitPointerEventScope.piedeFirma() {
    // requireUnconsumed = false lets the hold be detected even when a child has already consumed
    // the press.
    awaitFirstDown(requireUnconsumed = false)
    // Null means no up or cancel arrived within 5000 ms, so the press was held for the full 5
    // seconds (a cancelled press gives null from waitForUpOrCancellation, hence the true).
    val s = withTimeoutOrNull(5000) { waitForUpOrCancellation(); true }
    if (s == null) {
        if (!gloattivolog) { impostalogfnz(true); iniziallogfnz(); scrivilogfnz("piede", "log attivato") }
        else      {  if (!filelogfnz().exists())     {   impostalogfnz(false)	 }
		            else                            {   glomostradialoglog = true  } }
    }}
