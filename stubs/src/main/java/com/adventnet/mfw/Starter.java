// Stand-in for the framework server's start: not the real host, only what lets the hosted services run.
// main(serviceClassNames) loads conf/system_properties.conf, creates and starts each service in order,
// and on JVM shutdown stops and destroys them in reverse order.
package com.adventnet.mfw;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Starter {
    private static volatile boolean started;

    public static boolean isStarted() {
        return started;
    }

    public static void loadSystemProperties() throws Exception {
        File file = new File(System.getProperty("server.home", ".."), "conf" + File.separator + "system_properties.conf");
        if (!file.exists()) {
            return;
        }
        Properties props = FileUtils.readPropertyFile(file);
        for (String key : props.stringPropertyNames()) {
            System.setProperty(key, props.getProperty(key));
        }
    }

    public static void main(String... serviceClassNames) throws Exception {
        loadSystemProperties();
        List<Service> services = new ArrayList<>();
        for (String name : serviceClassNames) {
            services.add((Service) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        List<Service> reversed = new ArrayList<>(services);
        Collections.reverse(reversed);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Service service : reversed) {
                try {
                    service.stop();
                    service.destroy();
                    System.out.println("Stopped " + service.getClass().getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            started = false;
        }));
        for (Service service : services) {
            service.create(new WritableDataObject());
        }
        for (Service service : services) {
            service.start();
        }
        started = true;
        System.out.println("Server started: isStarted() = " + isStarted());
    }
}
