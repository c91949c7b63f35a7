package com.zalvonia.android.thirdparty.okhttp3;

import okhttp3.Request;
import okhttp3.WebSocketListener;
import okio.ByteString;

/** A non-blocking <a href="http://tools.ietf.org/html/rfc6455">web socket</a> connection. */
public interface WebSocket {
	/**
	 * Returns the original request that initiated this web socket.
	 */
	Request request();

	/**
	 * Returns the number of bytes of message data queued for transmission on this web socket but that
	 * have not yet been transmitted. This does not include web socket frame overhead.
	 *
	 * <p>Note that this method will return zero unless a message has been attempted to be sent
	 * recently. If you are frequently sending messages, it is best to check this before sending each
	 * message.
	 */
	long queueSize();

	/**
	 * Attempts to enqueue {@code data} to be UTF-8 encoded and sent as a web socket string (type
	 * {@code 0x1}) message.
	 *
	 * @return true if the message was enqueued; false if the message will not be enqueued because the
	 * web socket has been closed, canceled, or the outgoing buffer is full.
	 */
	boolean send(String text);

	/**
	 * Attempts to enqueue {@code bytes} to be sent as a web socket binary (type {@code 0x02})
	 * message.
	 *
	 * @return true if the message was enqueued; false if the message will not be enqueued because the
	 * web socket has been closed, canceled, or the outgoing buffer is full.
	 */
	boolean send(ByteString bytes);

	/**
	 * Attempts to initiate a graceful shutdown of this web socket. Any already-enqueued messages will
	 * be transmitted before the close message is sent but subsequent calls to {@link #send} will
	 * return false and their messages will not be enqueued.
	 *
	 * @return true if a close was initiated; false if a close has already been initiated or if a
	 * failure has occurred.
	 */
	boolean close(int code, String reason);

	/**
	 * Immediately and violently release resources held by this web socket, discarding any enqueued
	 * messages.
	 */
	void cancel();

	/**
	 * Creates a web socket for the request and starts connecting it. The listener receives its
	 * open, message, closing and failure events.
	 */
	interface Factory {
		WebSocket newWebSocket(Request request, WebSocketListener listener);
	}
}
