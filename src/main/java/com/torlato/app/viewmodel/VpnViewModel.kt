/*
 * Keeps all screen state in one immutable VpnUiState that every method changes by copying it and
 * assigning the copy back to the StateFlow. Connecting and disconnecting only send intents to
 * TorlaToService and set a transitional state. The final CONNECTED or DISCONNECTED state comes
 * back through a broadcast receiver that init registers and onCleared unregisters. On connect,
 * that receiver starts a one-second timer that reads the service's byte counters. On disconnect,
 * it can start a reconnect that selectNode queued. Nodes, user info, announcements, messages and
 * account deletion go through the repository or API client in viewModelScope, and each connection
 * outcome is reported back without waiting for the result.
 */
package com.torlato.app.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torlato.app.TorlaToApp
import com.torlato.app.data.DeviceReporter
import com.torlato.app.data.api.ApiClient
import com.torlato.app.data.model.NodeInfo
import com.torlato.app.data.repository.VpnRepository
import com.torlato.app.service.TorlaToService
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenManager = TorlaToApp.instance.tokenManager
    /**
     * The API client is public because DeviceReporter gets it too; the repository below wraps the
     * same instance.
     */
    val api = ApiClient.getInstance(tokenManager)
    private val repository = VpnRepository(api)

    /**
     * Updates read _uiState.value, copy it and assign it back; viewModelScope and the receiver
     * both run on the main thread, so these steps do not interleave.
     */
    private val _uiState = MutableStateFlow(VpnUiState())
    val uiState: StateFlow<VpnUiState> = _uiState.asStateFlow()

    private var timerJob: Job? = null
    /**
     * Set in connectVpn and read when the result broadcast arrives. For example, a start at 10000
     * ms and a connected broadcast at 12500 ms report a duration of 2500 ms.
     */
    private var connectStartTime: Long = 0

    /**
     * Only the state broadcast changes the state to CONNECTED or DISCONNECTED; connectVpn and
     * disconnectVpn set only CONNECTING or DISCONNECTING.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.torlato.app.STATE_CHANGED" -> {
                    // Any other state value, or no value, leaves the UI state unchanged.
                    when (intent.getStringExtra("state")) {
                        "connected" -> {
                            val duration = System.currentTimeMillis() - connectStartTime
                            _uiState.value = _uiState.value.copy(
                                vpnState = VpnState.CONNECTED
                            )
                            // Must run after vpnState becomes CONNECTED, because the timer loop
                            // exits as soon as it sees any other state.
                            startTimer()
                            // The report uses whichever node is selected when the broadcast
                            // arrives.
                            reportConnectionResult("success", "", duration)
                        }
                        "disconnected" -> {
                            timerJob?.cancel()
                            _uiState.value = _uiState.value.copy(
                                vpnState = VpnState.DISCONNECTED,
                                txBytes = 0,
                                rxBytes = 0,
                                connectedSeconds = 0
                            )
                            // 如果是切换节点触发的断开，自动重连新节点
                            if (pendingReconnect) {
                                // The flag is cleared before launching, so a second disconnected
                                // broadcast does not start a second reconnect.
                                pendingReconnect = false
                                viewModelScope.launch {
                                    // 短暂延迟确保服务完全停止
                                    delay(300)
                                    // Connects to the node that selectNode already stored as
                                    // selected.
                                    connectVpn()
                                }
                            }
                        }
                        "error" -> {
                            timerJob?.cancel()
                            val msg = intent.getStringExtra("error_msg") ?: "Connection failed"
                            val duration = System.currentTimeMillis() - connectStartTime
                            _uiState.value = _uiState.value.copy(
                                vpnState = VpnState.DISCONNECTED,
                                txBytes = 0,
                                rxBytes = 0,
                                connectedSeconds = 0,
                                errorMsg = msg
                            )
                            // Unlike the disconnected branch, this branch does not check
                            // pendingReconnect.
                            reportConnectionResult("failed", msg, duration)
                        }
                    }
                }
            }
        }
    }

    /**
     * Set only by selectNode and consumed only by the disconnected branch of stateReceiver.
     */
    private var pendingReconnect = false

    init {
        // The receiver is registered before anything else runs, so no state broadcast is missed
        // once a connect is sent.
        registerReceiver()
        loadNodes()
        loadUserInfo()
        loadAnnouncements()
        startDeviceReporting()
    }

    /**
     * 启动设备状态上报
     */
    private fun startDeviceReporting() {
        val app = getApplication<TorlaToApp>()
        // The lambda gives DeviceReporter the node name only while the state is CONNECTED; in
        // every other state it gives null.
        DeviceReporter.startReporting(app, viewModelScope, api) {
            // 提供当前连接的节点名
            val state = _uiState.value
            if (state.vpnState == VpnState.CONNECTED) state.selectedNode?.name else null
        }
    }

    private fun registerReceiver() {
        // The action string must match the one checked in onReceive.
        val filter = IntentFilter("com.torlato.app.STATE_CHANGED")
        // API 33+ 指定 RECEIVER_NOT_EXPORTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication<TorlaToApp>().registerReceiver(
                stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            getApplication<TorlaToApp>().registerReceiver(stateReceiver, filter)
        }
    }

    /**
     * 恢复上次选中的节点（根据 name 在节点列表中查找）
     */
    private fun restoreSelectedNode(loadedNodes: List<NodeInfo>) {
        // If no name was saved, or the saved name is not in the new list, the current selection is
        // left as it is.
        val savedName = tokenManager.getSelectedNode() ?: return
        val saved = loadedNodes.find { it.name == savedName }
        if (saved != null) {
            _uiState.value = _uiState.value.copy(selectedNode = saved)
        }
    }

    /**
     * isLoadingNodes stays true until the repository call either succeeds or fails.
     */
    fun loadNodes() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingNodes = true)
            repository.getNodes()
                .onSuccess { nodes ->
                    _uiState.value = _uiState.value.copy(nodes = nodes, isLoadingNodes = false)
                    // 恢复上次选中的节点
                    restoreSelectedNode(nodes)
                    // 如果还没选中节点，默认选第一个在线的
                    if (_uiState.value.selectedNode == null) {
                        // Used only when nothing was restored. For example, with nodes [A offline,
                        // B online] and no saved name, B is selected and saved.
                        val firstOnline = nodes.firstOrNull { it.isOnline }
                        if (firstOnline != null) {
                            _uiState.value = _uiState.value.copy(selectedNode = firstOnline)
                            tokenManager.saveSelectedNode(firstOnline.name)
                        }
                    }
                }
                .onFailure {
                    // errorMsg may become null if the exception has no message.
                    _uiState.value = _uiState.value.copy(
                        isLoadingNodes = false,
                        errorMsg = it.message
                    )
                }
        }
    }

    fun loadUserInfo() {
        viewModelScope.launch {
            // A failure leaves userInfo unchanged and shows no error.
            repository.getUserInfo().onSuccess { info ->
                _uiState.value = _uiState.value.copy(userInfo = info)
            }
        }
    }

    /**
     * 选中指定节点。
     * 如果当前 VPN 已连接，自动断开并用新节点重连。
     */
    fun selectNode(node: NodeInfo) {
        // CONNECTING counts as connected, so switching nodes during a connect attempt also queues
        // a reconnect.
        val wasConnected = _uiState.value.vpnState == VpnState.CONNECTED ||
                           _uiState.value.vpnState == VpnState.CONNECTING
        _uiState.value = _uiState.value.copy(selectedNode = node)
        tokenManager.saveSelectedNode(node.name)

        if (wasConnected) {
            // The flag must be set before disconnecting, so the disconnected broadcast finds it
            // and reconnects to the new node.
            pendingReconnect = true
            disconnectVpn()
        }
    }

    fun toggleVpn() {
        // DISCONNECTING and CONNECTING are ignored, so repeated taps do not send duplicate
        // intents.
        when (_uiState.value.vpnState) {
            VpnState.DISCONNECTED -> connectVpn()
            VpnState.CONNECTED -> disconnectVpn()
            else -> { /* 连接中/断开中，忽略 */ }
        }
    }

    /** 连接到指定节点：已连接时由 selectNode 切换，未连接时直接连接 */
    fun connectToNode(name: String) {
        val node = _uiState.value.nodes.find { it.name == name } ?: return
        val wasDisconnected = _uiState.value.vpnState == VpnState.DISCONNECTED
        selectNode(node)
        if (wasDisconnected) connectVpn()
    }

    fun disconnect() = disconnectVpn()

    private fun connectVpn() {
        val context = getApplication<TorlaToApp>()
        val node = _uiState.value.selectedNode

        // Without a selected node the state stays DISCONNECTED and only an error message is shown.
        if (node == null) {
            _uiState.value = _uiState.value.copy(errorMsg = "请先选择一个节点")
            return
        }

        connectStartTime = System.currentTimeMillis()
        _uiState.value = _uiState.value.copy(vpnState = VpnState.CONNECTING)

        // The service gets the node only through these extras, so the keys and the action must
        // match what it reads.
        val intent = Intent(context, TorlaToService::class.java).apply {
            action = "com.torlato.app.CONNECT"
            putExtra("node_name", node.name)
            putExtra("node_server", node.server)
            putExtra("node_port", node.port)
            putExtra("node_uuid", node.uuid)
            putExtra("node_public_key", node.publicKey)
            putExtra("node_short_id", node.shortId)
            putExtra("node_sni", node.sni)
        }
        // A service started with startForegroundService must call startForeground soon after it
        // starts, or Android stops it.
        context.startForegroundService(intent)
    }

    private fun disconnectVpn() {
        val context = getApplication<TorlaToApp>()
        // The state stays DISCONNECTING until the disconnected or error broadcast arrives.
        _uiState.value = _uiState.value.copy(vpnState = VpnState.DISCONNECTING)

        val intent = Intent(context, TorlaToService::class.java).apply {
            action = "com.torlato.app.DISCONNECT"
        }
        context.startService(intent)
    }

    private fun startTimer() {
        // Any earlier loop is cancelled first, so only one counter loop runs at a time.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive && _uiState.value.vpnState == VpnState.CONNECTED) {
                // The delay comes first, so the first tick happens one second after connecting.
                // connectedSeconds counts ticks rather than reading the clock.
                delay(1000)
                // 从服务实例获取流量统计
                val service = TorlaToService.instance
                // If no service instance exists, both counters show 0.
                val tx = service?.txBytes?.get() ?: 0L
                val rx = service?.rxBytes?.get() ?: 0L

                _uiState.value = _uiState.value.copy(
                    txBytes = tx,
                    rxBytes = rx,
                    connectedSeconds = _uiState.value.connectedSeconds + 1
                )
            }
        }
    }

    // ==================== 公告 & 留言 ====================

    /** 加载公告列表 */
    fun loadAnnouncements() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.getAnnouncements() }
                // The state changes only if the HTTP call succeeded, a data body exists and the
                // body's code is 2xx; otherwise the old list stays and exceptions are ignored.
                if (response.isSuccessful && response.body()?.data != null && response.body()!!.code in 200..299) {
                    _uiState.value = _uiState.value.copy(
                        announcements = response.body()!!.data!!.announcements
                    )
                }
            } catch (_: Exception) {
                // 静默失败
            }
        }
    }

    /** 加载留言列表 */
    fun loadMessages() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.getMessages() }
                // Uses the same success check as announcements, but stores data directly as the
                // message list.
                if (response.isSuccessful && response.body()?.data != null && response.body()!!.code in 200..299) {
                    _uiState.value = _uiState.value.copy(
                        messages = response.body()!!.data
                    )
                }
            } catch (_: Exception) {
                // 静默失败
            }
        }
    }

    /** 发送留言 */
    fun sendMessage(content: String) {
        // Blank input returns at once, so isMessageSending is never set.
        if (content.isBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isMessageSending = true)
            try {
                val response = withContext(Dispatchers.IO) {
                    api.sendMessage(mapOf("content" to content))
                }
                if (response.isSuccessful) {
                    // messageSent stays true until clearMessageSent is called; the list is then
                    // reloaded by a separate launch.
                    _uiState.value = _uiState.value.copy(messageSent = true, isMessageSending = false)
                    loadMessages() // 刷新列表
                } else {
                    response.errorBody()?.string()
                    // HTTP 429 gets its own message; every other failed status gets the generic
                    // one.
                    _uiState.value = _uiState.value.copy(isMessageSending = false,
                        errorMsg = if (response.code() == 429) "每小时最多发送5条留言" else "发送失败")
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isMessageSending = false, errorMsg = "网络错误: ${e.message}")
            }
        }
    }

    /** 清除注销成功标记（回到登录页后） */
    fun clearAccountDeleted() {
        _uiState.value = _uiState.value.copy(accountDeleted = false)
    }

    /** 清除留言发送成功标记 */
    fun clearMessageSent() {
        // The UI calls this after it has acted on messageSent, so the same success is not handled
        // twice.
        _uiState.value = _uiState.value.copy(messageSent = false)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMsg = null)
    }

    // ==================== 节点延迟测量 ====================

    /**
     * 测量所有节点的延迟（ping）。
     * 使用 Socket Connect 测量 TCP 连接时间作为延迟参考。
     */
    fun measureAllLatencies() {
        // Nodes are measured one after another, so each unreachable node can add up to five
        // seconds, and the list is published only once at the end.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isMeasuringLatency = true)
            val nodes = _uiState.value.nodes
            val updated = nodes.map { node ->
                val latency = withContext(Dispatchers.IO) {
                    measureNodeLatency(node)
                }
                // A failed node gets a latency of -1.
                node.copy(latency = latency.toInt())
            }
            _uiState.value = _uiState.value.copy(nodes = updated, isMeasuringLatency = false)
        }
    }

    /** 测量单个节点的延迟 */
    fun measureLatency(node: NodeInfo) {
        viewModelScope.launch {
            val latency = withContext(Dispatchers.IO) { measureNodeLatency(node) }.toInt()
            _uiState.value = _uiState.value.copy(
                nodes = _uiState.value.nodes.map { if (it.name == node.name) it.copy(latency = latency) else it }
            )
        }
    }

    /** 测量单个节点的 TCP 连接延迟 */
    private fun measureNodeLatency(node: NodeInfo): Long {
        // Only the connect call is timed; for example, a connect that takes 42 ms returns 42. Any
        // exception, including the 5000 ms timeout, returns -1.
        return try {
            val start = System.currentTimeMillis()
            val socket = Socket()
            socket.connect(InetSocketAddress(node.server, node.port), 5000)
            val latency = System.currentTimeMillis() - start
            socket.close()
            latency
        } catch (_: Exception) {
            -1L // 连接失败 = 不可达
        }
    }

    // ==================== 连接日志上报 ====================

    /** 上报连接结果到后端（fire-and-forget） */
    private fun reportConnectionResult(result: String, errorMsg: String, durationMs: Long) {
        // Nothing is reported when no node is selected. The node is captured before launching, so
        // a later selection does not change the report.
        val node = _uiState.value.selectedNode ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.reportConnectionLog(
                        mapOf(
                            "node_name" to node.name,
                            "node_server" to node.server,
                            "result" to result,
                            "error_msg" to errorMsg,
                            "duration_ms" to durationMs
                        )
                    )
                }
            } catch (_: Exception) {
                // 日志上报失败不影响用户体验
            }
        }
    }

    // ==================== 账号注销 ====================

    /** 注销账号 */
    fun deleteAccount() {
        // Tokens are cleared only after the server confirms; then accountDeleted tells the UI to
        // react.
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    api.deleteAccount()
                }
                if (response.isSuccessful) {
                    tokenManager.clear()
                    _uiState.value = _uiState.value.copy(accountDeleted = true)
                } else {
                    _uiState.value = _uiState.value.copy(errorMsg = "注销失败，请稍后重试")
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(errorMsg = "网络错误: ${e.message}")
            }
        }
    }

    /**
     * Hours are not capped at 24. For example, 3725 gives 01:02:05 and 360000 gives 100:00:00.
     */
    fun formatDuration(seconds: Long): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    /**
     * Stops the timer, the device reporting and the receiver, but sends no disconnect intent, so
     * the VPN service keeps its own state.
     */
    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        DeviceReporter.stopReporting()
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // ignored here.
            getApplication<TorlaToApp>().unregisterReceiver(stateReceiver)
        } catch (_: Exception) {}
    }
}
