package it.dortalin.trascrivi

// ordina i segmenti per tempo di inizio
class SegmentoPerInizio : Comparator<Segmento> {

    override fun compare(a: Segmento, b: Segmento): Int {
        // Equal start times compare as 0, so a stable sort keeps their input order.
        return a.inizio.compareTo(b.inizio)
    }
}
