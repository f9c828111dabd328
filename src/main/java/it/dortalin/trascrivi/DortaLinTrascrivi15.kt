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
            s.testo = if (riga.startsWith(s.utente + ":")) riga.substring(s.utente.length + 1).trim() else riga.trim()
        }
        f.delete()
        scrivitxtfnz(t); salvatrascrizionefnz(t)
        scrivilogfnz("revisione", "proposta del PC accettata", "OK", t.id)
    }
}
