/*
 * Runs a heartbeat manager for one service from the command line. The first argument picks JSON or
 * Thrift monitors. Each later key=ip:mainPort:daemonPort[:state] argument becomes an UPDATE
 * incident. After a pause the manager's provider lists and dump are printed, then a DELETE is sent
 * for every key and the full provider list is printed again.
 */
import java.util.ArrayList;
import java.util.List;

import me.ele.heartbeat.ServiceInstanceManager;
import me.ele.heartbeat.ServiceInstanceMonitorFactory;
import me.ele.heartbeat.json.JsonServiceInstanceMonitorFactory;
import me.ele.heartbeat.thrift.ThriftServiceInstanceMonitorFactory;
import me.ele.huskar.adapter.DataIncident;
import me.ele.huskar.adapter.api.serv.model.ServiceInstance;
import me.ele.huskar.adapter.api.serv.model.ServiceRuntime;

/**
 * Plays the registry client: hands the manager an UPDATE for each instance given, prints what the
 * heartbeats found, then hands it a DELETE for each.
 */
public class HeartbeatExample {
    private static final String USAGE =
            "usage: <json|thrift> <service> <key>=<ip>:<mainPort>:<daemonPort>[:<state>]...";

    public static void main(String[] args) throws InterruptedException {
        ServiceInstanceMonitorFactory factory;
        // Both modes need a service name in args[1]; any other first word, or fewer than two
        // arguments, prints usage and returns.
        if (args.length >= 2 && args[0].equals("json")) {
            factory = new JsonServiceInstanceMonitorFactory();
        } else if (args.length >= 2 && args[0].equals("thrift")) {
            factory = new ThriftServiceInstanceMonitorFactory();
        } else {
            System.out.println(USAGE);
            return;
        }
        String service = args[1];
        ServiceInstanceManager manager = new ServiceInstanceManager(service, factory);
        List<String> keys = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            String[] keyAndInstance = args[i].split("=", 2);
            String[] parts = keyAndInstance[1].split(":");
            ServiceRuntime runtime = new ServiceRuntime(
                    parts.length > 3 ? ServiceRuntime.State.valueOf(parts[3]) : ServiceRuntime.State.up);
            ServiceInstance instance = new ServiceInstance(parts[0],
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), runtime);
            manager.handle(new DataIncident<>(service, "default", DataIncident.Type.UPDATE,
                    keyAndInstance[0], instance));
            // Keys are kept in argument order so each one gets its DELETE after the printout.
            keys.add(keyAndInstance[0]);
        }
        // Long enough for three failed pings, each up to a 1000 ms timeout plus the 500 ms pause.
        Thread.sleep(5000);
        System.out.println("all providers: " + manager.getAllProviders());
        System.out.println("available providers: " + manager.getAvailableProviders());
        System.out.println("dump: " + manager.dumpInfo());
        for (String key : keys) {
            // The DELETE names the instance by its key alone; its value is null.
            manager.handle(new DataIncident<ServiceInstance>(service, "default", DataIncident.Type.DELETE,
                    key, null));
        }
        System.out.println("all providers after DELETE: " + manager.getAllProviders());
    }
}
