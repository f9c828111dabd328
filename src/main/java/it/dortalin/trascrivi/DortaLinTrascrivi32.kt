/*
 * Draws an oscilloscope of a transcription's audio, with a time axis and a playhead, and drives
 * playback through the controller. inviluppoondafnz reduces the WAV samples to normalized peak
 * bars, which are loaded once per transcription on the IO dispatcher. A second effect polls the
 * controller's position and playing state every 80 ms and pauses when the range end is reached.
 * Bars are colored by whether their time falls inside a segment; taps seek and report the second,
 * and the buttons toggle playback or add a piece at the current position.
 */
package it.dortalin.trascrivi

import android.graphics.Color
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Livelli (0-1) per l'oscilloscopio: fino a `barre` picchi ricavati dal WAV, normalizzati sul massimo. */
fun inviluppoondafnz(file: File, barre: Int): FloatArray {
    val cam = leggiwavfnz(file)
    if (cam.isEmpty() || barre <= 0) return FloatArray(0)
    // Samples per bar, at least 1; with 1000 samples and 480 bars the step is 2, giving 480 bars,
    // and samples 960 to 999 are left out.
    val passo = maxOf(1, cam.size / barre)
    // Ceiling division, so with fewer samples than bars (100 samples, step 1) there is one bar per
    // sample, 100 in all.
    val out = FloatArray(minOf(barre, (cam.size + passo - 1) / passo))
    var massimo = 0f
    for (i in out.indices) {
        var m = 0f
        val da = i * passo
        // Clamps the last window to the end of the array.
        val a = minOf(da + passo, cam.size)
        var k = da
        while (k < a) { val v = abs(cam[k]); if (v > m) m = v; k++ }
        out[i] = m
        if (m > massimo) massimo = m
    }
    // An all-silent file keeps its zeros instead of dividing by zero.
    if (massimo > 0f) for (i in out.indices) out[i] /= massimo
    return out
}

private val passitempo = floatArrayOf(1f, 2f, 5f, 10f, 15f, 30f, 60f, 120f, 300f, 600f, 1800f, 3600f)

/**
 * Picks the smallest step that is at least a sixth of the total, giving about six ticks: 100 s
 * gives a goal of 16.7 and a step of 30 s. Past six hours the step stays 3600.
 */
private fun passotempofnz(totalesec: Float): Float {
    val goal = totalesec / 6f
    for (p in passitempo) if (p >= goal) return p
    return passitempo.last()
}

/** Oscilloscopio e lettore della trascrizione. */
@Composable
fun lettoreaudiofnz(
    t: Trascrizione,
    controllore: ControlloreAudio,
    onAggiungipezzo: (sec: Float) -> Unit,
    onToccoTempo: (sec: Float) -> Unit,
) {
    if (!controllore.pronto) return
    // State is keyed on t.id, so it resets when another transcription is shown.
    var posizione by remember(t.id) { mutableStateOf(0) }
    var stainriproducendo by remember(t.id) { mutableStateOf(false) }
    val durata = controllore.duratams()
    var inviluppo by remember(t.id) { mutableStateOf(FloatArray(0)) }

    // If the audio can't be read, the envelope stays empty and no bars are drawn.
    LaunchedEffect(t.id) {
        inviluppo = withContext(Dispatchers.IO) {
            try {
                inviluppoondafnz(fileaudiofnz(t.audio), 480)
            } catch (e: Exception) {
                FloatArray(0)
            }
        }
    }
    // A negative finerange means there is no range end; otherwise playback pauses once the
    // position reaches it.
    LaunchedEffect(t.id) {
        while (isActive) {
            posizione = controllore.posizionems()
            stainriproducendo = controllore.riproducendo()
            val fine = controllore.finerange()
            if (fine >= 0 && posizione >= fine) controllore.pausafnz()
            delay(80)
        }
    }
    // durata usata per il disegno, mai zero
    val durf = if (durata > 0) durata.toFloat() else 1f

    Column(
        modifier = Modifier.fillMaxWidth()
            .background(glocolspannello, RoundedCornerShape(8.dp)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Canvas(
            modifier = Modifier.fillMaxWidth().height(72.dp)
                .pointerInput(durata) {
                    detectTapGestures { p ->
                        if (size.width > 0 && durata > 0) {
                            // Tap fraction times the duration in seconds: a tap at 300 of 600 px
                            // on 120000 ms gives 60 s and seeks to 60000 ms.
                            val sec = p.x / size.width * (durata / 1000f)
                            controllore.seekfnz((sec * 1000).toInt())
                            onToccoTempo(sec)
                        }
                    }
                },
        ) {
            val l = size.width
            val h = size.height
            // Reserves a bottom strip for tick labels; band is the waveform height, at least 1 px.
            val mz = 14.dp.toPx()
            val band = (h - mz).coerceAtLeast(1f)
            val mid = band / 2f
            val totsec = durf / 1000f
            val n = inviluppo.size
            if (n > 0) {
                val passo = l / n
                for (i in 0 until n) {
                    val sec = (i.toFloat() / n) * totsec
                    // Bar time comes from the bar index; segment bounds are compared in seconds.
                    val parlato = t.segmenti.any { sec >= it.inizio && sec <= it.fine }
                    val colore = if (parlato) glocolsaccento else glocolsbordo
                    // Scaled to 90% of the band with a 1 px minimum, so silent bars still show.
                    val ampiezza = (inviluppo[i] * (0.9f * band)).coerceAtLeast(1f)
                    val x = i * passo
                    drawLine(colore, Offset(x, mid - ampiezza / 2f), Offset(x, mid + ampiezza / 2f),
                        strokeWidth = maxOf(1f, passo))
                }
            }
            val asseTxt = Paint().apply {
                isAntiAlias = true; color = Color.argb(255, 140, 200, 255)
                textSize = 9.sp.toPx()
            }
            if (totsec > 0) {
                val pas = passotempofnz(totsec)
                var tempo = 0f
                // The small tolerance keeps a tick that lands exactly on the total time.
                while (tempo <= totsec + 0.001f) {
                    val x = tempo / totsec * l
                    drawLine(glocolsbordo, Offset(x, band), Offset(x, band + 4f), strokeWidth = 1f)
                    drawContext.canvas.nativeCanvas.drawText("${tempo.toInt()}s", x + 2f, h - 2f, asseTxt)
                    tempo += pas
                }
            }
            val xp = posizione / durf * l
            drawLine(glocolsok, Offset(xp, 0f), Offset(xp, band), strokeWidth = 2f)
            val numero = Paint().apply {
                isAntiAlias = true; color = Color.argb(255, 100, 200, 100)
                textSize = 9.sp.toPx()
            }
            val lab = "${(posizione / 1000f).toInt()}s"
            // Keeps the position label inside the canvas even when the playhead is at the right
            // edge.
            val x = (xp + 2f).coerceAtMost(l - numero.measureText(lab) - 1f).coerceAtLeast(1f)
            drawContext.canvas.nativeCanvas.drawText(lab, x, 10.sp.toPx(), numero)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pulsanteruolofnz(if (stainriproducendo) "Pausa" else "Riproduci", glocolsprimario) {
                // Queries the controller directly, since the polled state can lag by up to 80 ms.
                if (controllore.riproducendo()) controllore.pausafnz() else controllore.riproducidafnz(controllore.posizionems())
            }
            Text(
                formatatempofnz(posizione) + " / " + formatatempofnz(durata) +
                    "  (" + posizione / 1000 + "s)",
                color = glocolsnota, fontSize = 12.sp, modifier = Modifier.weight(1f),
            )
            pulsanteruolofnz("Aggiungi pezzo", glocolsneutro) {
                onAggiungipezzo(controllore.posizionems() / 1000f)
            }
        }
        Text(
            "Giallo/azzurro = parlato, grigio = silenzio. Tocca la barra per spostarti e per " +
                "andare al testo di quel punto; \"Aggiungi pezzo\" inserisce un segmento vuoto " +
                "al punto corrente per trascrivere a mano cio' che non e' stato letto.",
            color = glocolsnota, fontSize = 11.sp,
        )
    }
}

/**
 * Formats milliseconds as m:ss, with negatives clamped to 0: 125000 gives "2:05". Minutes don't
 * roll over into hours.
 */
fun formatatempofnz(ms: Int): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
