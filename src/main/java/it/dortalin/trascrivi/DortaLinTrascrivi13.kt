package it.dortalin.trascrivi

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ========== MICROFONO ==========

// testo dell'anteprima dal vivo (solo anteprima: il testo salvato e' quello della pipeline)
var glotestodalvivo by mutableStateOf("")
var glotestoconfermato = ""
var gloriconoscitorevivo: SpeechRecognizer? = null
var glopacchettosr: SpeechRecognizer? = null

// secondi dall'inizio della registrazione segnati dall'utente
val glomarcatori = mutableStateListOf<Float>()

@Composable
fun schermatamicfnz() {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Registra dal microfono", color = glocolsaccento, fontSize = 18.sp)
        when {
            glorecordinatto -> {
                Text("In registrazione: ${formatadurazionefnz(glodurataacquisita)}", color = glocolserrore, fontSize = 16.sp)
                Text(glotestodalvivo.ifEmpty { "..." }, color = glocolstesto, fontSize = 14.sp)
                // Il momento e' la durata gia' registrata, cosi' coincide col punto nell'audio.
                pulsanteruolofnz("Segna questo momento", glocolsaccento) { glomarcatori.add(glodurataacquisita / 1000f) }
                if (glomarcatori.isNotEmpty()) Text("Momenti segnati: ${glomarcatori.size}", color = glocolsnota, fontSize = 12.sp)
                bottonegrandefnz("Ferma", glocolserrore) { avviaservizioregfnz(ctx, "ferma") }
            }
            glotrascrizioneincorso -> {
                progressotrascrizionefnz()
            }
            else -> bottonegrandefnz("Registra", glocolsprimario) {
                if (!modellopresentefnz()) mostraavvisofnz("Modelli di trascrizione mancanti: scaricali dalla schermata principale.", Categoria.AVVISO)
                else avviaservizioregfnz(ctx, "avvia")
            }
        }
    }
}

fun avviaservizioregfnz(ctx: Context, azione: String) {
    ctx.startForegroundService(Intent(ctx, ServizioRegistrazione::class.java).setAction(azione))
}

/** Per ogni segno un segmento vuoto di 5 s del parlante che parla in quel punto. */
fun applicamarcatorifnz(segmenti: List<Segmento>, marcatori: List<Float>): List<Segmento> {
    val nuovi = marcatori.map { m ->
        // Il segmento che contiene il punto, altrimenti l'ultimo prima, altrimenti il primo.
        val rif = segmenti.firstOrNull { m >= it.inizio && m <= it.fine }
            ?: segmenti.lastOrNull { it.inizio <= m } ?: segmenti.firstOrNull()
        Segmento(m, m + 5f, rif?.utente ?: "Utente 1", "", rif?.parlanteid ?: 0)
    }
    return (segmenti + nuovi).sortedWith(SegmentoPerInizio())
}

fun proponipacchettolinguafnz(ctx: Context, codice: String) {
    if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) {
        mostraavvisofnz("Questo telefono non permette di scaricare il pacchetto vocale di ${nomelinguafnz(codice)}.", Categoria.AVVISO)
        return
    }
    protettafnz("pacchetto lingua", Unit) {
        // Il riconoscitore resta vivo finche' il sistema riceve la richiesta.
        glopacchettosr?.destroy()
        glopacchettosr = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx).also {
            it.triggerModelDownload(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, codice))
        }
        scrivilogfnz("lingue", "richiesto pacchetto vocale", "", codice)
    }
}

/** Anteprima dal vivo col riconoscitore di Android (sul telefono se c'e'). */
fun avviaanteprimafnz(ctx: Context) = protettafnz("anteprima dal vivo", Unit) {
    glotestodalvivo = ""; glotestoconfermato = ""
    val sr = if (Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx))
        SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx) else SpeechRecognizer.createSpeechRecognizer(ctx)
    val lingua = glocfg.optString("lingua", "it")
    val intento = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lingua)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    // Da Android 14 il riconoscitore puo' passare tra la lingua principale e le aggiuntive.
    if (Build.VERSION.SDK_INT >= 34 && lingueaggiuntivefnz().isNotEmpty()) {
        intento.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, RecognizerIntent.LANGUAGE_SWITCH_BALANCED)
            .putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, ArrayList(listOf(lingua) + lingueaggiuntivefnz()))
    }
    fun testo(b: Bundle?) = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
    sr.setRecognitionListener(object : RecognitionListener {
        override fun onPartialResults(b: Bundle?) { glotestodalvivo = "$glotestoconfermato ${testo(b)}".trim() }
        override fun onResults(b: Bundle?) {
            glotestoconfermato = "$glotestoconfermato ${testo(b)}".trim()
            glotestodalvivo = glotestoconfermato
            if (glorecordinatto) sr.startListening(intento)
        }
        // Silenzio o nessuna parola: si ricomincia ad ascoltare.
        override fun onError(e: Int) {
            if (glorecordinatto && (e == SpeechRecognizer.ERROR_NO_MATCH || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) sr.startListening(intento)
        }
        override fun onReadyForSpeech(b: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(v: Float) {}
        override fun onBufferReceived(b: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(t: Int, b: Bundle?) {}
    })
    sr.startListening(intento)
    gloriconoscitorevivo = sr
}

fun fermaanteprimafnz() {
    gloriconoscitorevivo?.destroy()
    gloriconoscitorevivo = null
}
