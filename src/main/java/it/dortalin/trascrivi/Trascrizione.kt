/*
 * Holds one transcription's mutable state: its segments, a list of strings, Int-keyed float arrays
 * and strings, and boolean flags.
 */
package it.dortalin.trascrivi

/**
 * Only id is fixed after construction; appresi starts as an empty HashMap and vuolepc as false
 * unless given.
 */
class Trascrizione(
    val id: String,
    var titolo: String, var dataora: String,
    var segmenti: MutableList<Segmento>,
    var originali: MutableList<String>,
    var impronte: MutableMap<Int, FloatArray>,
    var audio: String, var txturi: String,
    var imparato: Boolean, var inviatopc: Boolean, var pcfinito: Boolean,
    var appresi: MutableMap<Int, String> = HashMap(),
    var vuolepc: Boolean = false
)
