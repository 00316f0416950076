/*
 * Builds an Apache HttpClient whose connection manager is made with custom settings. HTTPS uses
 * the platform SSL socket factory with a session cache when reflection finds it, and plain HTTP
 * uses the default factory. A thread-safe manager pools the connections. Redirects follow the
 * default rules unless a test handler has been set, which then decides each redirect.
 */
package com.melmedor.android.api;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.RedirectHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class CustomHttpClient extends DefaultHttpClient {
	private static final String TAG = "CustomHttpClient";
	/**
	 * Milliseconds. It is the TCP connect timeout and, on the platform factory path, also the SSL
	 * handshake timeout.
	 */
	private int connectionTimeout;
	/**
	 * Null by default. The handler reads it at each redirect, so it can be set after the client is
	 * built.
	 */
	private DefaultRedirectHandler testRedirectHandler;
	private Context applicationContext;

	public CustomHttpClient(Context applicationContext, int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		this.applicationContext = applicationContext; 
	}

	public void setTestRedirectHandler(DefaultRedirectHandler redirectHandler) {
		this.testRedirectHandler = redirectHandler;
	}

	@Override
	protected RedirectHandler createRedirectHandler() {
		return new CustomRedirectHandler();
	}
	
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		// Ports 443 and 80 are used when a URL gives no port.
		registry.register(new Scheme("https", getHttpsSocketFactory(applicationContext), 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		
		HttpParams params = getParams();
		// Circular redirects are allowed, so a chain that revisits a URL is followed instead of
		// rejected.
		params.setParameter("http.protocol.handle-redirects", true);
		params.setParameter("http.protocol.allow-circular-redirects", true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(params, this.connectionTimeout);
		// Disables Nagle's algorithm so small request packets go out at once.
		HttpConnectionParams.setTcpNoDelay(params, true);
		// The thread-safe manager lets one client serve concurrent background loads.
		return new ThreadSafeClientConnManager(params, registry);
	}

	/**
	 * An inner class, not static, so each call reads the outer client's current test handler.
	 */
	private class CustomRedirectHandler extends DefaultRedirectHandler {
		@Override
		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			if (testRedirectHandler != null) {
				return testRedirectHandler.isRedirectRequested(response, context);
			} else {
				return super.isRedirectRequested(response, context);
			}
		}
	}
	
	// Uses the platform SSLCertificateSocketFactory with a session cache when available.
	private SocketFactory getHttpsSocketFactory(Context context) {
	    try {
            Class<?> sslSessionCache = Class.forName("android.net.SSLSessionCache");
            Object cache = sslSessionCache.getConstructor(Context.class)
                    .newInstance(context);
			final Class<?> sslCertificateSocketFactory = Class.forName("android.net.SSLCertificateSocketFactory");
			Method getHttpSocketFactory = sslCertificateSocketFactory.getMethod(
							"getHttpSocketFactory",
							new Class[] { Integer.TYPE, sslSessionCache });
			// The method is static, so the receiver is null; the timeout is passed as the
			// handshake timeout.
			return (SocketFactory) getHttpSocketFactory.invoke(null, this.connectionTimeout, cache);
		} catch (Exception e) {
			// Any reflection failure, such as an absent class or method, falls back to the
			// library's default SSL factory.
			Log.e(TAG , "Unable to use android.net.SSLCertificateSocketFactory. Use default SSLSocketFactory", e);
			return SSLSocketFactory.getSocketFactory();
		}
	}
}
