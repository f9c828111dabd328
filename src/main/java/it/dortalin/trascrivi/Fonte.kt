/*
 * Holds a String-producing function and a membro string with a default.
 */
package it.dortalin.trascrivi

class Fonte(val urlfnz: () -> String, val membro: String = "")
