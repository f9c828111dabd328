// Stand-in for sherpa-onnx (com.k2fsa.sherpa.onnx), whose native libraries and Whisper/pyannote/
// wespeaker models no registry here serves. Only the classes and members the app calls. Like the real
// constructors, each fails when a model file its config names does not exist; everything else is
// computed from the samples (16 kHz mono): voiced regions by short-time energy, a voiceprint of 16
// band amplitudes (unit length), speakers by clustering voiceprints, and a text stating the duration.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

private const val FRAME = 512

private fun richiedi(vararg file: String) {
    for (f in file) require(File(f).isFile) { "Errors found in config: '$f' does not exist" }
}

private fun rms(x: FloatArray, da: Int = 0, a: Int = x.size): Float {
    var s = 0.0
    for (i in da until a) s += x[i] * x[i]
    return if (a > da) sqrt(s / (a - da)).toFloat() else 0f
}

// 16 bands, geometric from 62.5 Hz to 8 kHz (FFT bins 2..256 of a 512-sample frame)
private val bande = IntArray(17).also { e ->
    for (k in 0..16) e[k] = maxOf(if (k > 0) e[k - 1] + 1 else 2, (2 * 128.0.pow(k / 16.0)).roundToInt())
    e[16] = 257
}

/** Band amplitudes summed over Hann-windowed frames, scaled to unit length. */
internal fun impronta(x: FloatArray): FloatArray {
    val v = FloatArray(16)
    val re = DoubleArray(FRAME); val im = DoubleArray(FRAME)
    var p = 0
    while (p + FRAME <= maxOf(x.size, FRAME)) {
        for (i in 0 until FRAME) {
            re[i] = (if (p + i < x.size) x[p + i] else 0f) * (0.5 - 0.5 * cos(2 * PI * i / FRAME)); im[i] = 0.0
        }
        fft(re, im)
        for (b in 0 until 16) for (k in bande[b] until minOf(bande[b + 1], FRAME / 2 + 1))
            v[b] += sqrt(re[k] * re[k] + im[k] * im[k]).toFloat()
        p += FRAME
    }
    val n = sqrt(v.sumOf { (it * it).toDouble() }).toFloat().coerceAtLeast(1e-9f)
    return FloatArray(16) { v[it] / n }
}

private fun fft(re: DoubleArray, im: DoubleArray) {
    val n = re.size
    var j = 0
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
        j = j xor bit
        if (i < j) { re[i] = re[j].also { re[j] = re[i] }; im[i] = im[j].also { im[j] = im[i] } }
    }
    var len = 2
    while (len <= n) {
        val a = -2 * PI / len
        for (i in 0 until n step len) for (k in 0 until len / 2) {
            val c = cos(a * k); val s = sin(a * k)
            val xr = re[i + k + len / 2] * c - im[i + k + len / 2] * s
            val xi = re[i + k + len / 2] * s + im[i + k + len / 2] * c
            re[i + k + len / 2] = re[i + k] - xr; im[i + k + len / 2] = im[i + k] - xi
            re[i + k] += xr; im[i + k] += xi
        }
        len = len shl 1
    }
}

private fun coseno(a: FloatArray, b: FloatArray): Float {
    var s = 0f; var na = 0f; var nb = 0f
    for (i in a.indices) { s += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
    return s / sqrt(na * nb).coerceAtLeast(1e-12f)
}

// ---------- speech recognition ----------
class FeatureConfig(val sampleRate: Int, val featureDim: Int)
class OfflineWhisperModelConfig(val encoder: String, val decoder: String, val language: String, val task: String, val tailPaddings: Int)
class OfflineModelConfig(val whisper: OfflineWhisperModelConfig, val tokens: String, val numThreads: Int, val debug: Boolean, val provider: String, val modelType: String)
class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig, val featConfig: FeatureConfig, val decodingMethod: String)
class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var campioni = FloatArray(0)
    internal var frequenza = 16000
    internal var risultato = OfflineRecognizerResult("")
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { campioni += samples; frequenza = sampleRate }
    fun release() {}
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    init { config.modelConfig.let { richiedi(it.whisper.encoder, it.whisper.decoder, it.tokens) } }
    fun createStream(): OfflineStream = OfflineStream()

    /** No speech model here: the text says how long the voiced audio lasts; silence gives "". */
    fun decode(stream: OfflineStream) {
        val x = stream.campioni
        val s = x.size.toFloat() / stream.frequenza
        stream.risultato = OfflineRecognizerResult(
            if (x.isEmpty() || rms(x) < 1e-3f) "" else "parlato di " + String.format(java.util.Locale.ITALY, "%.1f", s) + " secondi")
    }
    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.risultato
    fun release() {}
}

// ---------- speaker diarization ----------
class OfflineSpeakerSegmentationPyannoteModelConfig(val model: String)
class OfflineSpeakerSegmentationModelConfig(val pyannote: OfflineSpeakerSegmentationPyannoteModelConfig, val numThreads: Int, val debug: Boolean, val provider: String)
class SpeakerEmbeddingExtractorConfig(val model: String, val numThreads: Int, val debug: Boolean, val provider: String)
class FastClusteringConfig(val numClusters: Int, val threshold: Float)
class OfflineSpeakerDiarizationConfig(val segmentation: OfflineSpeakerSegmentationModelConfig, val embedding: SpeakerEmbeddingExtractorConfig, val clustering: FastClusteringConfig, val minDurationOn: Float, val minDurationOff: Float)
class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

class OfflineSpeakerDiarization(val config: OfflineSpeakerDiarizationConfig) {
    init { richiedi(config.segmentation.pyannote.model, config.embedding.model) }

    fun process(samples: FloatArray): Array<OfflineSpeakerDiarizationSegment> {
        // voiced 20 ms frames: above a tenth of the loudest frame and above -60 dBFS
        val passo = 320
        val energie = FloatArray(samples.size / passo) { rms(samples, it * passo, it * passo + passo) }
        val soglia = maxOf(1e-3f, (energie.maxOrNull() ?: 0f) * 0.1f)
        val regioni = mutableListOf<IntArray>()
        for (i in energie.indices) if (energie[i] > soglia) {
            val ultima = regioni.lastOrNull()
            // gaps shorter than minDurationOff are filled
            if (ultima != null && (i - ultima[1]) * passo < config.minDurationOff * 16000) ultima[1] = i + 1
            else regioni += intArrayOf(i, i + 1)
        }
        // regions shorter than minDurationOn are dropped
        regioni.removeAll { (it[1] - it[0]) * passo < config.minDurationOn * 16000 }
        // agglomerative clustering of the voiceprints (centroids), cosine distance below threshold
        val gruppi = regioni.indices.map { mutableListOf(it) }.toMutableList()
        val centri = regioni.map { impronta(samples.copyOfRange(it[0] * passo, it[1] * passo)) }.toMutableList()
        while (gruppi.size > 1) {
            var best = Triple(-1, -1, Float.MAX_VALUE)
            for (a in gruppi.indices) for (b in a + 1 until gruppi.size) {
                val d = 1 - coseno(centri[a], centri[b])
                if (d < best.third) best = Triple(a, b, d)
            }
            val k = config.clustering.numClusters
            if (if (k > 0) gruppi.size <= k else best.third >= config.clustering.threshold) break
            val (a, b) = best
            val na = gruppi[a].size; val nb = gruppi[b].size
            centri[a] = FloatArray(16) { (centri[a][it] * na + centri[b][it] * nb) / (na + nb) }
            gruppi[a] += gruppi.removeAt(b); centri.removeAt(b)
        }
        // speakers numbered in order of first appearance
        val parlante = IntArray(regioni.size)
        gruppi.sortedBy { it.min() }.forEachIndexed { n, g -> g.forEach { parlante[it] = n } }
        return Array(regioni.size) {
            OfflineSpeakerDiarizationSegment(regioni[it][0] * passo / 16000f, regioni[it][1] * passo / 16000f, parlante[it])
        }
    }
    fun release() {}
}

// ---------- speaker embedding ----------
class OnlineStream {
    internal var campioni = FloatArray(0)
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { campioni += samples }
    fun inputFinished() {}
    fun release() {}
}

class SpeakerEmbeddingExtractor(val config: SpeakerEmbeddingExtractorConfig) {
    init { richiedi(config.model) }
    fun createStream(): OnlineStream = OnlineStream()
    /** Ready once half a second of audio has arrived. */
    fun isReady(stream: OnlineStream): Boolean = stream.campioni.size >= 8000
    fun compute(stream: OnlineStream): FloatArray = impronta(stream.campioni)
    fun release() {}
}
