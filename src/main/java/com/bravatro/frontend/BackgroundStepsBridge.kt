/*
 * Exposes background step counting to Dart through a method channel (permissions, start, stop,
 * snapshot) and an event channel that streams snapshots pushed by BackgroundStepService. The
 * permission call is answered asynchronously: its Result is kept in permissionResult until the
 * host activity forwards the system callback to onPermissionsResult. Start and stop write the
 * service's shared preferences before starting or stopping the service itself. The host must
 * forward permission results and call dispose when it is destroyed, or a pending Dart call is
 * never answered.
 */
package com.bravatro.frontend

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class BackgroundStepsBridge(private val activity: FlutterActivity, engine: FlutterEngine) {
    /**
     * Pending answer for the permissions call. Non-null means a system permission dialog is
     * outstanding.
     */
    private var permissionResult: MethodChannel.Result? = null

    init {
        MethodChannel(engine.dartExecutor.binaryMessenger, "com.bravatro/background_steps_control").setMethodCallHandler { call, result ->
            when (call.method) {
                "permissions" -> {
                    // A second request is rejected rather than overwriting the stored Result,
                    // which would leave the first Dart call unanswered forever.
                    if (permissionResult != null) { result.error("BUSY", "Permission request in progress", null); return@setMethodCallHandler }
                    val permissions = mutableListOf<String>()
                    if (!BackgroundStepService.hasPermission(activity)) permissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not
                    // requested on older systems.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                    // When nothing is missing, the call answers true at once and no dialog is
                    // shown.
                    if (permissions.isEmpty()) { result.success(true); return@setMethodCallHandler }
                    permissionResult = result
                    // The answer is sent later from onPermissionsResult when the system reports
                    // back with PERMISSION_REQUEST.
                    ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), PERMISSION_REQUEST)
                }
                "start" -> {
                    val sensors = activity.getSystemService(SensorManager::class.java)
                    // This is checked before any preference is written, so "enabled" is never set
                    // without the permission.
                    if (!BackgroundStepService.hasPermission(activity)) { result.error("PERMISSION", "Allow physical activity permission to count steps in the background.", null); return@setMethodCallHandler }
                    // One available sensor of the three types is enough. The error is raised only
                    // when all three are missing.
                    if (sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) == null && sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                        result.error("NO_SENSOR", "This phone does not provide motion sensors for step tracking.", null); return@setMethodCallHandler
                    }
                    val prefs = BackgroundStepService.prefs(activity)
                    val current = BackgroundStepService.snapshot(activity)
                    val currentSteps = current["steps"] as Int
                    val seededBaseline = call.argument<Int>("steps")
                    // Dart's count is used only if its date is today. For example, a seed of 1500
                    // dated today against a stored 1200 gives 1500, but a seed dated yesterday
                    // becomes 0 and 1200 is kept.
                    val seededSteps = if (call.argument<String>("date") == BackgroundStepService.today() && seededBaseline != null) seededBaseline else 0
                    val editor = prefs.edit().putBoolean("enabled", true).putString("date", BackgroundStepService.today()).putInt("steps", maxOf(currentSteps, seededSteps))
                    // The read sees the value from before this edit, so "raw" is cleared only when
                    // starting from a disabled state. A repeated start keeps it.
                    if (!prefs.getBoolean("enabled", false)) editor.remove("raw")
                    // commit writes synchronously, so the service sees the new values when it
                    // starts on the next line.
                    editor.commit()
                    // If starting the service throws, "enabled" is reset so the preferences do not
                    // report a running tracker.
                    try { ContextCompat.startForegroundService(activity, Intent(activity, BackgroundStepService::class.java)); result.success(BackgroundStepService.snapshot(activity)) }
                    catch (e: Exception) { prefs.edit().putBoolean("enabled", false).commit(); result.error("START_FAILED", e.message, null) }
                }
                "stop" -> { BackgroundStepService.prefs(activity).edit().putBoolean("enabled", false).remove("raw").commit(); activity.stopService(Intent(activity, BackgroundStepService::class.java)); result.success(BackgroundStepService.snapshot(activity)) }
                "snapshot" -> result.success(BackgroundStepService.snapshot(activity))
                else -> result.notImplemented()
            }
        }
        EventChannel(engine.dartExecutor.binaryMessenger, "com.bravatro/background_steps").setStreamHandler(object : EventChannel.StreamHandler {
            // The listener is installed first, then the current snapshot is sent, so Dart gets a
            // value without waiting for the next step.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) { BackgroundStepService.setListener { events.success(it) }; events.success(BackgroundStepService.snapshot(activity)) }
            override fun onCancel(arguments: Any?) = BackgroundStepService.setListener(null)
        })
    }

    fun onPermissionsResult(requestCode: Int) {
        // Only the activity-recognition state is reported; a denied notification permission still
        // yields true. Other request codes, such as MainActivity's 1001, are ignored.
        if (requestCode == PERMISSION_REQUEST) { permissionResult?.success(BackgroundStepService.hasPermission(activity)); permissionResult = null }
    }

    /**
     * Stops pushing events to a sink whose engine is going away. It also fails any pending
     * permission call so Dart does not wait on it.
     */
    fun dispose() {
        BackgroundStepService.setListener(null)
        permissionResult?.error("CANCELLED", "Activity closed during permission request", null)
        permissionResult = null
    }

    /**
     * This code tells this bridge's permission requests apart from any other request the activity
     * makes.
     */
    private companion object { const val PERMISSION_REQUEST = 4102 }
}
