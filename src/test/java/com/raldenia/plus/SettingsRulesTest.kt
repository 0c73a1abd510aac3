/*
 * Unit checks for AdultPin, InternetSpeedTest and PlusUpdates. A single MockWebServer is shut down
 * after each test. The speed test installs a dispatcher that throttles bodies and delays headers
 * so the expected figures are known in advance. The update test serves the server over HTTPS with
 * a self-signed certificate, and an OkHttp interceptor reroutes the client's feed and download
 * requests to it. The failure helper turns an expected IOException into its message.
 */
package com.raldenia.plus

import java.io.IOException
import java.math.BigInteger
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the settings: PIN checks, speed figures, update check and download. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test fun adultPin() {
        // A null stored hash accepts only "0000".
        assertTrue(AdultPin.matches("ABC", "0000", null))
        assertFalse(AdultPin.matches("ABC", "1234", null))
        val stored = AdultPin.digest("ABC", "4321")
        assertTrue(AdultPin.matches("ABC", "4321", stored))
        assertFalse(AdultPin.matches("ABC", "0000", stored))
        // The digest depends on the code as well as the PIN: the same PIN checked against code
        // "XYZ" fails.
        assertFalse(AdultPin.matches("XYZ", "4321", stored))
        // A five-digit PIN fails even against its own digest.
        assertFalse(AdultPin.matches("ABC", "43210", AdultPin.digest("ABC", "43210")))
    }

    @Test fun speedFiguresFromBytesAndTime() {
        // 256 KiB every 20 ms: 104.9 Mbps each way; the ping waits 40 ms for its headers.
        val nominal = 256 * 1024 * 8 / 0.02 / 1e6
        // A bodyLimit of 0 keeps MockWebServer from retaining upload bodies in the recorded
        // requests.
        server.bodyLimit = 0
        server.dispatcher = object : Dispatcher() {
            // peek is also the fallback response: bodies come out 256 KiB per 20 ms.
            override fun peek() = MockResponse().throttleBody(256 * 1024L, 20, TimeUnit.MILLISECONDS)
            override fun dispatch(request: RecordedRequest): MockResponse {
                val bytes = request.requestUrl!!.queryParameter("bytes")?.toInt() ?: return peek()
                // bytes=0 is the ping, which only waits 40 ms before the headers; any other value
                // returns that many zero bytes, throttled.
                return if (bytes == 0) MockResponse().setHeadersDelay(40, TimeUnit.MILLISECONDS)
                else peek().setBody(Buffer().write(ByteArray(bytes)))
            }
        }
        val snapshots = mutableListOf<InternetSpeedTest.Snapshot>()
        // run hands each snapshot to the callback, and the last one collected must be COMPLETE.
        runBlocking { InternetSpeedTest(server.url("/").toString().trimEnd('/')).run { synchronized(snapshots) { snapshots += it } } }
        val last = snapshots.last()
        assertEquals(InternetSpeedTest.Phase.COMPLETE, last.phase)
        assertTrue(last.pingMs!! in 40..5000)
        // The accepted band is about 26.2 to 157.3 Mbps (nominal 104.86 divided by 4 and
        // multiplied by 1.5), leaving room for scheduling noise.
        for (mbps in listOf(last.downloadMbps!!, last.uploadMbps!!)) assertTrue("$mbps", mbps > nominal / 4 && mbps < nominal * 1.5)

        // Starting and then stopping a server yields a URL with no listener, so the run ends in
        // ERROR with a message.
        val gone = MockWebServer().apply { start(); shutdown() }
        var error: InternetSpeedTest.Snapshot? = null
        runBlocking { InternetSpeedTest(gone.url("/").toString().trimEnd('/')).run { error = it } }
        assertEquals(InternetSpeedTest.Phase.ERROR, error!!.phase)
        assertTrue(error!!.error.isNotBlank())
    }

    @Test fun updateCheckAndDownload() {
        // A certificate for the feed's hosts; the client's interceptor sends their requests to the server.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val cert = X509V3CertificateGenerator().run {
            setSerialNumber(BigInteger.ONE)
            setIssuerDN(X500Principal("CN=localhost"))
            setSubjectDN(X500Principal("CN=localhost"))
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000))
            setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
            setPublicKey(keys.public)
            setSignatureAlgorithm("SHA256WithRSA")
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(GeneralName(GeneralName.dNSName, server.hostName),
                GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
            generate(keys.private)
        }
        // One PKCS12 store with an empty password backs both the key managers and the trust
        // manager, so the client trusts exactly this certificate.
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", keys.private, CharArray(0), arrayOf(cert)) }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers.single() as X509TrustManager
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(store, CharArray(0)) }.keyManagers, arrayOf(trust), null)
        }
        // The server serves TLS directly, without tunnelling through a proxy.
        server.useHttps(tls.socketFactory, false)

        // The APK bytes repeat 0..255, wrapped into byte range.
        val apk = ByteArray(100_000) { it.toByte() }
        val tag = "telavip-plus-v1.2.0-20"
        // body and feedCode are read on each dispatch, so reassigning them later corrupts the
        // download or fails the feed.
        var body = apk
        var feedCode = 200
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/repos/example-owner/example-app/releases" -> MockResponse().setResponseCode(feedCode).setBody("""[
                    {"tag_name":"$tag","draft":false,"prerelease":false,"assets":[{"name":"RaldeNiaPlus.apk","state":"uploaded",
                    "size":${apk.size},"digest":"sha256:${MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }}",
                    "browser_download_url":"${PlusReleaseFeed.DOWNLOAD}$tag/RaldeNiaPlus.apk"}]},
                    {"tag_name":"outro-projeto-v9.9.9-99","draft":false,"prerelease":false}]""")
                "/example-owner/example-app/releases/download/$tag/RaldeNiaPlus.apk" -> MockResponse().setBody(Buffer().write(body))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The interceptor requires https, then keeps the path and query but swaps the host for the
        // mock server.
        val client = OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trust).addInterceptor { chain ->
            val url = chain.request().url
            assertEquals("https", url.scheme)
            chain.proceed(chain.request().newBuilder().url(server.url(url.encodedPath).newBuilder().encodedQuery(url.encodedQuery).build()).build())
        }.build()
        val updates = PlusUpdates(client)
        val dir = Files.createTempDirectory("updates").toFile()

        runBlocking {
            val release = updates.check(19)!!
            assertEquals(listOf("1.2.0", 20L), listOf(release.version, release.code))
            // Version 20 is not older than the release's code 20, so no update is offered.
            assertNull(updates.check(20))
            val progress = mutableListOf<Int>()
            val file = updates.download(release, dir) { progress += it }
            assertTrue(file.readBytes().contentEquals(apk))
            // The last progress value reported for a complete download is 100.
            assertEquals(100, progress.last())
            file.delete()

            body = apk.copyOf().also { it[0] = 9 }
            // Changing the first byte breaks the digest check, which throws with this message and
            // leaves no file in the directory.
            assertEquals("O APK chegou incompleto ou foi alterado. Tente baixar novamente.", failure { updates.download(release, dir) {} })
            assertEquals(0, dir.listFiles()!!.size)
            feedCode = 500
            // A failing feed raises an IOException that includes the HTTP status.
            assertEquals("A atualização está indisponível agora (HTTP 500).", failure { updates.check(19) })
        }
    }

    /**
     * Returns the IOException's message; if the block completes, fail throws, so the final null is
     * never returned; any other exception propagates.
     */
    private suspend fun failure(block: suspend () -> Any?): String? {
        try {
            block()
        } catch (e: IOException) {
            return e.message
        }
        fail("no IOException")
        return null
    }
}
