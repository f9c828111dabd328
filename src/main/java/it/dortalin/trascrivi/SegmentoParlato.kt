package it.dortalin.trascrivi

/**
 * A voiced region found by speaker separation: start and end in seconds, speaker index.
 */
class SegmentoParlato(val inizio: Float, val fine: Float, val parlante: Int)
