/*
 * Fills the send button's row. A small spinner and a gap come before the send icon only while
 * uiState reports that a message is sending, and the icon and label always follow. Because the
 * content reads uiState.value here, it recomposes whenever the sending flag changes.
 */
package com.torlato.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torlato.app.ui.theme.deepBackground
import com.torlato.app.viewmodel.VpnUiState

@Composable
internal fun RowScope.MessageSendButtonContent(uiState: State<VpnUiState>) {
    if (uiState.value.isMessageSending) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = deepBackground,
        )
        // This gap sits inside the branch, so the idle layout has no leading space before the
        // icon.
        Spacer(modifier = Modifier.width(8.dp))
    }
    Icon(
        Icons.Filled.Send,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("发送")
}
