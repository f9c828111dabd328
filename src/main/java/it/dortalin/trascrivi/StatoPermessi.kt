package it.dortalin.trascrivi

/**
 * Result of a permission check: every Permesso granted, and whether a required one is missing.
 */
class StatoPermessi(val tuttoverde: Boolean, val mancanecessario: Boolean, val mancanti: List<Permesso>)
