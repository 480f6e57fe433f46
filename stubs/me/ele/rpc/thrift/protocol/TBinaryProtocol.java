/*
 * Converts message headers between the stub TMessage and libthrift's; structs go through the
 * libthrift protocol exposed by getProtocol.
 */
package me.ele.rpc.thrift.protocol;

import me.ele.rpc.thrift.transport.TSocket;
import me.ele.rpc.thrift.type.TMessage;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Stand-in for the maker's Thrift binary protocol: wraps libthrift's, whose TMessage is final.
 */
public class TBinaryProtocol {
    private final TSocket transport;
    private final TProtocol protocol;

    public TBinaryProtocol(TSocket transport) {
        this.transport = transport;
        this.protocol = new org.apache.thrift.protocol.TBinaryProtocol(transport);
    }

    public void writeMessageBegin(TMessage message) throws TException {
        protocol.writeMessageBegin(
                new org.apache.thrift.protocol.TMessage(message.name, message.type, message.seqid));
    }

    public void writeMessageEnd() throws TException {
        protocol.writeMessageEnd();
    }

    public TMessage readMessageBegin() throws TException {
        org.apache.thrift.protocol.TMessage message = protocol.readMessageBegin();
        return new TMessage(message.name, message.type, message.seqid);
    }

    public void readMessageEnd() throws TException {
        protocol.readMessageEnd();
    }

    public TSocket getTransport() {
        return transport;
    }

    /**
     * The libthrift protocol underneath, for the payloads to read and write structs with.
     */
    public TProtocol getProtocol() {
        return protocol;
    }
}
