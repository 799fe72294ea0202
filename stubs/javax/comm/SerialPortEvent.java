// Stand-in for the javax.comm API: an event on a serial port.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	public static final int DATA_AVAILABLE = 1, OUTPUT_BUFFER_EMPTY = 2, CTS = 3, DSR = 4, RI = 5,
			CD = 6, OE = 7, PE = 8, FE = 9, BI = 10;

	private final int eventType;
	private final boolean oldValue, newValue;

	public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue) {
		super(source);
		this.eventType = eventType;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getEventType() {
		return eventType;
	}

	public boolean getOldValue() {
		return oldValue;
	}

	public boolean getNewValue() {
		return newValue;
	}
}
