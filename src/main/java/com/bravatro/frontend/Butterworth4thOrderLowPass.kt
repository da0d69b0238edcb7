package com.bravatro.frontend

/**
 * 4th-order (24 dB/oct) Butterworth low-pass via cascade of two bi-quad
 * stages using bilinear transform, with defaults cutoff = 3.2 Hz and
 * sample rate = 50 Hz.
 */
class Butterworth4thOrderLowPass(
    cutoffFrequencyHz: Double = 3.2,
    samplingRateHz: Double = 50.0,
) {
    private val stage1 = BiquadStage()
    private val stage2 = BiquadStage()

    init {
        // Digital angular frequency.
        val wd = 2.0 * Math.PI * cutoffFrequencyHz / samplingRateHz
        val sinWd = Math.sin(wd)
        val cosWd = Math.cos(wd)
        // 4th-order Butterworth = two 2nd-order stages with Q factors:
        //   stage1.Q = 1 / (2 cos(22.5 deg)) = 0.5411
        //   stage2.Q = 1 / (2 cos(67.5 deg)) = 1.3066
        val q1 = 1.0 / (2.0 * Math.cos(Math.PI / 8.0))
        val q2 = 1.0 / (2.0 * Math.cos(3.0 * Math.PI / 8.0))
        setupStage(stage1, cosWd, sinWd, q1)
        setupStage(stage2, cosWd, sinWd, q2)
    }

    /**
     * Low-pass bilinear bi-quad coefficients, divided by a0 so the stage works with a0 = 1. With
     * the defaults, wd ≈ 0.402 rad, cos ≈ 0.920 and sin ≈ 0.391. The cutoff must stay below half
     * the sampling rate.
     */
    private fun setupStage(stage: BiquadStage, cos: Double, sin: Double, q: Double) {
        val alpha = sin / (2.0 * q)
        val b0 = (1.0 - cos) / 2.0
        val b1 = 1.0 - cos
        val b2 = b0
        val a0 = 1.0 + alpha
        stage.b0 = b0 / a0
        stage.b1 = b1 / a0
        stage.b2 = b2 / a0
        stage.a1 = (-2.0 * cos) / a0
        stage.a2 = (1.0 - alpha) / a0
    }

    /**
     * Both stages keep their own state, so the order is fixed per instance, and reset clears both.
     */
    fun process(sample: Double): Double = stage2.process(stage1.process(sample))

    fun reset() { stage1.reset(); stage2.reset() }
}
