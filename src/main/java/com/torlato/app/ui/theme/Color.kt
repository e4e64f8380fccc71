package com.torlato.app.ui.theme

import androidx.compose.ui.graphics.Color

/** 最深背景色 */
val DeepBackground = Color(0xFF050810)

/** 基础背景色 */
val BaseBackground = Color(0xFF0A0E1A)

/** 卡片背景色 */
val ElevatedBackground = Color(0xFF131B2E)

/** 卡片背景 */
val CardBackground = Color(0xFF0F1525)

/** 表面变体 */
val SurfaceVariant = Color(0xFF1A2340)

/** 主文字 */
val TextPrimary = Color(0xFFE8F1FF)

/** 次要文字 */
val TextSecondary = Color(0xFF8FA3BF)

/** 第三级文字（禁用/提示） */
val TextTertiary = Color(0xFF5A6B85)

/** 霓虹主色 - 点缀色 */
val Neon = Color(0xFF00E5FF)

/** 霓虹暗色 */
val NeonDim = Color(0xFF0099AA)

/** 已连接 - 霓虹绿 */
val ConnectedGreen = Color(0xFF00FF94)

/** 已连接背景 */
val ConnectedGreenDim = Color(0xFF00AA63)

/** 警告色 */
val WarningAmber = Color(0xFFFFB547)

/** 错误/危险 */
val DangerRed = Color(0xFFFF4757)

/**  渐变起点 - 霓虹青 */
val GradientStart = Color(0xFF00E5FF)

/** 渐变终点 - 霓虹蓝 */
val GradientEnd = Color(0xFF0066FF)

/** 连接态渐变起点 - 霓虹绿 */
val ConnectedGradientStart = Color(0xFF00FF94)

/** 连接态渐变终点 - 绿色 */
val ConnectedGradientEnd = Color(0xFF00C853)

/** 断开态渐变 - 灰色 */
val DisconnectedGray = Color(0xFF3A4560)

/** 连接中渐变 - 蓝色 */
val ConnectingBlue = Color(0xFF2196F3)
