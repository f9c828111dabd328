package it.dortalin.trascrivi

// nome del progetto
var glonomeprogetto = "DortaLinTrascrivi"
