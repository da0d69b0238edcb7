/*
 * A single second-order section: process returns b0·x plus state z1, then updates z1 and z2 from
 * the input and output.
 */
package com.bravatro.frontend

/** One Direct-Form-II-transposed bi-quad stage. */
class BiquadStage(var b0: Double = 0.0, var b1: Double = 0.0, var b2: Double = 0.0,
    var a1: Double = 0.0, var a2: Double = 0.0) {
    var z1 = 0.0; var z2 = 0.0
    fun process(x: Double): Double { val y = b0 * x + z1; z1 = b1 * x - a1 * y + z2; z2 = b2 * x - a2 * y; return y }
    fun reset() { z1 = 0.0; z2 = 0.0 }
}
