/*
 * Defines a light Material 3 color scheme and a set of text styles, then applies both to
 * composable content through MaterialTheme. The three named colors are reused as roles inside the
 * scheme, and every screen wrapped in LyCloudPcTheme reads these values from MaterialTheme.
 */
package com.ly.cloudpc.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The 0xFF alpha byte makes each named color fully opaque; Sakura is the primary role and
 * SakuraSoft its container.
 */
val Sakura = Color(0xFFD96C86)
val SakuraSoft = Color(0xFFFDE7EC)
val Ink = Color(0xFF241A1C)

/**
 * Each onX color is the color for text and icons drawn on role X; any roles not set here keep
 * lightColorScheme defaults.
 */
val LyColors: ColorScheme = lightColorScheme(
  primary = Sakura,
  onPrimary = Color.White,
  primaryContainer = SakuraSoft,
  onPrimaryContainer = Color(0xFF571B2A),
  secondary = Color(0xFF8C6B72),
  onSecondary = Color.White,
  secondaryContainer = Color(0xFFF6E7EA),
  onSecondaryContainer = Color(0xFF3A2429),
  background = Color(0xFFFFF8F9),
  onBackground = Ink,
  surface = Color.White,
  onSurface = Ink,
  surfaceVariant = Color(0xFFFAEFF1),
  onSurfaceVariant = Color(0xFF6E5B60),
  error = Color(0xFFB3261E),
  onError = Color.White,
  errorContainer = Color(0xFFF9DEDC),
  onErrorContainer = Color(0xFF410E0B),
  outline = Color(0xFFE8D5D9),
  outlineVariant = Color(0xFFF0E2E5),
)

/**
 * Only five styles are set and none names a font family, so other Typography slots keep Material 3
 * defaults.
 */
val LyTypography = Typography(
  titleLarge = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 20.sp,
    letterSpacing = 0.2.sp,
  ),
  titleMedium = TextStyle(
    fontWeight = FontWeight.Medium,
    fontSize = 16.sp,
  ),
  bodyMedium = TextStyle(
    fontSize = 14.sp,
    lineHeight = 20.sp,
  ),
  bodySmall = TextStyle(
    fontSize = 12.sp,
    lineHeight = 17.sp,
  ),
  labelSmall = TextStyle(
    fontWeight = FontWeight.Medium,
    fontSize = 11.sp,
  ),
)

@Composable
fun LyCloudPcTheme(content: @Composable () -> Unit) {
  // Content reads colors and text styles from MaterialTheme, so it sees these values only when
  // wrapped in LyCloudPcTheme.
  MaterialTheme(
    colorScheme = LyColors,
    typography = LyTypography,
    content = content,
  )
}
