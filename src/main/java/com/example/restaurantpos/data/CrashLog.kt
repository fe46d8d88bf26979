/*
 * Keeps crash and non-fatal error logs in a crashes folder under filesDir and appends every entry
 * to one crash_log.txt as well. record() writes one timestamped file per throwable, while note()
 * appends deduplicated entries to one file per day. The Context-free note() works only after
 * install() has stored the application Context. latestUnseen() and markSeen() share a "seen"
 * preference that holds the newest crash file name. report() joins the newest crash with recent
 * notes for sending, and share() hands any text to the system chooser.
 */
package com.example.restaurantpos.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃 + 运行错误记录器（离线兜底诊断）。
 *
 * - record(): 未捕获异常 → crash-*.txt
 * - note() / note(context, ...): 非致命错误（try/catch 捕获、用户操作失败等）→ 按天滚动的 note-yyyyMMdd.txt
 *
 * 日志写在本机 filesDir，同时追加一份到外部应用目录的 crash_log.txt。
 * share()：弹出系统分享面板，把日志内容发出去。
 *
 * 严禁记录支付凭据 / 顾客手机号 / 地址。
 */
object CrashLog {
    private const val DIR = "crashes"
    private const val KEEP = 5              // 只留最近 5 个崩溃文件
    private const val KEY_LAST_NOTE = "lastNote"
    private const val REPORT_MAX = 8000     // 回传串长度预算（最新崩溃优先，剩余给 note 补充）
    private const val NOTE_KEEP_DAYS = 3    // note 文件保留天数
    private const val NOTE_FILES_IN_REPORT = 3
    private const val NOTE_MESSAGE_MAX = 200
    /**
     * The window is the clock minute of epoch time (now / 60000), not a sliding 60 seconds, so
     * repeats just before and just after a minute boundary are both logged.
     */
    private const val NOTE_SPAM_MS = 60_000L // 同一条错误（tag+message）1 分钟内只记一次

    /**
     * Volatile so a note() call on any thread sees the Context set by install(); it stays null
     * until install() runs.
     */
    @Volatile private var app: Context? = null

    /** 记下 Application Context，供 note() 无 Context 调用 */
    fun install(context: Context) { app = context.applicationContext }

    private fun dir(context: Context): File = File(context.filesDir, DIR).apply { if (!exists()) mkdirs() }

    /**
     * Names carry yyyyMMdd-HHmmss stamps, so sorting by name is chronological and the last file is
     * the newest crash.
     */
    fun files(context: Context): List<File> =
        dir(context).listFiles { f -> f.isFile && f.name.startsWith("crash-") }?.sortedBy { it.name }.orEmpty()

    fun noteFiles(context: Context): List<File> =
        dir(context).listFiles { f -> f.isFile && f.name.startsWith("note-") }?.sortedBy { it.name }.orEmpty()

    fun latest(context: Context): File? = files(context).lastOrNull()

    /** 清掉本机 crash/note 日志、crash_log.txt 副本和去重记录 */
    fun clearAll(context: Context) {
        files(context).forEach { runCatching { it.delete() } }
        noteFiles(context).forEach { runCatching { it.delete() } }
        // Emptying the last-note entry lets the next note through even if it repeats the previous
        // one.
        runCatching { prefs(context).edit().putString(KEY_LAST_NOTE, "").apply() }
        runCatching { externalFile(context).delete() }
    }

    fun read(file: File): String = runCatching { file.readText() }.getOrElse { "(读不到崩溃文件)" }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("crashlog", Context.MODE_PRIVATE)

    // ─── 未捕获异常 ───

    /** 有「尚未展示」的新崩溃 → 返回内容；否则 null。 */
    fun latestUnseen(context: Context): String? {
        val f = latest(context) ?: return null
        // Content is returned only while the newest file name differs from the one markSeen()
        // stored; a newer crash brings a new name and is shown again.
        return if (prefs(context).getString("seen", "") == f.name) null else read(f)
    }

    fun markSeen(context: Context) {
        val f = latest(context) ?: return
        prefs(context).edit().putString("seen", f.name).apply()
    }

    // ─── 外部应用目录的副本 ───

    /** crash_log.txt：优先放在外部应用目录，拿不到时退回 filesDir。 */
    private fun externalFile(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "crash_log.txt")

    /** 崩溃写入 → crash-*.txt（只留最近 [KEEP] 份），并追加到 crash_log.txt。 */
    fun record(context: Context, thread: Thread, throwable: Throwable) {
        val now = System.currentTimeMillis()
        val text = buildString {
            append("==== POSCRASH ${stamp(now)} ====\n")
            append("thread: ${thread.name}\n")
            append(envHeader(context))
            append("---- stack ----\n")
            append(stackOf(throwable)).append('\n')
        }
        runCatching {
            File(dir(context), "crash-${compact(now)}.txt").writeText(text)
            // dropLast(KEEP) on the name-sorted list leaves only the five newest; with seven
            // files, the two oldest are deleted.
            files(context).dropLast(KEEP).forEach { runCatching { it.delete() } }
        }
        // A separate runCatching keeps a failure in the filesDir write from stopping this append,
        // and the reverse.
        runCatching { externalFile(context).appendText(text + "----------\n") }
    }

    // ─── 非致命错误（try/catch 捕获、用户操作失败等） ───

    /** 无 Context 便捷入口（走 install() 拿到的 app Context）。装 install 之前调会被静默丢弃。 */
    fun note(tag: String, message: String, throwable: Throwable? = null) {
        val ctx = app ?: return
        note(ctx, tag, message, throwable)
    }

    /**
     * 记一处非致命错误 → note-yyyyMMdd.txt（天级滚动，最多保留最近 3 天）。
     * 去重：同一条 [tag]|[message]（截取前 NOTE_MESSAGE_MAX 个字符）SharedPreferences 记上次「分钟级」戳，
     * 1 分钟内重复直接跳过。
     * 严禁在 message 里塞顾客手机号 / 地址 / 支付凭据。
     */
    fun note(context: Context, tag: String, message: String, throwable: Throwable? = null) {
        runCatching {
            val now = System.currentTimeMillis()
            // Example: now = 1,700,000,030,000 ms gives minute 28,333,333, the same for every call
            // until the next 60,000 ms boundary.
            val nowMinute = now / NOTE_SPAM_MS
            val key = noteKey(tag, message)
            val p = prefs(context)
            val last = p.getString(KEY_LAST_NOTE, "") ?: ""
            // The lambda is inline, so this return leaves note() itself; nothing is written or
            // stored for a repeat.
            if (shouldSkip(last, key, nowMinute)) return
            // Only the latest key is stored, so two errors that alternate are each logged every
            // time.
            p.edit().putString(KEY_LAST_NOTE, "$key|$nowMinute").apply()

            // Keeps the yyyyMMdd part, so there is one note file per local calendar day.
            val day = compact(now).substringBefore('-')
            val file = File(dir(context), "note-$day.txt")
            val text = buildString {
                // 当天第一条顺带写一段环境信息
                if (!file.exists()) append("==== Aivi POS 错误记录 $day ====\n").append(envHeader(context)).append('\n')
                append("==== NOTE ${stamp(now)} [$tag] ====\n")
                append(message.trim()).append('\n')
                throwable?.let {
                    append("---- stack ----\n")
                    append(stackOf(it))
                }
                append('\n')
            }
            file.appendText(text)
            // Pruning runs only after a note is written, so old days are deleted only when a new
            // note arrives.
            pruneNotes(context)
            runCatching { externalFile(context).appendText(text + "----------\n") }
        }
    }

    // ─── 回传串（最新崩溃优先 + 最近几天的 note 来补充） ───

    /** 崩溃回传串：最新一份崩溃全文优先，剩余字符配给最近 [NOTE_FILES_IN_REPORT] 份 note；都为空时返回 null。 */
    fun report(context: Context): String? {
        val crash = latest(context)?.let { read(it).trim() }.orEmpty()
        val notes = noteFiles(context).takeLast(NOTE_FILES_IN_REPORT).asReversed()
            .joinToString("\n") { read(it).trim() }.trim()
        val remaining = (REPORT_MAX - crash.length).coerceAtLeast(0)
        // The crash text is never cut; notes, newest day first, get whatever is left of 8000 and
        // keep their first characters. Example: a 3000-char crash leaves 5000, so only the first
        // 5000 characters of the joined notes remain; a crash of 8000 or more drops the notes.
        val noteHead = if (remaining > 0) notes.take(remaining) else ""
        return listOf(crash, noteHead).filter { it.isNotEmpty() }.joinToString("\n").ifEmpty { null }
    }

    // ─── 内部工具 ───

    /** 去重签名：tag | 消息前 NOTE_MESSAGE_MAX 个字符（trim 之后）。 */
    internal fun noteKey(tag: String, message: String): String =
        "$tag|${message.trim().take(NOTE_MESSAGE_MAX)}"

    /** 去重判定：lastEntry = 上次记下的「key|分钟级时间戳」；
     *  同 key 且分钟级时间戳一致（1 分钟内的重复）→ 跳过。 */
    internal fun shouldSkip(lastEntry: String, key: String, minute: Long): Boolean {
        // The part before the last | must equal the key exactly; key a|x
        // against entry a|x|28333333 passes this check.
        if (lastEntry.substringBeforeLast('|') != key) return false
        // Reading after the last | finds the minute even when the tag or message contain |; a
        // non-numeric tail never causes a skip.
        val lastMinute = lastEntry.substringAfterLast('|').toLongOrNull() ?: return false
        return lastMinute == minute
    }

    /** 天级滚动：只留最近 [NOTE_KEEP_DAYS] 天的 note 文件，更老的删掉。 */
    private fun pruneNotes(context: Context) {
        // Day stamps in yyyyMMdd order correctly as strings, so files older than the cutoff day
        // are deleted; the cutoff day through today are kept, up to four files.
        val cutoffDay = compact(System.currentTimeMillis() - NOTE_KEEP_DAYS * 24L * 3600_000L).substringBefore('-')
        noteFiles(context)
            .filter { it.name.removePrefix("note-").removeSuffix(".txt") < cutoffDay }
            .forEach { runCatching { it.delete() } }
    }

    private fun stamp(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))

    private fun compact(ms: Long): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(ms))

    private fun stackOf(t: Throwable): String {
        // Captures the full printStackTrace output, including causes, as a string.
        val sw = StringWriter(); t.printStackTrace(PrintWriter(sw)); return sw.toString()
    }

    /** 环境摘要 header：机型/Android 版本/SDK/app 版本/db version。 */
    private fun envHeader(context: Context): String = buildString {
        append("device: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n")
        append("app: ${appVersion(context)}\n")
        append("db version: ${runCatching { PosDatabase.DATABASE_VERSION }.getOrDefault(-1)}\n")
    }

    /**
     * Any lookup failure falls back to the unknown-version label instead of throwing inside the
     * logging path.
     */
    private fun appVersion(context: Context): String = runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        "v${pi.versionName} (${pi.versionCode})"
    }.getOrDefault("未知版本")

    /** 弹系统分享面板，把日志内容发出去。 */
    fun share(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Aivi POS crash log")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser lets the user pick the target app each time.
        context.startActivity(Intent.createChooser(send, "发送崩溃日志"))
    }
}
