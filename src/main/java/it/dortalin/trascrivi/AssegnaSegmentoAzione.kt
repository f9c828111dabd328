/*
 * Passes the stored speaker id and the segment's current proposed name to the assign callback.
 */
package it.dortalin.trascrivi

class AssegnaSegmentoAzione(
    private val eseguiassegna: (Int, String) -> Unit,
    private val id: Int,
    private val s: Segmento
) : Function0<Unit> {

    override operator fun invoke() {
        eseguiassegna(id, s.proposto)
    }
}
