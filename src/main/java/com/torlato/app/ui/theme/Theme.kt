/*
 * Builds the app's Material 3 theme, which is always dark. It combines a fixed dark color scheme,
 * mapped from the palette in Color.kt, with the Typography defined alongside it. On a real device
 * it also paints the system status and navigation bars in deepBackground after each successful
 * composition. Screen content must be wrapped in TorlaToTheme for MaterialTheme lookups to resolve
 * to these values.
 */
package com.torlato.app.ui.theme

import android.app.Activity

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Maps the neon palette onto Material roles; any role not listed here keeps the darkColorScheme
 * default.
 */
private val DarkColorScheme = darkColorScheme(
    // 主色调：霓虹青蓝
    primary = neon,
    onPrimary = deepBackground,
    primaryContainer = neonDim,
    onPrimaryContainer = textPrimary,

    // 次要色：已连接状态色
    secondary = connectedGreen,
    onSecondary = deepBackground,
    secondaryContainer = connectedGreenDim,
    onSecondaryContainer = textPrimary,

    // 第三级：警告
    tertiary = warningAmber,
    onTertiary = deepBackground,

    // 背景
    background = deepBackground,
    onBackground = textPrimary,
    surface = baseBackground,
    onSurface = textPrimary,

    // 表面变体
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = textSecondary,

    // 错误
    error = dangerRed,
    onError = textPrimary,

    // 边框
    outline = textTertiary,
    outlineVariant = disconnectedGray
)

@Composable
fun TorlaToTheme(content: @Composable () -> Unit) {
    // 始终使用深色模式
    val colorScheme = DarkColorScheme

    // 状态栏颜色跟随深色背景
    val view = LocalView.current
    // Edit mode means a layout preview, where the view's context may not be an Activity, so the
    // window work is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar colors are reapplied
        // each time instead of just once.
        SideEffect {
            // The cast requires the composition to be hosted directly in an Activity; any other
            // context type throws ClassCastException.
            val window = (view.context as Activity).window
            window.statusBarColor = deepBackground.toArgb()
            window.navigationBarColor = deepBackground.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // Setting these to false gives light bar icons, which stay readable on the dark
                // deepBackground bars.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }

    // Inside content, MaterialTheme.colorScheme and MaterialTheme.typography return the scheme and
    // type scale passed here.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
