/*
 * Writes crash reports as text files under filesDir/crash and returns the newest one on a later
 * start. install chains a default uncaught-exception handler that writes before passing the crash
 * on, and recordAsync writes from a new thread. Both go through the synchronized write, so two
 * reports never interleave inside one file. latest picks the file whose name sorts last, and
 * acknowledge deletes it.
 */
package com.ly.cloudpc.util

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 崩溃记录：未捕获异常与 [recordAsync] 上报的异常写入 filesDir/crash/ 下的文本文件，
 * 下次启动由 [latest] 取出最新一条未确认的给用户看，[acknowledge] 后不再出现。
 */
object CrashReporter {
    private const val DIR = "crash"

    /** 安装全局未捕获异常处理：先落盘，再交给原处理器。 */
    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { write(app, "uncaught:${t.name}", e) }
            // The earlier handler still runs after the write, so the platform's usual crash
            // handling is kept; if the write fails, runCatching swallows the error and does not
            // stop that handler.
            previous?.uncaughtException(t, e)
        }
    }

    /** 非致命异常：后台线程落盘，不阻塞调用方。 */
    fun recordAsync(context: Context, tag: String, t: Throwable) {
        val app = context.applicationContext
        thread(name = "crash-record") { runCatching { write(app, tag, t) } }
    }

    /** 最新一条未确认的记录（文件, 内容）；没有则为 null。 */
    fun latest(context: Context): Pair<File, String>? =
        dir(context).listFiles { f -> f.name.endsWith(".txt") }
            ?.maxByOrNull { it.name }
            ?.let { it to it.readText() }

    /** 确认后删除该记录。 */
    fun acknowledge(file: File) {
        file.delete()
    }

    /**
     * mkdirs runs on every call, so the folder exists before any listing or writing.
     */
    private fun dir(context: Context) = File(context.filesDir, DIR).apply { mkdirs() }

    @Synchronized
    private fun write(context: Context, tag: String, t: Throwable) {
        val now = System.currentTimeMillis()
        val text = buildString {
            append("机型: ${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}\n")
            append("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(now))}\n")
            append("标记: $tag\n\n")
            append(t.stackTraceToString())
        }
        // Files are named crash-<millis>-<nanoTime>.txt. latest compares names as strings, which
        // follows time order while the millisecond part keeps the same digit count. nanoTime
        // separates files written in the same millisecond.
        File(dir(context), "crash-$now-${System.nanoTime()}.txt").writeText(text)
    }
}
