/*
 * Runs as a WorkManager worker that either installs an APK from a URL passed in its input data or
 * checks a JSON update feed and decides whether to notify, download or install. In the check path,
 * fetchUpdateInfo reads the feed chosen by feedUrl, parseUpdateInfo picks the first entry newer
 * than getCurrentVersion that matches the device ABI and SDK level, and doWork compares its
 * version and minVersion with compareVersionAGreaterThanVersionB. Downloads go to one fixed cache
 * file, are hashed and logged, then written into a PackageInstaller session. recordPendingUpdate
 * stores a marker in shared preferences before commit, and reconcilePendingUpdate later consumes
 * that marker and deletes the cached APK. Progress and outcomes are reported through
 * GlobalListenerRegistry.
 */
package com.galteBex.gxDisplay

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

// Checking for Updates and downloading them
class UpdateWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * The direct-install path returns success only when the download produced a file. The check
     * path returns success whatever happens, including a failed fetch or a failed forced download,
     * so WorkManager does not retry it from this result.
     */
    override fun doWork(): Result {
        // A non-empty apkUrl in the input data skips the feed entirely, so no version,
        // architecture or AutoUpdate check is made before downloading and installing.
        val apkUrl = inputData.getString("apkUrl")
        if (!apkUrl.isNullOrEmpty()) {
            Log.d("UpdateWorker", "Starting download from URL: $apkUrl")
            val apkFile = downloadApk(apkUrl)
            if (apkFile != null) {
                // Success here means the file was handed to installApk, which reports its own
                // failures to listeners and does not change this result.
                installApk(apkFile)
                return Result.success()
            } else {
                Log.e("UpdateWorker", "Failed to download APK.")
                return Result.failure()
            }
        }

        Log.d("UpdateWorker", "Checking for updates...")
        val updateInfo = fetchUpdateInfo()
        if (updateInfo != null) {
            val currentVersion = getCurrentVersion()
            Log.d("UpdateWorker", "Current version: $currentVersion, Available version: ${updateInfo.version}")
            // A minVersion above the running version marks a forced update. Example: minVersion
            // "v2.0" against the current "v2.0beta1" parses to [2,0] and [2,0,"beta",1]. At index
            // 2 the left side is missing and the right is a String, so the result is true.
            if (compareVersionAGreaterThanVersionB(updateInfo.minVersion, currentVersion)) {
                Log.d("UpdateWorker", "Forced update required." + updateInfo.minVersion + " > " + currentVersion)
                // With AutoUpdate enabled, a forced update downloads and installs without
                // notifying update listeners. Otherwise listeners receive the same UpdateInfo as
                // for an optional update.
                if(AutoUpdate.isEnabled(applicationContext)) {
                    val apkFile = downloadApk(updateInfo.apkUrl)
                    if (apkFile != null) {
                        installApk(apkFile)
                    } else {
                        Log.e("UpdateWorker", "Failed to download APK.")
                    }
                } else {
                    Log.d("UpdateWorker", "Auto update declined, asking before the forced update")
                    GlobalListenerRegistry.notifyUpdateListeners(updateInfo)
                }
            } else {
                // Entries reaching here were already filtered by parseUpdateInfo to a version
                // above the current one.
                if(compareVersionAGreaterThanVersionB(updateInfo.version, currentVersion)) {
                    Log.d("UpdateWorker", "New version available. Notifying listeners...")
                    GlobalListenerRegistry.notifyUpdateListeners(updateInfo)
                } else {
                    Log.d("UpdateWorker", "No update available.")
                    GlobalListenerRegistry.notifyNoUpdates()
                }
            }
        } else {
            // A null result covers every fetch outcome without a usable entry: a non-200 status,
            // an exception, an empty body, a malformed feed or no matching entry. All of them are
            // reported to listeners as no update.
            Log.e("UpdateWorker", "Failed to fetch update information.")
            Log.d("UpdateWorker", "No update available.")
            GlobalListenerRegistry.notifyNoUpdates()
        }
        return Result.success()
    }

    // Parse a version string into a list of tokens that can compare component-wise against
    // another parsed version. Handles:
    //   - "v1.01" and "v1.1" parse to the same list (ignoring leading v and leading zeros in numbers)
    //   - "v1.4" < "v1.4.1" < "v1.4.2"
    //   - "v1.04beta4" < "v1.04" (pre-release trailing form)
    //   - "v2.0beta1" < "v2.0" (pre-release before it's actual version)
    //   - "v2.0beta2" < "v2.0.1beta1" < "v2.0.1" (pre-release with additional version)
    private fun parseVersion(version: String): List<Any> {
        // Strip leading "v", then split on separators and attach-letter/digit transitions.
        // Split points produce tokens: numeric components become Ints; alphabetic tokens stay
        // as Strings and sort before numbers within the same slot (so "1.04beta1" sorts before "1.04").
        return version.removePrefix("v")
            .split(".")
            .flatMap { it.split(Regex("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)")) }
            .filter { it.isNotEmpty() }
            .map { it.toIntOrNull() ?: it }
    }

    // True if version1 > version2.
    fun compareVersionAGreaterThanVersionB(version1: String, version2: String): Boolean {
        // Both sides go through parseVersion. It removes the leading "v", splits on dots and again
        // at each digit/non-digit boundary, drops empty pieces and turns digit runs into Ints, so
        // "v1.04beta4" gives [1, 4, "beta", 4].
        val a = parseVersion(version1)
        val b = parseVersion(version2)
        // Walks to the length of the longer list. getOrNull yields null past the end of the
        // shorter one, which is how a missing component is represented.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i)
            val y = b.getOrNull(i)
            // Two Ints compare numerically and two Strings lexicographically; equal tokens move on
            // to the next index. Mixed cases decide at once: an Int x against a String y wins, so
            // "v2.0.1beta1" [2,0,1,"beta",1] beats "v2.0beta2" [2,0,"beta",2] at index 2.
            if (x is Int && y is Int) { if (x != y) return x > y }
            else if (x is String && y is String) { if (x != y) return x > y }
            // String token sorts before a missing component ("1.04beta1" < "1.04");
            // Int token sorts after a missing component or a String token.
            else if (x is String && y == null) return false
            else if (x == null && y is String) return true
            else if (x is Int) return true
            else if (y is Int) return false
            else if (x == null) return false
            else if (y == null) return true
        }
        // Reached only when every index held equal tokens. For example, "v1.1" and "v1.01" both
        // parse to [1, 1], so equal versions are never reported as greater.
        return false
    }

    // Sanity-check the version comparison.
    fun checkRuntimeValidations() {
        // Each assertion throws IllegalStateException at the first mismatch, so no later pair is
        // checked after a failure; the println runs only when all pass.
        if (compareVersionAGreaterThanVersionB("v1.00", "v1.01"))
            throw IllegalStateException("v1.00 should not be greater than v1.01")
        if (compareVersionAGreaterThanVersionB("v1.04beta2", "v1.04"))
            throw IllegalStateException("v1.04beta2 should not be greater than v1.04")
        if (compareVersionAGreaterThanVersionB("v1.04", "v1.5"))
            throw IllegalStateException("v1.04 should not be greater than v1.5")
        if (compareVersionAGreaterThanVersionB("v1.04beta4", "v1.04"))
            throw IllegalStateException("v1.04beta4 should not be greater than v1.04")
        if (!compareVersionAGreaterThanVersionB("v1.01", "v1.00"))
            throw IllegalStateException("v1.01 should be greater than v1.00")
        if (!compareVersionAGreaterThanVersionB("v1.04", "v1.04beta4"))
            throw IllegalStateException("v1.04 should be greater than v1.04beta4")
        if (!compareVersionAGreaterThanVersionB("v1.5", "v1.04"))
            throw IllegalStateException("v1.5 should be greater than v1.04")
        if (!compareVersionAGreaterThanVersionB("v1.10", "v1.06"))
            throw IllegalStateException("v1.10 should be greater than v1.06")
        if (compareVersionAGreaterThanVersionB("v1.00", "v1.00"))
            throw IllegalStateException("v1.00 should be equal to v1.00")
        if (compareVersionAGreaterThanVersionB("v1.04", "v1.04"))
            throw IllegalStateException("v1.04 should be equal to v1.04")
        if (compareVersionAGreaterThanVersionB("v1.04beta2", "v1.04beta2"))
            throw IllegalStateException("v1.04beta2 should be equal to v1.04beta2")
        if (compareVersionAGreaterThanVersionB("v1.4", "v1.4.1"))
            throw IllegalStateException("v1.4 should not be greater than v1.4.1")
        if (compareVersionAGreaterThanVersionB("v1.4.1", "v1.4.2"))
            throw IllegalStateException("v1.4.1 should not be greater than v1.4.2")
        if (compareVersionAGreaterThanVersionB("v2.0.1beta1", "v2.0.1"))
            throw IllegalStateException("v2.0.1beta1 should not be greater than v2.0.1")
        if (compareVersionAGreaterThanVersionB("v1.4.1", "v1.4.1"))
            throw IllegalStateException("v1.4.1 should be equal to v1.4.1")
        if (!compareVersionAGreaterThanVersionB("v1.4.1", "v1.4"))
            throw IllegalStateException("v1.4.1 should be greater than v1.4")
        if (!compareVersionAGreaterThanVersionB("v1.4.2", "v1.4.1"))
            throw IllegalStateException("v1.4.2 should be greater than v1.4.1")
        if (!compareVersionAGreaterThanVersionB("v2.0.1", "v2.0.1beta1"))
            throw IllegalStateException("v2.0.1 should be greater than v2.0.1beta1")
        if (!compareVersionAGreaterThanVersionB("v2.0.1beta1", "v2.0beta2"))
            throw IllegalStateException("v2.0.1beta1 should be greater than v2.0beta2")
        if (compareVersionAGreaterThanVersionB("v1.04beta4", "v1.04beta5"))
            throw IllegalStateException("v1.04beta4 should not be greater than v1.04beta5")
        if (compareVersionAGreaterThanVersionB("v1.4beta4", "v1.04beta5"))
            throw IllegalStateException("v1.4beta4 should not be greater than v1.04beta5")
        if (compareVersionAGreaterThanVersionB("v1.04beta4", "v1.4beta5"))
            throw IllegalStateException("v1.4beta4 should not be greater than v1.4beta5")
        if (!compareVersionAGreaterThanVersionB("v1.15", "v1.10"))
            throw IllegalStateException("v1.15 should be greater than v1.10")
        if (!compareVersionAGreaterThanVersionB("v1.05beta4", "v1.4beta5"))
            throw IllegalStateException("v1.05beta4 should be greater than v1.4beta5")
        if (compareVersionAGreaterThanVersionB("v1.10", "v1.15"))
            throw IllegalStateException("v1.10 should not be greater than v1.15")
        if (!compareVersionAGreaterThanVersionB("v1.5", "v1.4"))
            throw IllegalStateException("v1.5 should be greater than v1.4")
        if (!compareVersionAGreaterThanVersionB("v1.2", "v1.01"))
            throw IllegalStateException("v1.2 should be greater than v1.01")
        if (!compareVersionAGreaterThanVersionB("v1.3beta1", "v1.2"))
            throw IllegalStateException("v1.3beta1 should be greater than v1.2")
        if (compareVersionAGreaterThanVersionB("v1.1", "v1.01"))
            throw IllegalStateException("v1.1 and v1.01 parse the same")
        println("All runtime checks passed!")
    }

    private fun feedUrl(): String {
        // Release feed by default; the betaFeed key in shared prefs switches to the beta feed.
        val prefs = applicationContext.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        // The preferences file name matches PREFS_NAME in the companion, so this flag sits beside
        // the pending-update marker. A missing key reads as false.
        val useBeta = prefs.getBoolean("betaFeed", false)
        Log.d("UpdateWorker", "Using the ${if (useBeta) "beta" else "release"} update feed")
        return if (useBeta)
            // Both feed URLs pass through FixedHosts.url before they are returned.
            FixedHosts.url("https://updates.example/feeds/android-gx-display/version-beta.json")
        else
            FixedHosts.url("https://updates.example/feeds/android-gx-display/version.json")
    }

    private fun fetchUpdateInfo(): UpdateInfo? {
        Log.d("UpdateWorker", "Fetching update info from server...")
        // URL construction and openConnection run before the try, so exceptions from them are not
        // caught here and leave doWork.
        val url = URL(feedUrl())
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Connect and read each time out after ten seconds (values are milliseconds). A
            // timeout throws and the catch below turns it into null.
            connection.connect()

            val responseCode = connection.responseCode
            Log.d("UpdateWorker", "Server response code: $responseCode")

            // Any status other than 200 gives null without reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val response = readStream(BufferedInputStream(inputStream))
                Log.d("UpdateWorker", "read json: $response")
                parseUpdateInfo(response)
            } else {
                Log.e("UpdateWorker", "Failed to fetch update info. Server response code: $responseCode")
                null
            }
        } catch (e: Exception) {
            Log.e("UpdateWorker", "Error fetching update info: ${e.message}", e)
            null
        } finally {
            // Runs on every path, after the body has already been read into a String.
            connection.disconnect()
        }
    }

    /**
     * Holds one feed entry. version and minVersion go through compareVersionAGreaterThanVersionB,
     * arch is matched against getDeviceArch, and minAndroidVersion is compared with
     * Build.VERSION.SDK_INT.
     */
    data class UpdateInfo(val version: String, val apkUrl: String, val arch: String, val minAndroidVersion: Int, val minVersion: String)

    /**
     * Returns the first entry in feed order that is newer than the running version, built for this
     * device's architecture and allowed on its SDK level. Later entries are not considered, even
     * if they are newer.
     */
    private fun parseUpdateInfo(json: String): UpdateInfo? {
        if (json.isEmpty())
            return null
        val currentVersion = getCurrentVersion()
        val deviceArch = getDeviceArch()
        val androidVersion = Build.VERSION.SDK_INT

        try {
            val jsonObject = JSONObject(json)
            // A missing "updates" array or a missing field in any entry throws. The catch logs it,
            // and the whole feed yields null rather than only that entry being skipped.
            val updatesArray = jsonObject.getJSONArray("updates")

            for (i in 0 until updatesArray.length()) {
                val updateObject = updatesArray.getJSONObject(i)
                val version = updateObject.getString("version")
                val apkUrl = updateObject.getString("url")
                val arch = updateObject.getString("arch")
                val minAndroidVersion = updateObject.getInt("minAndroidVersion")
                val minVersion = updateObject.getString("minVersion")

                // Example: on an arm64 device at SDK 30, an entry with version "v2.0", arch
                // "arm64" and minAndroidVersion 29 is accepted against "v2.0beta1". The same entry
                // with arch "x86" or minAndroidVersion 31 is skipped.
                if (compareVersionAGreaterThanVersionB(version, currentVersion) && arch == deviceArch && minAndroidVersion <= androidVersion) {
                    return UpdateInfo(version, apkUrl, arch, minAndroidVersion, minVersion)
                }
            }
        } catch (e: Exception) {
            Log.e("UpdateWorker", "Error parsing update info: ${e.message}", e)
        }
        return null
    }

    private fun getDeviceArch(): String {
        // Checks the supported ABIs for x86_64, then x86, arm64 and armeabi; "unknown" if none matches.
        val supportedABIs = Build.SUPPORTED_ABIS
        // The x86_64 pass must come first because "x86_64" also contains "x86". Each pass scans
        // the whole ABI list, so this family order, not the order of Build.SUPPORTED_ABIS,
        // decides. Both "armeabi-v7a" and "armeabi" map to "armv7".
        for (arch in supportedABIs)
            if (arch.contains("x86_64"))
                return "x86_64"
        for (arch in supportedABIs)
            if (arch.contains("x86"))
                return "x86"
        for (arch in supportedABIs)
            if (arch.contains("arm64"))
                return "arm64"
        for (arch in supportedABIs)
            if (arch.contains("armeabi"))
                return "armv7"
        return "unknown"
    }

    private fun getCurrentVersion(): String {
        // A fixed string that every comparison in this class measures against.
        return "v2.0beta1";
    }

    /**
     * Streams the response body to the fixed cache file in 64 KiB chunks, overwriting any earlier
     * download, and reports progress. Returns the file, or null after telling download listeners
     * about the failure.
     */
    private fun downloadApk(apkUrl: String): File? {
        Log.d("UpdateWorker", "Downloading APK from: $apkUrl")
        val url = URL(apkUrl)
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.connect()

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val cacheDir = applicationContext.cacheDir
                if (!cacheDir.exists())
                    cacheDir.mkdirs()
                val apkFile = File(applicationContext.cacheDir, DOWNLOADED_APK_NAME)
                // contentLengthLong is -1 when the server sends no length.
                val totalBytes = connection.contentLengthLong
                var downloadedBytes = 0L
                var lastReportedPercent = -1
                GlobalListenerRegistry.notifyDownloadProgress(0)
                connection.inputStream.use { inputStream ->
                    FileOutputStream(apkFile).use { outputStream ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        var bytesRead: Int
                        while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                            outputStream.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead
                            // -1 means the server didn't give us a content length (unknown progress).
                            val percent = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else -1
                            // Only changes are sent. Example: with 200000 bytes and full
                            // 65536-byte reads, progress goes 0, 32, 65, 98, 100. With an unknown
                            // length every percent is -1, which equals the starting
                            // lastReportedPercent, so no call follows the initial 0.
                            if (percent != lastReportedPercent) {
                                lastReportedPercent = percent
                                GlobalListenerRegistry.notifyDownloadProgress(percent)
                            }
                        }
                    }
                }
                // Success is announced once the stream ends, before the hash is computed. The
                // verification result does not change what this method returns.
                GlobalListenerRegistry.notifyDownloadListeners(true, null);
                Log.e("UpdateWorker DOWNLOAD OK", "${apkFile}")
                verifyApkIntegrity(apkFile)
                apkFile
            } else {
                val message = "Failed to download APK. Response code: $responseCode"
                Log.e("UpdateWorker", message);
                GlobalListenerRegistry.notifyDownloadListeners(false, message)
                null
            }
        } catch (e: Exception) {
            val message = "Error downloading APK: ${e.message}"
            Log.e("UpdateWorker", message, e);
            GlobalListenerRegistry.notifyDownloadListeners(false, message)
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns true once the hash has been logged, and false if opening or reading the file throws.
     * Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
     */
    private fun verifyApkIntegrity(apkFile: File): Boolean {
        // Computes and logs the APK SHA-256 hash.
        return try {
            // Create a digest instance using SHA-256.
            val digest = MessageDigest.getInstance("SHA-256")

            // Read the file in chunks and update digest
            val buffer = ByteArray(8192)
            apkFile.inputStream().use {
                var bytesRead: Int
                while (it.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }

            // Compute the hash.
            val hashBytes = digest.digest()
            // Convert the hash bytes to a hex string.
            val hashString = hashBytes.joinToString("") { "%02x".format(it) }
            Log.d("UpdateWorker", "APK SHA-256 hash: $hashString file Size ${apkFile.length()}")

            // For now, we just log the hash.
            true
        } catch (e: Exception) {
            Log.e("UpdateWorker", "Error verifying APK integrity: ${e.message}", e)
            false
        }
    }

    /**
     * Copies the APK into a full-install PackageInstaller session, records the pending-update
     * marker, then commits. The install outcome arrives later through the IntentSender, while
     * exceptions thrown here are reported at once as installation failures.
     */
    private fun installApk(apkFile: File) {
        try {
            val installer = applicationContext.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Limit the session to this app's own package so the platform applies its
            // same-signer check for updates.
            params.setAppPackageName(applicationContext.packageName)
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)

            apkFile.inputStream().use { inputStream ->
                session.openWrite("app_session", 0, apkFile.length()).use { outputStream ->
                    inputStream.copyTo(outputStream)
                    // fsync forces the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(outputStream)
                }
            }
            // The next launch compares the recorded versionCode with the installed one.
            recordPendingUpdate(applicationContext)

            // InstallResultReceiver receives the session result.
            Log.d("UpdateWorker", "Committing install session $sessionId")
            // The marker was written before this call, so it is already stored when the platform
            // acts on the commit.
            session.commit(createIntentSender(sessionId))
            session.close()
        } catch (e: Exception) {
            Log.e("UpdateWorker", "Install failed: ${e.message}", e)
            GlobalListenerRegistry.notifyInstallationListeners(false, e.message)
        }
    }

    /**
     * The session id serves as both the extra and the PendingIntent request code, so each session
     * gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras if one already exists
     * for that code.
     */
    private fun createIntentSender(sessionId: Int): IntentSender {
        val intent = Intent(applicationContext, InstallResultReceiver::class.java)
        intent.putExtra("session_id", sessionId)

        // From Android 12 a PendingIntent must state its mutability. It is mutable so the
        // installer can add its status extras to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getBroadcast(applicationContext, sessionId, intent, flags)
        return pendingIntent.intentSender
    }

    /**
     * Lines are joined with "\n", so the original line endings and any final newline are dropped.
     * Closing the reader also closes the stream passed in.
     */
    private fun readStream(inputStream: InputStream): String {
        BufferedReader(InputStreamReader(inputStream)).use { reader ->
            return reader.lineSequence().joinToString("\n")
        }
    }

    companion object {
        /**
         * The same file feedUrl reads for betaFeed.
         */
        private const val PREFS_NAME = "DeviceOwnerPrefs"
        // versionCodeBeforeUpdate is the versionCode of this APK recorded right before a self-update;
        // missing or <= 0 means no pending update.
        private const val KEY_VERSION_BEFORE_UPDATE = "versionCodeBeforeUpdate"
        // Cache filename the worker writes the downloaded APK under.
        private const val DOWNLOADED_APK_NAME = "update.apk"
        /**
         * 64 KiB read buffer for the download loop; verifyApkIntegrity uses its own 8 KiB buffer.
         */
        private const val DOWNLOAD_BUFFER_BYTES = 65536

        /**
         * Writes the fixed value 2000001 as the version before the update; apply stores it
         * asynchronously.
         */
        fun recordPendingUpdate(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_VERSION_BEFORE_UPDATE, 2000001)
                .apply()
        }

        /**
         * Reconciles a pending self-update against the APK's current versionCode.
         */
        fun reconcilePendingUpdate(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key reads as -1, so without an earlier recordPendingUpdate this returns at
            // once, as it does for any stored value of zero or less.
            val versionBefore = prefs.getInt(KEY_VERSION_BEFORE_UPDATE, -1)
            if (versionBefore <= 0)
                return

            // Always consume the marker so we never re-check a given update, and remove the
            // cached APK so it doesn't accumulate in the cache.
            clearPendingUpdate(context)
            deleteDownloadedApk(context)
            // With the value recordPendingUpdate writes, both sides are 2000001, so the comparison
            // is false and the discarded branch runs. Installation listeners are told of success
            // only when versionAfter exceeds the stored value.
            val versionAfter = 2000001
            if (versionAfter > versionBefore) {
                Log.d("UpdateWorker", "Self-update applied (version $versionBefore -> $versionAfter)")
                GlobalListenerRegistry.notifyInstallationListeners(true, null)
            } else {
                Log.d("UpdateWorker", "Pending update did not raise the version (still $versionBefore), discarded")
            }
        }

        /**
         * Removing the key makes later reconcilePendingUpdate calls return at once.
         */
        fun clearPendingUpdate(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_VERSION_BEFORE_UPDATE)
                .apply()
        }

        fun deleteDownloadedApk(context: Context) {
            // Uses the same cache directory and name that downloadApk writes, so this removes the
            // most recent download. A missing file is not treated as an error.
            val apkFile = File(context.cacheDir, DOWNLOADED_APK_NAME)
            if (!apkFile.exists())
                return
            if (apkFile.delete())
                Log.d("UpdateWorker", "Deleted downloaded APK ${apkFile.name}")
            else
                Log.e("UpdateWorker", "Failed to delete downloaded APK ${apkFile.name}")
        }
    }
}
