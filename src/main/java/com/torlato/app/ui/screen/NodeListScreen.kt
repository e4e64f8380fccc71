/*
 * Shows a node-picker screen driven by the view model's uiState flow, with a top bar for going
 * back, disconnecting and running latency tests. Opening the screen starts a latency test of all
 * nodes, and a pull gesture on the list calls loadNodes until the loading flag drops. Nodes are
 * split into an online section and an offline section. Only online nodes get working connect and
 * latency callbacks. Connecting to a node calls connectToNode and then onBack, so the screen
 * closes without waiting for the connection.
 */
package com.torlato.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlato.app.ui.theme.cardBackground
import com.torlato.app.ui.theme.deepBackground
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.neonPurple
import com.torlato.app.ui.theme.textPrimary
import com.torlato.app.ui.theme.textSecondary
import com.torlato.app.ui.theme.textTertiary
import com.torlato.app.viewmodel.VpnViewModel

/**
 * onBack is called by the back arrow and also right after any connect or switch from an online
 * card, so the caller must handle both as a plain navigation pop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NodeListScreen(
    viewModel: VpnViewModel,
    onBack: () -> Unit
) {
    // Every branch below reads this one snapshot, and each new emission from uiState recomposes
    // the screen with fresh values.
    val uiState by viewModel.uiState.collectAsState()

    // Pull-to-refresh state — a pull reloads the nodes
    val pullRefreshState = rememberPullToRefreshState()
    // Because the key is Unit, this runs once each time the screen enters composition, not on
    // every recomposition, so latencies are re-measured on each visit.
    LaunchedEffect(Unit) {
        viewModel.measureAllLatencies()
    }
    // This effect is in composition only while a refresh is in progress. The constant key makes
    // loadNodes fire once per pull. After isRefreshing turns false the effect leaves composition,
    // so the next pull launches it again.
    if (pullRefreshState.isRefreshing) {
        LaunchedEffect(true) {
            viewModel.loadNodes()
        }
    }
    // Stop the pull-to-refresh spinner when loading completes
    LaunchedEffect(uiState.isLoadingNodes) {
        if (!uiState.isLoadingNodes) {
            pullRefreshState.endRefresh()
        }
    }

    Scaffold(
        containerColor = deepBackground,
        topBar = {
            TopAppBar(
                title = {
                    Text("选择节点", color = textPrimary)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回", tint = textSecondary)
                    }
                },
                actions = {
                    if (uiState.currentNode != null) {
                        AssistChip(
                            onClick = {
                                viewModel.disconnect()
                            },
                            label = { Text("断开连接", color = neonPurple, fontSize = 12.sp) },
                            leadingIcon = {
                                Icon(Icons.Default.LinkOff, contentDescription = null,
                                     tint = neonPurple, modifier = Modifier.size(16.dp))
                            },
                            border = AssistChipDefaults.assistChipBorder(
                                enabled = true,
                                borderColor = neonPurple.copy(alpha = 0.4f)
                            ),
                            colors = AssistChipDefaults.assistChipColors(
                                containerColor = neonPurple.copy(alpha = 0.08f)
                            )
                        )
                    }
                    TextButton(
                        onClick = {
                            viewModel.measureAllLatencies()
                        },
                        enabled = !uiState.isMeasuringLatency
                    ) {
                        Icon(Icons.Default.Speed, contentDescription = null,
                             tint = neon, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            if (uiState.isMeasuringLatency) "测试中..." else "延迟测试",
                            color = neon, fontSize = 13.sp
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = deepBackground,
                    navigationIconContentColor = textSecondary,
                    titleContentColor = textPrimary,
                    actionIconContentColor = neon
                )
            )
        }
    ) { padding ->
        if (uiState.nodes.isEmpty() && !uiState.isLoadingNodes) {
            // The empty state is shown only when the list is empty and nothing is loading. An
            // empty list while loading goes to the else branch, which renders an empty LazyColumn.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("暂无可用节点", color = textTertiary, fontSize = 16.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Retry calls loadNodes directly and does not touch the pull-to-refresh state.
                    OutlinedButton(
                        onClick = { viewModel.loadNodes() },
                        content = { Text("重试", color = neon) }
                    )
                }
            }
        } else {
            // The nested scroll connection lets overscroll from the LazyColumn drive the pull
            // gesture. It exists only in this branch, so pulling is unavailable in the empty
            // state.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .nestedScroll(pullRefreshState.nestedScrollConnection),
                contentAlignment = Alignment.TopStart
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Both lists are rebuilt whenever the LazyColumn content is rebuilt, and each
                    // keeps the order of uiState.nodes. For example, 5 nodes with 3 online give 7
                    // lazy items: a header and 3 cards, then a header and 2 cards.
                    val onlineNodes = uiState.nodes.filter { it.isOnline }
                    val offlineNodes = uiState.nodes.filter { !it.isOnline }

                    if (onlineNodes.isNotEmpty()) {
                        item {
                            OnlineHeader(onlineCount = onlineNodes.size)
                        }
                        // Both sections share one LazyColumn keyed by name, so names must be
                        // unique across all nodes. Compose rejects duplicate keys, even when one
                        // copy is online and the other offline.
                        items(onlineNodes, key = { it.name }) { node ->
                            val isSelected = uiState.currentNode == node.name
                            // The map lookup yields null for a node that has not been measured
                            // yet.
                            val latency = uiState.nodeLatencies[node.name]

                            NodeCard(
                                node = node,
                                isSelected = isSelected,
                                latency = latency,
                                currentNode = uiState.currentNode,
                                isConnected = uiState.isVpnConnected,
                                onConnect = {
                                    viewModel.connectToNode(node.name)
                                    onBack()
                                },
                                onSwitch = {
                                    viewModel.connectToNode(node.name)
                                    onBack()
                                },
                                onMeasureLatency = { viewModel.measureLatency(node) }
                            )
                        }
                    }

                    if (offlineNodes.isNotEmpty()) {
                        item {
                            OfflineHeader(offlineCount = offlineNodes.size)
                        }
                        // Offline cards get a null latency and no current node, are never selected
                        // and are never shown as connected. Their callbacks do nothing, so tapping
                        // them has no effect.
                        items(offlineNodes, key = { it.name }) { node ->
                            NodeCard(
                                node = node,
                                isSelected = false,
                                latency = null,
                                currentNode = null,
                                isConnected = false,
                                onConnect = {},
                                onSwitch = {},
                                onMeasureLatency = {}
                            )
                        }
                    }
                }

                // The container is declared after the list inside the Box, so it is drawn on top
                // of the list at the top center.
                PullToRefreshContainer(
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = cardBackground,
                    contentColor = neon
                )
            }
        }
    }
}
