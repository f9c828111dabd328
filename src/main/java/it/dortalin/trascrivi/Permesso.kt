package it.dortalin.trascrivi

import android.content.Context

// Un permesso da richiedere, descritto in modo generico.
class Permesso(
    val id: String,
    val etichetta: String,
    val necessario: Boolean,          // false = opzionale
    val verifica: (Context) -> Int,   // PackageManager.PERMISSION_GRANTED/DENIED
    val nota: (Int) -> String,        // nota sullo stato corrente
    val notafissa: String = "",       // descrizione fissa
)
