/*
 * A semaphore of maxTotal permits counts the sockets out. A socket's first close returns its
 * permit, so a failed connect also gives it back.
 */
package me.ele.utils.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Semaphore;

/**
 * Stand-in for the maker's socket pool: gives connected sockets, at most maxTotal out at once.
 * Closing a socket it gave frees its place.
 */
public class SocketResourcePool {
    private final SocketPoolConfig config;
    private final Semaphore places;
    private volatile boolean closed;

    public SocketResourcePool(SocketPoolConfig config) {
        this.config = config;
        this.places = new Semaphore(config.getMaxTotal());
    }

    public Socket getResource(String host, int port) throws IOException {
        if (closed || !places.tryAcquire()) {
            throw new IOException("No socket left in the pool");
        }
        Socket socket = new Socket() {
            @Override
            public synchronized void close() throws IOException {
                if (!isClosed()) {
                    places.release();
                }
                super.close();
            }
        };
        try {
            socket.setSoTimeout(config.getSocketTimeout());
            socket.connect(new InetSocketAddress(host, port), config.getConnectTimeout());
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    public String getTotalStats() {
        return String.format("[leased: %d; max: %d]",
                config.getMaxTotal() - places.availablePermits(), config.getMaxTotal());
    }

    public void close() throws IOException {
        closed = true;
    }
}
