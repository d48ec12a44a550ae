package host.anzo.commons.utils;

import java.lang.management.ManagementFactory;

public class VMUtils {

    /**
     * True when the JVM runs with the debugger agent (jdwp).
     */
    public static final boolean DEBUG = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");
}
