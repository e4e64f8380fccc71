/*
 * VPN service that drives the tunnel. onStartCommand turns CONNECT and DISCONNECT intents into
 * jobs on a single-lane scope, so connect and teardown never overlap. connect registers a socket
 * protector, builds a config from the node extras, starts the core, establishes the TUN interface
 * and hands its descriptor to the tun2socks step. It then polls traffic counters every second into
 * txBytes and rxBytes. Errors end the foreground state and are reported through a package-scoped
 * broadcast. Other code reaches the live service through the volatile instance.
 */
package com.torlato.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.torlato.app.R
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import renradex.Renradex

/**
 * VPN 服务：CONNECT 时用节点参数启动内核 (Renradex) 和 TUN，DISCONNECT 时停止；
 * 结果通过 com.torlato.app.STATE_CHANGED 广播给应用自身。
 */
class TorlaToService : VpnService() {
    /**
     * Latest uplink and downlink byte counts, written once a second by the stats loop; atomics let
     * other threads read them without a lock.
     */
    val txBytes = AtomicLong(0)
    val rxBytes = AtomicLong(0)

    // One at a time, so a disconnect never runs beside a connect.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Kept so stopCore can close the interface; it is null whenever no tunnel is established.
     */
    private var tun: ParcelFileDescriptor? = null
    private var statsJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // Goes foreground at once, before the slow connect, with a "connecting"
                // notification that connect later replaces under the same id.
                startForeground(NOTIFICATION_ID, notification(R.string.vpn_connecting))
                scope.launch {
                    // Builder and the core throw on what they refuse (e.g. no VPN consent).
                    try {
                        connect(intent)
                    } catch (e: Exception) {
                        // Any exception in connect is handled by tearing down through stopCore,
                        // then broadcasting the message, or the exception's text when it has no
                        // message.
                        stopCore()
                        fail(e.message ?: e.toString())
                    }
                }
            }
            // Queued on the same single-lane scope, so a disconnect sent during a connect waits
            // until that connect returns.
            ACTION_DISCONNECT -> scope.launch { disconnect() }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY
    }

    private fun connect(intent: Intent) {
        // Sockets passed to protect bypass the VPN, so the core's own traffic does not loop back
        // into the tunnel.
        Renradex.setProtector { fd -> protect(fd.toInt()) }
        val config = Renradex.generateConfig(
            intent.getStringExtra("node_server"),
            intent.getIntExtra("node_port", 0).toLong(),
            intent.getStringExtra("node_uuid"),
            intent.getStringExtra("node_public_key"),
            intent.getStringExtra("node_short_id"),
            intent.getStringExtra("node_sni")
        )
        // Counters are reset before each start, so the shown bytes count from this connection.
        Renradex.resetTrafficStats()
        // Core calls return an empty string on success and error text otherwise; any non-empty
        // text ends connect through fail.
        Renradex.startSingBox(config).takeIf { it.isNotEmpty() }?.let { return fail(it) }

        val fd = Builder()
            .setSession(intent.getStringExtra("node_name") ?: getString(R.string.app_name))
            .setMtu(MTU)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName(DNS_SERVER))
            .establish()
        // establish returns null when the app is not prepared for VPN use or consent was revoked.
        if (fd == null) {
            Renradex.stopSingBox()
            return fail("无法建立 VPN 隧道")
        }
        tun = fd
        // The raw descriptor number and SOCKS_ADDRESS are handed over; on error text everything
        // started so far is stopped before reporting.
        Renradex.startTun2Socks(fd.fd.toLong(), SOCKS_ADDRESS).takeIf { it.isNotEmpty() }?.let {
            stopCore()
            return fail(it)
        }

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(R.string.vpn_connected))
        // Also runs on the single-lane scope. connect returns right after this launch, so the loop
        // takes the lane only between its delays and a queued disconnect can still run.
        statsJob = scope.launch {
            while (isActive) {
                txBytes.set(Renradex.queryTrafficUplink())
                rxBytes.set(Renradex.queryTrafficDownlink())
                delay(1000)
            }
        }
        broadcast("connected")
    }

    private fun disconnect() {
        stopCore()
        broadcast("disconnected")
    }

    /**
     * Order: stop polling, then tun2socks, which holds the descriptor, then the core, then close
     * the descriptor, and finally leave foreground and stop the service.
     */
    private fun stopCore() {
        statsJob?.cancel()
        Renradex.stopTun2Socks()
        Renradex.stopSingBox()
        tun?.close()
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Leaves foreground and stops the service but does not stop the core parts itself; callers
     * stop them first where needed.
     */
    private fun fail(message: String) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        broadcast("error", message)
    }

    private fun broadcast(state: String, errorMsg: String? = null) {
        // setPackage limits delivery to this app; error_msg is null except in the error state.
        sendBroadcast(Intent("com.torlato.app.STATE_CHANGED").setPackage(packageName)
            .putExtra("state", state).putExtra("error_msg", errorMsg))
    }

    private fun notification(textRes: Int): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelName = getString(R.string.vpn_notification_channel)
        // Creating a channel that already exists does not duplicate it, so this can run for every
        // notification.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_connected)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(textRes))
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // Cancelling the scope ends the stats loop and any connect or disconnect job still queued.
        scope.cancel()
        instance = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.torlato.app.CONNECT"
        const val ACTION_DISCONNECT = "com.torlato.app.DISCONNECT"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1
        private const val MTU = 9000
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val DNS_SERVER = "172.19.0.2"
        private const val SOCKS_ADDRESS = "127.0.0.1:10808"

        /**
         * Volatile so a read on another thread sees the value set in onCreate or cleared in
         * onDestroy.
         */
        @Volatile
        var instance: TorlaToService? = null
            private set
    }
}
