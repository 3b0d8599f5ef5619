/*
 * Defines the app's Material 3 theme: two fixed colour schemes built around the brand colours,
 * plus a composable that picks one from an integer appearance setting. The appearance value is
 * first turned into a dark-or-light flag. The chosen scheme and a custom typography are then
 * passed together to MaterialTheme, so every composable inside content reads them from there. The
 * typography is rebuilt on each call of JuanyuTheme.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/* ================================================================
 * 卷语 · 设计系统：Material 3 主题
 * 「书卷」品牌色（灰蓝 / 暖金）+ 中文排版的 Material 3 落地：
 * 衬线标题 + 从容的行高。
 * ================================================================ */

// 「书卷」品牌色：灰蓝 + 暖金
val InkBlue = Color(0xFF354F60)
/**
 * Being public top-level values, these can be used outside the theme. Only the light scheme uses
 * them, as primary, onPrimaryContainer and secondary; the dark scheme has its own lighter tones
 * instead.
 */
val WarmGold = Color(0xFFAF8D52)

// 浅色配色
private val LightColors: ColorScheme = lightColorScheme(
    primary = InkBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE4EBEF),
    onPrimaryContainer = InkBlue,
    secondary = WarmGold,
    background = Color(0xFFF7F6F2),
    onBackground = Color(0xFF242D31),
    surface = Color(0xFFFFFEFA),
    onSurface = Color(0xFF242D31),
    surfaceVariant = Color(0xFFEDEEE9),
    onSurfaceVariant = Color(0xFF777D7D),
    outline = Color(0xFFD8DCD8),
    outlineVariant = Color(0xFFE5E6DF),
)

// 深色配色
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFB2CCDC),
    onPrimary = Color(0xFF233D4C),
    primaryContainer = Color(0xFF2B404B),
    onPrimaryContainer = Color(0xFFD1E3EB),
    secondary = Color(0xFFC7AC79),
    background = Color(0xFF171D20),
    onBackground = Color(0xFFE6E7E2),
    surface = Color(0xFF20282C),
    onSurface = Color(0xFFE6E7E2),
    surfaceVariant = Color(0xFF2C3437),
    onSurfaceVariant = Color(0xFFA1ACAD),
    outline = Color(0xFF435055),
    outlineVariant = Color(0xFF343F43),
)

/** appearance：0 随系统，2 深色，其余为浅色。 */
@Composable
fun JuanyuTheme(appearance: Int, content: @Composable () -> Unit) {
    // Worked case: appearance 1, 3 or -1 all fall to else, give false and select LightColors.
    val dark = when (appearance) {
        2 -> true                                   // 深色
        // Only this branch depends on the device setting; values 2 and the else cases ignore it.
        0 -> isSystemInDarkTheme()                  // 随系统
        else -> false                               // 浅色
    }
    // 标题用衬线字体，正文加大行高。
    val typography = Typography(
        headlineLarge = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, letterSpacing = 1.sp),
        headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
        titleLarge = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp),
        titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 27.sp),
        bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 23.sp),
        labelSmall = TextStyle(fontSize = 11.sp, letterSpacing = 0.5.sp),
    )
    // Shapes are not passed, so they keep MaterialTheme's defaults. Text styles not listed above,
    // such as bodySmall, keep Typography's defaults.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = typography,
        content = content,
    )
}
