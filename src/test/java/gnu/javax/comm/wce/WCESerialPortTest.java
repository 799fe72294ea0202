/*
 * Checks WCESerialPort through one shared WCECommDriver, which is initialized once per class.
 * COM1: is wired as a loopback: written bytes come back as input, and RTS and DTR come back as
 * control lines. Each test gets COM1: opened before it and closed after it, since a port that is
 * already open cannot be opened again. Event tests add events::add as the port's one listener and
 * poll the queue with a two-second wait.
 */
package gnu.javax.comm.wce;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Through the driver, on the stand-in's COM1: loopback plug and COM2: Caen reader. */
public class WCESerialPortTest {

	static final WCECommDriver driver = new WCECommDriver();
	WCESerialPort port;
	final BlockingQueue<SerialPortEvent> events = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void initialize() {
		driver.initialize();
	}

	@Before
	public void open() {
		port = (WCESerialPort) driver.getCommPort("COM1:", CommPortIdentifier.PORT_SERIAL);
	}

	@After
	public void close() {
		port.close();
	}

	@Test
	public void registersCom1ToCom9() {
		String names = "";
		for (Enumeration<CommPortIdentifier> e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();)
			names += e.nextElement().getName();
		// The names come back in registration order, COM1: to COM9:, and each keeps its trailing
		// colon, so the joined string needs no separators.
		assertEquals("COM1:COM2:COM3:COM4:COM5:COM6:COM7:COM8:COM9:", names);
	}

	@Test
	public void opensAFreeSerialPortOnly() {
		// Null means the port could not be opened: COM1: is already held by open(), and COM3: is
		// refused as well.
		assertNull(driver.getCommPort("COM1:", CommPortIdentifier.PORT_SERIAL));
		assertNull(driver.getCommPort("COM3:", CommPortIdentifier.PORT_SERIAL));
		// Type 2 is not PORT_SERIAL (1), so the driver throws for it instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> driver.getCommPort("COM2:", 2));
		driver.getCommPort("COM2:", CommPortIdentifier.PORT_SERIAL).close();
	}

	@Test
	public void lineSettingsReadBackAndRefused() throws Exception {
		port.setSerialPortParams(19200, 5, 3, 4);
		assertArrayEquals(new int[] { 19200, 5, 3, 4 },
				new int[] { port.getBaudRate(), port.getDataBits(), port.getStopBits(), port.getParity() });
		assertThrows(UnsupportedCommOperationException.class, () -> port.setSerialPortParams(9600, 9, 1, 0));
		assertThrows(UnsupportedCommOperationException.class, () -> port.setSerialPortParams(0, 8, 1, 0));
	}

	@Test
	public void flowControl() throws Exception {
		// Flow control flags combine bitwise and read back as one value, so 1|8 = 9 and 2|4 = 6;
		// 16 is not accepted.
		port.setFlowControlMode(1 | 8);
		assertEquals(9, port.getFlowControlMode());
		port.setFlowControlMode(2 | 4);
		assertEquals(6, port.getFlowControlMode());
		assertThrows(UnsupportedCommOperationException.class, () -> port.setFlowControlMode(16));
	}

	@Test
	public void bytesWrittenComeBack() throws Exception {
		port.getOutputStream().write("hello".getBytes());
		port.getOutputStream().write('!');
		InputStream in = port.getInputStream();
		assertEquals(6, in.available());
		byte[] b = new byte[9];
		// Reading 5 bytes at offset 2 fills b[2] to b[6] with "hello" and leaves the '!' for the
		// single-byte read.
		assertEquals(5, in.read(b, 2, 5));
		assertEquals("hello", new String(b, 2, 5));
		assertEquals('!', in.read());
	}

	@Test
	public void receiveTimeout() throws Exception {
		assertFalse(port.isReceiveTimeoutEnabled());
		port.enableReceiveTimeout(100);
		assertEquals(100, port.getReceiveTimeout());
		long start = System.nanoTime();
		// Nothing was sent, so the read gives -1 once the 100 ms timeout runs out; the 90 ms bound
		// allows for timer coarseness.
		assertEquals(-1, port.getInputStream().read());
		assertTrue(System.nanoTime() - start >= 90_000_000);
		port.disableReceiveTimeout();
		assertFalse(port.isReceiveTimeoutEnabled());
	}

	@Test
	public void bufferSizes() {
		port.setInputBufferSize(512);
		port.setOutputBufferSize(256);
		assertEquals(512, port.getInputBufferSize());
		assertEquals(256, port.getOutputBufferSize());
	}

	@Test
	public void controlLinesLoopBack() {
		// On the loopback, RTS drives CTS and DTR drives both DSR and CD, while RI stays off.
		port.setRTS(true);
		assertTrue(port.isCTS());
		assertFalse(port.isDSR() || port.isCD() || port.isRI());
		port.setRTS(false);
		port.setDTR(true);
		assertFalse(port.isCTS());
		assertTrue(port.isDSR() && port.isCD());
	}

	@Test
	public void breakRaisesBreakInterrupt() throws Exception {
		port.addEventListener(events::add);
		port.notifyOnBreakInterrupt(true);
		port.sendBreak(10);
		assertEquals(SerialPortEvent.BI, events.poll(2, SECONDS).getEventType());
	}

	@Test
	public void eventsReachOneListenerForTypesTurnedOn() throws Exception {
		// RTS goes up before CTS notification is on, so the later setRTS(false) yields exactly one
		// CTS event, from true to false.
		port.setRTS(true);
		port.addEventListener(events::add);
		assertThrows(TooManyListenersException.class, () -> port.addEventListener(events::add));
		port.notifyOnDataAvailable(true);
		port.notifyOnCTS(true);
		port.getOutputStream().write(1);
		// DTR raises DSR and CD, but their notifications are off, so no event is queued; the final
		// isEmpty check confirms this.
		port.setDTR(true);
		port.setRTS(false);
		assertEquals(SerialPortEvent.DATA_AVAILABLE, events.poll(2, SECONDS).getEventType());
		SerialPortEvent cts = events.poll(2, SECONDS);
		assertEquals(SerialPortEvent.CTS, cts.getEventType());
		assertTrue(cts.getOldValue() && !cts.getNewValue());
		assertTrue(events.isEmpty());
	}

	@Test
	public void closedPortThrowsAndOpensAgain() {
		port.close();
		// Getters on a closed port throw. Reopening the same name works, and the @After close()
		// then closes the new port.
		assertThrows(IllegalStateException.class, () -> port.getBaudRate());
		port = (WCESerialPort) driver.getCommPort("COM1:", CommPortIdentifier.PORT_SERIAL);
		assertNotNull(port);
	}

	@Test
	public void receiveThresholdAndFramingUnsupported() {
		assertThrows(UnsupportedCommOperationException.class, () -> port.enableReceiveThreshold(1));
		assertThrows(UnsupportedCommOperationException.class, () -> port.enableReceiveFraming(1));
	}

	@Test
	public void caenReaderPowerShowsAsDsrOnCom2() {
		// COM2: opens alongside the COM1: held by open(), and the reader power shows on this
		// port's DSR line.
		WCESerialPort caen = (WCESerialPort) driver.getCommPort("COM2:", CommPortIdentifier.PORT_SERIAL);
		WCECommDriver.powerUpCaenReader();
		assertTrue(caen.isDSR());
		WCECommDriver.powerDownCaenReader();
		assertFalse(caen.isDSR());
		caen.close();
	}
}
