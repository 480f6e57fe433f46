/*
 * Exercises ServiceInstanceManager end to end over loopback. A statsd UDP socket and a Thrift peer
 * thread are started once and shared by every test. Each test makes its own manager under its own
 * service name, plus its own HTTP heartbeat server when it needs one. Tests feed incidents built
 * by incident() and steer the peers through the status, hits and thriftReply values. They check
 * results with await() or awaitDatagrams(), both bounded at 20 seconds. Because thriftCalls and
 * the statsd socket are shared, tests compare against a baseline or match datagram text rather
 * than totals.
 */
package me.ele.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;
import me.ele.heartbeat.json.JsonServiceInstanceMonitorFactory;
import me.ele.heartbeat.thrift.ThriftServiceInstanceMonitorFactory;
import me.ele.huskar.adapter.DataIncident;
import me.ele.huskar.adapter.api.serv.model.ServiceInstance;
import me.ele.huskar.adapter.api.serv.model.ServiceRuntime;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the manager as the registry client does, against peers on loopback: HTTP servers for
 * /heartbeat, a Thrift peer answering ping, and a socket that receives the statsd datagrams.
 */
class ServiceInstanceManagerTest {
    private static DatagramSocket statsd;
    private static ServerSocket thriftPeer;
    /**
     * Counts every connection the Thrift peer accepts across all tests, so a test compares against
     * the value it read at its own start.
     */
    private static final AtomicInteger thriftCalls = new AtomicInteger();
    /**
     * Written by the test thread and read by the peer thread once per connection, hence volatile.
     * It holds one of the reply names answerPings knows.
     */
    private static volatile String thriftReply = "true";

    @BeforeAll
    static void startPeers() throws IOException {
        statsd = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 20 s read timeout makes awaitDatagrams end with an exception instead of blocking
        // forever when a datagram never arrives.
        statsd.setSoTimeout(20000);
        // MetricClient reads these properties when its class loads, so they are set here, before
        // any test builds a manager.
        System.setProperty("statsd.host", "127.0.0.1");
        System.setProperty("statsd.port", String.valueOf(statsd.getLocalPort()));
        thriftPeer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The peer loops on accept forever, so it runs as a daemon thread that does not hold the
        // JVM open.
        Thread peer = new Thread(ServiceInstanceManagerTest::answerPings);
        peer.setDaemon(true);
        peer.start();
    }

    @Test
    void incidentsChangeTheProviderLists() throws Exception {
        ServiceInstanceManager manager = new ServiceInstanceManager("incidents",
                new JsonServiceInstanceMonitorFactory());
        // Always answers 200; the hit counter is not read in this test. This port serves as each
        // instance's daemon port, while main ports 1 and 2 only name the providers.
        int port = serveHeartbeat(new AtomicInteger(200), new AtomicInteger());
        // The map iterates "zz" before "a", so only a sorted dump lists "a" first.
        manager.handle(incident("incidents", DataIncident.Type.UPDATE, "zz", 2, port, ServiceRuntime.State.up));
        manager.handle(incident("incidents", DataIncident.Type.UPDATE, "a", 1, port, ServiceRuntime.State.up));
        // Compared as a set, so provider order is not checked.
        assertEquals(Set.of("127.0.0.1:1", "127.0.0.1:2"), new HashSet<>(manager.getAvailableProviders()));
        assertEquals(List.of("a", "zz"), List.copyOf(((Map<?, ?>) manager.dumpInfo()).keySet()));

        // Reporting zz as down takes it out of the available list but not out of all providers.
        manager.handle(incident("incidents", DataIncident.Type.UPDATE, "zz", 2, port, ServiceRuntime.State.down));
        // An incident with no type changes nothing: key c shows up in neither list below.
        manager.handle(incident("incidents", null, "c", 3, port, ServiceRuntime.State.up));
        assertEquals(List.of("127.0.0.1:1"), manager.getAvailableProviders());
        assertEquals(Set.of("127.0.0.1:1", "127.0.0.1:2"), new HashSet<>(manager.getAllProviders()));

        // DELETE drops a from both lists; zz stays among all providers but, being down, not among
        // the available ones.
        manager.handle(incident("incidents", DataIncident.Type.DELETE, "a", 1, port, ServiceRuntime.State.up));
        assertEquals(List.of(), manager.getAvailableProviders());
        assertEquals(List.of("127.0.0.1:2"), manager.getAllProviders());
        // Deleting a also ends its monitor thread, named Heartbeat-Monitor-<service>-<key>; this
        // is polled rather than checked once.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("Heartbeat-Monitor-incidents-a")));
    }

    @Test
    void httpHeartbeatFollowsTheStatus() throws Exception {
        ServiceInstanceManager manager = new ServiceInstanceManager("http",
                new JsonServiceInstanceMonitorFactory());
        AtomicInteger status = new AtomicInteger(200);
        AtomicInteger hits = new AtomicInteger();
        manager.handle(incident("http", DataIncident.Type.UPDATE, "h", 1,
                serveHeartbeat(status, hits), ServiceRuntime.State.up));
        // Four hits mean several heartbeats were answered 200 before the check.
        await(() -> hits.get() >= 4);
        assertEquals(List.of("127.0.0.1:1"), manager.getAvailableProviders());

        status.set(503);
        // Every heartbeat now fails, and the instance leaves the available list.
        await(() -> manager.getAvailableProviders().isEmpty());
        // The dump for h records a failCount of 3 when the instance has been dropped.
        assertEquals(3, dump(manager, "h").get("failCount"));

        status.set(200);
        // Hits before recovery. The assertion below allows at most one more, so a single 200 must
        // bring the instance back.
        int before = hits.get();
        await(() -> !manager.getAvailableProviders().isEmpty());
        assertTrue(hits.get() - before <= 1, "alive again on the first 200");
    }

    @Test
    void thriftHeartbeatIsAliveOnlyOnTrue() throws Exception {
        ServiceInstanceManager manager = new ServiceInstanceManager("thrift",
                new ThriftServiceInstanceMonitorFactory());
        // Baseline, since pings from earlier tests also count in thriftCalls.
        int calls = thriftCalls.get();
        // Here the peer's port is the main port and the daemon port is 1, the reverse of the HTTP
        // tests, so the Thrift check reaches the main port.
        manager.handle(incident("thrift", DataIncident.Type.UPDATE, "t", thriftPeer.getLocalPort(), 1,
                ServiceRuntime.State.up));
        await(() -> thriftCalls.get() >= calls + 4);
        assertEquals(1, manager.getAvailableProviders().size());

        // "no result" follows a true, so a result kept from an earlier reply would pass it.
        for (String reply : List.of("false", "exception", "wrong seqid", "no result")) {
            // The peer reads thriftReply on its next connection. Each bad reply must drop the
            // instance, and the following true must restore it.
            thriftReply = reply;
            await(() -> manager.getAvailableProviders().isEmpty());
            thriftReply = "true";
            await(() -> !manager.getAvailableProviders().isEmpty());
        }
    }

    @Test
    void metricsArriveAsStatsdDatagrams() throws Exception {
        ServiceInstanceManager manager = new ServiceInstanceManager("metrics",
                new JsonServiceInstanceMonitorFactory());
        int closedPort;
        // Binding to port 0 and closing at once leaves a port with nothing listening, so
        // heartbeats to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        manager.handle(incident("metrics", DataIncident.Type.UPDATE, "k", 1, closedPort, ServiceRuntime.State.up));
        // Expects the providers gauge at 1 and an alive and a dead counter for key k, named
        // soa_health.<service>...; other datagrams are ignored and arrival order does not matter.
        awaitDatagrams("soa_health.metrics.providers:1|g",
                "soa_health.metrics.k.alive:1|c", "soa_health.metrics.k.dead:1|c");
        manager.handle(incident("metrics", DataIncident.Type.DELETE, "k", 1, closedPort, ServiceRuntime.State.up));
        // After the DELETE the providers gauge falls to 0.
        awaitDatagrams("soa_health.metrics.providers:0|g");
    }

    /**
     * Builds an incident on cluster default for an instance at 127.0.0.1. The HTTP tests pass
     * their heartbeat server's port as daemonPort; the Thrift test passes the peer's port as
     * mainPort.
     */
    private static DataIncident<ServiceInstance> incident(String service, DataIncident.Type type, String key,
                                                          int mainPort, int daemonPort,
                                                          ServiceRuntime.State state) {
        return new DataIncident<>(service, "default", type, key,
                new ServiceInstance("127.0.0.1", mainPort, daemonPort, new ServiceRuntime(state)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> dump(ServiceInstanceManager manager, String key) {
        // dumpInfo returns a map from instance key to that instance's field map; the cast is
        // unchecked.
        return ((Map<String, Map<String, Object>>) manager.dumpInfo()).get(key);
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 20 s, so callers need no timeout of their
     * own.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Reads datagrams until each expected text has been seen at least once and drops any others.
     * If one never comes, the statsd socket's 20 s timeout ends the wait with an IOException.
     */
    private static void awaitDatagrams(String... expected) throws IOException {
        Set<String> missing = new HashSet<>(Arrays.asList(expected));
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        while (!missing.isEmpty()) {
            statsd.receive(packet);
            // Only the received length is decoded, since the 512-byte buffer is reused for every
            // datagram.
            missing.remove(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    private static int serveHeartbeat(AtomicInteger status, AtomicInteger hits) throws IOException {
        // Port 0 picks a free loopback port, and a backlog of 0 leaves the queue size to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/heartbeat", exchange -> {
            hits.incrementAndGet();
            // Length -1 sends headers with no body. The status is read on each request, so a test
            // can switch it while the server runs.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Answers one ping a connection as thriftReply says: "true", "false", "exception",
     * "wrong seqid" (true under another seqid) or "no result" (an empty result struct).
     */
    private static void answerPings() {
        // Each accepted connection gets one reply and is closed at the end of the try.
        while (true) {
            try (Socket socket = thriftPeer.accept()) {
                // Counted on accept, before anything is read, so an exchange that breaks still
                // counts as a call.
                thriftCalls.incrementAndGet();
                // Read once, so the whole reply follows a single value even if a test changes
                // thriftReply mid-exchange.
                String reply = thriftReply;
                TProtocol protocol = new TBinaryProtocol(
                        new TIOStreamTransport(socket.getInputStream(), socket.getOutputStream()));
                TMessage call = protocol.readMessageBegin();
                // The ping arguments are skipped unread.
                TProtocolUtil.skip(protocol, TType.STRUCT);
                protocol.readMessageEnd();
                if (reply.equals("exception")) {
                    protocol.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
                    // In an EXCEPTION message the exception struct takes the place of the result
                    // struct.
                    new TApplicationException(TApplicationException.INTERNAL_ERROR, "ping broke").write(protocol);
                } else {
                    protocol.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY,
                            reply.equals("wrong seqid") ? call.seqid + 1 : call.seqid));
                    protocol.writeStructBegin(new TStruct("ping_result"));
                    if (!reply.equals("no result")) {
                        // Field 0 of the result struct carries the return value; for "no result"
                        // only the stop marker is written.
                        protocol.writeFieldBegin(new TField("success", TType.BOOL, (short) 0));
                        protocol.writeBool(!reply.equals("false"));
                        protocol.writeFieldEnd();
                    }
                    protocol.writeFieldStop();
                    protocol.writeStructEnd();
                }
                protocol.writeMessageEnd();
                // Flushed before the try closes the socket, so the reply is sent.
                protocol.getTransport().flush();
            } catch (Exception e) {
                // A broken exchange is the client's to count as a failure; go on serving.
            }
        }
    }
}
