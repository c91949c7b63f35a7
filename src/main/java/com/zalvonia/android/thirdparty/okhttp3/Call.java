package com.zalvonia.android.thirdparty.okhttp3;

import okhttp3.Request;
import okhttp3.Response;
import java.io.IOException;

/**
 * A call is a request that has been prepared for execution. A call can be
 * canceled. As this object represents a single request/response pair (stream),
 * it cannot be executed twice.
 */
public interface Call extends Cloneable {
	/**
	 * Returns the original request that initiated this call.
	 */
	Request request();

	/**
	 * Invokes the request immediately, and blocks until the response can be
	 * processed or is in error.
	 *
	 * <p> The caller may read the response body with the response's {@link
	 * Response#body} method. To facilitate connection recycling, callers should
	 * always {@link ResponseBody#close() close the response body}.
	 *
	 * <p>Note that transport-layer success (receiving a HTTP response code,
	 * headers and body) does not necessarily indicate application-layer
	 * success: {@code response} may still indicate an unhappy HTTP response
	 * code like 404 or 500.
	 *
	 * @throws IOException if the request could not be executed due to
	 * cancellation, a connectivity problem or timeout. Because networks can
	 * fail during an exchange, it is possible that the remote server accepted
	 * the request before the failure.
	 * @throws IllegalStateException when the call has already been executed.
	 */
	Response execute() throws IOException;

	/**
	 * Schedules the request to be executed at some point in the future.
	 *
	 * <p>The {@link OkHttpClient#dispatcher dispatcher} defines when the
	 * request will run: usually immediately unless there are several other
	 * requests currently being executed.
	 *
	 * <p>This client will later call back {@code responseCallback} with either
	 * an HTTP response or a failure exception.  If you {@link #cancel} a
	 * request before it completes the callback will not be invoked.
	 *
	 * @throws IllegalStateException when the call has already been executed.
	 */
	void enqueue(Callback responseCallback);

	/**
	 * Cancels the request, if possible. Requests that are already complete
	 * cannot be canceled.
	 */
	void cancel();

	/**
	 * This is true once execute or enqueue has been called. A second call to either throws
	 * IllegalStateException.
	 */
	boolean isExecuted();

	/**
	 * This is true once cancel has been called on this call.
	 */
	boolean isCanceled();

	/**
	 * Turns requests into calls. OkHttpClient is the usual implementation.
	 */
	interface Factory {
		Call newCall(Request request);
	}

	/**
	 * Returns a new, unexecuted call for the same request, so a request whose call has already run
	 * can be sent again.
	 */
	Call clone();
}
