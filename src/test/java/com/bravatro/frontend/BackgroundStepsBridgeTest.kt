/*
 * Checks the control and steps channels as the Dart side would use them: the permissions request
 * and its answer, start and stop with their stored effects on the service's preferences, and step
 * events that stop once the listener cancels. Answers land in the lists returned by call and
 * listen, so a pending answer shows as an empty list until the activity answers.
 */
package com.bravatro.frontend

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundStepsBridgeTest {
    @Test fun permissionsAnswerWhenTheActivityGetsItsOwnResult() {
        val activity = launch()
        val dart = activity.messenger
        // The answer stays pending until the activity gets the result for request code 4102.
        val answer = dart.call(CONTROL, "permissions")
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(4102, request.requestCode)
        assertEquals(listOf(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // A second request while one is pending is refused at once with BUSY.
        assertEquals(listOf("error:BUSY"), dart.call(CONTROL, "permissions"))
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        // A result for 1001, the motion channel's request code, must leave this answer pending.
        activity.get().onRequestPermissionsResult(1001, arrayOf(ACTIVITY_RECOGNITION), intArrayOf(0))
        assertTrue(answer.isEmpty())
        activity.get().onRequestPermissionsResult(4102, arrayOf(ACTIVITY_RECOGNITION), intArrayOf(0))
        // Only ACTIVITY_RECOGNITION is granted at this point, yet the answer is true.
        assertEquals(listOf(true), answer)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // With both permissions already held, the call answers at once.
        assertEquals(listOf(true), dart.call(CONTROL, "permissions"))
    }

    @Test fun pendingPermissionsAreCancelledWhenTheActivityCloses() {
        val activity = launch()
        val answer = activity.messenger.call(CONTROL, "permissions")
        activity.destroy()
        assertEquals(listOf("error:CANCELLED"), answer)
    }

    @Test fun startStoresTheDayAndStartsTheService() {
        val dart = launch().messenger
        // Start checks the permission first, then that some motion sensor exists; an accelerometer
        // alone is enough.
        assertEquals(listOf("error:PERMISSION"), dart.call(CONTROL, "start"))
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        assertEquals(listOf("error:NO_SENSOR"), dart.call(CONTROL, "start"))
        addSensor(Sensor.TYPE_ACCELEROMETER)
        val started = dart.call(CONTROL, "start", mapOf("date" to BackgroundStepService.today(), "steps" to 900)).single() as Map<*, *>
        assertEquals(listOf(900, true, BackgroundStepService.today()), listOf(started["steps"], started["enabled"], started["date"]))
        assertEquals(setOf("date", "steps", "enabled", "status", "isWalking", "spm"), started.keys)
        assertEquals(BackgroundStepService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // On the same day the stored 900 wins over the 600 passed in.
        val stored = dart.call(CONTROL, "start", mapOf("date" to BackgroundStepService.today(), "steps" to 600)).single() as Map<*, *>
        assertEquals(900, stored["steps"])
        BackgroundStepService.prefs(app).edit().clear().commit()
        // With cleared preferences, steps seeded for another day are dropped and the total starts
        // at 0.
        val otherDay = dart.call(CONTROL, "start", mapOf("date" to "2000-01-01", "steps" to 600)).single() as Map<*, *>
        assertEquals(0, otherDay["steps"])
    }

    @Test fun stopDisablesForgetsTheBaselineAndStopsTheService() {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        addSensor(Sensor.TYPE_STEP_COUNTER)
        val dart = launch().messenger
        dart.call(CONTROL, "start")
        // A stored raw value plays the counter baseline that stop must forget; getInt then falls
        // back to -1.
        BackgroundStepService.prefs(app).edit().putInt("raw", 5000).commit()
        val stopped = dart.call(CONTROL, "stop").single() as Map<*, *>
        assertEquals(false, stopped["enabled"])
        assertEquals(-1, BackgroundStepService.prefs(app).getInt("raw", -1))
        assertEquals(BackgroundStepService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(listOf(stopped), dart.call(CONTROL, "snapshot"))
    }

    @Test fun stepEventsCarryTheSnapshotUntilCancelled() {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        val detector = addSensor(Sensor.TYPE_STEP_DETECTOR)
        val dart = launch().messenger
        val events = dart.listen(STEPS)
        dart.call(CONTROL, "start")
        Robolectric.buildService(BackgroundStepService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle(1500)
        send(detector, 1f)
        // One detector step sends two events, the count rising before the status turns Walking.
        assertEquals(listOf(0 to "Stationary", 1 to "Stationary", 1 to "Walking"), events.map { (it as Map<*, *>)["steps"] to it["status"] })
        dart.cancel(STEPS, null)
        // 300 ms exceeds the 270 ms detector spacing, so the next step still counts (total 2) but,
        // after cancel, sends no event.
        idle(300)
        send(detector, 1f)
        assertEquals(3, events.size)
        assertEquals(2, snapshot()["steps"])
    }
}
