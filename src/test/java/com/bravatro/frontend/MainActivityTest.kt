package com.bravatro.frontend

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startRegistersAllFiveChannels() {
        val dart = launch().messenger
        assertEquals(listOf(false), dart.call("com.bravatro/motion_control", "hasPermissions"))
        assertEquals(listOf("error:NO_SENSOR"), dart.listen("com.bravatro/accelerometer"))
        assertEquals(listOf("error:NO_SENSOR"), dart.listen("com.bravatro/native_steps"))
        assertEquals(listOf("notImplemented"), dart.call("com.bravatro/background_steps_control", "other"))
        assertEquals(false, (dart.listen("com.bravatro/background_steps").single() as Map<*, *>)["enabled"])
    }
}
