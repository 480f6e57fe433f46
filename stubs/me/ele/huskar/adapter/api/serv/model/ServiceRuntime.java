package me.ele.huskar.adapter.api.serv.model;

/**
 * Stand-in for the registry's runtime model: the state the registry reports for an instance.
 */
public class ServiceRuntime {
    public enum State {
        up, down
    }

    private final State state;

    public ServiceRuntime(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
