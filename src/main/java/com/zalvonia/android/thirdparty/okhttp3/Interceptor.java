package com.zalvonia.android.thirdparty.okhttp3;

import okhttp3.Request;
import okhttp3.Response;
import java.io.IOException;

/**
 * Observes, modifies, and potentially short-circuits requests going out and the corresponding
 * responses coming back in. Typically interceptors add, remove, or transform headers on the request
 * or response.
 */
public interface Interceptor {
	/**
	 * An implementation calls chain.proceed to pass the request on, or returns its own response to
	 * short-circuit the rest of the chain.
	 */
	Response intercept(Chain chain) throws IOException;

	interface Chain {
		Request request();

		/**
		 * Hands the request to the next interceptor. The last interceptor performs the network
		 * exchange.
		 */
		Response proceed(Request request) throws IOException;

		/**
		 * Returns the connection the request will be executed on. This is only available in the chains
		 * of network interceptors; for application interceptors this is always null.
		 */
		Connection connection();
	}
}
