/*
 * Three constants; Avviso and notice calls take one as their kind.
 */
package it.dortalin.trascrivi

enum class Categoria { ERRORE, AVVISO, INFORMAZIONE }
