/*
 * Runs a thread that probes one service instance every 500 ms through the subclass ping. It
 * combines two flags: liveness from heartbeats, and cluster membership from the registry state.
 * The instance is available only when both flags are true. Changes to either flag are logged, and
 * alive/dead changes are also counted as metrics. When the loop ends through stopWorking or an
 * interrupt, run calls the subclass cleanup. Failure reasons from subclasses are logged at most
 * once a minute.
 */
package me.ele.heartbeat;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import me.ele.contract.iface.IServiceDumper;
import me.ele.elog.Log;
import me.ele.elog.LogFactory;
import me.ele.huskar.adapter.api.serv.model.ServiceInstance;
import me.ele.huskar.adapter.api.serv.model.ServiceRuntime;
import me.ele.metrics.statsd.MetricClient;

public abstract class ServiceInstanceMonitor extends Thread implements IServiceDumper {
    private static final Log logger = LogFactory.getLog(ServiceInstanceMonitor.class);
    /**
     * With FAIL_THRESHOLD 3, an instance is marked dead after three consecutive failed pings,
     * roughly 1.5 s of sleeps plus the ping time.
     */
    private static final long PING_INTERVAL = 500L;
    private static final int FAIL_THRESHOLD = 3;
    /** record max once each minute */
    private static final long DEFAULT_RECORD_INTERVAL = 60 * 1000L;

    private final String id;
    private final String url;
    private final MetricClient aliveMetricClient;
    private final MetricClient deadMetricClient;
    /**
     * The Boolean flags start null, so the first set always counts as a change and is recorded.
     */
    private volatile Boolean isAlive;
    private volatile Boolean inCluster;
    /**
     * Written only by the monitor thread in run.
     */
    private int failCount = 0;
    private volatile boolean working = true;
    /**
     * Starts at 0, so the first failure reason is always logged.
     */
    private long nextRecordTime;

    public ServiceInstanceMonitor(String service, String key, ServiceInstance serviceInstance) {
        super("Heartbeat-Monitor-" + service + "-" + key);
        this.id = String.format("Service(%s)'s instance(%s)", service, key);
        this.url = String.format("%s:%d", serviceInstance.getIp(), serviceInstance.getMainPort());
        this.aliveMetricClient = new MetricClient().prefix("soa_health")
                .name(new String[]{service, key, "alive"});
        this.deadMetricClient = new MetricClient().prefix("soa_health")
                .name(new String[]{service, key, "dead"});
        // Starting alive makes a new instance available at once if the registry says it is up.
        // This first call also records an alive increment, because isAlive is still null.
        setIsAlive(true);
        updateServiceInstance(serviceInstance);
    }

    private void setIsAlive(boolean newIsAlive) {
        // A record is made only when the value flips, for example false to true; setting true
        // while already true stays silent.
        boolean shouldRecord = false;
        if (newIsAlive) {
            if (isAlive == null || !isAlive) {
                shouldRecord = true;
            }
        } else {
            if (isAlive == null || isAlive) {
                shouldRecord = true;
            }
        }
        this.isAlive = newIsAlive;
        // isAlive is volatile and is re-read here after assignment, so the metric chosen matches
        // the new value.
        if (shouldRecord) {
            (isAlive ? aliveMetricClient : deadMetricClient).recordIncrement();
            logger.error("{}, isAlive updates to {}!", id, isAlive);
        }
    }

    private void setInCluster(boolean newInCluster) {
        boolean shouldRecord = false;
        if (newInCluster) {
            if (inCluster == null || !inCluster) {
                shouldRecord = true;
            }
        } else {
            if (inCluster == null || inCluster) {
                shouldRecord = true;
            }
        }
        this.inCluster = newInCluster;
        if (shouldRecord) {
            logger.error("{}, inCluster updates to {}!", id, inCluster);
        }
    }

    public void updateServiceInstance(ServiceInstance serviceInstance) {
        // Only the up state counts as in cluster; any other runtime state marks the instance out.
        setInCluster(serviceInstance.getRuntime().getState() == ServiceRuntime.State.up);
    }

    public boolean isAvailable() {
        return isAlive && inCluster;
    }

    public String getUrl() {
        return url;
    }

    public void run() {
        logger.error("{}, monitor starts!", id);
        while (working) {
            if (ping()) {
                setIsAlive(true);
                // A success resets the count, so the failures must be consecutive to mark the
                // instance dead.
                failCount = 0;
            } else {
                failCount++;
                // Equality fires once, on the third consecutive failure. Later failures keep
                // incrementing without calling setIsAlive again. Example: fail, fail, ok, fail
                // leaves failCount at 1 and the instance alive.
                if (failCount == FAIL_THRESHOLD) {
                    setIsAlive(false);
                }
            }
            try {
                Thread.sleep(PING_INTERVAL);
            } catch (InterruptedException ex) {
                // An interrupt ends the loop early, but the log line and cleanup below still run.
                break;
            }
        }
        logger.error("{}, monitor stops!", id);
        cleanup();
    }

    public void stopWorking() {
        // The volatile flag is seen at the loop's next check, after at most one more ping and
        // sleep.
        this.working = false;
    }

    protected void recordReason(Throwable t) {
        if (shouldRecord()) {
            logger.error(id + ", heartbeat fails, reason: ", t);
        }
    }

    protected void recordReason(String message) {
        if (shouldRecord()) {
            logger.error(id + ", heartbeat fails, reason: " + message + "!");
        }
    }

    /**
     * Throttles reason logging per monitor: a failure at time t is logged, and later ones are
     * dropped until t + 60000 ms.
     */
    private boolean shouldRecord() {
        long now = System.currentTimeMillis();
        if (now >= nextRecordTime) {
            nextRecordTime = now + DEFAULT_RECORD_INTERVAL;
            return true;
        }
        else {
            return false;
        }
    }

    protected abstract boolean ping();
    protected abstract void cleanup();

    @Override
    public Map<String, Object> dumpInfo() {
        // A mutable LinkedHashMap keeps insertion order and lets subclass overrides append their
        // own entries.
        return new LinkedHashMap<String, Object>() {{
            put("url", url);
            put("isAlive", isAlive);
            put("inCluster", inCluster);
            put("isAvailable", isAvailable());
            put("failCount", failCount);
            put("working", working);
            // Before any failure is recorded, nextRecordTime is 0 and formats as the epoch in the
            // local time zone.
            put("nextRecordTime", DateTimeFormatter.ISO_LOCAL_DATE_TIME
                    .format(new Timestamp(nextRecordTime).toLocalDateTime()));
        }};
    }
}
