package it.dortalin.trascrivi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A known voice: its name, how many voiceprints refined it and the normalized vector. Name and
 * count are Compose state, so the screens follow changes made in place.
 */
class Profilovoce(nome: String, campioni: Int, var vettore: FloatArray) {
    var nome by mutableStateOf(nome)
    var campioni by mutableStateOf(campioni)
}
