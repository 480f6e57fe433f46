/*
 * Creates the monitor that the manager starts for each newly seen instance.
 */
package me.ele.heartbeat;

import me.ele.huskar.adapter.api.serv.model.ServiceInstance;

public interface ServiceInstanceMonitorFactory {
    ServiceInstanceMonitor create(String service, String key, ServiceInstance serviceInstance);
}
