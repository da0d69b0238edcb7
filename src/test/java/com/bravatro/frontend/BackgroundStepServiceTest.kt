/*
 * Runs the background step service under Robolectric the way the app does: the control channel
 * starts counting, the service is built from the intent that call sent, and fake sensor events
 * arrive while the main-looper clock moves on. Tests then check the stored snapshot or the event
 * list for counter, detector and accelerometer counting, the watchdog, a day change and teardown.
 */
package com.bravatro.frontend

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.hardware.Sensor.TYPE_ACCELEROMETER
import android.hardware.Sensor.TYPE_STEP_COUNTER
import android.hardware.Sensor.TYPE_STEP_DETECTOR
import android.os.Looper
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class BackgroundStepServiceTest {
    /**
     * Live list that keeps filling with each event sent on the steps channel after counting()
     * subscribes.
     */
    private lateinit var events: List<Any?>

    /** The Dart side listens and starts counting; Android creates the service from the handed-on intent. */
    private fun counting(vararg sensorTypes: Int, beforeCreate: () -> Unit = {}): ServiceController<BackgroundStepService> {
        // Granted and added before start, since the start call otherwise answers PERMISSION or
        // NO_SENSOR.
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        sensorTypes.forEach { addSensor(it) }
        val dart = launch().messenger
        events = dart.listen(STEPS)
        dart.call(CONTROL, "start")
        // Runs after start has passed its checks but before the service exists, so a test can
        // remove a sensor in between.
        beforeCreate()
        return Robolectric.buildService(BackgroundStepService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            .also { idle(1500) }
    }

    private fun steps() = snapshot()["steps"]
    private fun status() = snapshot()["status"]
    /**
     * Readings come one second apart, so counter(5000) then counter(5012) is 12 steps within 1 s.
     */
    private fun counter(reading: Int) { idle(1000); send(TYPE_STEP_COUNTER, reading.toFloat()) }

    /** One sine cycle of vertical acceleration per stride, sampled at 50 Hz. */
    private fun walk(vararg strideMs: Long) {
        // t steps 0, 20, … stride−20 ms, so a 500 ms stride is 25 samples; the vertical axis
        // swings 2 m/s² around standard gravity.
        for (stride in strideMs) for (t in 0 until stride step 20) {
            idle(20)
            send(TYPE_ACCELEROMETER, 0f, 0f, (9.80665 + 2 * sin(2 * PI * t / stride)).toFloat())
        }
    }
    private fun steadyWalk(strides: Int, strideMs: Long) = walk(*LongArray(strides) { strideMs })

    @Test fun startRunsInTheForegroundOnceWithSensorsWakeLockAndWatchdog() {
        val service = counting(TYPE_STEP_COUNTER, TYPE_ACCELEROMETER)
        val shadow = shadowOf(service.get())
        assertEquals(4101, shadow.lastForegroundNotificationId)
        assertEquals("background_steps", shadow.lastForegroundNotification.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(shadow.lastForegroundNotification.contentIntent).savedIntent.component!!.className)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertTrue(shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO)
        service.startCommand(0, 2)
        // A second start command keeps the same wake lock instead of creating another.
        assertTrue(wakeLock === ShadowPowerManager.getLatestWakeLock())
        BackgroundStepService.prefs(app).edit().putBoolean("enabled", false).commit()
        // With enabled cleared in the preferences, the next start command stops the service.
        service.startCommand(0, 3)
        assertTrue(shadow.isStoppedBySelf)
    }

    @Test fun withoutASensorTheServiceTurnsItselfOffAndReports() {
        // The counter is removed after start accepted it, so only the service's own sensor setup
        // fails.
        val service = counting(TYPE_STEP_COUNTER) { shadowOf(sensorManager).removeSensor(sensorManager.getDefaultSensor(TYPE_STEP_COUNTER)) }
        assertEquals("Motion sensor could not be started.", (events.last() as Map<*, *>)["error"])
        assertEquals(false, snapshot()["enabled"])
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun counterCountsTheDeltaFromItsBaseline() {
        counting(TYPE_STEP_COUNTER)
        counter(5000)
        counter(5012)
        assertEquals(listOf(12, "Walking", 105.0), listOf(steps(), status(), snapshot()["spm"]))
    }

    @Test fun counterSkipsJumpsResetsRebootsAndViolentMotion() {
        counting(TYPE_STEP_COUNTER, TYPE_ACCELEROMETER)
        counter(5000)
        // A rise of 41 in one second counts as a jump, 5030 as a drop below the last reading, a
        // changed boot value as a reboot, and a 30 m/s² spike as violent motion; none may add
        // steps, and only the final +1 does.
        counter(5041)
        counter(5030)
        BackgroundStepService.prefs(app).edit().putLong("boot", 0L).commit()
        counter(5035)
        send(TYPE_ACCELEROMETER, 0f, 0f, 30f)
        idle(500)
        send(TYPE_STEP_COUNTER, 5040f)
        assertEquals(0, steps())
        counter(5041)
        assertEquals(1, steps())
    }

    @Test fun detectorCountsOnlyWithoutACounterBaselineAndAtMostEvery270Ms() {
        counting(TYPE_STEP_DETECTOR, TYPE_STEP_COUNTER)
        // Two detector steps 200 ms apart count once, being closer than 270 ms.
        send(TYPE_STEP_DETECTOR, 1f)
        idle(200)
        send(TYPE_STEP_DETECTOR, 1f)
        assertEquals(1, steps())
        // Once a counter reading sets a baseline, detector steps add nothing.
        counter(5000)
        send(TYPE_STEP_DETECTOR, 1f)
        assertEquals(1, steps())
    }

    @Test fun accelerometerCountsASteadyWalkWithoutDroppingToStationary() {
        counting(TYPE_ACCELEROMETER)
        steadyWalk(20, 500)
        // Twenty strides give 19 steps; 500 ms per stride is 60000 / 500 = 120 steps per minute.
        assertEquals(19, steps())
        // Statuses before the first Walking are dropped; from there none may fall back to
        // Stationary.
        val statuses = events.map { (it as Map<*, *>)["status"] }.dropWhile { it != "Walking" }
        assertTrue(statuses.isNotEmpty() && statuses.all { it == "Walking" })
        assertEquals(120.0, snapshot()["spm"] as Double, 1.0)
    }

    @Test fun accelerometerRulesForRunningUnevenStridesViolentMotionAndACounter() {
        counting(TYPE_ACCELEROMETER)
        // 400 ms strides are 60000 / 400 = 150 steps per minute, expected to read as Running.
        steadyWalk(10, 400)
        assertEquals(listOf(9, "Running"), listOf(steps(), status()))
        send(TYPE_ACCELEROMETER, 0f, 0f, 30f)
        // The two strides right after the 30 m/s² spike add nothing.
        steadyWalk(2, 400)
        assertEquals(9, steps())
        idle(3000)
        // Strides alternate in pairs 400, 400, 1000, 1000, …; such uneven steps add nothing.
        walk(*LongArray(16) { if (it / 2 % 2 == 0) 400L else 1000L })
        assertEquals(9, steps())
    }

    @Test fun accelerometerPeaksCountNothingBesideAHardwareCounter() {
        counting(TYPE_ACCELEROMETER, TYPE_STEP_COUNTER)
        steadyWalk(10, 500)
        assertEquals(0, steps())
    }

    @Test fun watchdogSetsStationaryAfterTwoAndAHalfSecondsWithoutSteps() {
        counting(TYPE_STEP_COUNTER)
        counter(5000)
        counter(5001)
        // Walking still holds 2 s after the last step and Stationary shows by 3.5 s, bracketing
        // 2.5 s.
        idle(2000)
        assertEquals("Walking", status())
        idle(1500)
        assertEquals(listOf("Stationary", false), listOf(status(), snapshot()["isWalking"]))
    }

    @Test fun anotherDaysTotalReadsZeroAndCountingStartsAgain() {
        counting(TYPE_STEP_DETECTOR)
        // The stored total belongs to another day, so the snapshot reads 0, not 500, and counting
        // restarts from 0.
        BackgroundStepService.prefs(app).edit().putString("date", "2000-01-01").putInt("steps", 500).commit()
        assertEquals(0, steps())
        send(TYPE_STEP_DETECTOR, 1f)
        assertEquals(1, steps())
    }

    @Test fun destroyRemovesWatchdogSensorsAndWakeLock() {
        val service = counting(TYPE_STEP_COUNTER)
        service.destroy()
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle && shadowOf(Looper.getMainLooper()).nextScheduledTaskTime == Duration.ZERO)
    }
}
