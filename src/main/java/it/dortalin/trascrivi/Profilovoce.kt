package it.dortalin.trascrivi

/**
 * A known voice: its name, how many voiceprints refined it and the normalized vector.
 */
class Profilovoce(var nome: String, var campioni: Int, var vettore: FloatArray)
