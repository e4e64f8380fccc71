/*
 * Shows an update prompt as a modal dialog built entirely from the UpdateState it is given, and
 * holds no state of its own. The caller owns the download and must recompose with a new state as
 * it moves on; the dialog only reports user intent through onDownload and onDismiss. Wording
 * switches between a hot patch and a full version based on the update type. The bottom section
 * shows exactly one of five mutually exclusive views: patch ready, downloading, download complete,
 * error, or the initial prompt.
 */
package com.torlato.app.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.torlato.app.ui.theme.cardBackground
import com.torlato.app.ui.theme.connectedGreen
import com.torlato.app.ui.theme.deepBackground
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.textPrimary
import com.torlato.app.ui.theme.textSecondary
import com.torlato.app.ui.theme.textTertiary
import com.torlato.app.update.UpdateState

/**
 * Takes the state plus two callbacks. onDownload starts or retries the download, and onDismiss
 * closes the dialog.
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    // When there is no update info, nothing is drawn at all, so the caller can keep this
    // composable in the tree unconditionally.
    val updateInfo = state.updateInfo ?: return
    // This is an exact, case-sensitive match, so any other type value, including null or "Patch",
    // falls back to the full-version wording and flow.
    val isPatch = updateInfo.type == "patch"

    // Tapping outside the dialog or pressing back is ignored while a forced update is shown or a
    // download is running. Otherwise it calls onDismiss, for example when forceUpdate is false and
    // downloading is false.
    Dialog(onDismissRequest = { if (!updateInfo.forceUpdate && !state.downloading) onDismiss() }) {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = cardBackground)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (isPatch) "发现新补丁" else "发现新版本",
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "v${updateInfo.latestVersion}",
                    color = neon,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                if (isPatch) {
                    Text(
                        text = "热补丁 · 重启App生效",
                        color = textTertiary,
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Turns the two-character sequence backslash-n into a real line break, so a
                // changelog of "fix A\nfix B" with a literal backslash renders on two lines.
                Text(
                    text = updateInfo.changelog.replace("\\n", "\n"),
                    color = textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(20.dp))

                // Branch order sets priority when several flags are true at once. patchReady wins
                // over downloading, which wins over downloadComplete, then error. For example, if
                // downloading and error are both set, the progress bar is shown and the error is
                // hidden.
                if (state.patchReady) {
                    Text(
                        text = "✅ 补丁已下载，重启App生效",
                        color = connectedGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.height(12.dp))
                    // In the patch-ready state this button is the only explicit way to close, and
                    // it calls onDismiss even when forceUpdate is true.
                    TextButton(onClick = onDismiss) {
                        Text("知道了", color = neon, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else if (state.downloading) {
                    LinearProgressIndicator(
                        progress = { state.progress / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp),
                        color = neon,
                        trackColor = deepBackground
                    )
                    Spacer(Modifier.height(8.dp))
                    val statusText = if (isPatch) "下载补丁中 ${state.progress}%" else "下载中 ${state.progress}%"
                    Text(
                        text = statusText,
                        color = textTertiary,
                        fontSize = 13.sp
                    )
                } else if (state.downloadComplete) {
                    // This branch has no button. It only leaves through a later state change or
                    // through onDismissRequest when the update is not forced.
                    Text(
                        text = "下载完成，正在安装...",
                        color = connectedGreen,
                        fontSize = 14.sp
                    )
                } else if (state.error != null) {
                    Text(
                        text = state.error,
                        color = textPrimary,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry reuses onDownload, so the caller must clear or overwrite error when a
                    // new attempt starts, or this branch keeps showing.
                    Button(
                        onClick = onDownload,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = neon,
                            contentColor = deepBackground
                        )
                    ) {
                        Text("重试", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    Button(
                        onClick = onDownload,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = neon,
                            contentColor = deepBackground
                        )
                    ) {
                        Text(
                            if (isPatch) "下载补丁" else "立即更新",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // For forced updates the "later" option is left out. Together with the blocked
                    // dismiss request above, download is then the only action offered.
                    if (!updateInfo.forceUpdate) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(onClick = onDismiss) {
                            Text("稍后再说", color = textTertiary, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}
