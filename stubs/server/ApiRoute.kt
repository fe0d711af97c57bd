/*
 * Stand-in for the network route to the product's API hosts. The product keeps its fixed https
 * URLs (audio.api.streaming.example, playererrorapi.example, bookstreaming.publisher.example and
 * their qa hosts); this JVM setting sends them to the API server stand-in on this machine.
 *
 * The setting: a URLStreamHandlerFactory (URL.setURLStreamHandlerFactory, once per JVM) that
 * ApiServer.start() installs. From then on every https URL opened in this JVM, by
 * HttpURLConnection, ExoPlayer's DefaultHttpDataSource or any other URL.openConnection, becomes
 * plain HTTP to 127.0.0.1 on the port in the system property "stubs.apiServer.port", with the
 * original host as the first path segment: https://HOST/PATH?Q -> http://127.0.0.1:PORT/HOST/PATH?Q.
 * No https URL reaches an outside address; with no server running, opening one fails. The port
 * is read on every connection, so a server started in another Robolectric sandbox (another class
 * loader) is still reached after the factory of the first one was installed.
 */
package stubs.server

import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

object ApiRoute {
    /** System property holding the stand-in's port. */
    const val PORT_PROPERTY = "stubs.apiServer.port"

    /** System property marking the factory as installed (survives Robolectric class loaders). */
    private const val INSTALLED_PROPERTY = "stubs.apiServer.routed"

    /**
     * Points the https route at [port]; installs the stream handler factory the first time.
     */
    @Synchronized
    fun install(port: Int) {
        System.setProperty(PORT_PROPERTY, port.toString())
        if (System.getProperty(INSTALLED_PROPERTY) == null) {
            // Unlike a real https URL, this gives a plain HttpURLConnection without TLS rather
            // than an HttpsURLConnection, so a cast to HttpsURLConnection fails.
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") HttpsToStandIn else null }
            System.setProperty(INSTALLED_PROPERTY, "true")
        }
    }

    /** Forgets [port] (unless another server took over), so https URLs fail instead of reaching a stopped server. */
    @Synchronized
    fun uninstall(port: Int) {
        if (System.getProperty(PORT_PROPERTY) == port.toString()) System.clearProperty(PORT_PROPERTY)
    }

    private object HttpsToStandIn : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = openConnection(u, Proxy.NO_PROXY)

        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            val port = System.getProperty(PORT_PROPERTY)?.toInt()
                ?: throw IOException("No API server stand-in is running for $u")
            return URL("http", "127.0.0.1", port, "/" + u.host + u.file).openConnection(Proxy.NO_PROXY)
        }

        override fun getDefaultPort(): Int = 443

        /** No name lookup: URL.equals and hashCode compare host names as text. */
        override fun getHostAddress(u: URL): InetAddress? = null
    }
}
