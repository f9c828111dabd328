package it.dortalin.trascrivi

/**
 * What a dialog button does, which picks its colour.
 */
enum class Ruolo { CONFERMA, ANNULLA, DISTRUTTIVO, SECONDARIO }
