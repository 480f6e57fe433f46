/*
 * Plugged into the manager to give it Thrift heartbeat monitors for each announced instance.
 */
package me.ele.heartbeat.thrift;

import me.ele.heartbeat.ServiceInstanceMonitor;
import me.ele.heartbeat.ServiceInstanceMonitorFactory;
import me.ele.huskar.adapter.api.serv.model.ServiceInstance;

public class ThriftServiceInstanceMonitorFactory implements ServiceInstanceMonitorFactory {
    @Override
    public ServiceInstanceMonitor create(String service, String key, ServiceInstance serviceInstance) {
        return new ThriftServiceInstanceMonitor(service, key, serviceInstance);
    }
}
