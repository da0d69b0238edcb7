/*
 * Checks the five platform channels the activity sets up when launched: motion permission checks
 * and requests, raw accelerometer and native step streams, and the background-steps control and
 * event channels. Each stream test also checks that cancelling, or destroying the activity, leaves
 * no sensor listener registered.
 */
package com.bravatro.frontend

import android.Manifest
import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startRegistersAllFiveChannels() {
        val dart = launch().messenger
        assertEquals(listOf(false), dart.call("com.bravatro/motion_control", "hasPermissions"))
        // No sensor is added here, so both sensor streams answer NO_SENSOR, while the steps
        // channel sends one snapshot on listen with enabled false.
        assertEquals(listOf("error:NO_SENSOR"), dart.listen("com.bravatro/accelerometer"))
        assertEquals(listOf("error:NO_SENSOR"), dart.listen("com.bravatro/native_steps"))
        assertEquals(listOf("notImplemented"), dart.call(CONTROL, "other"))
        assertEquals(false, (dart.listen(STEPS).single() as Map<*, *>)["enabled"])
    }

    @Test fun motionControlAsksForPermissionsAndAnswersFromTheGrant() {
        val activity = launch()
        val dart = activity.messenger
        // The request answers false at once from the current grant rather than waiting for the
        // user; asking again after the grant reads true.
        assertEquals(listOf(false), dart.call("com.bravatro/motion_control", "requestPermissions"))
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BODY_SENSORS), request.requestedPermissions.toList())
        // ACTIVITY_RECOGNITION alone is enough for true; BODY_SENSORS is requested but not needed.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertEquals(listOf(true), dart.call("com.bravatro/motion_control", "requestPermissions"))
        assertEquals(listOf(true), dart.call("com.bravatro/motion_control", "hasPermissions"))
        assertEquals(listOf("notImplemented"), dart.call("com.bravatro/motion_control", "other"))
    }

    @Test fun accelerometerStreamsEachEventUntilCancelled() {
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        val dart = launch().messenger
        val events = dart.listen("com.bravatro/accelerometer")
        send(accelerometer, 1f, 2f, 3f)
        // Float values arrive as doubles, in a list of three.
        assertEquals(listOf(listOf(1.0, 2.0, 3.0)), events)
        dart.cancel("com.bravatro/accelerometer", null)
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }

    @Test fun nativeStepsStreamsDetectorAndCounterEventsUntilCancelled() {
        val detector = addSensor(Sensor.TYPE_STEP_DETECTOR)
        val counter = addSensor(Sensor.TYPE_STEP_COUNTER)
        val dart = launch().messenger
        val events = dart.listen("com.bravatro/native_steps")
        send(detector, 1f)
        send(counter, 4200f)
        // Detector events carry 1 and counter events the raw reading, each tagged by type.
        assertEquals(listOf(mapOf("type" to "detector", "steps" to 1), mapOf("type" to "counter", "steps" to 4200)), events)
        dart.cancel("com.bravatro/native_steps", null)
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }

    @Test fun destroyUnregistersBothSensorStreams() {
        addSensor(Sensor.TYPE_ACCELEROMETER)
        addSensor(Sensor.TYPE_STEP_DETECTOR)
        val activity = launch()
        activity.messenger.listen("com.bravatro/accelerometer")
        activity.messenger.listen("com.bravatro/native_steps")
        // Both streams are left listening, so destroy alone has to unregister them.
        activity.destroy()
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }
}
