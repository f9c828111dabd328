/*
 * Holds nome, a Long dimensione, a sha256 string and a list of Fonte.
 */
package it.dortalin.trascrivi

class Modello(val nome: String, val dimensione: Long, val sha256: String, val ufficiali: List<Fonte>)
