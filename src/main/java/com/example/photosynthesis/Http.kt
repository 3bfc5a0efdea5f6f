package com.example.photosynthesis

import android.content.Context
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.text.DateFormat
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * Client HTTP de base de l'appli. Un certificat que le système ne reconnaît pas (NAS auto-signé)
 * n'est accepté que si son empreinte SHA-256 est celle épinglée dans les réglages.
 */
object Http {

    @Volatile
    var trustedFingerprint: String = ""
        private set

    /** Épingle l'empreinte (hex, deux-points et casse indifférents) ; vide = aucune. */
    fun setTrustedFingerprint(sha256: String) {
        val fp = norm(sha256)
        // A connection kept alive under the old pin must not carry requests under the new one.
        if (fp != trustedFingerprint) client.connectionPool.evictAll()
        trustedFingerprint = fp
    }

    private fun norm(fp: String): String = fp.filter { it.isLetterOrDigit() }.lowercase()

    private fun sha256(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }

    private fun pinned(cert: X509Certificate?): Boolean =
        cert != null && trustedFingerprint.isNotEmpty() && sha256(cert) == trustedFingerprint

    private val systemTrust: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()

    /** Confiance du système, sinon l'empreinte épinglée. */
    private val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
            systemTrust.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            try {
                systemTrust.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                if (!pinned(chain.firstOrNull())) throw e
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrust.acceptedIssuers
    }

    /** Nom d'hôte vérifié, sauf pour le certificat épinglé (un NAS auto-signé ne porte pas son adresse). */
    private val hostnames = HostnameVerifier { host, session ->
        OkHostnameVerifier.verify(host, session) ||
            pinned(try { session.peerCertificates.firstOrNull() as? X509Certificate } catch (_: Exception) { null })
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }.socketFactory, trust)
        .hostnameVerifier(hostnames)
        .build()

    /**
     * Lit le certificat que présente [host]:[port] sans le juger : (empreinte SHA-256, description
     * lisible), ou null si la poignée de main TLS échoue.
     */
    fun probeCertificate(ctx: Context, host: String, port: Int): Pair<String, String>? = try {
        val any = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val factory = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(any), null) }.socketFactory
        (factory.createSocket() as SSLSocket).use { sock ->
            sock.connect(InetSocketAddress(host, port), 8000)
            sock.soTimeout = 8000
            sock.startHandshake()
            val cert = sock.session.peerCertificates.first() as X509Certificate
            val until = DateFormat.getDateInstance(DateFormat.MEDIUM).format(cert.notAfter)
            val info = cert.subjectX500Principal.name + "\n" + cert.issuerX500Principal.name + "\n" +
                AppLocale.str(ctx, R.string.eng_cert_valid_until, until)
            sha256(cert) to info
        }
    } catch (e: Exception) {
        null
    }

    /** Empreinte à l'affichage : octets en majuscules séparés par « : », huit par ligne. */
    fun formatFingerprint(fp: String): String =
        norm(fp).uppercase().chunked(2).chunked(8).joinToString("\n") { it.joinToString(":") }
}
