package it.dortalin.trascrivi

// riproduce l'intervallo del segmento, convertito da secondi a millisecondi
class RiproduciSegmentoAzione(
    private val audio: ControlloreAudio,
    private val s: Segmento
) : Function0<Unit> {

    override operator fun invoke() {
        // Fractions of a millisecond are truncated, so 1.25 to 3.5 s plays 1250 to 3500 ms.
        audio.riproducirangefnz((s.inizio * 1000).toInt(), (s.fine * 1000).toInt())
    }
}
