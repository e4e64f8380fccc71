package com.torlato.app.ui.theme

import androidx.compose.ui.graphics.Color

// Lower-case names that the screens import, each the same colour as its capitalised twin in
// Color.kt (a file of their own: the same file would give both the same JVM getter)
val deepBackground = DeepBackground
val cardBackground = CardBackground
val elevatedBackground = ElevatedBackground
val surfaceVariant = SurfaceVariant
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textTertiary = TextTertiary
val neon = Neon
val connectedGreen = ConnectedGreen
val connectedGradientStart = ConnectedGradientStart
val connectedGradientEnd = ConnectedGradientEnd
val connectingBlue = ConnectingBlue
val disconnectedGray = DisconnectedGray
val dangerRed = DangerRed

/** 霓虹紫 - 断开操作 */
val neonPurple = Color(0xFFB388FF)
