/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK (API 23) and is in
 * neither android-all nor a package registry. It hands each call on to Apache httpclient 4.5's
 * DefaultHttpClient, with the members the app calls: newInstance, getParams, execute with a
 * response handler, and close.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient
	{
	private final DefaultHttpClient delegate;

	private AndroidHttpClient(String userAgent)
		{
		delegate = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
		}

	public static AndroidHttpClient newInstance(String userAgent)
		{
		return new AndroidHttpClient(userAgent);
		}

	public HttpParams getParams()
		{
		return delegate.getParams();
		}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException
		{
		return delegate.execute(request, responseHandler);
		}

	public void close()
		{
		delegate.getConnectionManager().shutdown();
		}
	}
