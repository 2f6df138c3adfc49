package com.onesignal.debug.internal.logging.logger.android

import android.util.Log
import com.onesignal.debug.internal.logging.Logger
import com.onesignal.logger.LogStore
import com.onesignal.logger.ReadableRecord
import com.onesignal.logger.crash.LogRecord
import com.onesignal.logger.crash.LogStoreConfig
import com.onesignal.logger.crash.RecordPolicy
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File-backed [LogStore] rooted at [rootPath], one file per record. Indifferent to what
 * the payload is. All limit behavior comes from [RecordPolicy], parameterized by its
 * default [config].
 *
 * Eviction: every record written is followed by an over-cap pass that never removes the
 * record just written; listing and purging first reclaim expired records and then
 * evict over-cap ones.
 *
 * Writes go to `<createTime>-<uuid>` plus the temporary suffix and are then renamed to
 * the same name with the final suffix.
 */
class FileLogStore(
    private val rootPath: String,
) : LogStore {

    private val config: LogStoreConfig = RecordPolicy.defaultConfig()

    /**
     * A new File is built on each access; no directory handle is cached.
     */
    private val rootFile: File get() = File(rootPath)

    /**
     * Deletes the records in [dir] that are over the cap, never the names in [exempt].
     */
    private fun enforceCap(dir: File, exempt: Set<String>) {
        try {
            val records = scanRecords(dir)
            // When within the cap, the over-cap list is never computed.
            if (RecordPolicy.withinCap(records, exempt, config)) return
            val evicted = RecordPolicy.overCap(records, System.currentTimeMillis(), exempt, config)
            if (evicted.isEmpty()) return
            val deleted = evicted.count { r ->
                File(dir, r.name).delete()
            }
            // Only the first ten names are logged, to bound the message length.
            Log.i(ONESIGNAL_TAG, "FileLogStore: evicted $deleted/${evicted.size} over-cap record(s) in ${dir.path}: ${evicted.take(10).joinToString(", ") { it.name }}")
        } catch (t: Throwable) {
            Log.w(ONESIGNAL_TAG, "FileLogStore: cap enforcement failed: ${t.message}")
        }
    }

    /** Snapshot of the regular files present in [dir], used to drive eviction. */
    private fun scanRecords(dir: File): List<LogRecord> =
        dir.listFiles()
            ?.filter { it.isFile }
            ?.map { f -> LogRecord(f.name, f.lastModified().takeIf { it > 0L }, f.length()) }
            ?: emptyList()

    /**
     * A read failure yields null, which mapNotNull drops, so one bad file does not fail the whole
     * listing.
     */
    private fun readEntry(file: File): ReadableRecord? {
        return try {
            ReadableRecord(file.name, file.readBytes())
        } catch (t: Throwable) {
            Logger.warn("FileLogStore: failed to read ${file.name}: ${t.message}")
            null
        }
    }

    /**
     * Deletes the records that [RecordPolicy] considers expired.
     *
     * @return Names of all expired records, whether or not their deletion succeeded.
     */
    private fun evictExpired(records: List<LogRecord>, now: Long): Set<String> {
        val expired = RecordPolicy.expired(records, now, config)
        if (expired.isEmpty()) return emptySet()
        var deleted = 0
        for (record in expired) {
            if (File(rootFile, record.name).delete()) {
                deleted++
            } else {
                Logger.warn("FileLogStore: failed to reclaim expired record ${record.name}")
            }
        }
        Logger.info("FileLogStore: reclaimed $deleted/${expired.size} expired record(s) in ${rootFile.path}: ${expired.take(10).joinToString(", ") { it.name }}")
        // All names are returned even when a delete failed, so callers skip them rather than treat
        // them as live.
        return expired.mapTo(HashSet()) { it.name }
    }

    /**
     * Deletes the records that are over the cap.
     *
     * @return Names of all over-cap records, whether or not their deletion succeeded.
     */
    private fun evictOverCap(records: List<LogRecord>, now: Long): Set<String> {
        // Nothing is exempt here, unlike the pass after save.
        val evicted = RecordPolicy.overCap(records, now, emptySet(), config)
        if (evicted.isEmpty()) return emptySet()
        var deleted = 0
        for (record in evicted) {
            if (File(rootFile, record.name).delete()) {
                deleted++
            } else {
                Logger.warn("FileLogStore: failed to evict over-cap record ${record.name}")
            }
        }
        Logger.info("FileLogStore: evicted $deleted/${evicted.size} over-cap record(s) in ${rootFile.path}: ${evicted.take(10).joinToString(", ") { it.name }}")
        return evicted.mapTo(HashSet()) { it.name }
    }

    override fun save(bytes: ByteArray): Boolean {
        return try {
            // Oversized records are refused before the directory is created or anything is
            // written.
            if (bytes.size > config.maxRecordBytes) {
                Log.w(ONESIGNAL_TAG, "FileLogStore: refusing record of ${bytes.size} bytes, over the ${config.maxRecordBytes}-byte limit")
                return false
            }
            val dir = rootFile
            // The mkdirs result is unchecked; if the directory is still missing, writeBytes throws
            // and save returns false.
            if (!dir.exists()) dir.mkdirs()
            // Write under the temporary suffix, then rename to the final suffix.
            val base = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
            val finalFile = File(dir, base + config.finalSuffix)
            val tmp = File(dir, base + config.tempSuffix)
            tmp.writeBytes(bytes)
            // renameTo reports failure by returning false, not by throwing.
            if (!tmp.renameTo(finalFile)) {
                // Rename failed: write the final file directly and drop the temporary one.
                finalFile.writeBytes(bytes)
                // The result is ignored, so a temporary file can be left behind.
                tmp.delete()
            }
            Log.i(ONESIGNAL_TAG, "FileLogStore: saved name=${finalFile.name} bytes=${bytes.size} dir=${dir.path}")
            // The record just written is exempt, so this pass cannot remove it.
            enforceCap(dir, exempt = setOf(finalFile.name))
            true
        } catch (t: Throwable) {
            Log.w(ONESIGNAL_TAG, "FileLogStore: save failed: ${t.message}")
            false
        }
    }

    override suspend fun listReadable(minAgeMs: Long) = withContext(Dispatchers.IO) {
        try {
            val now = System.currentTimeMillis()
            val records = scanRecords(rootFile)

            val expired = evictExpired(records, now)
            // Expired names are dropped even when their deletion failed, so the over-cap pass
            // never counts or re-targets them.
            val afterTtl = records.filter { it.name !in expired }

            // Over-cap eviction runs on the records left after expiry, so the two
            // sets are disjoint by construction.
            val overCap = evictOverCap(afterTtl, now)

            // Names whose deletion failed are still in this set, so they are never returned as
            // readable.
            val evicted = expired + overCap

            val results = records
                .filter { RecordPolicy.isCurrentFormat(it.name, config) && it.name !in evicted }
                .map { it to RecordPolicy.parseTimestamp(it, config) }
            val undatable = results.count { it.second == null }
            // Only records with a known timestamp that are at least minAgeMs old are read.
            val readable = results
                .filter { (_, ts) -> ts != null && now - ts >= minAgeMs }
                .mapNotNull { (record, _) -> readEntry(File(rootFile, record.name)) }

            val legacyCount = records.count { !RecordPolicy.isCurrentFormat(it.name, config) }
            Logger.debug("FileLogStore: listReadable minAgeMs=$minAgeMs total=${records.size} suffix=${results.size} " +
                "readable=${readable.size} expired=${expired.size} overCap=${overCap.size} " +
                "undatable=$undatable legacy=$legacyCount")
            readable
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Logger.warn("FileLogStore: listReadable failed: ${t.message}")
            emptyList()
        }
    }

    override suspend fun deleteById(id: String) {
        withContext(Dispatchers.IO) {
            try {
                // The id is resolved against the root directory; a missing file just logs
                // deleted=false.
                val file = File(rootFile, id)
                val deleted = file.delete()
                Logger.debug("FileLogStore: delete id=$id deleted=$deleted")
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Logger.warn("FileLogStore: delete failed id=$id: ${t.message}")
            }
        }
    }

    override suspend fun purgeUnrecognized(minAgeMs: Long) = withContext(Dispatchers.IO) {
        var purged = 0
        try {
            val now = System.currentTimeMillis()
            val all = scanRecords(rootFile)
            // Reclaim expired and over-cap records first.
            val expired = evictExpired(all, now)
            val afterTtl = all.filter { it.name !in expired }
            evictOverCap(afterTtl, now)
            val unrecognized = RecordPolicy.unrecognized(all, now, minAgeMs, config)
            if (unrecognized.isEmpty()) {
                Logger.debug("FileLogStore: no unrecognized files to purge in ${rootFile.path}")
                return@withContext 0
            }
            val purgedNames = mutableListOf<String>()
            var deletedCount = 0
            for (record in unrecognized) {
                if (File(rootFile, record.name).delete()) {
                    deletedCount++
                    purgedNames.add(record.name)
                } else {
                    Logger.warn("FileLogStore: failed to purge unrecognized file ${record.name}")
                }
            }
            Logger.info("FileLogStore: purged $deletedCount unrecognized file(s) in ${rootFile.path}: $purgedNames")
            purged = deletedCount
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Logger.warn("FileLogStore: deleteUnrecognizedEntries failed: ${t.message}")
        }
        // Stays 0 when the scan or the deletions throw.
        purged
    }

    private companion object {
        private const val ONESIGNAL_TAG = "OneSignal"
    }
}
