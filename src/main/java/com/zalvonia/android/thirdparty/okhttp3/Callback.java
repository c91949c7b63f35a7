package com.zalvonia.android.thirdparty.okhttp3;

import okhttp3.Response;
import java.io.IOException;

/**
 * Receives notification on an execution of a {@link Call}.
 */
public interface Callback {

	/**
	 * Called when the request could not be executed due to cancellation,
	 * a connectivity problem or timeout. Because networks can
	 * fail during an exchange, it is possible that the remote server accepted 
	 * the request before the failure.
	 *
	 * <p>Called on a worker thread.
	 */
	void onFailure(Call call, IOException e);

	/**
	 * Called when the HTTP response was successfully returned by
	 * the remote server. The callback will be executed
	 * on a background thread.
	 */
	void onResponse(Call call, Response response) throws IOException;
}
