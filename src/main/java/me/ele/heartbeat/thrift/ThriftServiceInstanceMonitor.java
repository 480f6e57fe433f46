/*
 * Checks instance health with a Thrift binary call to the method "ping" on the instance's main
 * port. The instance counts as alive only if the reply is a normal message with sequence id 1
 * whose field 0 is boolean true. Each ping takes a socket from a pool of at most one, writes the
 * CALL, reads the reply, and closes the socket. Every exception, including a server-side
 * application exception, becomes a failure with a throttled reason.
 */
package me.ele.heartbeat.thrift;

import java.io.IOException;
import java.util.Map;

import me.ele.heartbeat.ServiceInstanceMonitor;
import me.ele.huskar.adapter.api.serv.model.ServiceInstance;
import me.ele.rpc.thrift.exception.TApplicationException;
import me.ele.rpc.thrift.payload.IPayload;
import me.ele.rpc.thrift.payload.TPayload;
import me.ele.rpc.thrift.protocol.TBinaryProtocol;
import me.ele.rpc.thrift.spec.TSpec;
import me.ele.rpc.thrift.transport.TSocket;
import me.ele.rpc.thrift.type.TMessage;
import me.ele.utils.socket.SocketPoolConfig;
import me.ele.utils.socket.SocketResourcePool;

import org.apache.thrift.protocol.TMessageType;

public class ThriftServiceInstanceMonitor extends ServiceInstanceMonitor {
    private static final int SO_TIMEOUT = 1000;
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final String METHOD_NAME = "ping";
    /**
     * A fixed sequence id is enough because each monitor has only one call in flight at a time.
     */
    private static final int SEQ_ID = 1;

    /**
     * No specs are put into the request payload, so the call is written with nothing added to it.
     */
    private final IPayload pingRequest = TPayload.newInstance();
    private final IPayload pingResponse = TPayload.newInstance();
    private final SocketResourcePool pool = new SocketResourcePool(new SocketPoolConfig() {{
        this.setMaxTotal(1);
        this.setSocketTimeout(SO_TIMEOUT);
        this.setConnectTimeout(CONNECTION_TIMEOUT);
    }});

    private final String hbHost;
    private final int    hbPort;

    public ThriftServiceInstanceMonitor(String service,
                                        String key,
                                        ServiceInstance serviceInstance) {
        super(service, key, serviceInstance);
        this.hbHost = serviceInstance.getIp();
        this.hbPort = serviceInstance.getMainPort();
        // Declares result field 0 as boolean so that reading the reply fills it in.
        this.pingResponse.putSpec(0, TSpec.of(boolean.class));
    }

    @Override
    protected boolean ping() {
        TSocket socket = null;
        try {
            socket = new TSocket(pool.getResource(hbHost, hbPort));
            TBinaryProtocol protocol = new TBinaryProtocol(socket);
            socket.open();
            protocol.writeMessageBegin(new TMessage(METHOD_NAME, TMessageType.CALL, SEQ_ID));
            pingRequest.write(protocol);
            protocol.writeMessageEnd();
            protocol.getTransport().flush();
            TMessage msg = protocol.readMessageBegin();
            // An exception reply is read fully and rethrown; the catch below turns it into a
            // failure with its reason.
            if (msg.type == TMessageType.EXCEPTION) {
                TApplicationException appExc = new TApplicationException();
                TPayload.of(appExc).read(protocol);
                protocol.readMessageEnd();
                throw appExc.getTException();
            }
            // A reply with another sequence id is a failure, and its body is left unread.
            if (msg.seqid != SEQ_ID) {
                recordReason("Out of Sequence in ping");
                return false;
            }
            pingResponse.read(protocol);
            protocol.readMessageEnd();
            // Both a missing result and a false result count as failed pings.
            if (pingResponse.get(0) == null) {
                recordReason("Missing result!");
                return false;
            } else if (!((boolean) pingResponse.get(0))) {
                recordReason("Result is false!");
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            recordReason(e);
            return false;
        } finally {
            if (socket != null) {
                // The socket is closed on every path, including exceptions and early returns.
                socket.close();
            }
        }
    }

    @Override
    protected void cleanup() {
        try {
            // Runs once when the monitor thread ends; an IOException from closing the pool is
            // ignored.
            pool.close();
        } catch (IOException ex) {
        }
    }

    @Override
    public Map<String, Object> dumpInfo() {
        Map<String, Object> info = super.dumpInfo();
        info.put("heartbeatUrl", String.format("thrift://%s:%d", hbHost, hbPort));
        info.put("socketPool", pool.getTotalStats());
        return info;
    }

}
