/*
 * Wraps one MediaPlayer that is prepared synchronously in the constructor, and pronto records
 * whether that setup succeeded. When pronto is false, the duration, position and playing queries
 * return 0 or false, and the playback commands do nothing. Every MediaPlayer call swallows its
 * exceptions. riproducirangefnz stores the range end in finerangems, and riproducidafnz resets it
 * to -1. Nothing here stops playback at that end, so a caller must compare posizionems with
 * finerange.
 */
package it.dortalin.trascrivi

import android.media.MediaPlayer

/** Riproduzione audio con range A-B (MediaPlayer nativo). */
class ControlloreAudio(percorso: String) {
    private val mp = MediaPlayer()
    private var finerangems = -1
    var pronto = false
        private set

    init {
        try {
            mp.setDataSource(percorso); mp.prepare(); pronto = true
        } catch (_: Exception) {
            pronto = false
        }
    }

    /** Fine del range in corso (ms); -1 = libero. */
    fun finerange(): Int = finerangems
    fun duratams(): Int = if (pronto) try { mp.duration } catch (_: Exception) { 0 } else 0
    fun posizionems(): Int = if (pronto) try { mp.currentPosition } catch (_: Exception) { 0 } else 0
    fun riproducendo(): Boolean = if (pronto) try { mp.isPlaying } catch (_: Exception) { false } else false

    fun riproducirangefnz(dams: Int, ams: Int) {
        if (!pronto) return
        finerangems = ams
        try {
            // Example: with duration 60000, a start of -500 seeks to 0, and 90000 seeks to 60000.
            mp.seekTo(dams.coerceIn(0, duratams()))
            mp.start()
        } catch (_: Exception) {
        }
    }

    fun riproducidafnz(dams: Int) {
        if (!pronto) return
        finerangems = -1
        try {
            mp.seekTo(dams.coerceIn(0, duratams()))
            mp.start()
        } catch (_: Exception) {
        }
    }

    fun pausafnz() {
        if (pronto) try {
            if (mp.isPlaying) mp.pause()
        } catch (_: Exception) {
        }
    }

    fun seekfnz(ms: Int) {
        if (pronto) try { mp.seekTo(ms.coerceIn(0, duratams())) } catch (_: Exception) {}
    }

    fun rilasciafnz() {
        try { mp.release() } catch (_: Exception) {}
    }
}
