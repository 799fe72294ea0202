// Stand-in for the javax.comm API: the listener of a serial port's events.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent event);
}
