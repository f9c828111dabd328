/*
 * Collects floats in a buffer that doubles when full; risultato copies the first n.
 */
package it.dortalin.trascrivi

/** Accumulo dinamico di campioni. */
class Accumulatore {
    var dati = FloatArray(1 shl 20)
    var n = 0
    fun aggiungi(v: Float) { if (n == dati.size) dati = dati.copyOf(dati.size * 2); dati[n++] = v }
    fun risultato(): FloatArray = dati.copyOf(n)
}
