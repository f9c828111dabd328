package it.dortalin.trascrivi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Servizio in primo piano (microfono): "avvia" registra il WAV glofilerec, "ferma" lo chiude e lo trascrive. */
class ServizioRegistrazione : Service() {
    @Volatile private var attivo = false
    private var lettore: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel("registrazione", "Registrazione", NotificationManager.IMPORTANCE_LOW))
        startForeground(2, Notification.Builder(this, "registrazione")
            .setContentTitle("Trascrivi - registrazione")
            .setContentText("Registrazione dal microfono in corso")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true).build())
        when (intent?.action) {
            "avvia" -> if (!attivo) avvia()
            "ferma" -> ferma()
        }
        // Fermato, o non partito: il servizio si chiude.
        if (!attivo) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
        return START_NOT_STICKY
    }

    private fun avvia() = protettafnz("avvio registrazione", Unit) {
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 6400))
        val file = fileaudiofnz("reg_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) + ".wav")
        rec.startRecording()
        glofilerec = file
        glomarcatori.clear()
        glodurataacquisita = 0L
        attivo = true
        glorecordinatto = true
        lettore = Thread { registra(rec, file) }.also { it.start() }
        avviaanteprimafnz(this)
        scrivilogfnz("microfono", "registrazione avviata", "OK", file.name)
    }

    /** Scrive i campioni dopo un'intestazione vuota; le dimensioni vanno nell'intestazione alla fine. */
    private fun registra(rec: AudioRecord, file: File) = protettafnz("registrazione", Unit) {
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(0)
            raf.write(ByteArray(44))
            val corti = ShortArray(1600)
            val byte = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN)
            var totale = 0
            try {
                while (attivo) {
                    val n = rec.read(corti, 0, corti.size)
                    if (n <= 0) continue
                    byte.clear()
                    for (i in 0 until n) byte.putShort(corti[i])
                    raf.write(byte.array(), 0, n * 2)
                    totale += n * 2
                    glodurataacquisita = totale / 32L
                }
            } finally {
                rec.stop(); rec.release()
                raf.seek(0)
                raf.write(intestazionewavfnz(totale))
            }
        }
    }

    /** Chiude il file e lo passa alla pipeline in un thread di lavoro, come avviafilefnz. */
    private fun ferma() {
        if (!attivo) return
        attivo = false
        lettore?.join()
        lettore = null
        fermaanteprimafnz()
        glorecordinatto = false
        val file = glofilerec ?: return
        val marcatori = ArrayList(glomarcatori)
        val titolo = "Registrazione del " + formatadatafnz(adessoisofnz())
        scrivilogfnz("microfono", "registrazione fermata", "OK", file.name)
        glotrascrizioneincorso = true
        gloprogresso = 0
        glotestoprogresso = "Lettura della registrazione..."
        Thread {
            protettafnz("trascrizione registrazione", Unit) {
                gloannullatrascrizione = false
                val audio = leggiwavfnz(file)
                if (audio.isNotEmpty()) {
                    val (righe, blocchi) = pipelinetrascrizionefnz(audio, { p, m -> gloprogresso = p; glotestoprogresso = m })
                    if (!gloannullatrascrizione) consegnarisultatofnz(titolo, audio, righe, blocchi, marcatori, file)
                }
            }
            glofilerec = null
            glotrascrizioneincorso = false
        }.start()
    }
}
