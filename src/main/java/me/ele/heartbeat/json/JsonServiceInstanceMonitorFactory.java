/*
 * Plugged into the manager to give it HTTP heartbeat monitors for each announced instance.
 */
package me.ele.heartbeat.json;

import me.ele.heartbeat.ServiceInstanceMonitor;
import me.ele.heartbeat.ServiceInstanceMonitorFactory;
import me.ele.huskar.adapter.api.serv.model.ServiceInstance;

public class JsonServiceInstanceMonitorFactory implements ServiceInstanceMonitorFactory {
    @Override
    public ServiceInstanceMonitor create(String service, String key, ServiceInstance serviceInstance) {
        return new JsonServiceInstanceMonitor(service, key, serviceInstance);
    }
}
