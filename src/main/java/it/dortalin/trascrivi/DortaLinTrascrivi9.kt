package it.dortalin.trascrivi

import java.io.File

/**
 * PC processing counts as active whenever a pcchiave is configured.
 */
fun pcattivofnz(): Boolean = glocfg.optString("pcchiave", "").isNotEmpty()

/** Cancella l'audio quando non serve piu': gia' imparata e senza elaborazione PC in attesa. */
fun valutacancellazioneaudiofnz(t: Trascrizione) {
    if (t.audio.isEmpty()) return
    // Audio is kept while PC processing is requested but not finished.
    val inRilavorazione = t.vuolepc && !t.pcfinito   // in attesa di PC: audio ancora necessario
    if (t.imparato && !inRilavorazione) {
        fileaudiofnz(t.audio).delete()
        // Clearing the reference and saving stops the stored transcription from pointing at a
        // deleted file.
        t.audio = ""
        salvatrascrizionefnz(t)
        scrivilogfnz("audio", "audio cancellato (non serve piu')", "OK", t.id)
    }
}

/** Passata di controllo audio. Applica le regole e rimuove i file orfani
 *  (non riferiti da alcuna trascrizione, non in registrazione), ma non durante una trascrizione. */
fun controllaaudiofnz() = protettafnz("controlla audio", Unit) {
    glotrascrizioni.forEach { valutacancellazioneaudiofnz(it) }
    val riferiti = glotrascrizioni.map { it.audio }.toSet()
    val wavInCorso = glofilerec?.name
    // listFiles can return null, and then nothing is removed; during a transcription no orphan is
    // removed.
    cartellaappfnz("audio").listFiles()?.forEach { f ->
        if (f.name !in riferiti && f.name != wavInCorso && !glotrascrizioneincorso) f.delete()
    }
}

/** Occupazione totale della cartella audio. */
fun spazioaudiofnz(): Long =
    cartellaappfnz("audio").listFiles()?.sumOf { it.length() } ?: 0L

/** Cancellazione manuale di tutto l'audio.
 *  Rimuove l'audio di TUTTE le trascrizioni e i file audio orfani. Non tocca i testi
 *  ne' la registrazione in corso. */
fun cancellatuttoaudiofnz() = protettafnz("cancella tutto audio", Unit) {
    for (t in glotrascrizioni) {
        if (t.audio.isNotEmpty()) {
            File(cartellaappfnz("audio"), t.audio).delete()
            t.audio = ""
            salvatrascrizionefnz(t)
        }
    }
    // rimuovi eventuali orfani rimasti (es. audio senza trascrizione)
    cartellaappfnz("audio").listFiles()?.forEach { f ->
        if (f.name != glofilerec?.name) f.delete()
    }
    scrivilogfnz("audio", "cancellazione manuale di tutto l'audio")
}
