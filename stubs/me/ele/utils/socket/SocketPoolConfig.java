package me.ele.utils.socket;

/**
 * Stand-in for the maker's socket pool settings: how many sockets may be out at once, and their
 * read and connect timeouts in ms.
 */
public class SocketPoolConfig {
    private int maxTotal;
    private int socketTimeout;
    private int connectTimeout;

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
