/*
 * Immutable holder of an instance's address, two ports and reported runtime.
 */
package me.ele.huskar.adapter.api.serv.model;

/**
 * Stand-in for the registry's instance model: plain data that the registry client hands in.
 */
public class ServiceInstance {
    private final String ip;
    private final int mainPort;
    private final int daemonPort;
    private final ServiceRuntime runtime;

    public ServiceInstance(String ip, int mainPort, int daemonPort, ServiceRuntime runtime) {
        this.ip = ip;
        this.mainPort = mainPort;
        this.daemonPort = daemonPort;
        this.runtime = runtime;
    }

    public String getIp() {
        return ip;
    }

    public int getMainPort() {
        return mainPort;
    }

    public int getDaemonPort() {
        return daemonPort;
    }

    public ServiceRuntime getRuntime() {
        return runtime;
    }
}
