package me.ele.rpc.thrift.payload;

import me.ele.rpc.thrift.protocol.TBinaryProtocol;
import me.ele.rpc.thrift.spec.TSpec;

import org.apache.thrift.TException;

/**
 * Stand-in for the maker's Thrift struct payload: fields by id, decoded by the spec put for them.
 */
public interface IPayload {
    void write(TBinaryProtocol protocol) throws TException;

    void read(TBinaryProtocol protocol) throws TException;

    void putSpec(int id, TSpec spec);

    Object get(int id);
}
