package it.dortalin.trascrivi

// ========== COLLEGAMENTO AL PC ==========

fun idtelefonofnz(): String = TODO("pc")

fun statopcfnz(): String = glostatopc

fun cercapcfnz() {
    if (!pcattivofnz()) { glostatopc = "PC non abbinato"; glostatopccolore = 2; return }
    TODO("pc")
}

fun avviasincronizzazionefnz() { TODO("pc") }

fun abbinadatokenfnz(token: String, esito: (Boolean, String) -> Unit) { TODO("pc") }

fun abbinafnz(codice: String, esito: (Boolean, String) -> Unit) { TODO("pc") }

fun dimenticapcfnz() { TODO("pc") }
