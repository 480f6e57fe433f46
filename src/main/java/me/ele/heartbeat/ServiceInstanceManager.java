/*
 * Keeps one heartbeat monitor thread per service instance, driven by registry data incidents. An
 * update creates and starts a monitor through the injected factory, or refreshes the cluster state
 * of an existing one. A delete removes the monitor and stops it. The concurrent map is shared
 * between the incident handler and the callers that list providers or dump state. After each
 * incident with a type, the number of tracked instances is reported as a gauge.
 */
package me.ele.heartbeat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import me.ele.contract.iface.IServiceDumper;
import me.ele.elog.Log;
import me.ele.elog.LogFactory;
import me.ele.huskar.adapter.DataIncident;
import me.ele.huskar.adapter.DataIncidentHandler;
import me.ele.huskar.adapter.api.serv.model.ServiceInstance;
import me.ele.metrics.statsd.MetricClient;

public class ServiceInstanceManager implements DataIncidentHandler<ServiceInstance>, IServiceDumper {
    private static final Log logger = LogFactory.getLog(ServiceInstanceManager.class);
    /**
     * Keyed by the incident key; a concurrent map lets the listing and dumping methods iterate
     * while incidents add or remove entries.
     */
    private final Map<String, ServiceInstanceMonitor> monitorMap = new ConcurrentHashMap<>();
    private final ServiceInstanceMonitorFactory factory;
    private final MetricClient providersMetricClient;

    public ServiceInstanceManager(String service, ServiceInstanceMonitorFactory factory) {
        // The providers gauge is named from the service under the same metric prefix that the
        // monitors use.
        this(factory, new MetricClient().prefix("soa_health").name(new String[]{service, "providers"}));
    }

    /**
     * Available means alive by heartbeat and up in the registry; each entry is the monitor's
     * ip:mainPort URL.
     */
    public List<String> getAvailableProviders() {
        List<String> list = new ArrayList<>();
        monitorMap.forEach((key, monitor) -> {
            if (monitor.isAvailable()) {
                list.add(monitor.getUrl());
            }
        });
        return list;
    }

    /**
     * Lists every tracked instance, whatever its heartbeat or cluster state.
     */
    public List<String> getAllProviders() {
        List<String> list = new ArrayList<>();
        monitorMap.forEach((key, monitor) -> {
            list.add(monitor.getUrl());
        });
        return list;
    }

    public void handle(DataIncident<ServiceInstance> incident) {
        logger.error("Huskar event: service({}), cluster({}), type({}), instance({})!",
                incident.getService(), incident.getCluster(), incident.getType(), incident.getKey());
        // A null type is logged and dropped without updating the gauge.
        if (incident.getType() == null) {
            logger.error("Huskar event: type is null!");
            return;
        }
        // Types other than DELETE and UPDATE match no case, but the gauge is still recorded.
        switch (incident.getType()) {
            case DELETE: {
                // Removing the monitor first hides it from the provider lists at once. stopWorking
                // only clears a flag, so the thread ends after its current ping and sleep and then
                // runs cleanup. Deleting an unknown key does nothing.
                ServiceInstanceMonitor monitor = monitorMap.remove(incident.getKey());
                if (monitor != null) {
                    monitor.stopWorking();
                }
                break;
            }
            case UPDATE: {
                ServiceInstanceMonitor monitor = monitorMap.get(incident.getKey());
                if (monitor == null) {
                    // The monitor is started before it is put, so the map only ever exposes
                    // running monitors.
                    monitor = factory.create(incident.getService(), incident.getKey(), incident.getValue());
                    monitor.start();
                    monitorMap.put(incident.getKey(), monitor);
                } else {
                    // Only cluster membership is refreshed; the URL and heartbeat target fixed at
                    // creation stay unchanged.
                    monitor.updateServiceInstance(incident.getValue());
                }
                break;
            }
        }
        providersMetricClient.recordGaugeValue(monitorMap.size());
    }

    public Object dumpInfo() {
        // TreeMap sorts the dump by instance key.
        return new TreeMap<String, Object>() {{
            monitorMap.forEach((key, value) -> {
                put(key, value.dumpInfo());
            });
        }};
    }

    private ServiceInstanceManager(final ServiceInstanceMonitorFactory factory,
                                   final MetricClient providersMetricClient) {
        this.factory = factory;
        this.providersMetricClient = providersMetricClient;
    }
}
