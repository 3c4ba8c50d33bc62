package com.ly.cloudpc.ssh

/**
 * 交互终端的屏幕文本：吃 xterm pty 的输出，处理 \r、\n、退格和制表符，丢掉转义序列
 * （只把“清到行尾”落到文本上），最多保留 [maxLines] 行。读写可在不同线程。
 */
class TerminalBuffer(private val maxLines: Int = 1000) {
    private val lines = ArrayList<StringBuilder>().apply { add(StringBuilder()) }
    private var col = 0
    private var esc = Esc.None
    private var csi = StringBuilder()

    /** 每次内容变化都加一。 */
    @Volatile
    var version = 0L
        private set

    @Synchronized
    fun feed(text: String) {
        if (text.isEmpty()) return
        for (c in text) {
            when (esc) {
                Esc.None -> plain(c)
                Esc.Start -> esc = when (c) {
                    '[' -> { csi.setLength(0); Esc.Csi }
                    ']', 'P', '_', '^' -> Esc.Str
                    '(', ')', '*', '+', '#', '%' -> Esc.OneMore
                    else -> Esc.None
                }
                Esc.Csi -> if (c in '\u0040'..'\u007e') {
                    esc = Esc.None
                    if (c == 'K') eraseInLine(csi.toString())
                } else csi.append(c)
                Esc.Str -> when (c) {
                    '\u0007' -> esc = Esc.None
                    '\u001b' -> esc = Esc.StrEsc
                    else -> Unit
                }
                Esc.StrEsc -> esc = if (c == '\\') Esc.None else Esc.Str
                Esc.OneMore -> esc = Esc.None
            }
        }
        version++
    }

    /** 另起一行写一句提示（如会话结束）。 */
    @Synchronized
    fun notice(line: String) {
        if (current().isNotEmpty()) newLine()
        current().append(line)
        newLine()
        version++
    }

    @Synchronized
    fun clear() {
        lines.clear()
        lines.add(StringBuilder())
        col = 0
        esc = Esc.None
        version++
    }

    /** 当前内容；末尾的空行不算。 */
    @Synchronized
    fun snapshot(): List<String> {
        val out = lines.map { it.toString() }
        return if (out.last().isEmpty()) out.dropLast(1) else out
    }

    private fun plain(c: Char) {
        when (c) {
            '\u001b' -> esc = Esc.Start
            '\r' -> col = 0
            '\n' -> newLine()
            '\b' -> if (col > 0) col--
            '\t' -> repeat(8 - col % 8) { put(' ') }
            else -> if (c >= ' ' && c != '\u007f') put(c)
        }
    }

    private fun put(c: Char) {
        val line = current()
        while (line.length < col) line.append(' ')
        if (col < line.length) line.setCharAt(col, c) else line.append(c)
        col++
    }

    /** CSI K：0/空 清到行尾，1 清到行首，2 整行。 */
    private fun eraseInLine(param: String) {
        val line = current()
        when (param) {
            "", "0" -> if (col < line.length) line.setLength(col)
            "1" -> for (i in 0 until minOf(col + 1, line.length)) line.setCharAt(i, ' ')
            "2" -> line.setLength(0)
        }
    }

    private fun newLine() {
        lines.add(StringBuilder())
        col = 0
        while (lines.size > maxLines) lines.removeAt(0)
    }

    private fun current(): StringBuilder = lines.last()

    private enum class Esc { None, Start, Csi, Str, StrEsc, OneMore }
}
