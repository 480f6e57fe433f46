package me.ele.rpc.thrift.transport;

import java.net.Socket;

import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for the maker's Thrift socket transport: libthrift's TSocket over a socket that is
 * handed in already connected.
 */
public class TSocket extends org.apache.thrift.transport.TSocket {
    public TSocket(Socket socket) throws TTransportException {
        super(socket);
    }

    @Override
    public void open() throws TTransportException {
        // libthrift refuses to open a connected socket again.
        if (!isOpen()) {
            super.open();
        }
    }
}
