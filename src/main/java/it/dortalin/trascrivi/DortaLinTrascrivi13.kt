package it.dortalin.trascrivi

import android.content.Context
import androidx.compose.runtime.Composable

// ========== MICROFONO ==========

@Composable
fun schermatamicfnz() { TODO("mic") }

fun avviaservizioregfnz(ctx: Context, azione: String) { TODO("mic") }

fun applicamarcatorifnz(segmenti: List<Segmento>, marcatori: List<Float>): List<Segmento> = TODO("mic")

fun proponipacchettolinguafnz(ctx: Context, codice: String) { TODO("mic") }
