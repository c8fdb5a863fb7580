package com.evnofen.indore.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps a ride alive while the screen is off.
 *
 * Lifecycle rules:
 *  - Every start returns START_NOT_STICKY.
 *  - Notification actions (end, skip, cool down) are forwarded to the shared controller.
 *  - If the controller is null on a plain start, we call startForeground first (to satisfy
 *    the foreground-service contract) and then stopSelf to wind down cleanly.
 */
class RideForegroundService : Service() {

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var tickerJob: Job? = null
    private var notificationJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /** Cached last-published notification content for change detection. */
    private var lastNotificationText: RideNotificationText? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification actions are handled before the controller check and never call
        // startForeground. A tap after the ride has ended does nothing, except that End still
        // stops the service.
        when (intent?.action) {
            ACTION_END -> {
                controller?.stop()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_SKIP -> {
                controller?.skip()
                return START_NOT_STICKY
            }
            ACTION_COOLDOWN -> {
                controller?.cooldown()
                return START_NOT_STICKY
            }
        }

        // start() uses startForegroundService, which requires startForeground soon after.
        // Promoting before stopSelf meets that requirement even when there is no ride to run.
        if (controller == null) {
            // No live controller. Promote to foreground just so the contract is met,
            // then immediately wind down.
            ensureChannel()
            startForegroundCompat(buildNotification(null))
            stopSelf()
            return START_NOT_STICKY
        }

        startRide()
        return START_NOT_STICKY
    }

    private fun startRide() {
        ensureChannel()
        acquireWakeLock()

        // A null value gives the default title, empty text and only the End action.
        val initialModel = controller?.notification?.value
        startForegroundCompat(buildNotification(initialModel))

        // 1-second ticker that asks the controller to advance the ride.
        startTicker()

        // Watch for content changes and update the notification when text changes.
        observeNotification()
    }

    private fun startTicker() {
        // A repeated start while a ride is running must not launch a second ticker.
        if (tickerJob?.isActive == true) return
        tickerJob = serviceScope.launch {
            while (isActive) {
                // The controller is re-read on every tick. If it becomes null the loop idles until
                // onDestroy cancels it.
                controller?.requestTick()
                // The delay follows the call, so the period is one second plus the time
                // requestTick takes.
                delay(TICK_INTERVAL_MS)
            }
        }
    }

    private fun observeNotification() {
        // A repeated start must not add a second collector posting duplicate updates.
        if (notificationJob?.isActive == true) return
        notificationJob = serviceScope.launch {
            // If there is no controller there is nothing to observe; the coroutine just completes.
            controller?.notification?.collect { model ->
                if (model == null) return@collect
                val newText = RideNotificationContent.build(model)
                // Only update the notification when the text actually changes
                if (newText == lastNotificationText) return@collect
                lastNotificationText = newText
                val mgr = notificationManager()
                // Reusing NOTIF_ID replaces the foreground notification in place instead of adding
                // a second one.
                mgr.notify(NOTIF_ID, buildNotification(model))
            }
        }
    }

    private fun buildNotification(model: RideNotificationModel?): Notification {
        val text = model?.let { RideNotificationContent.build(it) }

        val builder = NotificationCompat.Builder(this, RideNotificationContent.CHANNEL_ID)
            .setContentTitle(text?.title ?: RideNotificationContent.DEFAULT_TITLE)
            .setContentText(text?.text ?: "")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setSilent(true)           // no vibration / sound
            .setOnlyAlertOnce(true)    // avoids alerting on text updates
            .setPriority(NotificationCompat.PRIORITY_LOW)

        if (model?.showSkip == true) {
            builder.addAction(0, RideNotificationContent.ACTION_SKIP_LABEL, action(ACTION_SKIP))
        }
        if (model?.showCooldown == true) {
            builder.addAction(0, RideNotificationContent.ACTION_COOLDOWN_LABEL, action(ACTION_COOLDOWN))
        }
        builder.addAction(0, RideNotificationContent.ACTION_END_LABEL, action(ACTION_END))

        return builder.build()
    }

    private fun action(actionId: String): PendingIntent {
        val intent = Intent(this, RideForegroundService::class.java).setAction(actionId)
        // FLAG_IMMUTABLE is required for API 31+ targets. FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent for the same action.
        return PendingIntent.getService(
            this,
            actionId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Promote to foreground. On API 29+ we declare the `connectedDevice` foregroundServiceType.
     * Below API 29 the 3-arg overload is unavailable.
     */
    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, notification)
        }
    }

    private fun ensureChannel() {
        // Re-creating an existing channel keeps the user's importance and sound settings, so this
        // can run on every start.
        val channel = NotificationChannel(
            RideNotificationContent.CHANNEL_ID,
            RideNotificationContent.CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        notificationManager().createNotificationChannel(channel)
    }

    /**
     * Acquire a partial WakeLock so CPU stays alive when the screen is off.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            // Not reference counted, so one release frees the lock however many times it was
            // acquired.
            setReferenceCounted(false)
            // The timeout releases the lock on its own if onDestroy never runs.
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun notificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun onDestroy() {
        tickerJob?.cancel()
        notificationJob?.cancel()
        // Cancelling the SupervisorJob also stops any other child launched in serviceScope.
        serviceScope.coroutineContext[Job]?.cancel()
        // The lock may already have lapsed after its timeout; the isHeld check skips release then.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_END: String = "com.evnofen.indore.ride.END"
        const val ACTION_SKIP: String = "com.evnofen.indore.ride.SKIP"
        const val ACTION_COOLDOWN: String = "com.evnofen.indore.ride.COOLDOWN"
        /**
         * Shared by startForeground and notify so that updates land on the same notification.
         */
        const val NOTIF_ID: Int = 1001
        const val TICK_INTERVAL_MS: Long = 1_000L
        private const val WAKE_LOCK_TAG = "indore:ride"
        // WakeLock timeout — 6-hour safety ceiling. Released normally in onDestroy;
        // this guard prevents a leaked lock from draining battery indefinitely.
        private const val WAKE_LOCK_TIMEOUT_MS = 6 * 60 * 60 * 1000L // 6 hours

        /** Shared controller instance driving the current ride. */
        @Volatile
        var controller: RideSessionController? = null

        fun start(context: Context) {
            val intent = Intent(context, RideForegroundService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, RideForegroundService::class.java)
            // This reaches onDestroy, which cancels the jobs and frees the lock, but it never
            // calls controller.stop().
            context.stopService(intent)
        }
    }
}
