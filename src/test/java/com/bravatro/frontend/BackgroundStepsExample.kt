/*
 * Walks once through the whole flow and prints each exchange instead of asserting: permission
 * checks and the request, granting both permissions, listening for step events, starting with 100
 * steps seeded for today, four step-counter readings 1.5 s apart, then a snapshot, stop and
 * service teardown.
 */
package com.bravatro.frontend

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part only: Android launches the app and delivers sensors and permission answers,
 * and this class takes the Dart side's place on the channels. Every count and status it prints
 * comes from the app's own classes. Run with `mvn test -Dtest=BackgroundStepsExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundStepsExample {
    /**
     * One class serves as both method result and event sink, since EventSink's success and error
     * match Result's; each printed line carries the label of its call or stream.
     */
    private class Dart(val label: String) : MethodChannel.Result, EventChannel.EventSink {
        override fun success(result: Any?) = println("$label -> $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$label -> error $errorCode: $errorMessage")
        override fun notImplemented() = println("$label -> not implemented")
    }

    @Test fun run() {
        val activity = launch()
        val dart = activity.messenger
        fun call(channel: String, method: String, arguments: Any? = null) = dart.invokeMethod(channel, method, arguments, Dart("$channel $method ${arguments ?: ""}"))

        call("com.bravatro/motion_control", "hasPermissions")
        call("com.bravatro/background_steps_control", "permissions")
        println("Android: the user grants ${shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.joinToString()}")
        val asked = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app).grantPermissions(*asked)
        // 4102 is the request code of the background-steps permission call, so this answers that
        // pending call.
        activity.get().onRequestPermissionsResult(4102, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })

        // Listening before start means every event the service sends afterwards is printed.
        dart.listen("com.bravatro/background_steps", null, Dart("event com.bravatro/background_steps"))
        val counter = addSensor(Sensor.TYPE_STEP_COUNTER)
        call("com.bravatro/background_steps_control", "start", mapOf("date" to BackgroundStepService.today(), "steps" to 100))
        val service = Robolectric.buildService(BackgroundStepService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        println("Android: started ${service.get().javaClass.simpleName}")

        for (reading in listOf(5000f, 5004f, 5010f, 5012f)) {
            idle(1500)
            println("phone: step counter reads $reading")
            send(counter, reading)
        }
        call("com.bravatro/background_steps_control", "snapshot")
        call("com.bravatro/background_steps_control", "stop")
        // Stop only asks Android to stop the service, so the host destroys it here.
        service.destroy()
        println("Android: service destroyed")
    }
}
