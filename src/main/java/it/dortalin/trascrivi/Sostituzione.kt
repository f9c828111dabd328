package it.dortalin.trascrivi

/**
 * A correction learned from the user: prima becomes dopo; volte counts how often it was taught.
 */
class Sostituzione(val prima: String, var dopo: String, var volte: Int)
