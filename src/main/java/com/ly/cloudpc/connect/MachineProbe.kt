/*
 * Tests whether a host and port accept a plain TCP connection, sorts the outcome into a
 * ProbeResult, and turns that result into a hint for the user. probe runs on the IO dispatcher and
 * opens a new socket on each call. It times the connect, maps each exception type to a result
 * case, and closes the socket in every path. connectHint works on its own: callers pass it probe's
 * result together with the host and endpoint strings they show.
 */
package com.ly.cloudpc.connect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.io.IOException

/**
 * **连通性预检**。在真正拉起 RDP 之前先试 TCP 连一下目标端口，
 * 把关机、拒绝连接、无法解析、不可达这几类问题提前分出来，给出对应处置建议。
 *
 * 实现上仅做 `Socket.connect`，不发 RDP 握手。
 */
object MachineProbe {

    /**
     * @param host 接入地址（IP 或域名均可）
     * @param port RDP 端口
     * @param timeoutMs 连接超时；默认 3 秒
     */
    suspend fun probe(host: String, port: Int, timeoutMs: Int = 3_000): ProbeResult =
        withContext(Dispatchers.IO) {
            val socket = Socket()
            try {
                // start is taken before InetSocketAddress resolves the host, so the measured time
                // includes name lookup as well as the TCP handshake.
                val start = System.currentTimeMillis()
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                val rtt = System.currentTimeMillis() - start
                ProbeResult.Online(rtt)
            } catch (_: SocketTimeoutException) {
                ProbeResult.Timeout
            } catch (_: ConnectException) {
                ProbeResult.Refused
            } catch (_: UnknownHostException) {
                ProbeResult.DnsFailed
            } catch (e: NoRouteToHostException) {
                // This must stay above the IOException catch, because the JVM picks the first
                // matching catch and NoRouteToHostException is a subtype of IOException.
                ProbeResult.Unreachable(e.message ?: "no route")
            } catch (e: IOException) {
                // Any other I/O failure is reported as unreachable, and its exception class name
                // is used as the reason.
                ProbeResult.Unreachable(e.javaClass.simpleName)
            } finally {
                // runCatching swallows a failure from close, so it cannot replace the result or
                // the exception already being handled.
                runCatching { socket.close() }
            }
        }

    /**
     * 根据预检结果生成给用户看的可执行文案。[ProbeResult.Online] 返回 null，其余情况都给具体建议。
     *
     * [direct] 用于区分两种场景给出不同措辞：
     * - `true`：本机直连模式，[endpoint] 就是机器添加时填的目标，
     *   文案提示对应到 RDP 本身（如"远程桌面服务被停了"）。
     * - `false`：连的是接入地址而非实例本身，文案提示检查接入网关或联系管理员。
     */
    fun connectHint(
        result: ProbeResult,
        host: String,
        endpoint: String,
        direct: Boolean,
    ): String? {
        // Online maps to null, so a null return means there is nothing to tell the user.
        return when (result) {
            is ProbeResult.Online -> null
            ProbeResult.Timeout -> if (direct) {
                "本机添加的 $endpoint 在 3 秒内没有响应。可能是这台机器已关机，也可能是防火墙" +
                    "把连接丢弃了；确认机器已开机、端口已放行后再试。"
            } else {
                "接入地址 $endpoint 在 3 秒内没有响应。可能是这台云电脑已关机，也可能是共享接入网关或端口映射异常；" +
                    "先到网页控制台确认实例状态，实例显示运行中的话，请让管理员检查接入网关。"
            }
            ProbeResult.Refused -> if (direct) {
                "$endpoint 拒绝连接：主机是活的，但没有服务监听这个端口。" +
                    "通常是远程桌面服务被停了，或者端口填错了。"
            } else {
                "接入地址 $endpoint 拒绝连接：这一端是活的，但该端口没有服务在监听。" +
                    "可能是远程桌面服务未启动，或者服务端下发的端口映射不对，请联系管理员。"
            }
            // This case uses host rather than endpoint, because the name that failed to resolve is
            // the host.
            ProbeResult.DnsFailed -> if (direct) {
                "地址 $host 无法解析，请检查添加机器时填的主机名或 IP。"
            } else {
                "接入地址 $host 无法解析，请让管理员检查服务端配置的地址。"
            }
            is ProbeResult.Unreachable -> "$endpoint 不可达（${result.reason}）。"
        }
    }
}
