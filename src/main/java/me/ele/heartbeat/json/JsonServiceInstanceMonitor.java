/*
 * Checks instance health over HTTP with a GET on /heartbeat at the instance's daemon port. A 200
 * status counts as alive. Any other status, or an IOException, is a failure with a throttled
 * reason. Each monitor owns its own pooled client with 1000 ms timeouts, which is shut down when
 * the monitor thread ends.
 */
package me.ele.heartbeat.json;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import me.ele.heartbeat.ServiceInstanceMonitor;
import me.ele.httpclient.PooledHttpClientManager;
import me.ele.huskar.adapter.api.serv.model.ServiceInstance;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class JsonServiceInstanceMonitor extends ServiceInstanceMonitor {
    private static final int SO_TIMEOUT = 1000;
    private static final int CONNECTION_TIMEOUT = 1000;
    /**
     * A separate client per monitor means one instance's slow responses cannot hold connections
     * needed by another monitor.
     */
    private final PooledHttpClientManager httpClientManager =
            new PooledHttpClientManager(1, SO_TIMEOUT, CONNECTION_TIMEOUT);
    private final URI hbUrl;

    public JsonServiceInstanceMonitor(String service,
                                      String key,
                                      ServiceInstance serviceInstance) {
        super(service, key, serviceInstance);
        this.hbUrl = URI.create(String.format("http://%s:%d%s",
                serviceInstance.getIp(), serviceInstance.getDaemonPort(), "/heartbeat"));
    }

    @Override
    protected boolean ping() {
        HttpGet httpGet = new HttpGet(hbUrl);
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClientManager.getHttpClient().execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return true;
            } else {
                recordReason("Status is not OK");
                return false;
            }
        } catch (IOException e) {
            recordReason(e);
            return false;
        } finally {
            if (httpResponse != null) {
                // Consuming the entity on every response, including non-200 ones, lets the
                // connection be reused by the next ping.
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
    }

    @Override
    protected void cleanup() {
        // Runs once, from the base run loop after it exits.
        httpClientManager.shutdown();
    }

    @Override
    public Map<String, Object> dumpInfo() {
        Map<String, Object> info = super.dumpInfo();
        // Extends the base dump with the heartbeat target and the client's pool statistics.
        info.put("heartbeatUrl", this.hbUrl);
        info.put("httpClientManager", this.httpClientManager.getTotalStats());
        return info;
    }
}
