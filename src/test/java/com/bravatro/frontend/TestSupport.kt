/*
 * Shared helpers that let the tests stand in for the Dart side and the device: they launch the
 * activity, call and listen on its channels through the stub messenger, add and fire fake sensors,
 * advance the main looper's clock and read the service's stored snapshot.
 */
package com.bravatro.frontend

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

const val CONTROL = "com.bravatro/background_steps_control"
const val STEPS = "com.bravatro/background_steps"

/** What the Dart side receives: answers and events as sent, errors as "error:CODE". */
class Received : MethodChannel.Result, EventChannel.EventSink {
    /**
     * call and listen return this live list, so answers sent later, such as a permission result,
     * still land in it.
     */
    val values = mutableListOf<Any?>()
    override fun success(result: Any?) { values.add(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { values.add("error:$errorCode") }
    override fun notImplemented() { values.add("notImplemented") }
}

val app get() = RuntimeEnvironment.getApplication()

/**
 * setup() runs the activity through create, start and resume, which registers the channels.
 */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

val ActivityController<MainActivity>.messenger: BinaryMessenger get() = get().flutterEngine.dartExecutor.binaryMessenger

fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null) =
    Received().also { invokeMethod(channel, method, arguments, it) }.values

fun BinaryMessenger.listen(channel: String) = Received().also { listen(channel, null, it) }.values

val sensorManager get() = app.getSystemService(SensorManager::class.java)

/**
 * Registers the sensor with the shadow manager so getDefaultSensor finds it.
 */
fun addSensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

fun send(sensor: Sensor, vararg values: Float) =
    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor)

/**
 * Uses the default sensor of that type, so that type must have been added first.
 */
fun send(type: Int, vararg values: Float) = send(sensorManager.getDefaultSensor(type), *values)

/**
 * Advances the main looper clock and runs every task due by then, such as posted delays.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun snapshot() = BackgroundStepService.snapshot(app)
