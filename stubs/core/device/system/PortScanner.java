/*
 * Each instance parses the property once; entries lacking '=' past position zero are dropped,
 * leaving no ports when it is unset.
 */
package core.device.system;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the handheld's serial port list (part of the device's system SDK). A run hands the
 * ports in the system property uhf.ports, as "path=name" pairs split by ';', e.g.
 * "/dev/pts/3=ttyS4 (rk_serial)". listPorts() gives the paths, listExtraPorts() the names, in the
 * same order.
 */
public class PortScanner {
    private final List<String> paths = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public PortScanner() {
        String ports = System.getProperty("uhf.ports", "");
        for (String port : ports.split(";")) {
            int eq = port.indexOf('=');
            if (eq > 0) {
                paths.add(port.substring(0, eq));
                names.add(port.substring(eq + 1));
            }
        }
    }

    public String[] listPorts() {
        return paths.toArray(new String[0]);
    }

    public String[] listExtraPorts() {
        return names.toArray(new String[0]);
    }
}
