package com.dorlenia.flomofloat

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast

/** The updater against an HTTPS feed on this machine; Robolectric stands for the download service and package parser. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val apk = "flomofloat 0.4.0 apk".toByteArray()
    private val trusted = Signature("30820101".toByteArray())
    private val routes = mutableMapOf<String, MockResponse>()
    private val requested = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()
    private lateinit var defaultFactory: SSLSocketFactory

    @Before fun setUp() {
        freshApp()
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requested += request.target
                return routes[request.target] ?: MockResponse.Builder().code(404).build()
            }
        }
        server.start(InetAddress.getByName("localhost"), 443)
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
    }

    @After fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        server.close()
    }

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun release(code: Int = 4, minSdk: Int = 26, sha256: String = sha(apk)) = MockResponse.Builder()
        .body(AppRelease(code, "0.$code.0", "https://localhost/flomofloat-$code.apk", sha256, "修复若干问题", minSdk).json())
        .build()

    private fun redirect(location: String) = MockResponse.Builder().code(302).addHeader("Location", location).build()

    private fun launchSettled() = launch().also { settle() }

    private fun saveFeed(screen: MainActivity, feed: String) {
        screen.requireViewById<EditText>(R.id.update_feed).setText(feed)
        screen.tap("保存更新设置")
        settle()
    }

    private fun signing(signature: Signature) = Shadow.newInstanceOf(SigningInfo::class.java).also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signature))
    }

    /** What the device does when download [id] finishes: the bytes, their archive's package info, then the app's next poll. */
    private fun finishDownload(id: Long, releaseSha: String, signer: Signature) {
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://downloads/all_downloads/$id"), apk.inputStream())
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signing(trusted)
        packages.setPackageArchiveInfo(
            File(app.filesDir, "updates/rumo-4-$releaseSha.apk.part").path,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = 4; signingInfo = signing(signer) }
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        settle()
    }

    @Test fun updateSettingsRefuseHttpAndSavingStartsACheck() {
        val screen = launchSettled()
        saveFeed(screen, "http://localhost/feed.json")
        assertEquals("更新源需要填写完整 HTTPS 地址", ShadowToast.getTextOfLatestToast())
        assertFalse("/feed.json" in requested)

        routes["/feed.json"] = release()
        screen.textView("自动检查更新").performClick()
        saveFeed(screen, "https://localhost/feed.json")
        assertTrue("/feed.json" in requested)
        val reopened = launchSettled()
        assertEquals("https://localhost/feed.json", reopened.requireViewById<EditText>(R.id.update_feed).text.toString())
        assertFalse((reopened.textView("自动检查更新") as CheckBox).isChecked)
    }

    @Test fun checkShowsTheNewReleaseAndItsNotes() {
        routes["/feed.json"] = release()
        val screen = launchSettled()
        saveFeed(screen, "https://localhost/feed.json")
        assertTrue(screen.texts().containsAll(listOf("发现新版本 0.4.0", "修复若干问题", "下载 0.4.0")))
    }

    @Test fun downloadIsVerifiedAndHandedToTheInstaller() {
        routes["/feed.json"] = release()
        val screen = launchSettled()
        saveFeed(screen, "https://localhost/feed.json")
        screen.tap("下载 0.4.0")
        settle()
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals("https://localhost/flomofloat-4.apk", shadowOf(request).uri.toString())
        assertTrue("下载中…" in screen.texts())
        shadowOf(request).apply { setTotalSize(200); setBytesSoFar(80) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        settle()
        assertTrue("正在下载 40%" in screen.texts())

        finishDownload(0, sha(apk), trusted)
        val file = File(app.filesDir, "updates/rumo-4-${sha(apk)}.apk")
        assertTrue(file.readBytes().contentEquals(apk))
        screen.tap("安装更新")
        val install = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.dorlenia.flomofloat.updates/updates/${file.name}", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun redirectsAreFollowedOnlyOverHttps() {
        routes["/feed.json"] = release()
        routes["/moved.json"] = redirect("/feed.json")
        routes["/insecure.json"] = redirect("http://localhost/feed.json")
        val screen = launchSettled()
        saveFeed(screen, "https://localhost/moved.json")
        assertTrue("发现新版本 0.4.0" in screen.texts())
        saveFeed(screen, "https://localhost/insecure.json")
        assertTrue("检查失败，请确认更新源可访问后重试" in screen.texts())
    }

    @Test fun releasesThatAreNotNewerOrNeedANewerAndroidAreNotOffered() {
        routes["/current.json"] = release(code = 3)
        routes["/future.json"] = release(minSdk = 99)
        val screen = launchSettled()
        saveFeed(screen, "https://localhost/current.json")
        assertTrue(screen.texts().containsAll(listOf("当前已是最新版本", "检查更新")))
        saveFeed(screen, "https://localhost/future.json")
        assertTrue(screen.texts().containsAll(listOf("新版需要更高版本的 Android", "检查更新")))
    }

    @Test fun downloadWithAnotherHashOrSignerIsRejected() {
        val otherSha = sha("something else".toByteArray())
        routes["/bad-hash.json"] = release(sha256 = otherSha)
        routes["/feed.json"] = release()
        val failed = "下载或校验失败，请重试；本地草稿不受影响"
        val screen = launchSettled()
        saveFeed(screen, "https://localhost/bad-hash.json")
        screen.tap("下载 0.4.0")
        settle()
        finishDownload(0, otherSha, trusted)
        assertTrue(failed in screen.texts())
        assertTrue(File(app.filesDir, "updates").listFiles().orEmpty().isEmpty())

        saveFeed(screen, "https://localhost/feed.json")
        screen.tap("下载 0.4.0")
        settle()
        finishDownload(1, sha(apk), Signature("30820202".toByteArray()))
        assertTrue(failed in screen.texts())
        assertTrue(File(app.filesDir, "updates").listFiles().orEmpty().isEmpty())
    }

    @Test fun automaticCheckOnResumeRunsOnlyAfterSixHours() {
        routes["/latest.json"] = release()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertEquals(listOf("/latest.json"), requested)
        controller.pause().resume()
        settle()
        assertEquals(1, requested.size)

        app.getSharedPreferences("rumo_updates", 0).edit()
            .putLong("last_check", System.currentTimeMillis() - 7 * 3_600_000L).commit()
        controller.pause().resume()
        settle()
        assertEquals(2, requested.size)
    }
}
