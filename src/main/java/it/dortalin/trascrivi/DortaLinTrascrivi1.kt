/*
 * Builds the app's Compose shell and its first screens around a global section string that decides
 * which screen is shown. Navigation goes through vaisezionefnz, which saves the previous section
 * and logs the move, while the Back handler writes the section directly. appradicefnz applies the
 * theme and stacks header, content and footer. It then draws the log dialog, the notice window,
 * the error window and the start confirmation on top. A lock file holding the process id lets the
 * app refuse to run when another live process of the same package owns it.
 */
package it.dortalin.trascrivi

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

/**
 * Held in mutableStateOf at top level, so every composable that reads it recomposes when it
 * changes. Its values are the keys matched in contenutoschermatafnz, and any other value falls
 * back to the home screen.
 */
var glosezione: String by mutableStateOf("home")

/**
 * Only vaisezionefnz updates this. The Back handler in appradicefnz assigns glosezione directly,
 * so going back leaves this value as it was.
 */
var glosezioneprecedente: String by mutableStateOf("home")

/**
 * When true, appradicefnz draws the log dialog above the whole layout.
 */
var glomostradialoglog: Boolean by mutableStateOf(false)

/**
 * gloctx must already be set: the !! throws if it is null. The lock lives in the app's private
 * files directory.
 */
fun fileistanzafnz(): File = File(gloctx!!.filesDir, "istanza.lock")

/** Prende il blocco d'istanza: rinuncia se lo tiene un altro processo vivo dell'app. */
fun ottieniistanzafnz(): Boolean {
    val mia = android.os.Process.myPid()
    val file = fileistanzafnz()
    if (file.exists()) {
        // The file is expected to hold a process id. Empty or non-numeric content gives null,
        // which counts as no owner, so the lock is taken over.
        val titolare = file.readText().trim().toIntOrNull()
        if (titolare != null && titolare != mia) {
            val vivo = try {
                // The pid alone is not trusted, because the system may have reused it for another
                // process. The owner counts as alive only if its /proc cmdline contains this
                // package name. Any read failure, such as the process having exited, counts as not
                // alive.
                File("/proc/$titolare/cmdline").readText().contains(gloctx!!.packageName)
            } catch (e: Exception) {
                false
            }
            // This is the only refusal: a different pid that still runs this package.
            if (vivo) return false
        }
    }
    // The file is rewritten even when it already holds our own pid. Example: the file holds 1234
    // and we are 1234, so we rewrite 1234 and return true. Nothing in this function removes the
    // file.
    file.writeText(mia.toString())
    return true
}

/** Cambia schermata ricordando la precedente e registra il passaggio nel log. */
fun vaisezionefnz(nuova: String) {
    // The old section must be saved before it is overwritten. The log line then reads the saved
    // value, so "da home a file" names the screen being left.
    glosezioneprecedente = glosezione
    glosezione = nuova
    scrivilogfnz("navigazione", "da $glosezioneprecedente a $nuova")
}

// ---- radice UI ----

@Composable
fun appradicefnz() {
    val context = LocalContext.current
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = glocolsprimario, onPrimary = Color.White,
            background = glocolsfondo, onBackground = glocolstesto,
            surface = glocolspannello, onSurface = glocolstesto
        )
    ) {
        // Il tasto indietro torna alla schermata madre (archivio per la revisione,
        // home per le altre) invece di chiudere l'app; durante la registrazione
        // dal microfono non fa nulla.
        BackHandler(enabled = glosezione != "home") {
            // Revisione is reached from the archive, so Back returns there. Every other screen
            // returns to home.
            val padre = when (glosezione) { "revisione" -> "archivio"; else -> "home" }
            // While a microphone recording runs, the press is still consumed, because the handler
            // is enabled off home, but the section stays as it is. Example: section mic with
            // glorecordinatto true, so nothing changes and the app does not close.
            if (!(glosezione == "mic" && glorecordinatto)) glosezione = padre
        }
        // A negative value switches off the permission block here and the warning banner on home.
        // With a negative value, missing permissions never replace the screen.
        val versionepermessi = gloversionepermessi
        // The permission state is recomputed on every recomposition, so it is re-checked whenever
        // the root redraws.
        val permessi = controllostatopermessifnz(context)
        Column(
            modifier = Modifier.fillMaxSize().background(glocolsfondo),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            intestazionefnz()
            // weight(1f) gives the content box all the height left between the header and the
            // footer.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The block screen replaces any section, even home. The header and footer stay
                // visible, so their settings gear and manual button remain reachable.
                if (permessi.mancanecessario && versionepermessi >= 0) {
                    schermatabloccopermessifnz()
                } else {
                    contenutoschermatafnz()
                }
            }
            // Only Impostazioni makes the footer respond to a held press. The same flag controls
            // whether the log-active border colour is used.
            piedefirmafnz(interattivo = glosezione == "impostazioni")
        }
        // Each dialog is drawn after the Column, so it appears above the layout.
        if (glomostradialoglog) dialogologfnz()

        // Finestra informativa del programma.
        gloavviso?.let {
            // Dismissing clears gloavviso, which removes the window on the next recomposition.
            finestraavvisofnz(it.titolo, it.messaggio, it.categoria) { gloavviso = null }
        }

        // Errori rilevati al volo: stessa finestra, col nome dell'app come titolo.
        if (gloultimoerrore.isNotEmpty()) {
            // An empty string means no error. Dismissing resets it to empty, which closes this
            // window.
            finestraavvisofnz(
                nomeappvisualizzatofnz(glonomeprogetto),
                gloultimoerrore,
                Categoria.ERRORE
            ) { gloultimoerrore = "" }
        }

        // This is called on every recomposition of the root, with no condition here.
        dialogoconfermaavviofnz()
    }
}

/**
 * Maps the current section key to its screen. An unknown key shows home instead of an empty area.
 */
@Composable
fun contenutoschermatafnz() {
    when (glosezione) {
        "home" -> schermatahomefnz()
        "file" -> schermatafilefnz()
        "mic" -> schermatamicfnz()
        "archivio" -> schermataarchiviofnz()
        "profili" -> schermataprofilifnz()
        "dizionario" -> schermatadizionariofnz()
        "impostazioni" -> schermataimpostazionifnz()
        "manuale" -> schermatamanualefnz()
        "revisione" -> schermatarevisionefnz()
        else -> schermatahomefnz()
    }
}

@Composable
fun intestazionefnz() {
    val context = LocalContext.current
    // remember keeps the decoded bitmap across recompositions. If the first asset is missing or
    // fails to decode, runCatching yields null and the second asset is tried. If both fail, logo
    // is null and the text fallback is used.
    val logo = remember { runCatching { context.assets.open("Mirtillo.png").use { BitmapFactory.decodeStream(it) } }.getOrNull() ?: runCatching { context.assets.open("logo.png").use { BitmapFactory.decodeStream(it) } }.getOrNull() }
    Row(
        modifier = Modifier.fillMaxWidth().background(glocolspannello)
            .statusBarsPadding().padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each of the three children has weight 1f, so the header splits into equal thirds: name
        // and version, logo, and buttons.
        Text(
            nomeappvisualizzatofnz(glonomeprogetto) + " v" + gloversione,
            modifier = Modifier.weight(1f),
            color = glocolsaccento, fontSize = 14.sp,
            fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp
        )
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            val altezza = 34.dp
            // The same click modifier is shared by the logo image and its text fallback. Either
            // one opens glosito with ACTION_VIEW in a new task.
            val apri = Modifier.clickable {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(glosito)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            if (logo != null) {
                // The width follows from the fixed height to keep the aspect ratio. Example: a
                // 200×100 bitmap gives ratio 2, so it is drawn 34dp tall and 68dp wide.
                val ratio = logo.width.toFloat() / logo.height
                Image(
                    bitmap = logo.asImageBitmap(), contentDescription = "logo",
                    modifier = apri.height(altezza).width(altezza * ratio)
                )
            } else {
                Text("Mirtillo", modifier = apri.padding(8.dp), color = glocolsaccento, fontSize = 16.sp)
            }
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 48dp boxes give touch targets larger than the drawn 24dp gear and 30dp circle.
            Box(
                modifier = Modifier.size(48.dp).clickable { vaisezionefnz("impostazioni") },
                contentAlignment = Alignment.Center
            ) { ingranaggiofnz() }
            Box(
                modifier = Modifier.size(48.dp).clickable { vaisezionefnz("manuale") },
                contentAlignment = Alignment.Center
            ) {
                // Cerchiolino col punto interrogativo che apre la guida.
                Box(
                    modifier = Modifier.size(30.dp).clip(CircleShape)
                        .border(BorderStroke(1.dp, glocolsaccento), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text("?", color = glocolsaccento, fontSize = 18.sp)
                }
            }
        }
    }
}

/** Ingranaggio disegnato sulla Canvas (nessun font necessario). */
@Composable
fun ingranaggiofnz() {
    val colore = glocolstesto
    // All sizes are fractions of the smaller side. On a 100px canvas the ring has a 22px radius
    // and each spoke runs from 30px to 46px from the centre.
    Canvas(modifier = Modifier.size(24.dp)) {
        val centro = Offset(size.width / 2f, size.height / 2f)
        drawCircle(color = colore, radius = size.minDimension * 0.22f, center = centro, style = Stroke(width = 3f))
        for (i in 0 until 8) {
            // i from 0 to 7 gives angles 0, 45, ..., 315 degrees, which makes eight evenly spaced
            // spokes.
            val angolo = Math.toRadians(i * 45.0)
            drawLine(
                color = colore,
                start = Offset(centro.x + size.minDimension * 0.30f * cos(angolo).toFloat(), centro.y + size.minDimension * 0.30f * sin(angolo).toFloat()),
                end = Offset(centro.x + size.minDimension * 0.46f * cos(angolo).toFloat(), centro.y + size.minDimension * 0.46f * sin(angolo).toFloat()),
                strokeWidth = 4f
            )
        }
    }
}

/**
 * Draws the bottom credits bar. Only the interactive variant listens for a held press and may
 * switch its border to the warning colour.
 */
@Composable
fun piedefirmafnz(interattivo: Boolean) {
    // Sulla schermata Impostazioni il piede risponde alla pressione tenuta
    // (piedeFirma) e il bordo segnala il log attivo.
    var modificatore = Modifier.fillMaxWidth()
        .navigationBarsPadding().background(glocolsareascura)
        .border(BorderStroke(1.dp, if (interattivo && gloattivolog) glocolswarning else glocolsbordo))
    // The pointer handler is attached only on the settings screen. The Unit key keeps the gesture
    // coroutine from restarting on recomposition.
    if (interattivo) {
        modificatore = modificatore.pointerInput(Unit) {
            // awaitEachGesture runs piedeFirma once per gesture and starts again after each one
            // ends.
            awaitEachGesture { piedeFirma() }
        }
    }
    // The separator shows which variant is on screen: a middle dot when interactive, a bar
    // otherwise.
    val sp = if (interattivo) " · " else " | "
    Column(
        modifier = modificatore,
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // maxLines = 1 keeps the footer one line tall, even on narrow screens.
        Text(
            "Analyst: Mirtillo" + sp + "Dev: Claude AI" + sp + "v" + gloversione + sp + "CC BY 4.0 - mirtillo.example",
            modifier = Modifier.padding(vertical = 5.dp),
            color = glocolsnota, fontSize = 10.sp, letterSpacing = 0.2.sp, textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

// ---- componenti riutilizzabili ----

@Composable
fun pulsanteruolofnz(testo: String, colore: Color, abilitato: Boolean = true, azione: () -> Unit) {
    // Shared by the screens for ordinary actions. When disabled, the button ignores colore and
    // shows the neutral colour at 40% alpha with half-transparent white text.
    Button(
        onClick = azione, enabled = abilitato,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colore, contentColor = Color.White,
            disabledContainerColor = glocolsneutro.copy(alpha = 0.4f),
            disabledContentColor = Color.White.copy(alpha = 0.5f)
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    ) { Text(testo, fontSize = 13.sp) }
}

// ---- schermata home ----

/** Comando grande per le azioni principali della home. */
@Composable
fun bottonegrandefnz(testo: String, colore: Color, azione: () -> Unit) {
    // heightIn sets only a minimum, so a long label can wrap and make the button taller than 56dp.
    Button(
        onClick = azione,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colore, contentColor = Color.White)
    ) {
        Text(testo, fontSize = 16.sp)
    }
}

/**
 * Shows the main menu in a scrolling area. Above the menu it can show a permission banner and a
 * model status panel, and below it the PC connection line.
 */
@Composable
fun schermatahomefnz() {
    val context = LocalContext.current
    val scorri = rememberScrollState()
    val versionepermessi = gloversionepermessi
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scorri).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Permessi non a posto: avviso che porta alle Impostazioni.
            if (versionepermessi >= 0 && !controllostatopermessifnz(context).tuttoverde) {
                // This banner appears when any permission is not fully granted, even if none is
                // strictly required. The required-only case is handled by the block screen in
                // appradicefnz.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(glocolswarning.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                        .border(BorderStroke(1.dp, glocolswarning), RoundedCornerShape(10.dp))
                        .clickable { vaisezionefnz("impostazioni") }
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Alcuni permessi non sono a posto. Tocca per sistemarli.", color = glocolswarning, fontSize = 13.sp)
                }
            }

            // Stato modelli: download in corso, mancanti o aggiornamento disponibile.
            if (!modellopresentefnz() || glodownloadattivo || gloaggiornamentodisponibile.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(glocolspannello, RoundedCornerShape(10.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                ) {
                    // Branch order sets the priority: an active download wins over missing models,
                    // and missing models win over an update. The else branch runs only when the
                    // models are present, no download is active and the update text is not empty.
                    when {
                        glodownloadattivo -> {
                            Text("Download in corso...", color = glocolswarning, fontSize = 14.sp)
                            Text(glostatodownload, modifier = Modifier.padding(top = 6.dp), color = glocolsaccento, fontSize = 12.sp)
                        }
                        !modellopresentefnz() -> {
                            Text("Mancano i modelli di trascrizione (download di circa 650 MB, una sola volta; servono circa 1,3 GB liberi).", color = glocolswarning, fontSize = 14.sp)
                            // The network check only changes the hint text. The download button is
                            // offered on Wi-Fi and off it.
                            Text(if (retewififnz()) "Sei su Wi-Fi: puoi scaricarli." else "Consigliato il Wi-Fi: i modelli sono pesanti.", color = glocolsnota, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                            pulsanteruolofnz("Scarica i modelli", glocolsprimario) { ripristinamodellifnz() }
                            // The last download status is shown under the button only when there
                            // is one.
                            if (glostatodownload.isNotEmpty()) Text(glostatodownload, modifier = Modifier.padding(top = 6.dp), color = glocolsnota, fontSize = 12.sp)
                        }
                        else -> {
                            // Aggiornamento disponibile: si scarica col pulsante.
                            Text(gloaggiornamentodisponibile, color = glocolswarning, fontSize = 14.sp)
                            Text(if (retewififnz()) "Sei su Wi-Fi: puoi scaricarlo." else "Consigliato il Wi-Fi: il modello e' pesante.", color = glocolsnota, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                            pulsanteruolofnz("Scarica l'aggiornamento", glocolsprimario) { scaricaaggiornamentofnz() }
                        }
                    }
                }
            }

            bottonegrandefnz("Trascrivi file audio o video", glocolsprimario) { vaisezionefnz("file") }
            bottonegrandefnz("Registra dal microfono", glocolsprimario) { vaisezionefnz("mic") }
            bottonegrandefnz("Archivio trascrizioni", glocolsneutro) { vaisezionefnz("archivio") }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The two boxes have equal weight, so the two buttons share the row width half and
                // half.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { bottonegrandefnz("Profili vocali", glocolsneutro) { vaisezionefnz("profili") } }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { bottonegrandefnz("Dizionario", glocolsneutro) { vaisezionefnz("dizionario") } }
            }

            // Riga PC con pallino di stato; bordata quando la companion va aggiornata.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .then(if (glopcdaaggiornare) Modifier
                        .background(glocolswarning.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
                        .border(BorderStroke(2.dp, glocolserrore), RoundedCornerShape(8.dp))
                    else Modifier)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                // coloreledfnz maps the stored PC status to the dot colour. The text beside it
                // comes from statopcfnz.
                Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(coloreledfnz(glostatopccolore)))
                Spacer(Modifier.width(8.dp))
                Text(statopcfnz(), color = glocolsnota, fontSize = 12.sp)
            }
        }
        // The indicator sits outside the scrolling Column. It gets whether more content lies
        // below, so it stays visible while the content scrolls.
        indicatorescorrifnz(scorri.canScrollForward)
    }
}

// ---- manuale di istruzioni ----

@Composable
fun schermatamanualefnz() {
    // -1 means no chapter is open. Because only one index is stored, opening one chapter closes
    // the one that was open before.
    var aperto by remember { mutableStateOf(-1) }
    val scorri = rememberScrollState()
    val capitoli = listOf(
        "1. Trascrivere un file" to
            "Scegli un file audio o video: l'app estrae la voce, separa gli interlocutori e scrive il testo. Alla fine trovi la schermata di revisione.",
        "2. Registrare dal microfono" to
            "Premi Registra: il testo compare mentre parli. Alla fine la registrazione viene rielaborata con il modello preciso e gli interlocutori vengono separati.",
        "3. Dare un nome agli interlocutori" to
            "Nella revisione tocca Utente 1, Utente 2... e scegli il nome. Il nome sostituisce l'etichetta in tutto il testo e la voce viene ricordata.",
        "4. Usa il testo per imparare" to
            "Dopo aver corretto il testo premi il pulsante: le correzioni vanno nel dizionario e nelle sostituzioni, le voci affinano i profili.",
        "5. Collegare il PC" to
            "In Impostazioni apri Collegamento al PC e inserisci il codice di 6 cifre mostrato dalla companion. Poi i dati si scambiano da soli.",
        "6. Cancellare" to
            "Da ogni trascrizione puoi cancellare testo, audio e correzioni. Una trascrizione cancellata non entra nell'apprendimento."
    )
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scorri).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start
        ) {
            Text("Guida rapida", color = glocolsaccento, fontSize = 18.sp)
            // Tapping the open chapter closes it, and tapping another one switches to it. Example:
            // aperto is 2, a tap on 2 gives -1, and a tap on 4 gives 4.
            capitoli.forEachIndexed { i, c ->
                Column(
                    modifier = Modifier.fillMaxWidth().background(glocolspannello, RoundedCornerShape(8.dp))
                        .clickable { aperto = if (aperto == i) -1 else i }.padding(12.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        Text(c.first, modifier = Modifier.weight(1f), color = glocolstesto, fontSize = 15.sp)
                        // The marker shows "-" on the open chapter and "+" on the closed ones.
                        Text(if (aperto == i) "-" else "+", color = glocolsaccento, fontSize = 18.sp)
                    }
                    // The divider and body text are composed only for the open chapter, so closed
                    // chapters take up one header row each.
                    if (aperto == i) {
                        HorizontalDivider(color = glocolsbordo, modifier = Modifier.padding(vertical = 6.dp))
                        Text(c.second, color = glocolsnota, fontSize = 13.sp)
                    }
                }
            }
        }
        // The same scroll indicator as on home, fed by this screen's own scroll state.
        indicatorescorrifnz(scorri.canScrollForward)
    }
}
