/*
 * Drives one serial port the way a javax.comm host would, taking its settings from the command
 * line. The driver's initialize() runs first so that its port names are registered and can be
 * listed. The port named by argument 0 is then set from arguments 1 to 4 and sent the text in
 * argument 5. After that the program reads the reply, raises RTS and reports CTS, switches the
 * reader power up and down, and closes the port.
 */
package gnu.javax.comm.wce;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

/**
 * Does the javax.comm host's part: registers the driver's ports, then drives one.
 * Arguments: port, baud rate, data bits, stop bits, parity, text.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		WCECommDriver driver = new WCECommDriver();
		driver.initialize();
		for (Enumeration<CommPortIdentifier> e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();)
			System.out.print(e.nextElement().getName() + " ");
		System.out.println();
		// getCommPort gives null instead of throwing when the named port cannot be opened, for
		// example when it is already open.
		WCESerialPort port = (WCESerialPort) driver.getCommPort(args[0], CommPortIdentifier.PORT_SERIAL);
		if (port == null) {
			System.out.println(args[0] + " could not be opened");
			System.exit(1);
		}
		port.setSerialPortParams(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				Integer.parseInt(args[3]), Integer.parseInt(args[4]));
		System.out.println("line: " + port.getBaudRate() + " baud, " + port.getDataBits() + " data bits, stop bits "
				+ port.getStopBits() + ", parity " + port.getParity());
		port.addEventListener(e -> System.out.println("event " + e.getEventType() + ": " + e.getOldValue() + " -> " + e.getNewValue()));
		port.notifyOnDataAvailable(true);
		port.notifyOnCTS(true);
		port.getOutputStream().write(args[5].getBytes());
		// The timeout is set before the read below, so that read gives up after 500 ms instead of
		// waiting for input indefinitely.
		port.enableReceiveTimeout(500);
		byte[] b = new byte[256];
		System.out.println("read back: " + new String(b, 0, port.getInputStream().read(b, 0, b.length)));
		port.setRTS(true);
		System.out.println("CTS: " + port.isCTS());
		WCECommDriver.powerUpCaenReader();
		WCECommDriver.powerDownCaenReader();
		Thread.sleep(100);
		port.close();
	}
}
