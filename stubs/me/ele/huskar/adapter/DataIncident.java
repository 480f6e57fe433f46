package me.ele.huskar.adapter;

/**
 * Stand-in for the registry client's incident: plain data, a key of a service's cluster updated
 * to a value or deleted.
 */
public class DataIncident<T> {
    public enum Type {
        UPDATE, DELETE
    }

    private final String service;
    private final String cluster;
    private final Type type;
    private final String key;
    private final T value;

    public DataIncident(String service, String cluster, Type type, String key, T value) {
        this.service = service;
        this.cluster = cluster;
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public String getService() {
        return service;
    }

    public String getCluster() {
        return cluster;
    }

    public Type getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
