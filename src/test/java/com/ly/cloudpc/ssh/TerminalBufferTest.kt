package com.ly.cloudpc.ssh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class TerminalBufferTest {
    @Test
    fun rendersPtyOutput() {
        val t = TerminalBuffer()
        val v0 = t.version
        // OSC window title, colours, CRLF, a sequence split across two reads.
        t.feed("\u001b]0;me@box: ~\u0007\u001b[01;32mme@box\u001b[00m:~$ ls\r\nA\tB\r\n\u001b[")
        t.feed("1;34mdir\u001b[0m\r\n")
        // Backspace echo (\b \b), a carriage-return overwrite and an erase to end of line.
        t.feed("$ lsx\b \b\r\nprogress 10%\rprogress 9\u001b[K\r\n")
        assertEquals(listOf("me@box:~$ ls", "A       B", "dir", "$ ls ", "progress 9"), t.snapshot())
        assertNotEquals(v0, t.version)

        val v1 = t.version
        t.feed("$ ")
        t.notice("会话已结束。")
        assertEquals(listOf("$ ", "会话已结束。"), t.snapshot().takeLast(2))
        assertNotEquals(v1, t.version)

        val v2 = t.version
        t.clear()
        assertEquals(emptyList<String>(), t.snapshot())
        assertNotEquals(v2, t.version)
    }

    @Test
    fun keepsOnlyTheLastLines() {
        val t = TerminalBuffer(maxLines = 3)
        t.feed((1..10).joinToString("\r\n"))
        assertEquals(listOf("8", "9", "10"), t.snapshot())
    }
}
