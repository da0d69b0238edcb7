/*
 * Hosts the Flutter UI and registers its native channels: a permission method channel, an
 * accelerometer event stream, a step-sensor event stream, and the BackgroundStepsBridge. Each
 * stream registers a SensorEventListener in onListen and unregisters it in onCancel. onDestroy
 * also unregisters any listener still held, so sensors stop even if Dart never cancels. Permission
 * callbacks are forwarded to the bridge, which answers only its own request code.
 */
package com.bravatro.frontend

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val PERMISSION_CHANNEL = "com.bravatro/motion_control"
    private val ACCEL_CHANNEL = "com.bravatro/accelerometer"
    private val STEP_CHANNEL = "com.bravatro/native_steps"
    /**
     * Stays null until configureFlutterEngine runs. The safe cast also leaves it null if the
     * service is unavailable, and every stream handler checks for that.
     */
    private var sensorManager: SensorManager? = null
    /**
     * This is non-null only while a Dart listener of the accelerometer stream is active.
     */
    private var accelListener: SensorEventListener? = null
    /**
     * This is non-null only while a Dart listener of the step stream is active, and the same
     * object is registered on both step sensors.
     */
    private var stepListener: SensorEventListener? = null
    private var backgroundSteps: BackgroundStepsBridge? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This lets the bridge complete a permissions call it left pending.
        backgroundSteps?.onPermissionsResult(requestCode)
    }

    /**
     * Dispose runs before super so a pending permission call is failed while the engine is still
     * attached. Sensor listeners still held by a Dart stream are unregistered too.
     */
    override fun onDestroy() {
        backgroundSteps?.dispose()
        accelListener?.let { sensorManager?.unregisterListener(it) }
        stepListener?.let { sensorManager?.unregisterListener(it) }
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        backgroundSteps = BackgroundStepsBridge(this, flutterEngine)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager

        // Permission channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PERMISSION_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestPermissions" -> {
                        // ACTIVITY_RECOGNITION is a runtime permission only from API 29. Below
                        // that it is treated as granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this, arrayOf(
                                    Manifest.permission.ACTIVITY_RECOGNITION,
                                    Manifest.permission.BODY_SENSORS), 1001)
                                // Answers false as soon as the dialog is launched. The user's
                                // choice under code 1001 is not reported back here, so Dart has to
                                // ask hasPermissions again afterwards.
                                result.success(false)
                                return@setMethodCallHandler
                            }
                        }
                        result.success(true)
                    }
                    "hasPermissions" -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            result.success(ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED)
                        } else result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }

        // Accelerometer channel — streams [x, y, z] as a list of doubles
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, ACCEL_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // This local copy lets the compiler smart-cast it after the null check.
                    val sm = sensorManager
                    val accel = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                    // When the sensor is missing, the error goes to the sink and no listener is
                    // registered.
                    if (sm == null || accel == null) {
                        events?.error("NO_SENSOR", "Accelerometer not available", null)
                        return
                    }
                    accelListener = object : SensorEventListener {
                        override fun onSensorChanged(event: SensorEvent?) {
                            if (event == null) return
                            // Android reports acceleration along x, y, z in m/s². The floats are
                            // widened to Double for the Dart list.
                            events?.success(arrayListOf(
                                event.values[0].toDouble(),
                                event.values[1].toDouble(),
                                event.values[2].toDouble(),
                            ))
                        }
                        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
                    }
                    // SENSOR_DELAY_UI asks for a moderate rate, slower than SENSOR_DELAY_FASTEST
                    // used for steps.
                    sm.registerListener(accelListener, accel, SensorManager.SENSOR_DELAY_UI)
                }
                override fun onCancel(arguments: Any?) {
                    accelListener?.let { sensorManager?.unregisterListener(it) }
                    accelListener = null
                }
            })

        // Native step channel — streams STEP_DETECTOR/STEP_COUNTER events
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, STEP_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    val sm = sensorManager
                    val detector = sm?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
                    val counter = sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
                    // Either step sensor alone is enough. The stream errors only when both are
                    // absent.
                    if (detector == null && counter == null) {
                        events?.error("NO_SENSOR", "Native step sensors not available", null)
                        return
                    }
                    stepListener = object : SensorEventListener {
                        override fun onSensorChanged(event: SensorEvent?) {
                            if (event == null) return
                            // The shared listener tells the two sensors apart by their type.
                            when (event.sensor.type) {
                                // The detector fires once per step, so each event carries 1.
                                Sensor.TYPE_STEP_DETECTOR -> events?.success(mapOf("type" to "detector", "steps" to 1))
                                // The counter's value is the running total since the last reboot,
                                // not a delta. Dart has to take differences itself.
                                Sensor.TYPE_STEP_COUNTER -> events?.success(mapOf("type" to "counter", "steps" to event.values[0].toInt()))
                            }
                        }
                        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
                    }
                    try {
                        // Each sensor is registered only if present. SENSOR_DELAY_FASTEST keeps
                        // step events prompt.
                        detector?.let { sm?.registerListener(stepListener, it, SensorManager.SENSOR_DELAY_FASTEST) }
                        counter?.let { sm?.registerListener(stepListener, it, SensorManager.SENSOR_DELAY_FASTEST) }
                    } catch (e: Exception) {
                        // A registration failure is reported on the stream instead of crashing the
                        // handler.
                        events?.error("STEP_SENSOR_ERROR", e.message, null)
                    }
                }
                override fun onCancel(arguments: Any?) {
                    // Unregistering by listener alone removes it from every sensor it was
                    // registered on, so both step sensors stop.
                    stepListener?.let { sensorManager?.unregisterListener(it) }
                    stepListener = null
                }
            })
    }
}
