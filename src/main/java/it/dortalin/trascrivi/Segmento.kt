package it.dortalin.trascrivi

/**
 * One speaker turn: times in seconds, the name shown, the text and the speaker's id in its
 * transcription; proposto is a name offered for review, sicurezza the voice match score.
 */
class Segmento(
    val inizio: Float, var fine: Float,
    var utente: String, var testo: String, val parlanteid: Int,
    var proposto: String = "", var sicurezza: Float = 0f
)
