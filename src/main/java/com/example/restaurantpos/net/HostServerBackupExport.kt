/*
 * Serves an authenticated request for a full backup. The client IP is checked against a cooldown,
 * then the auth headers are verified, and a shared flag on the host lets only one export run at a
 * time. The backup is written as a ZIP into the app cache and sealed with the token hash that
 * matched the request. It is then sent either as one byte array or streamed from a sealed
 * temporary file. Both cache files share one timestamp in their names and are deleted at the end,
 * when the flag is also reset.
 */
package com.example.restaurantpos.net

import android.net.Uri
import com.example.restaurantpos.data.BackupManager
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondOutputStream
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** Builds an on-device ZIP backup and returns it sealed, optionally as a file-bounded stream. */
internal class HostServerBackupExport(
    private val host: HostServer,
) {
    suspend operator fun invoke(ctx: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = ctx.call
        val ip = host.getClientIp(call)
        val now = System.currentTimeMillis()
        // The cooldown check runs before authentication, so a blocked IP gets 429 without its
        // headers being examined.
        if (host.isIpInCooldown(ip, now)) {
            call.respond(HttpStatusCode.TooManyRequests)
            return
        }
        if (!host.verifyAuthHeaders(call)) {
            // A failed check is recorded against the IP with the same timestamp taken for the
            // cooldown check, while success is recorded only after the headers pass.
            host.recordIpFailure(ip, now)
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Forbidden")
            return
        }
        host.recordIpSuccess(ip)

        val appCtx = host.androidContext
        if (appCtx == null) {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Context unavailable")
            return
        }
        // compareAndSet flips the flag from false to true atomically, so a concurrent request sees
        // true and gets 503 without touching any files. The try block is entered only after this
        // succeeds, so the reset in finally never clears a lock held by another request.
        if (!host.backupInProgress.compareAndSet(false, true)) {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond("backup in progress")
            return
        }
        val stamp = System.currentTimeMillis()
        // Both names use the same millisecond stamp, for example 1700 gives
        // host-backup-export-1700.zip and host-backup-sealed-1700.bin.
        val exportFile = File(appCtx.cacheDir, "host-backup-export-$stamp.zip")
        val sealedFile = File(appCtx.cacheDir, "host-backup-sealed-$stamp.bin")
        try {
            val uri = Uri.fromFile(exportFile)
            val backupManager = BackupManager(appCtx)
            val settings = host.repository.loadSettings()
            val exportResult = backupManager.exportBackup(host.repository, uri, settings.hostTerm, host.hostName)
            if (exportResult.isSuccess) {
                if (exportFile.exists()) {
                    // The seal key is the token hash that authentication stored in the call
                    // attributes, falling back to host.authToken when no attribute is present.
                    val storedHash = call.attributes.getOrNull(host.matchedTokenAttr) ?: host.authToken
                    // "2" selects a file-bounded sealed stream; otherwise the sealed bytes are sent in one buffer.
                    val streamSealedExport = call.request.headers["X-TabPOS-Backup-Stream"] == "2"
                    if (streamSealedExport) {
                        FileInputStream(exportFile).use { fis ->
                            FileOutputStream(sealedFile).use { out ->
                                HostCrypto.sealStream(storedHash, fis, out)
                            }
                        }
                        // The plain ZIP is removed as soon as it is sealed, so only the sealed
                        // copy stays on disk while it is streamed.
                        exportFile.delete()
                        // The length is read after sealing, so the declared content length matches
                        // what the producer copies from the file.
                        val contentLength = sealedFile.length()
                        call.respondOutputStream(
                            ContentType.parse("application/octet-stream"),
                            contentLength = contentLength,
                            producer = {
                                sealedFile.inputStream().use { it.copyTo(this) }
                            },
                        )
                    } else {
                        // In this path the whole ZIP and its sealed form are both held in memory.
                        val rawBytes = exportFile.readBytes()
                        exportFile.delete()
                        val sealed = HostCrypto.seal(storedHash, rawBytes)
                        call.respondBytes(sealed, ContentType.parse("application/octet-stream"))
                    }
                } else {
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("Export failed: ${exportResult.exceptionOrNull()?.message}")
                }
            } else {
                // A failure reported through the Result rather than thrown lands here, and a null
                // exception renders as null in the message.
                val e = exportResult.exceptionOrNull()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Export failed: ${e?.message}")
            }
        } catch (e: Exception) {
            // Best-effort error response; failures while responding are ignored.
            runCatching {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Export failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        } finally {
            // Cache files are removed and the backup lock released on every path.
            exportFile.delete()
            sealedFile.delete()
            host.backupInProgress.set(false)
        }
    }
}
