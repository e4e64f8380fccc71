package com.torlato.app.ui.theme

import androidx.compose.ui.graphics.Color

/** 最深背景色 */
val deepBackground = Color(0xFF050810)

/** 基础背景色 */
val baseBackground = Color(0xFF0A0E1A)

/** 卡片背景色 */
val elevatedBackground = Color(0xFF131B2E)

/** 卡片背景 */
val cardBackground = Color(0xFF0F1525)

/** 表面变体 */
val surfaceVariant = Color(0xFF1A2340)

/** 主文字 */
val textPrimary = Color(0xFFE8F1FF)

/** 次要文字 */
val textSecondary = Color(0xFF8FA3BF)

/** 第三级文字（禁用/提示） */
val textTertiary = Color(0xFF5A6B85)

/** 霓虹主色 - 点缀色 */
val neon = Color(0xFF00E5FF)

/** 霓虹暗色 */
val neonDim = Color(0xFF0099AA)

/** 已连接 - 霓虹绿 */
val connectedGreen = Color(0xFF00FF94)

/** 已连接背景 */
val connectedGreenDim = Color(0xFF00AA63)

/** 警告色 */
val warningAmber = Color(0xFFFFB547)

/** 错误/危险 */
val dangerRed = Color(0xFFFF4757)

/**  渐变起点 - 霓虹青 */
val gradientStart = Color(0xFF00E5FF)

/** 渐变终点 - 霓虹蓝 */
val gradientEnd = Color(0xFF0066FF)

/** 连接态渐变起点 - 霓虹绿 */
val connectedGradientStart = Color(0xFF00FF94)

/** 连接态渐变终点 - 绿色 */
val connectedGradientEnd = Color(0xFF00C853)

/** 断开态渐变 - 灰色 */
val disconnectedGray = Color(0xFF3A4560)

/** 连接中渐变 - 蓝色 */
val connectingBlue = Color(0xFF2196F3)

/** 霓虹紫 - 断开操作 */
val neonPurple = Color(0xFFB388FF)
