// Stand-in for the javax.comm API: records the ports that drivers register and lists them back.
package javax.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private static final Map<String, CommPortIdentifier> ports = new LinkedHashMap<>();

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static synchronized void addPortName(String name, int portType, CommDriver driver) {
		// This stub does not record portType or driver, whereas javax.comm keeps both with the
		// port.
		ports.put(name, new CommPortIdentifier(name));
	}

	public static synchronized Enumeration<CommPortIdentifier> getPortIdentifiers() {
		return Collections.enumeration(new ArrayList<>(ports.values()));
	}

	public String getName() {
		return name;
	}
}
