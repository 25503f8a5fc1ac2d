/*
 * Wraps the platform's default TLS socket factory. Each createSocket call delegates the creation,
 * then enableTLS sets the protocols on the socket before returning it. Cipher suites pass through
 * unchanged.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Below API 22 TLS 1.1 and 1.2 are supported but not enabled by default: this factory enables them
 * on every socket it makes.
 */
class GlossomAdsTLSSocketFactory : SSLSocketFactory() {
    /**
     * Initializing with null key managers, trust managers and random source makes the context use
     * the platform default for each.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
        enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String?, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress?, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        enableTLS(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTLS(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // This replaces the enabled list, so only TLS 1.1 and 1.2 stay on, and other versions
            // are turned off even where supported.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return socket
    }
}
