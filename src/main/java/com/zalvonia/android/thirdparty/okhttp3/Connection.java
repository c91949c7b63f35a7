package com.zalvonia.android.thirdparty.okhttp3;

import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Route;
import java.net.Socket;

/**
 * The sockets and streams of an HTTP, HTTPS, or HTTPS+HTTP/2 connection. May be used for multiple
 * HTTP request/response exchanges. Connections may be direct to the origin server or via a proxy.
 *
 * <p>Typically instances of this class are created, connected and exercised automatically by the
 * HTTP client. Applications may use this class to monitor HTTP connections as members of a
 * {@linkplain ConnectionPool connection pool}.
 *
 * <p>Do not confuse this class with the misnamed {@code HttpURLConnection}, which isn't so much a
 * connection as a single request/response exchange.
 *
 * <h3>Modern TLS</h3>
 * There are tradeoffs when selecting which options to include when negotiating a secure connection
 * to a remote host. Newer TLS options are quite useful:
 *
 * <ul>
 * <li>Server Name Indication (SNI) enables one IP address to negotiate secure connections for
 * multiple domain names.
 * <li>Application Layer Protocol Negotiation (ALPN) enables the HTTPS port
 * (443) to be used for different HTTP services.
 * <li>Better ciphers like ChaCha20. AES has dedicated hardware support, but ChaCha is really fast
 * when that hardware isn't available. See <a
 * href="https://tools.ietf.org/html/draft-nir-cfrg-chacha20-poly1305-04">Cryptography with
 * ChaCha20 and Poly1305</a> for more information.
 * </ul>
 *
 * But newer TLS options have a cost:
 *
 * <ul>
 * <li>The handshake grows when SNI and ALPN are in use.
 * <li>Old TLS libraries don't understand the newer options, and hence don't work.
 * <li>Older web servers are buggy and sometimes crash on the handshake.
 * <li>Some TLS features like certificate pinning may break in interesting ways.
 * </ul>
 */
public interface Connection {
	/**
	 * Returns the route used by this connection.
	 */
	Route route();

	/**
	 * Returns the socket that this connection uses, or null if the connection is not currently
	 * connected.
	 */
	Socket socket();

	/**
	 * Returns the TLS handshake used to establish this connection, or null if the connection is
	 * not HTTPS.
	 */
	Handshake handshake();

	/**
	 * Returns the protocol negotiated by this connection, or {@link Protocol#HTTP_1_1} if no protocol
	 * has been negotiated. This method returns {@link Protocol#HTTP_1_1} even if the underlying
	 * connection has been upgraded to HTTP/1.1 from HTTP/1.0.
	 */
	Protocol protocol();
}
