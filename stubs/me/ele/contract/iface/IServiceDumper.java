package me.ele.contract.iface;

/**
 * Stand-in for the maker's dump contract: a service part that can describe its own state.
 */
public interface IServiceDumper {
    Object dumpInfo();
}
