// Stand-in for the javax.comm API: the driver that the host loads.
package javax.comm;

public interface CommDriver {
	void initialize();

	CommPort getCommPort(String portName, int portType);
}
