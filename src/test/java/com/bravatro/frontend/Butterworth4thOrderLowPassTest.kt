/*
 * Checks that the fourth-order low-pass passes a constant unchanged, starts from zero after reset
 * and nearly removes a 12 Hz tone sampled at 50 Hz.
 */
package com.bravatro.frontend

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Butterworth4thOrderLowPassTest {
    @Test fun passesAConstantDampsAFastToneAndResets() {
        val filter = Butterworth4thOrderLowPass()
        repeat(200) { filter.process(1.0) }
        assertEquals(1.0, filter.process(1.0), 1e-6)
        filter.reset()
        assertEquals(0.0, filter.process(0.0), 0.0)
        // 400 samples at 50 Hz is 8 s; only the last 200 are checked, after the filter settles.
        val tone = (0 until 400).map { filter.process(sin(2 * PI * 12.0 * it / 50.0)) }
        assertTrue(tone.drop(200).maxOf { abs(it) } < 0.02)
    }
}
