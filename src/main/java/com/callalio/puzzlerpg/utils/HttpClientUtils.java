package com.callalio.puzzlerpg.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Lookup;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultHttpClientConnectionOperator;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.util.concurrent.TimeUnit;

public class HttpClientUtils {

    /**
     * A client with a pooled connection manager, so several threads can run requests on it at
     * once. A connection goes back to the pool when its response body has been read or closed.
     * The socket factories are looked up per request, so the SSL one is loaded only for https:
     * the android.jar that Robolectric runs on carries old copies of some org.apache.http.conn.ssl
     * classes, with which SSLConnectionSocketFactory cannot load.
     */
    public static HttpClient newHttpClient() {
        Lookup<ConnectionSocketFactory> factories = name -> "http".equals(name)
                ? PlainConnectionSocketFactory.getSocketFactory()
                : "https".equals(name) ? SSLConnectionSocketFactory.getSocketFactory() : null;
        return HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        new DefaultHttpClientConnectionOperator(factories, null, null), null, -1, TimeUnit.MILLISECONDS))
                .build();
    }
}
