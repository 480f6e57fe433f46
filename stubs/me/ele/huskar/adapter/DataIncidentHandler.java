package me.ele.huskar.adapter;

/**
 * Stand-in for the registry client's callback: the client hands it every incident of a service.
 */
public interface DataIncidentHandler<T> {
    void handle(DataIncident<T> incident);
}
