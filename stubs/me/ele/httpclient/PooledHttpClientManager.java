/*
 * One Apache HttpClient over a pool capped at maxTotal, both in total and per route, with the
 * given socket and connect timeouts.
 */
package me.ele.httpclient;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;

/**
 * Stand-in for the maker's pooled HTTP client: an Apache HttpClient over a
 * PoolingHttpClientConnectionManager with the given limit and timeouts.
 */
public class PooledHttpClientManager {
    private final PoolingHttpClientConnectionManager connectionManager =
            new PoolingHttpClientConnectionManager();
    private final HttpClient httpClient;

    public PooledHttpClientManager(int maxTotal, int soTimeout, int connectionTimeout) {
        connectionManager.setMaxTotal(maxTotal);
        connectionManager.setDefaultMaxPerRoute(maxTotal);
        httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(soTimeout)
                        .setConnectTimeout(connectionTimeout)
                        .build())
                .build();
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void shutdown() {
        connectionManager.shutdown();
    }

    public PoolStats getTotalStats() {
        return connectionManager.getTotalStats();
    }
}
