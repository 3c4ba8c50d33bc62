/*
 * Keeps one long-lived JSch session per instance in the session field. open builds it, or returns
 * the live one, and exec, openShell and sample all need it, throwing JSchException when it is
 * absent, so open must succeed first. sample runs SshSampler.LINUX_SCRIPT and then a caller-given
 * command over that same session, deciding success only by whether SysSnapshot.parse accepts
 * stdout. close disconnects and clears the field, so a later open builds a fresh session. With
 * strict checking, an unknown host key yields NeedTrust for the UI, which can then call open again
 * with trust enabled.
 */
package com.ly.cloudpc.ssh

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchChangedHostKeyException
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.JSchUnknownHostKeyException
import com.jcraft.jsch.Session
import com.jcraft.jsch.UIKeyboardInteractive
import com.jcraft.jsch.UserInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.Reader

/**
 * 纯 JSch 的 SSH 连接：保持一条长会话，在其上 exec 采样或开交互 shell。
 */
class SshConnection(
    private val host: String,
    private val port: Int,
    private val user: String,
    private val password: String,
    private val knownHostsFile: File,
) {
    /**
     * Null until a connect succeeds, and null again after close.
     */
    private var session: Session? = null

    /** 通道是否在线：session 存在且已连接。 */
    val isOpen: Boolean
        get() = session?.isConnected == true

    /**
     * 建连。[trustUnknownHostKey] 为 true 时关闭严格校验，接受未知/变更的主机密钥
     * （写入 known_hosts）；false 时严格校验，遇到未知 key 返回 [OpenResult.NeedTrust]
     * 让 UI 问用户。
     */
    fun open(trustUnknownHostKey: Boolean): OpenResult {
        // A live session is reused as is, so trustUnknownHostKey has no effect in that case.
        if (isOpen) return OpenResult.Ready(session!!)

        // A new JSch per attempt means known_hosts is reloaded from disk on every open.
        val jsch = JSch()
        // 预加载 known_hosts 让严格模式能命中已存指纹；失败时跳过预加载。
        try {
            // The empty file is created first so setKnownHosts has a path to read; a JSchException
            // here leaves the store unloaded and the connect still goes ahead.
            ensureKnownHostsFile()
            jsch.setKnownHosts(knownHostsFile.absolutePath)
        } catch (_: JSchException) { /* 跳过预加载 */ }

        // Declared outside the try so the unknown-host handler can still reach the key the server
        // sent after connect threw.
        var pending: Session? = null
        return try {
            val s = jsch.getSession(user, host, port)
            pending = s
            s.setPassword(password.toByteArray(Charsets.UTF_8))
            // keyboard-interactive 认证时用同一密码作答。
            s.setUserInfo(PasswordUserInfo(password))
            // 只用密码认证，关闭公钥认证。
            s.setConfig("PreferredAuthentications", "password,keyboard-interactive")
            s.setConfig("PubkeyAuthentication", "no")
            // With "yes", an unknown key throws JSchUnknownHostKeyException, which is caught
            // below.
            s.setConfig("StrictHostKeyChecking", if (trustUnknownHostKey) "no" else "yes")
            // 长连接保活，无读超时。
            s.setServerAliveInterval(30_000)
            s.setServerAliveCountMax(3)
            s.setTimeout(0)
            // The 15 s limit covers only connecting; reads stay unbounded because of the zero
            // timeout.
            s.connect(15_000)
            runCatching { s.setTimeout(0) }
            // Stored only after connect succeeds, so a failed attempt leaves isOpen false.
            session = s
            OpenResult.Ready(s)
        } catch (e: JSchUnknownHostKeyException) {
            // 指纹从异常描述里提取；严格模式的描述（reject HostKey）不带指纹时，取会话收到的主机密钥。
            if (trustUnknownHostKey) {
                // In trust mode, an unknown-key exception is reported as an ordinary failure.
                OpenResult.Failed(SshError.classify(e.message))
            } else {
                // The fingerprint stays null if the message has none and no host key was received.
                OpenResult.NeedTrust(SshError.fingerprintOf(e.message) ?: pending?.hostKey?.getFingerPrint(jsch), e.message ?: "")
            }
        } catch (e: JSchChangedHostKeyException) {
            // 已存主机密钥不匹配 → 拒绝。
            OpenResult.Failed(SshError.Classified(SshError.Kind.HostKeyChanged, SshError.classify(e.message).hint, e.message ?: ""))
        } catch (e: JSchException) {
            // Reached only by JSchExceptions not matched by the two handlers above.
            OpenResult.Failed(SshError.classify(e.message))
        } catch (e: Exception) {
            // Falls back to the class name when the message is null.
            OpenResult.Failed(SshError.classify(e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * 在同一长连接上开一次 exec，返回 stdout、stderr 与退出码。输入流在 connect 前取，命令结束即 EOF。
     * 连接级错误往上抛。
     */
    fun exec(command: String): ExecResult {
        // There is no reconnect here; a dropped session surfaces as this exception.
        val s = session ?: throw JSchException("session is down")
        val channel = s.openChannel("exec") as ChannelExec
        val err = ByteArrayOutputStream()
        try {
            channel.setErrStream(err, false)
            channel.setCommand(command)
            // The stream is taken before connect so no early output is lost.
            val input = channel.inputStream
            channel.connect(10_000)
            // readText blocks until the remote side closes the channel, so exitStatus below
            // reflects the finished command.
            val stdout = InputStreamReader(input, Charsets.UTF_8).use { it.readText() }
            val stderr = String(err.toByteArray(), Charsets.UTF_8)
            return ExecResult(stdout = stdout, stderr = stderr, exitStatus = channel.exitStatus)
        } finally {
            // Only the channel is closed; the session stays up for the next exec.
            runCatching { channel.disconnect() }
        }
    }

    /**
     * 核心采样：先跑 Linux 脚本，执行出错直接返回提示；stdout 解析成功即返回；
     * 否则再跑一次 [windowsCommand]，仍失败则返回提示。返回 (快照或 null, 提示文案)。
     */
    fun sample(windowsCommand: String): Pair<SysSnapshot?, String> {
        val linux = try {
            // If this exec throws, the method returns at once and the Windows command is never
            // tried.
            exec(SshSampler.LINUX_SCRIPT)
        } catch (e: Exception) {
            return null to ("采样失败：" + SshError.classify(e.message).hint)
        }
        // Only a successful parse counts; exit status and stderr are not checked.
        SysSnapshot.parse(linux.stdout)?.let { return it to "" }

        val win = try {
            exec(windowsCommand)
        } catch (e: Exception) {
            // The hint combines the Linux stderr with the classified exception message.
            return null to firstFailLine(linux, e.message)
        }
        SysSnapshot.parse(win.stdout)?.let { return it to "" }
        // For example, if both outputs fail to parse, the hint shows the first Linux stderr line
        // plus the classified Windows stderr.
        return null to firstFailLine(linux, win.stderr)
    }

    /** 开 pty 交互 shell 通道。 */
    fun openShell(columns: Int = 100, rows: Int = 40): Shell {
        val s = session ?: throw JSchException("session is down")
        val channel = s.openChannel("shell") as ChannelShell
        channel.setPty(true)
        channel.setPtyType("xterm-256color")
        channel.setPtySize(columns, rows, 0, 0)
        // Both streams are taken before connect, as in exec.
        val input = channel.inputStream
        val output = channel.outputStream
        channel.connect(10_000)
        return Shell(channel, input, output)
    }

    fun close() {
        // Disconnect errors are ignored, and the field is cleared either way.
        runCatching { session?.disconnect() }
        session = null
    }

    fun firstFailLine(primary: ExecResult, secondaryError: String?): String {
        // Capped at 160 characters; blank stderr gives "", which the isNullOrEmpty check skips.
        val line = primary.stderr.trim().lineSequence().firstOrNull()?.take(160)
        return buildString {
            append("这台服务器读不出监控数据。")
            if (!line.isNullOrEmpty()) append("\n远端返回：").append(line)
            if (!secondaryError.isNullOrBlank()) append("\n").append(SshError.classify(secondaryError).hint)
        }
    }

    /** known_hosts 不存在时建好目录和空文件。 */
    fun ensureKnownHostsFile() {
        // The file is only created when it is missing, and a failed create is ignored.
        if (!knownHostsFile.isFile) {
            knownHostsFile.parentFile?.mkdirs()
            runCatching { knownHostsFile.createNewFile() }
        }
    }

    /** 一条 exec 的远端结果。 */
    data class ExecResult(val stdout: String, val stderr: String, val exitStatus: Int)

    /** 建连结果。 */
    sealed interface OpenResult {
        data class Ready(val session: Session) : OpenResult
        /** 遇到未知主机密钥且非信任模式。 */
        data class NeedTrust(val fingerprint: String?, val detail: String) : OpenResult
        data class Failed(val error: SshError.Classified) : OpenResult
    }

    /** 交互 shell 句柄：读端取输出，写端写入。close 关闭输出流并断开 channel。 */
    class Shell(
        val channel: ChannelShell,
        val input: InputStream,
        val output: OutputStream,
    ) {
        val isOpen: Boolean get() = channel.isConnected
        /**
         * Each call wraps the same stream in a new reader, so callers should keep a single reader.
         */
        fun reader(): Reader = InputStreamReader(input, Charsets.UTF_8)
        fun write(text: String) {
            // Empty text skips both the write and the flush.
            if (text.isEmpty()) return
            output.write(text.toByteArray(Charsets.UTF_8))
            output.flush()
        }
        fun close() {
            // The output is closed before the channel is disconnected.
            runCatching { output.close() }
            runCatching { channel.disconnect() }
        }
    }

    /** UserInfo + keyboard-interactive：把 password 同时用于交互提示的答复。 */
    class PasswordUserInfo(private val secret: String) : UserInfo, UIKeyboardInteractive {
        override fun getPassword(): String = secret
        override fun getPassphrase(): String? = null
        /**
         * Returning true lets JSch use getPassword; promptYesNo returning false declines every
         * yes/no prompt.
         */
        override fun promptPassword(message: String?): Boolean = true
        override fun promptPassphrase(message: String?): Boolean = false
        override fun promptYesNo(message: String?): Boolean = false
        override fun showMessage(message: String?) = Unit

        override fun promptKeyboardInteractive(
            destination: String?, name: String?, instruction: String?,
            prompts: Array<String>?, echo: BooleanArray?,
        ): Array<String> {
            // 第一道提示答密码，其余留空。
            val n = prompts?.size ?: 0
            // For example, two prompts give [secret, ""], and null prompts give an empty array.
            return Array(n) { idx -> if (idx == 0) secret else "" }
        }
    }
}
