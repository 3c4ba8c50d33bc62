/*
 * Runs SshSampler.LINUX_SCRIPT through the local bash and checks SysSnapshot.parse against what
 * uname, df and /proc/net/dev report on the same machine, so the first test needs a Linux host.
 * The second test takes the script's cpu.model line alone and points it at a temporary cpuinfo
 * file. The third feeds hand-written key=value text to check fallbacks and the skipping of bad
 * rows.
 */
package com.ly.cloudpc.ssh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SysSnapshotTest {
    /**
     * Stdout is read to the end before waitFor. Stderr is not merged, so error text never reaches
     * the parser.
     */
    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(false).start()
        return p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }

    @Test
    fun parsesTheLinuxScriptRunHere() {
        val s = SysSnapshot.parse(run("bash", "-c", SshSampler.LINUX_SCRIPT))!!
        assertEquals("linux", s.os)
        assertEquals(run("uname", "-n").trim(), s.hostname)
        // At least, not equal: the JVM's processor count can be lower than the machine's when the
        // process is limited to fewer CPUs.
        assertTrue(s.cpuCores!! >= Runtime.getRuntime().availableProcessors())
        assertNotNull(s.cpuPercent)
        assertNotNull(s.load1)
        assertTrue(s.uptimeSec!! > 0)
        assertTrue(s.memTotalKb!! > 0)
        assertTrue(s.memUsedPercent!! in 0.0..100.0)
        // df rows whose device is a path, as the script keeps them, each parsed from "mount|total|used|pct".
        val devices = run("df", "-P", "-k").lines().drop(1).count { it.substringBefore(' ').contains('/') }
        assertEquals(devices, s.disks.size)
        s.disks.forEach { assertTrue(it.mount.startsWith("/") && it.totalKb > 0) }
        // drop(2) skips the two header lines of /proc/net/dev, and loopback is left out just as
        // the script leaves it out. Both lists are sorted, so their order does not matter.
        val ifaces = run("cat", "/proc/net/dev").lines().drop(2).map { it.substringBefore(':').trim() }
            .filter { it.isNotEmpty() && it != "lo" }
        assertEquals(ifaces.sorted(), s.nets.map { it.iface }.sorted())
    }

    @Test
    fun cpuModelIsReadFromATabbedCpuinfoLine() {
        val cpuinfo = java.io.File.createTempFile("cpuinfo", "").apply {
            deleteOnExit()
            writeText("processor\t: 0\nvendor_id\t: AuthenticAMD\nmodel name\t: AMD EPYC\n")
        }
        // Exactly one script line may mention cpu.model=, or single throws. The file path is
        // swapped so that line reads the temporary file.
        val line = SshSampler.LINUX_SCRIPT.lines().single { "cpu.model=" in it }.replace("/proc/cpuinfo", cpuinfo.path)
        // The os line that the full script would print is prepended to the line's output before
        // parsing.
        assertEquals("AMD EPYC", SysSnapshot.parse("os=linux\n" + run("bash", "-c", line))!!.cpuModel)
    }

    @Test
    fun fallsBackAndSkipsBadValues() {
        // Windows-style line ends, no MemAvailable, a bad disk row next to a good one.
        val s = SysSnapshot.parse(
            "os=windows\r\nmem.total_kb=1000\r\nmem.free_kb=100\r\nmem.buffers_kb=50\r\nmem.cached_kb=150\r\n" +
                "swap.total_kb=400\r\nswap.free_kb=100\r\ndisk=C:|x|1\r\ndisk=D:|2000|500|\r\nnet=eth0|10|20\r\n",
        )!!
        assertEquals("windows", s.os)
        // With no MemAvailable, available memory is free + buffers + cached = 100 + 50 + 150 =
        // 300. Used memory is (1000 − 300) / 1000 = 70%. Cached memory is buffers + cached = 200.
        // Swap used is 400 − 100 = 300.
        assertEquals(300L, s.memAvailKb)
        assertEquals(70.0, s.memUsedPercent!!, 0.001)
        assertEquals(200L, s.memCachedKb)
        assertEquals(300L, s.swapUsedKb)
        // "C:|x|1" is dropped because its total is not a number. In the D: row, 500 / 2000 gives
        // 25%, and the trailing empty field is tolerated.
        assertEquals(listOf(DiskRow("D:", 2000, 500, 25.0)), s.disks)
        assertEquals(listOf(NetRow("eth0", 10, 20)), s.nets)
        // Text with no recognised key gives null: a line with no '=', a line with an empty key and
        // a line with an unknown key.
        assertNull(SysSnapshot.parse("Permission denied\n=x\nfoo=bar"))
    }
}
