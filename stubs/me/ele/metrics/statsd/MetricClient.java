package me.ele.metrics.statsd;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

/**
 * Stand-in for the maker's statsd metric client: the metric's name is the prefix and the name's
 * parts joined by dots, sent by one shared java-statsd-client to the host and port in the system
 * properties statsd.host and statsd.port (default localhost:8125).
 */
public class MetricClient {
    private static final StatsDClient STATSD = new NonBlockingStatsDClient("",
            System.getProperty("statsd.host", "localhost"), Integer.getInteger("statsd.port", 8125));

    private String prefix;
    private String name;

    public MetricClient prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public MetricClient name(String[] parts) {
        this.name = String.join(".", parts);
        return this;
    }

    public void recordIncrement() {
        STATSD.increment(prefix + "." + name);
    }

    public void recordGaugeValue(long value) {
        STATSD.recordGaugeValue(prefix + "." + name, value);
    }
}
