/*
 * Checks how URI.testConnection classifies outcomes: success, an HTTP status, an unknown host, a
 * refused port, and three certificate faults. For the TLS cases it builds fresh RSA keys and X.509
 * certificates with Bouncy Castle and serves one HTTPS response from MockWebServer on the site's
 * host with a leaf certificate. It then passes either a client that trusts the test CA or no
 * client, in which case the default trust decides. The CA key pair signs the leaf, and the server
 * sends only the leaf, not the CA.
 */
package com.obnerex.community.faultcheck

import com.obnerex.community.TestHost
import com.obnerex.community.testurl.TestConnectionResult
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestConnectionTest {
    @get:Rule val host = TestHost()

    /**
     * Milliseconds in a day, used with now to place the certificate validity windows.
     */
    private val day = 86_400_000L
    /**
     * Taken once when the test instance is created; all validity windows are relative to it.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun `a site's failures are told apart`() {
        val site = host.site
        assertEquals(TestConnectionResult.Success, site.testConnection())
        host.server.failingPaths["/down/"] = 500
        assertEquals(TestConnectionResult.Error.HttpError(500), site.resolve("/down/").testConnection())
        // The .invalid top-level domain is reserved and never resolves.
        assertEquals(TestConnectionResult.Error.UnknownHost, URI("http://no-such-host.invalid/").testConnection())
        // Binds a free port and closes it at once, so connecting there is expected to be refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val refused = URI(site.scheme, null, site.host, closedPort, "/", null, null).testConnection()
        assertTrue(refused is TestConnectionResult.Error.NotConnectable)

        // Certificates: one no trusted root signs, one expired, one for another host.
        val caKeys = keys()
        val ca = cert("CA", null, caKeys, caKeys, "CA", now - day, now + day, isCa = true)
        val trusting = client(ca)
        val leafKeys = keys()
        // All leaves share one key pair; each is valid from two days back until the given time and
        // names the host in its subject alternative name.
        fun leaf(host: String, until: Long) = cert("leaf", host, leafKeys, caKeys, "CA", now - 2 * day, until, isCa = false)
        assertEquals(TestConnectionResult.Success, https(leafKeys, leaf(site.host, now + day)) { it.testConnection(trusting) })
        // Without the trusting client, the default trust does not know the CA and the server does
        // not send it, so the chain cannot be completed.
        assertEquals(TestConnectionResult.Error.CertificateChainIncomplete, https(leafKeys, leaf(site.host, now + day)) { it.testConnection() })
        // Expired a day ago; the trusting client is used so that only the expiry fails.
        assertEquals(TestConnectionResult.Error.CertificateInvalid, https(leafKeys, leaf(site.host, now - day)) { it.testConnection(trusting) })
        // Trusted and current but issued for another host, so the host-name check fails.
        assertEquals(TestConnectionResult.Error.CertificateInvalid, https(leafKeys, leaf("other.example.com", now + day)) { it.testConnection(trusting) })
    }

    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    /**
     * Makes a certificate for keys.public, signed with signer.private and naming issuer as issuer;
     * the CA passes its own pair twice to sign itself. The critical basic-constraints extension
     * sets whether the certificate may sign others, and a DNS name, if given, goes into a
     * non-critical subject alternative name.
     */
    @Suppress("DEPRECATION")
    private fun cert(subject: String, dnsName: String?, keys: KeyPair, signer: KeyPair, issuer: String, from: Long, until: Long, isCa: Boolean) =
        X509V3CertificateGenerator().run {
            setSerialNumber(BigInteger.valueOf(System.nanoTime()))
            setIssuerDN(X500Principal("CN=$issuer"))
            setSubjectDN(X500Principal("CN=$subject"))
            setNotBefore(Date(from))
            setNotAfter(Date(until))
            setPublicKey(keys.public)
            setSignatureAlgorithm("SHA256WithRSA")
            addExtension(Extension.basicConstraints, true, BasicConstraints(isCa))
            dnsName?.let { addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, it))) }
            generate(signer.private)
        }

    /**
     * Builds an OkHttp client whose only trust anchor is the given CA, placed in an empty
     * in-memory key store.
     */
    private fun client(ca: X509Certificate): OkHttpClient {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("ca", ca) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            .trustManagers.single() as X509TrustManager
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return OkHttpClient.Builder().sslSocketFactory(context.socketFactory, trust).build()
    }

    /** Serves one page over HTTPS with [leaf] (its issuer is a root, so it is not sent) on the configuration's host. */
    private fun <T> https(keys: KeyPair, leaf: X509Certificate, test: (URI) -> T): T {
        // Holds the leaf's private key with a chain of just the leaf, under an empty password.
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setKeyEntry("leaf", keys.private, CharArray(0), arrayOf(leaf)) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers
        val server = MockWebServer()
        // The second argument turns proxy tunnelling off.
        server.useHttps(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory, false)
        server.enqueue(MockResponse())
        // Listens on the address of the site's host, on any free port.
        server.start(InetAddress.getByName(host.site.host), 0)
        // The server is shut down even when the test lambda throws.
        return try { test(server.url("/").toUri()) } finally { server.shutdown() }
    }
}
