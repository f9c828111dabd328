// Stand-in for sherpa-onnx (com.k2fsa.sherpa.onnx): placeholder, filled by the file-transcription issue.
package com.k2fsa.sherpa.onnx

class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)
class OfflineWhisperModelConfig(val encoder: String = "", val decoder: String = "", val language: String = "", val task: String = "transcribe", val tailPaddings: Int = 1000)
class OfflineModelConfig(val whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(), val tokens: String = "", val numThreads: Int = 1, val debug: Boolean = false, val provider: String = "cpu", val modelType: String = "")
class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig = OfflineModelConfig(), val featConfig: FeatureConfig = FeatureConfig(), val decodingMethod: String = "greedy_search")
class OfflineRecognizerResult(val text: String)
class OfflineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { TODO("revisione") }
    fun release() {}
}
class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    fun createStream(): OfflineStream = TODO("revisione")
    fun decode(stream: OfflineStream) { TODO("revisione") }
    fun getResult(stream: OfflineStream): OfflineRecognizerResult = TODO("revisione")
    fun release() {}
}
class OfflineSpeakerSegmentationPyannoteModelConfig(val model: String = "")
class OfflineSpeakerSegmentationModelConfig(val pyannote: OfflineSpeakerSegmentationPyannoteModelConfig = OfflineSpeakerSegmentationPyannoteModelConfig(), val numThreads: Int = 1, val debug: Boolean = false, val provider: String = "cpu")
class SpeakerEmbeddingExtractorConfig(val model: String = "", val numThreads: Int = 1, val debug: Boolean = false, val provider: String = "cpu")
class FastClusteringConfig(val numClusters: Int = -1, val threshold: Float = 0.5f)
class OfflineSpeakerDiarizationConfig(val segmentation: OfflineSpeakerSegmentationModelConfig, val embedding: SpeakerEmbeddingExtractorConfig, val clustering: FastClusteringConfig, val minDurationOn: Float = 0.2f, val minDurationOff: Float = 0.5f)
class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)
class OfflineSpeakerDiarization(val config: OfflineSpeakerDiarizationConfig) {
    fun process(samples: FloatArray): Array<OfflineSpeakerDiarizationSegment> = TODO("revisione")
    fun release() {}
}
class OnlineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { TODO("revisione") }
    fun inputFinished() {}
    fun release() {}
}
class SpeakerEmbeddingExtractor(val config: SpeakerEmbeddingExtractorConfig) {
    fun createStream(): OnlineStream = TODO("revisione")
    fun isReady(stream: OnlineStream): Boolean = TODO("revisione")
    fun compute(stream: OnlineStream): FloatArray = TODO("revisione")
    fun release() {}
}
