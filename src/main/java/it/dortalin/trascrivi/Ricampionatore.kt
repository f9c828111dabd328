package it.dortalin.trascrivi

import kotlin.math.floor

/**
 * Resamples mono blocks from any rate to 16 kHz by linear interpolation into acc; the position
 * carries over between blocks, so consecutive calls give one continuous signal.
 */
class Ricampionatore(frequenza: Int, private val acc: Accumulatore) {
    private val passo = frequenza / 16000.0
    // Position of the next output sample in the current block; -1 is the last sample of the
    // previous block, kept in ultimo.
    private var pos = 0.0
    private var ultimo = 0f

    fun processa(mono: FloatArray) {
        if (mono.isEmpty()) return
        while (pos < mono.size - 1) {
            val i = floor(pos).toInt()
            val a = if (i < 0) ultimo else mono[i]
            acc.aggiungi(a + (mono[i + 1] - a) * (pos - i).toFloat())
            pos += passo
        }
        pos -= mono.size
        ultimo = mono[mono.size - 1]
    }
}
