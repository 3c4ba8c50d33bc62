/*
 * Asks a default Paint whether the glyph can be drawn and returns the glyph, or the fallback text
 * when it cannot.
 */
package com.ly.cloudpc.util

import android.content.Context
import android.graphics.Paint

/** 按键图标用的符号字形：系统字体画不出来时换成文字标签。 */
object TextFallback {
    @Suppress("UNUSED_PARAMETER")
    fun label(context: Context, glyph: String, fallback: String): String =
        if (Paint().hasGlyph(glyph)) glyph else fallback
}
