/*
 * Read-only holder of two strings and one Categoria value.
 */
package it.dortalin.trascrivi

class Avviso(val titolo: String, val messaggio: String, val categoria: Categoria)
