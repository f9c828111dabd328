/*
 * Read-only holder of two strings, canale and destinazione.
 */
package it.dortalin.trascrivi

class Candidato(val canale: String, val destinazione: String)
