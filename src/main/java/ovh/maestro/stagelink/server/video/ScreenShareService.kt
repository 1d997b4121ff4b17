package ovh.maestro.stagelink.server.video

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ovh.maestro.stagelink.server.R
import ovh.maestro.stagelink.server.net.ServerSession
import ovh.maestro.stagelink.server.net.VideoServer
import ovh.maestro.stagelink.server.security.AutoActivator

/**
 * Service de premier plan (type mediaProjection) du partage d'écran. Démarré avec la réponse du
 * consentement de capture ([start]), il lance ScreenEncoder à la taille et à la densité de l'écran,
 * le VideoServer qui en diffuse les images, et active le service d'accessibilité ; son arrêt
 * ([stop]) arrête les deux et le désactive.
 */
class ScreenShareService : Service() {
    private var projection: MediaProjection? = null
    private var encoder: ScreenEncoder? = null
    private var video: VideoServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (encoder != null || intent == null) return START_NOT_STICKY
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.screen_share_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // Android 14 hands out the projection only to a service already in the foreground.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_screen_share)
                .setContentTitle(getString(R.string.screen_share_notification))
                .setOngoing(true)
                .build(),
        )
        @Suppress("DEPRECATION")
        val consent = intent.getParcelableExtra<Intent>(EXTRA_DATA)
        val projection = consent?.let {
            getSystemService(MediaProjectionManager::class.java)!!
                .getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), it)
        } ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        // Android 14 requires a callback before capture; the projection ending ends the sharing.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stopSelf()
        }, Handler(Looper.getMainLooper()))

        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        ServerSession.init(this)
        val video = VideoServer(ServerSession.pairingStore::tryGetKey).apply { start() }
        val encoder = ScreenEncoder(video::onFormatReady, video::onFrame)
        encoder.start(projection, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
        this.projection = projection
        this.video = video
        this.encoder = encoder
        sharing = true
        AutoActivator.tryEnableAccessibilityService(this)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        encoder?.stop()
        video?.stop()
        projection?.stop()
        encoder = null
        video = null
        projection = null
        sharing = false
        AutoActivator.tryDisableAccessibilityService(this)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "screen_share"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_RESULT_CODE = "resultCode"
        private const val EXTRA_DATA = "data"

        /** Whether sharing runs (Compose state, for the server screen's Start/Stop button). */
        var sharing by mutableStateOf(false)
            private set

        /** Starts sharing with the screen-capture consent's result. */
        fun start(context: Context, resultCode: Int, data: Intent) {
            context.startForegroundService(
                Intent(context, ScreenShareService::class.java)
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenShareService::class.java))
        }
    }
}
