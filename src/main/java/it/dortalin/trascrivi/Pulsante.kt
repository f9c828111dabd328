package it.dortalin.trascrivi

/**
 * A dialog button: its label, its Ruolo and the action run on tap.
 */
class Pulsante(val testo: String, val ruolo: Ruolo, val azione: () -> Unit)
