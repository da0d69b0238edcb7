/*
 * Runs as a foreground Android service that counts daily steps and stores them in shared
 * preferences against a date string. Sensor events arrive in onSensorChanged, which prefers deltas
 * from the hardware step counter and uses the step detector when there is no counter or no counter
 * baseline yet. Otherwise it derives strides from accelerometer peaks, which must form a steady
 * run of six before any are counted. Each committed step and status change is written to
 * preferences and pushed to the companion listener as a snapshot map. A watchdog on the main
 * looper resets the walking state after 2.5 seconds without a step, and onDestroy undoes the
 * registration, wake lock and watchdog set up in onStartCommand.
 */
package com.bravatro.frontend

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.sqrt

class BackgroundStepService : Service(), SensorEventListener {
    companion object {
        /**
         * Held in the companion, so it is shared by all instances; commitSteps, updateTelemetry
         * and the sensor-failure path invoke it with a fresh snapshot.
         */
        private var listener: ((Map<String, Any>) -> Unit)? = null
        fun setListener(listener: ((Map<String, Any>) -> Unit)?) { this.listener = listener }
        fun prefs(context: Context) = context.getSharedPreferences("background_steps", Context.MODE_PRIVATE)
        /**
         * Formats the day in the Asia/Kolkata zone, so the daily rollover follows that zone
         * whatever the device's own zone is.
         */
        fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(Date())
        /**
         * ACTIVITY_RECOGNITION is a runtime permission only from Android Q, so older versions are
         * treated as granted.
         */
        fun hasPermission(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        /**
         * Reports 0 steps when the stored date is not today, so a new day reads as zero until the
         * first commit rewrites the stored date.
         */
        fun snapshot(context: Context): Map<String, Any> {
            val p = prefs(context); val date = today()
            return mapOf(
                "date" to date,
                "steps" to if (p.getString("date", "") == date) p.getInt("steps", 0) else 0,
                "enabled" to p.getBoolean("enabled", false),
                "status" to (p.getString("status", "Stationary") ?: "Stationary"),
                "isWalking" to p.getBoolean("is_walking", false),
                "spm" to p.getFloat("spm", 0f).toDouble()
            )
        }
    }

    private lateinit var sensors: SensorManager
    private var registered = false
    private var hasHardwareStepCounter = false
    private var wakeLock: PowerManager.WakeLock? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Running estimate of the gravity vector; the first accepted sample replaces these starting
     * values.
     */
    private var gx = 0.0
    private var gy = 0.0
    private var gz = 9.80665
    private var gravityInitialized = false
    private val lpf = Butterworth4thOrderLowPass(3.2, 50.0)
    /**
     * Set when the filtered signal rises to minStepThreshold and cleared at the next valley, so
     * each peak yields at most one stride.
     */
    private var peakArmed = false
    private var peakMax = 0.0
    private var lastCandidatePeakTime = 0L
    private var lastStepCommittedTime = 0L
    /**
     * Any step source waits more than 1000 ms after this time before it counts again.
     */
    private var lastViolentMotionTime = 0L
    private var fallbackBoutActive = false

    /**
     * Elapsed-realtime timestamps of strides seen but not yet counted, kept while a fallback bout
     * is being confirmed.
     */
    private val candidateSteps = ArrayDeque<Long>()

    private val minStepThreshold = 0.45
    private val valleyResetThreshold = 0.05
    private val violentMotionCeiling = 4.8
    private val violentRawMagnitudeCeiling = 16.0

    /**
     * Reposts itself every second once started; with lastStepCommittedTime at 0, the first run
     * always clears the queue.
     */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            if (now - lastStepCommittedTime > 2500L) {
                if (prefs(this@BackgroundStepService).getBoolean("is_walking", false)) {
                    updateTelemetry("Stationary", false, 0.0)
                }
                candidateSteps.clear()
                fallbackBoutActive = false
            }
            mainHandler.postDelayed(this, 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() { super.onCreate(); sensors = getSystemService(SENSOR_SERVICE) as SensorManager }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val p = prefs(this)
        // Tracking must be enabled and permitted, otherwise the service stops before it enters the
        // foreground.
        if (!p.getBoolean("enabled", false) || !hasPermission(this)) { stopSelf(); return START_NOT_STICKY }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel("background_steps", "Step tracking", NotificationManager.IMPORTANCE_LOW))
        val launch = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "background_steps") else Notification.Builder(this)).setContentTitle("BravaTro step tracking").setContentText("Step counter active. Tracking your daily walking.").setSmallIcon(android.R.drawable.ic_menu_directions).setContentIntent(launch).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(4101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH) else startForeground(4101, notification)
        
        // The registered flag keeps repeated start commands from registering listeners again and
        // from creating another wake lock and watchdog.
        if (!registered) {
            var ok = false
            val stepCounter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            val stepDetector = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
            val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            
            // Having a step counter makes the accelerometer path stop after its violent-motion
            // check, so accelerometer strides are never counted alongside the counter.
            if (stepCounter != null) { sensors.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL); hasHardwareStepCounter = true; ok = true }
            if (stepDetector != null) { sensors.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_NORMAL); ok = true }
            if (accelerometer != null) { sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI); ok = true }
            
            registered = ok
            // With no motion sensor, tracking is switched off in preferences and the listener gets
            // the snapshot plus an error entry.
            if (!ok) { p.edit().putBoolean("enabled", false).commit(); listener?.invoke(snapshot(this) + mapOf("error" to "Motion sensor could not be started.")); stopSelf(); return START_NOT_STICKY }
            
            // Acquired with no timeout, so it stays held until onDestroy releases it.
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BravaTro:StepTracker")
            wakeLock?.acquire()
            mainHandler.post(watchdogRunnable)
        }
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent) {
        val p = prefs(this)
        if (!p.getBoolean("enabled", false)) return
        
        val now = SystemClock.elapsedRealtime()

        if (event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
            // The step counter gives a cumulative total since boot, so only the change from the
            // stored raw value is counted.
            val raw = event.values[0].toInt()
            val old = p.getInt("raw", -1)
            // Wall clock minus elapsed realtime estimates the boot time; a match within 60 s means
            // the stored raw value is from this boot. Example: stored raw 1200 and new raw 1215 in
            // the same boot commits 15, while raw 30 after a reboot counts nothing and just
            // becomes the new baseline.
            val boot = System.currentTimeMillis() - now
            val sameBoot = Math.abs(boot - p.getLong("boot", 0L)) < 60000L
            if (sameBoot && old in 0..raw) {
                val delta = raw - old
                // Ignore implausible jumps and counts right after violent motion
                if (delta in 1..40 && (now - lastViolentMotionTime) > 1000L) {
                    lastStepCommittedTime = now
                    commitSteps(delta)
                    updateTelemetry("Walking", true, 105.0) // Estimated hardware cadence
                }
            }
            // The baseline advances even when the delta was rejected, so steps dropped above are
            // not counted later.
            p.edit().putInt("raw", raw).putLong("boot", boot).commit()
            return
        }

        if (event.sensor.type == Sensor.TYPE_STEP_DETECTOR) {
            // The detector counts only without a hardware counter or before the counter has stored
            // a baseline, and it needs 270 ms between counted steps.
            if (!hasHardwareStepCounter || p.getInt("raw", -1) < 0) {
                if (now - lastStepCommittedTime >= 270L && (now - lastViolentMotionTime) > 1000L) {
                    lastStepCommittedTime = now
                    commitSteps(1)
                    updateTelemetry("Walking", true, 105.0)
                }
            }
            return
        }

        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

        val x = event.values[0].toDouble()
        val y = event.values[1].toDouble()
        val z = event.values[2].toDouble()
        
        val rawMag = sqrt(x * x + y * y + z * z)
        // NaN or near-zero magnitudes carry no usable direction and are skipped.
        if (rawMag.isNaN() || rawMag < 0.2) return

        if (!gravityInitialized) {
            gx = x
            gy = y
            gz = z
            gravityInitialized = true
        } else {
            // Each new sample adds 4% to the gravity estimate, so brief jolts barely move it.
            gx = gx * 0.96 + x * 0.04
            gy = gy * 0.96 + y * 0.04
            gz = gz * 0.96 + z * 0.04
        }

        val gMag = sqrt(gx * gx + gy * gy + gz * gz)
        if (gMag < 1.0) return

        // Projects the sample onto the gravity direction and subtracts gravity's size, giving
        // acceleration along gravity; a sample equal to the gravity estimate yields 0.
        val linearAcceleration = (x * gx + y * gy + z * gz) / gMag - gMag
        val filteredAccel = lpf.process(linearAcceleration)

        // A raw magnitude above 16 or a filtered value beyond ±4.8 marks violent motion and
        // disarms any peak in progress.
        if (rawMag > violentRawMagnitudeCeiling || abs(filteredAccel) > violentMotionCeiling) {
            lastViolentMotionTime = now
            peakArmed = false
            return
        }

        // Placed after the violent-motion check so the hardware counter path still gets
        // lastViolentMotionTime updates.
        if (hasHardwareStepCounter) return
        if (now - lastViolentMotionTime <= 1000L) return

        if (filteredAccel >= minStepThreshold) {
            if (!peakArmed) {
                peakArmed = true
                peakMax = filteredAccel
            } else if (filteredAccel > peakMax) {
                peakMax = filteredAccel
            }
        }

        // The stride is taken at the valley after a peak. Example: 500 ms since the last candidate
        // gives 60000/500 = 120 spm; gaps under 270 ms are ignored without moving the timer, and
        // gaps over 1400 ms only restart timing.
        if (peakArmed && filteredAccel <= valleyResetThreshold) {
            peakArmed = false
            val diff = now - lastCandidatePeakTime
            
            if (diff in 270L..1400L) {
                lastCandidatePeakTime = now
                val instantSpm = (60000.0 / diff).coerceIn(50.0, 190.0)
                processFallbackStride(now, instantSpm)
                lastStepCommittedTime = now
            } else if (diff > 1400L) {
                lastCandidatePeakTime = now
            }
        }
    }

    /**
     * Before a bout, strides are queued until six evenly spaced ones confirm walking; during a
     * bout, each in-rhythm stride is counted directly.
     */
    private fun processFallbackStride(now: Long, spm: Double) {
        if (fallbackBoutActive) {
            val diff = now - lastStepCommittedTime
            // Compares against the previous commit, because the caller updates
            // lastStepCommittedTime only after this returns.
            if (diff in 270L..1400L) {
                lastStepCommittedTime = now
                commitSteps(1)
                updateTelemetry(if (spm >= 135.0) "Running" else "Walking", true, spm)
            } else {
                fallbackBoutActive = false
                candidateSteps.clear()
                candidateSteps.addLast(now)
                updateTelemetry("Stationary", false, 0.0)
            }
            return
        }

        if (candidateSteps.isNotEmpty()) {
            val lastInQueue = candidateSteps.last()
            // A gap outside 270..1400 ms breaks the sequence, so the old queue is discarded.
            if ((now - lastInQueue) !in 270L..1400L) {
                candidateSteps.clear()
            }
        }

        candidateSteps.addLast(now)
        
        // Six timestamps give five intervals; the bout starts when they differ by at most 300 ms.
        // Example: intervals 480, 500, 520, 510 and 490 differ by 40 and average 500 ms, so 6
        // steps are committed at 120 spm as Walking. A wider spread drops the oldest stride and
        // waits for the next.
        if (candidateSteps.size >= 6) {
            val list = candidateSteps.toList()
            val diffs = mutableListOf<Long>()
            for (i in 1 until list.size) {
                diffs.add(list[i] - list[i - 1])
            }
            if (diffs.isNotEmpty()) {
                val minDiff = diffs.minOrNull() ?: 0L
                val maxDiff = diffs.maxOrNull() ?: 0L
                if (maxDiff - minDiff <= 300L) {
                    fallbackBoutActive = true
                    lastStepCommittedTime = now
                    val avgInterval = diffs.average()
                    commitSteps(candidateSteps.size)
                    val startSpm = (60000.0 / avgInterval)
                    updateTelemetry(if (startSpm >= 135.0) "Running" else "Walking", true, startSpm)
                    candidateSteps.clear()
                } else {
                    candidateSteps.removeFirst()
                }
            }
        }
    }

    /**
     * Starts from zero when the stored date is not today, then writes the new date and total
     * together with a synchronous commit.
     */
    private fun commitSteps(delta: Int) {
        val p = prefs(this)
        val date = today()
        val base = if (p.getString("date", "") == date) p.getInt("steps", 0) else 0
        p.edit().putString("date", date).putInt("steps", base + delta).commit()
        listener?.invoke(snapshot(this))
    }

    /**
     * Stores status, walking flag and cadence for snapshot to read back, then notifies the
     * listener.
     */
    private fun updateTelemetry(status: String, isWalking: Boolean, spm: Double) {
        prefs(this).edit()
            .putString("status", status)
            .putBoolean("is_walking", isWalking)
            .putFloat("spm", spm.toFloat())
            .commit()
        listener?.invoke(snapshot(this))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    
    /**
     * Reverses the setup from onStartCommand and clears registered so a later start registers the
     * sensors again.
     */
    override fun onDestroy() { 
        mainHandler.removeCallbacks(watchdogRunnable)
        sensors.unregisterListener(this)
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        registered = false
        super.onDestroy() 
    }
}
