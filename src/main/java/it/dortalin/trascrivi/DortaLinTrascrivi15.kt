package it.dortalin.trascrivi

import java.io.File

// ========== PROPOSTA DEL PC ==========

/** Testo migliorato preparato dal PC per la trascrizione t (una riga per segmento). */
fun fileproposta(t: Trascrizione): File = File(cartellaappfnz("dati/proposte"), "${t.id}.txt")

/** Applica la proposta: riga i -> segmento i, ogni riga come la scrive testotxtfnz ("Nome: testo"). */
fun accettapropostafnz(t: Trascrizione) {
    protettafnz("accetta proposta", Unit) {
        val f = fileproposta(t)
        if (!f.exists()) return@protettafnz
        val righe = f.readText().trimStart('\uFEFF').split(Regex("\r?\n")).filter { it.isNotBlank() }
        righe.zip(t.segmenti).forEach { (riga, s) ->
            // The name is the one the speaker had when the text was sent: whatever it is, it goes.
            s.testo = riga.substringAfter(": ").trim()
        }
        f.delete()
        scrivitxtfnz(t); salvatrascrizionefnz(t)
        scrivilogfnz("revisione", "proposta del PC accettata", "OK", t.id)
    }
}
