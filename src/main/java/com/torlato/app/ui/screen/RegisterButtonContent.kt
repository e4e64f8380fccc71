/*
 * Fills the register button's row with either a progress spinner or the label text, depending on
 * the loading flag. The caller owns both the flag and the button around this content.
 */
package com.torlato.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torlato.app.ui.theme.deepBackground

// 注册按钮内容：加载中显示进度圈，否则显示文字
@Composable
internal fun RowScope.RegisterButtonContent(isLoading: Boolean) {
    // Only one child is emitted, so the spinner replaces the label instead of sitting beside it.
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = deepBackground,
            strokeWidth = 2.dp
        )
    } else {
        // The two spaces between the characters widen the gap in the label.
        Text(
            text = "注  册",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
