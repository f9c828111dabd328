package it.dortalin.trascrivi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Salvataggio del file di log in una cartella scelta una volta sola.
//
// Si usa l'ACTION_OPEN_DOCUMENT_TREE del selettore di sistema. L'URI della
// cartella viene reso persistente nella configurazione, cosi' dai log
// successivi si salva senza piu' aprire nulla.

// Scrive una copia del file di log nella cartella indicata. Restituisce
// false se la cartella non e' raggiungibile o la scrittura non riesce.
fun copiaconsalvafnz(ctx: Context, albero: Uri): Boolean {
    return try {
        val cartella = DocumentFile.fromTreeUri(ctx, albero) ?: return false
        if (!cartella.canWrite()) return false
        val nome = "log_DortaLinTrascrivi_" +
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val destinazione = cartella.createFile("application/json", nome) ?: return false
        // A null stream skips the write and returns false, even though the empty file has already
        // been created.
        ctx.contentResolver.openOutputStream(destinazione.uri)?.use { out ->
            out.write(filelogfnz().readBytes())
        } ?: return false
        true
    } catch (e: Exception) {
        false
    }
}

@Composable
fun dialogologfnz() {
    val ctx = LocalContext.current
    // true: dopo l'azione il log viene disattivato.
    var fermadopo by remember { mutableStateOf(false) }

    // selettore di cartella. null = chiuso senza scegliere: si chiude la finestra.
    val selettorecartella = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { albero ->
        if (albero == null) {
            // Cancelling the picker leaves the stored folder and the log file untouched.
            glomostradialoglog = false ; return@rememberLauncherForActivityResult
        }
        protettafnz("salva log", Unit) {
            // Permesso persistente di lettura e scrittura sulla cartella.
            ctx.contentResolver.takePersistableUriPermission(
                albero,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The folder is stored before the first write is attempted, so it is remembered even
            // if this copy fails and the next press writes there directly.
            glocfg.put("cartellalog", albero.toString()) ; salvacfgfnz()
            val ok = copiaconsalvafnz(ctx, albero)
            if (!ok) scrivilogfnz("log", "scrittura su cartella non riuscita", "ERRORE")
            concludifnz(fermadopo, ok)
        }
    }

    // Se la cartella e' gia' stata scelta si scrive direttamente senza
    // riaprire il selettore.
    val pulsanti = listOf(
        Pulsante("Salva su cartella...", Ruolo.CONFERMA, {
            // An empty string is the marker for "no folder chosen yet".
            val mem = glocfg.optString("cartellalog", "")
            if (mem.isEmpty()) {
                // prima volta: selettore di sistema. Il risultato torna dal launcher.
                selettorecartella.launch(null)
            } else {
                val memuri = Uri.parse(mem)
                // cartella gia' nota: si prova a scriverci direttamente.
                if (!copiaconsalvafnz(ctx, memuri)) {
                    // persistita ma non piu' accessibile: azzero la memoria
                    // e avviso di sceglierla di nuovo.
                    glocfg.put("cartellalog", "") ; salvacfgfnz()
                    scrivilogfnz("log", "cartella persistita non piu' accessibile", "ERRORE")
                    glomostradialoglog = false
                    mostraavvisofnz("La cartella del log non e' piu' accessibile. Riapri il menu del log e scegli di nuovo la cartella.", Categoria.AVVISO)
                } else {
                    concludifnz(fermadopo, true)
                }
            }
        }),
        Pulsante("Condividi", Ruolo.SECONDARIO, {
            try {
                val uri = FileProvider.getUriForFile(
                    ctx, "it.dortalin.trascrivi.fileprovider", filelogfnz()
                )
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // This gives the receiving app read access to this one URI only.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // NEW_TASK is added because the context from LocalContext is not guaranteed to be
                // an Activity.
                ctx.startActivity(Intent.createChooser(share, "Condividi il log").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The chooser returns before the receiving app reads the file through the URI, so
                // logging is stopped without deleting the file.
                if (fermadopo) disattivalogsenzacancellarefnz()
            } catch (e: Exception) { scrivilogfnz("log", "condivisione non riuscita", "ERRORE", e.toString()) }
            glomostradialoglog = false
        }),
        Pulsante("Annulla", Ruolo.ANNULLA, { glomostradialoglog = false })
    )
    finestraconfermafnz(
        "Salvataggio log",
        "File di log presente. Cosa vuoi fare?",
        pulsanti,
        false
    ) {
        // Scelta del post-salvataggio: due opzioni affiancate sulla stessa
        // riga, una sola attiva alla volta.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair maps the value stored in fermadopo to its label, so false means the log
            // stays active.
            for ((fine, etichetta) in listOf(false to "Continua", true to "Ferma")) {
                val attiva = fermadopo == fine
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        // sfondo tenue della stessa tinta della voce attiva;
                        // per la voce inattiva resta trasparente.
                        .background(
                            if (attiva) glocolsaccento.copy(alpha = 0.25f) else Color.Transparent
                        )
                        .border(
                            BorderStroke(
                                if (attiva) 2.dp else 1.dp,
                                if (attiva) glocolsaccento else glocolsbordoinput
                            ),
                            RoundedCornerShape(8.dp)
                        )
                        .clickable { fermadopo = fine }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        etichetta,
                        color = if (attiva) glocolsaccento else glocolstesto,
                        fontSize = 14.sp
                    )
                }
            }
        }
        // Nota esplicativa dello stato scelto.
        Text(
            if (fermadopo) "Dopo l'azione il log verra' disattivato."
            else           "Il log resta attivo e il file riparte da zero al prossimo evento.",
            color = glocolsnota,
            fontSize = 12.sp
        )
    }
}

// Conclusione della procedura di salvataggio del log: cancella il file
// originale se il salvataggio e' riuscito, disattiva il log se richiesto e
// chiude la finestra.
private fun concludifnz(fermadopo: Boolean, riuscito: Boolean) {
    // The log file is deleted only after a successful copy, so a failed save never loses the only
    // copy of the log.
    if (riuscito) filelogfnz().delete()   // il file originale si cancella solo se il salvataggio e' riuscito
    // When the save fails and the user chose to stop, the variant that keeps the file is used, so
    // the log can still be saved later.
    if (fermadopo) { if (riuscito) impostalogfnz(false) else disattivalogsenzacancellarefnz() }
    glomostradialoglog = false
}
