/*
 * Checks a JSON update feed, downloads the announced APK through the system download manager, and
 * verifies it before offering it for install. check fetches and parses the manifest on a single
 * worker thread and saves it. download enqueues the APK. refreshDownload reads the download
 * status, copies a finished file into private storage and verifies its hash, package, version and
 * signers. The state in working, downloaded, message and release is changed on the worker, and
 * observers are told on the main thread through changed. Preferences hold the feed, the saved
 * release, the last check time and the pending download id.
 */
package com.dorlenia.flomofloat

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * Built only through get in the companion, so one instance owns the worker thread, the observer
 * set and the stored download id.
 */
class AppUpdates private constructor(context: Context) {
    private val context = context.applicationContext
    private val prefs = context.applicationContext.getSharedPreferences("rumo_updates", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(DownloadManager::class.java)!!
    /**
     * A single thread, so manifest reads, download setup and status checks run one at a time in
     * submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set, so changed can iterate on the main thread while observers are added or
     * removed.
     */
    private val observers = CopyOnWriteArraySet<() -> Unit>()
    /**
     * Touched only by poll and its delayed task on the main thread; it stops a second refresh
     * timer from being queued.
     */
    private var polling = false
    /**
     * check, download and refreshDownload return early while working is true, and each worker job
     * clears it in its finally block.
     */
    @Volatile var working = false; private set
    @Volatile var downloaded = false; private set
    @Volatile var message = ""; private set
    @Volatile var release: AppRelease? = null; private set

    init {
        // A missing or unparseable saved release leaves release null instead of failing
        // construction.
        release = runCatching { AppRelease.parse(prefs.getString(KEY_RELEASE, "").orEmpty()) }.getOrNull()
        val item = release
        // The saved release is no longer newer than this build: drop any leftover download.
        if (item != null && item.code <= BuildConfig.VERSION_CODE) {
            // The leftover download id is removed from the download manager before its preference
            // key is cleared, because the id cannot be recovered afterwards.
            downloadId.takeIf { it != -1L }?.let { manager.remove(it) }
            prefs.edit().remove(KEY_DOWNLOAD).apply()
            File(context.filesDir, "updates").deleteRecursively()
        }
    }

    /**
     * A blank or missing stored feed falls back to DEFAULT_FEED, so saving a blank URL in
     * configure restores the default.
     */
    val feed: String
        get() = prefs.getString(KEY_FEED, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_FEED
    val autoCheck: Boolean get() = prefs.getBoolean(KEY_AUTO, true)
    /**
     * A release is offered only if its code is above this build's VERSION_CODE and its minSdk fits
     * the device. For example, a release with minSdk 26 yields null on SDK 25.
     */
    val available: AppRelease? get() = release?.takeIf { it.code > BuildConfig.VERSION_CODE && it.minSdk <= Build.VERSION.SDK_INT }
    /**
     * -1 is the sentinel for no pending download, and every method here tests for it.
     */
    val downloadId: Long get() = prefs.getLong(KEY_DOWNLOAD, -1)
    /**
     * Refuses to run while a job is working. Changing the feed cancels any pending download and
     * drops the saved release, download id and last check time with commit, so the next check
     * starts fresh from the new address. The auto flag is saved either way.
     */
    fun configure(url: String, automatic: Boolean) {
        kotlin.check(!working) { "正在处理更新，请稍后保存" }
        val next = url.trim()
        require(next.isBlank() || AppRelease.validHttps(next)) { "更新源需要填写完整 HTTPS 地址" }
        if (feed != next) {
            downloadId.takeIf { it != -1L }?.let { manager.remove(it) }
            kotlin.check(prefs.edit().putString(KEY_FEED, next).remove(KEY_RELEASE).remove(KEY_DOWNLOAD).remove(KEY_CHECKED).commit())
            release = null; downloaded = false; message = ""
        }
        kotlin.check(prefs.edit().putBoolean(KEY_AUTO, automatic).commit())
        changed()
    }
    /**
     * Calls the new observer once right away and starts a refresh, so a pending or finished
     * download shows without waiting for the next change.
     */
    fun observe(observer: () -> Unit) { observers += observer; observer(); refreshDownload() }
    fun remove(observer: () -> Unit) { observers -= observer }
    /**
     * Posts to the main looper, so observers run on the main thread even when the state changed on
     * the worker.
     */
    private fun changed() { main.post { observers.forEach { it() } } }
    /**
     * The name carries both the code and the hash, so a cached file matches only the release it
     * was downloaded for.
     */
    private fun cacheFile(item: AppRelease) = File(File(context.filesDir, "updates"), "rumo-${item.code}-${item.sha256}.apk")
    /**
     * Returns the cached APK only when the last verification set downloaded and the file still
     * exists.
     */
    fun installerFile(): File? = available?.let(::cacheFile)?.takeIf { downloaded && it.isFile }
    /**
     * Manual checks ignore the auto setting and the six-hour limit and report a blank feed;
     * automatic checks that are skipped stay silent.
     */
    fun check(manual: Boolean = false) {
        synchronized(this) {
            // A pending download takes priority: the call only refreshes its status instead of
            // fetching the manifest.
            if (working || downloadId != -1L) { if (downloadId != -1L) refreshDownload(); return }
            val source = feed
            if (source.isBlank()) { if (manual) { message = "请先配置更新源地址"; changed() }; return }
            // A check is skipped only when the elapsed time is in 0 until 21,600,000 ms. A
            // last-check time in the future gives a negative gap and so allows a new check.
            val now = System.currentTimeMillis()
            // Automatic checks run at most once every six hours.
            if (!manual && (!autoCheck || now - prefs.getLong(KEY_CHECKED, 0) in 0 until 21_600_000L)) return
            working = true; message = "正在检查更新…"; changed()
            worker.execute {
                try {
                    val fetched = AppRelease.parse(readManifest(source))
                    // The fetched result is stored only if the feed still equals the address that
                    // was read.
                    if (feed == source) {
                        release = fetched
                        prefs.edit().putString(KEY_RELEASE, fetched.json()).putLong(KEY_CHECKED, System.currentTimeMillis()).apply()
                        // Any cached file for the new release is verified again, so a file left
                        // from an earlier run counts as downloaded only if it still passes every
                        // check.
                        downloaded = available?.let { cacheFile(it).isFile && runCatching { verify(cacheFile(it), it) }.isSuccess } ?: false
                        // Order matters: an up-to-date or unsupported release is reported before
                        // the downloaded state is considered.
                        message = when {
                            fetched.code <= BuildConfig.VERSION_CODE -> "当前已是最新版本"
                            fetched.minSdk > Build.VERSION.SDK_INT -> "新版需要更高版本的 Android"
                            downloaded -> "${fetched.version} 已下载，点击安装即可"
                            else -> "发现新版本 ${fetched.version}"
                        }
                    }
                } catch (_: Exception) { message = "检查失败，请确认更新源可访问后重试" } finally { working = false; changed() }
            }
        }
    }
    /**
     * Does nothing while a job runs or when no release is available; a pending download id only
     * triggers a refresh.
     */
    fun download() {
        synchronized(this) {
            if (working) return
            if (downloadId != -1L) { refreshDownload(); return }
            val item = available ?: return
            // An already verified cache skips the worker and only notifies observers.
            if (downloaded && cacheFile(item).isFile) { changed(); return }
            working = true; message = "正在准备下载…"; changed()
            worker.execute { try {
                val cached = cacheFile(item)
                // A cached file that verifies is reused. Otherwise it is deleted and a fresh
                // download is enqueued into app-specific external storage.
                if (cached.isFile && runCatching { verify(cached, item) }.isSuccess) { downloaded = true; message = "已下载，无需重复下载，点击安装即可" }
                else {
                    cached.delete()
                    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: error("Storage unavailable")
                    val name = "rumo-${item.code}-${item.sha256}.apk"; File(dir, name).delete()
                    val request = DownloadManager.Request(Uri.parse(item.url)).setTitle("入墨 ${item.version}")
                        .setDescription("下载完成后，返回入墨确认安装").setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name)
                    val id = manager.enqueue(request)
                    // commit is used rather than apply, so failing to store the id throws and is
                    // reported as a failed start. The finally block then schedules poll, which
                    // acts only while an id is stored.
                    kotlin.check(prefs.edit().putLong(KEY_DOWNLOAD, id).commit())
                    message = "正在下载…"
                }
            } catch (_: Exception) { message = "无法开始下载，请稍后重试" } finally { working = false; changed(); main.post { poll() } } }
        }
    }
    /**
     * Runs only when a release is available and there is either a pending id to inspect or a
     * cached file to verify. Success copies and verifies the file. A failure or any exception
     * removes the download entry, the stored id and the cached file, and any other status updates
     * the progress message. poll is rescheduled every time, so progress keeps updating while
     * observers exist.
     */
    fun refreshDownload() {
        synchronized(this) {
            if (working) return
            val item = available ?: return; val id = downloadId; if (id == -1L && !cacheFile(item).isFile) return; working = true
            worker.execute { try {
                if (id != -1L) manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                    if (!cursor.moveToFirst()) error("Download missing")
                    when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            val uri = manager.getUriForDownloadedFile(id) ?: error("Missing file")
                            // The .part file keeps a half-copied or unverified APK off the cache
                            // path that installerFile returns.
                            val target = cacheFile(item); target.parentFile?.mkdirs(); val temp = File("${target.path}.part")
                            // Copy into private storage through a temporary file, then verify before moving it into place.
                            try {
                                context.contentResolver.openInputStream(uri)!!.use { input -> temp.outputStream().use { output ->
                                    val buffer = ByteArray(32 * 1024); var copied = 0L
                                    // Copying aborts once more than MAX_APK bytes (50 MiB) have
                                    // been read, before those bytes are written.
                                    while (true) { val read = input.read(buffer); if (read == -1) break; copied += read; kotlin.check(copied <= MAX_APK); output.write(buffer, 0, read) }
                                } }
                                // After the rename, every other file in the updates directory is
                                // deleted, leaving only the current verified APK.
                                verify(temp, item); if (!temp.renameTo(target)) error("Check failed."); target.parentFile?.listFiles()?.filter { it != target }?.forEach { it.delete() }
                            } catch (throwable: Throwable) { temp.delete(); throw throwable }
                            // The download manager entry and the stored id are dropped only after
                            // the verified copy is in place.
                            temp.delete(); downloaded = true; message = "${item.version} 已下载，点击安装即可"; manager.remove(id); prefs.edit().remove(KEY_DOWNLOAD).apply()
                        }
                        // A failed download throws into the shared cleanup below. Any other status
                        // counts as running: 5,242,880 of 20,971,520 bytes shows 25%, a total of 0
                        // or less shows the waiting text, and a size above MAX_APK aborts.
                        DownloadManager.STATUS_FAILED -> error("Download failed")
                        else -> { val so = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)); val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)); if (so > MAX_APK || total > MAX_APK) error("Download too large"); message = if (total > 0) "正在下载 ${so * 100 / total}%" else "正在下载 / 等待网络…" }
                    }
                } else { verify(cacheFile(item), item); downloaded = true; message = "${item.version} 已下载，点击安装即可" }
            } catch (_: Exception) { if (id != -1L) { manager.remove(id); prefs.edit().remove(KEY_DOWNLOAD).apply() }; cacheFile(item).delete(); downloaded = false; message = "下载或校验失败，请重试；本地草稿不受影响" } finally { working = false; changed(); main.post { poll() } } }
        }
    }
    /**
     * Schedules at most one refresh 1.2 s later, and only while someone observes and an id is
     * stored. Because refreshDownload posts poll again, the loop ends when the id is cleared or
     * the last observer leaves.
     */
    private fun poll() {
        if (polling || observers.isEmpty() || downloadId == -1L) return; polling = true
        main.postDelayed({ polling = false; if (observers.isNotEmpty()) refreshDownload() }, 1_200)
    }
    /**
     * Throws on the first failed check. The size must be 1 byte to MAX_APK, the SHA-256 must equal
     * the manifest's, and the archive must parse as this app's package with the exact release
     * version code.
     */
    private fun verify(file: File, item: AppRelease) {
        require(file.length() in 1..MAX_APK)
        require(sha256(file) == item.sha256) { "Hash mismatch" }
        // Android P and later read signing certificates, while older versions use the deprecated
        // signatures field. The two helpers below follow the same split.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val downloaded = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: error("Invalid APK")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        require(downloaded.packageName == context.packageName)
        // The archive's version code must match the manifest exactly and exceed this build's
        // VERSION_CODE, the same threshold that `available` uses.
        require(downloaded.versionCodeLong() == item.code.toLong() && downloaded.versionCodeLong() > BuildConfig.VERSION_CODE)
        // The update must be signed with exactly the certificates of the installed app.
        val trusted = installed.certificates(); require(trusted.isNotEmpty() && downloaded.certificates() == trusted) { "Signing certificate mismatch" }
    }
    /**
     * Each signer becomes the lowercase hex SHA-256 of its encoded certificate, and the set makes
     * the comparison ignore order. A null signer list becomes empty, which verify rejects.
     */
    private fun PackageInfo.certificates(): Set<String> {
        val values = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signingInfo?.apkContentsSigners.orEmpty()
        else @Suppress("DEPRECATION") signatures.orEmpty()
        return values.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } }.toSet()
    }
    private fun PackageInfo.versionCodeLong(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
    /**
     * Makes at most four requests, so up to three redirects are followed, and each hop must pass
     * validHttps. A relative Location is resolved against the current URL. Only a 200 body of at
     * most 64 KiB is returned, decoded as UTF-8; any other status throws.
     */
    private fun readManifest(address: String): String {
        var current = address
        // Redirects are followed by hand so that every hop is checked for HTTPS.
        repeat(4) {
            require(AppRelease.validHttps(current))
            val connection = URL(current).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 12_000; connection.readTimeout = 12_000; connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Cache-Control", "no-cache")
                when (connection.responseCode) {
                    in listOf(301, 302, 303, 307, 308) -> current = URI(current).resolve(connection.getHeaderField("Location") ?: error("No redirect")).toString()
                    HttpURLConnection.HTTP_OK -> return connection.inputStream.use { it.readBytesLimited(64 * 1024) }.toString(Charsets.UTF_8)
                    else -> error("Check failed.")
                }
            } finally { connection.disconnect() }
        }
        error("Too many redirects")
    }

    companion object {
        private const val DEFAULT_FEED = "https://app-updates.example/latest.json"
        private const val KEY_FEED = "feed"; private const val KEY_AUTO = "auto"; private const val KEY_RELEASE = "release"
        /**
         * MAX_APK is 52,428,800 bytes and bounds the verified size, the reported download size and
         * the copy.
         */
        private const val KEY_CHECKED = "last_check"; private const val KEY_DOWNLOAD = "download_id"; private const val MAX_APK = 50L * 1024 * 1024
        @Volatile private var instance: AppUpdates? = null
        /**
         * Uses double-checked locking on the companion. The constructor keeps the application
         * context, so any context may be passed here.
         */
        fun get(context: Context) = instance ?: synchronized(this) { instance ?: AppUpdates(context).also { instance = it } }
        /**
         * Streams the file in 32 KiB chunks and returns a lowercase hex digest, matching the
         * lowercased form that AppRelease.parse stores.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input -> val buffer = ByteArray(32 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

/**
 * Throws IllegalStateException as soon as the total would pass limit. With a limit of 65,536, a
 * 65,537-byte body fails on its last chunk.
 */
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4 * 1024)
    while (true) {
        val size = read(buffer)
        if (size == -1) break
        check(output.size() + size <= limit)
        output.write(buffer, 0, size)
    }
    return output.toByteArray()
}
