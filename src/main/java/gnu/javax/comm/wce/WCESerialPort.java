/*
 * Wraps one native serial port handle behind the javax.comm SerialPort API, passing nearly every
 * setting, status query and byte transfer to a native method keyed by that handle. Each public
 * method first calls checkOpen, so after close() they throw IllegalStateException instead of
 * reaching native code. Events flow the other way: a daemon thread started in the constructor
 * keeps calling waitAndNotifyNativeEvents while the port is open, and native code reports changes
 * through notifyEvent. notifyEvent passes an event to the single registered listener only if its
 * type was enabled through one of the notifyOn methods.
 */
package gnu.javax.comm.wce;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * Windows CE serial port.
 */
public class WCESerialPort extends SerialPort {

	/**
	 * The native handle to the serial port.
	 * Open at construction, closed when closing. 
	 */
	private final int handle;

	/** Closed flag. */
	private volatile boolean closed;

	/**
	 * Listener for serial port events. Can be read-only accessed from running
	 * thread - only native methods are accessed from native running thread.
	 */
	private SerialPortEventListener listener;

	/** Bits of the native masked registered events. */

	private BitSet eventMask = new BitSet();

	/** Event notifying thread. */
	private Thread notifyThread;

	/**
	 * Create a serial port.
	 */
	public WCESerialPort(String name, int handle) {
		// name is the port name field inherited from the superclass; handle must be nonzero, since
		// the driver returns null instead of constructing a port for a zero handle.
		this.name = name;
		this.handle = handle;

		// The loop rechecks the volatile closed flag after each native call returns, so the
		// close() write is seen and the thread ends at its next check.
		notifyThread = new Thread(new Runnable() {
			public void run() {
				while (!closed)
					waitAndNotifyNativeEvents(handle);
			}
		});
		// Must be set before start(); as a daemon the notify thread does not keep the JVM running
		// on its own.
		notifyThread.setDaemon(true);
		notifyThread.start();
	}

	/** Check if open. */
	private void checkOpen() throws IllegalStateException {
		// This is the only guard against using a handle that nativeClose has released.
		if (closed)
			throw new IllegalStateException("Port closed");
	}

	public InputStream getInputStream() throws IOException {
		checkOpen();
		// Every call builds a new stream object, but all of them read through the same shared
		// handle.
		return new WCESerialPortInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		checkOpen();
		return new WCESerialPortOutputStream();
	}

	public void close() {
		// A second close() returns here, so nativeClose and super.close() run at most once for
		// each port.
		if (closed)
			return;
		// Set before nativeClose so checkOpen and the notify loop already treat the port as closed
		// while the handle is released.
		closed = true;
		nativeClose(handle);
		super.close();
	}

	private native void nativeClose(int handle);

	/**
	 * Receive thresholds are not supported: enabling throws, disabling does nothing beyond the
	 * open check, and the queries report disabled and 0.
	 */
	public void enableReceiveThreshold(int thresh)
			throws UnsupportedCommOperationException {
		checkOpen();
		throw new UnsupportedCommOperationException();
	}

	public void disableReceiveThreshold() {
		checkOpen();
	}

	public boolean isReceiveThresholdEnabled() {
		checkOpen();
		return false;
	}

	public int getReceiveThreshold() {
		checkOpen();
		return 0;
	}

	public void enableReceiveTimeout(int rcvTimeout)
			throws UnsupportedCommOperationException {
		checkOpen();
		// The timeout value goes to native code unchanged, and that code may itself throw
		// UnsupportedCommOperationException.
		enableNativeReceiveTimeout(handle, rcvTimeout);
	}

	native void enableNativeReceiveTimeout(int handle, int rcvTimeout)
			throws UnsupportedCommOperationException;

	public void disableReceiveTimeout() {
		checkOpen();
		disableNativeReceiveTimeout(handle);
	}

	native void disableNativeReceiveTimeout(int handle);

	public boolean isReceiveTimeoutEnabled() {
		checkOpen();
		return isNativeReceiveTimeoutEnabled(handle);
	}

	native boolean isNativeReceiveTimeoutEnabled(int handle);

	public int getReceiveTimeout() {
		checkOpen();
		return getNativeReceiveTimeout(handle);
	}

	native int getNativeReceiveTimeout(int handle);

	/**
	 * Framing is handled like thresholds: enabling throws, and the queries report disabled with
	 * framing byte 0.
	 */
	public void enableReceiveFraming(int framingByte)
			throws UnsupportedCommOperationException {
		checkOpen();
		throw new UnsupportedCommOperationException();
	}

	public void disableReceiveFraming() {
		checkOpen();
	}

	public boolean isReceiveFramingEnabled() {
		checkOpen();
		return false;
	}

	public int getReceiveFramingByte() {
		checkOpen();
		return 0;
	}

	/**
	 * Buffer sizes are not checked in Java; native code gets the value as given.
	 */
	public void setInputBufferSize(int size) {
		checkOpen();
		setNativeInputBufferSize(handle, size);
	}

	native void setNativeInputBufferSize(int handle, int size);

	public int getInputBufferSize() {
		checkOpen();
		return getNativeInputBufferSize(handle);
	}

	native int getNativeInputBufferSize(int handle);

	public void setOutputBufferSize(int size) {
		checkOpen();
		setNativeOutputBufferSize(handle, size);
	}

	native void setNativeOutputBufferSize(int handle, int size);

	public int getOutputBufferSize() {
		checkOpen();
		return getNativeOutputBufferSize(handle);
	}

	native int getNativeOutputBufferSize(int handle);

	/**
	 * The line settings are read from the port on every call and are never cached on the Java
	 * side.
	 */
	public int getBaudRate() {
		checkOpen();
		return getNativeBaudRate(handle);
	}

	native int getNativeBaudRate(int handle);

	public int getDataBits() {
		checkOpen();
		return getNativeDataBits(handle);
	}

	native int getNativeDataBits(int handle);

	public int getStopBits() {
		checkOpen();
		return getNativeStopBits(handle);
	}

	native int getNativeStopBits(int handle);

	public int getParity() {
		checkOpen();
		return getNativeParity(handle);
	}

	native int getNativeParity(int handle);

	public void sendBreak(int millis) {
		checkOpen();
		sendNativeBreak(handle, millis);
	}

	native void sendNativeBreak(int handle, int millis);

	public void setFlowControlMode(int flowcontrol)
			throws UnsupportedCommOperationException {
		checkOpen();
		setNativeFlowControlMode(handle, flowcontrol);
	}

	native void setNativeFlowControlMode(int handle, int flowcontrol)
			throws UnsupportedCommOperationException;

	public int getFlowControlMode() {
		checkOpen();
		return getNativeFlowControlMode(handle);
	}

	native int getNativeFlowControlMode(int handle);

	/**
	 * All four values go to native code in a single call, and any rejection comes back as
	 * UnsupportedCommOperationException.
	 */
	public void setSerialPortParams(int baudrate, int dataBits, int stopBits,
			int parity) throws UnsupportedCommOperationException {
		checkOpen();
		setNativeSerialPortParams(handle, baudrate, dataBits, stopBits, parity);
	}

	native void setNativeSerialPortParams(int handle, int baudrate,
			int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException;

	public void setDTR(boolean dtr) {
		checkOpen();
		setNativeDTR(handle, dtr);
	}

	native void setNativeDTR(int handle, boolean dtr);

	public boolean isDTR() {
		checkOpen();
		// not read back from the port
		return false;
	}

	public void setRTS(boolean rts) {
		checkOpen();
		setNativeRTS(handle, rts);
	}

	native void setNativeRTS(int handle, boolean rts);

	public boolean isRTS() {
		checkOpen();
		// not read back from the port
		return false;
	}

	/**
	 * Unlike DTR and RTS, the input modem lines are queried live through the handle.
	 */
	public boolean isCTS() {
		checkOpen();
		return isNativeCTS(handle);
	}

	native boolean isNativeCTS(int handle);

	public boolean isDSR() {
		checkOpen();
		return isNativeDSR(handle);
	}

	native boolean isNativeDSR(int handle);

	public boolean isRI() {
		checkOpen();
		return isNativeRI(handle);
	}

	native boolean isNativeRI(int handle);

	public boolean isCD() {
		checkOpen();
		return isNativeCD(handle);
	}

	native boolean isNativeCD(int handle);

	public void addEventListener(SerialPortEventListener lsnr)
			throws TooManyListenersException {
		checkOpen();
		// Only one listener is allowed; a second add throws until removeEventListener clears the
		// field.
		if (listener != null)
			throw new TooManyListenersException();
		listener = lsnr;
	}

	/**
	 * There is no open check, so the listener can still be cleared after close().
	 */
	public void removeEventListener() {
		listener = null;
	}

	/**
	 * The bit is stored in eventMask as well as the native mask, because notifyEvent filters on
	 * eventMask. For example, notifyOnCTS(false) clears bit SerialPortEvent.CTS, and later CTS
	 * reports are dropped.
	 */
	private void setEventMask(int type, boolean enable) {
		checkOpen();
		eventMask.set(type, enable);
		setNativeEventMask(handle, type, enable);
	}

	native void setNativeEventMask(int handle, int type, boolean enable);

	/**
	 * Each notifyOn method only picks the SerialPortEvent type constant that setEventMask should
	 * switch.
	 */
	public void notifyOnDataAvailable(boolean enable) {
		setEventMask(SerialPortEvent.DATA_AVAILABLE, enable);
	}

	public void notifyOnOutputEmpty(boolean enable) {
		setEventMask(SerialPortEvent.OUTPUT_BUFFER_EMPTY, enable);
	}

	public void notifyOnCTS(boolean enable) {
		setEventMask(SerialPortEvent.CTS, enable);
	}

	public void notifyOnDSR(boolean enable) {
		setEventMask(SerialPortEvent.DSR, enable);
	}

	public void notifyOnRingIndicator(boolean enable) {
		setEventMask(SerialPortEvent.RI, enable);
	}

	public void notifyOnCarrierDetect(boolean enable) {
		setEventMask(SerialPortEvent.CD, enable);
	}

	public void notifyOnOverrunError(boolean enable) {
		setEventMask(SerialPortEvent.OE, enable);
	}

	public void notifyOnParityError(boolean enable) {
		setEventMask(SerialPortEvent.PE, enable);
	}

	public void notifyOnFramingError(boolean enable) {
		setEventMask(SerialPortEvent.FE, enable);
	}

	public void notifyOnBreakInterrupt(boolean enable) {
		setEventMask(SerialPortEvent.BI, enable);
	}

	/**
	 * Read data byte.
	 */
	native int nativeRead(int handle) throws IOException;

	/**
	 * Read data into b from off to len.
	 * 
	 * @return the number of read bytes.
	 */
	native int nativeRead(int handle, byte b[], int off, int len)
			throws IOException;

	native int availableBytes(int handle) throws IOException;

	/**
	 * Write data byte.
	 */
	native void nativeWrite(int handle, int b) throws IOException;

	/**
	 * Write data from b from off to len.
	 */
	native void nativeWrite(int handle, byte b[], int off, int len)
			throws IOException;

	/**
	 * Called by native code from native reader thread
	 * - notify the listeners of the SerialPortEvent's.
	 * @param eventType as def in javax.comm.SerialPortEvent
	 * @param oldValue value before event 
	 * @param newValue value after event
	 */
	void notifyEvent(int eventType, boolean oldValue, boolean newValue) {
		// The listener is copied once, so a removeEventListener that runs during this method
		// cannot null it between the check and the call.
		SerialPortEventListener l = listener;
		if (l != null && eventMask.get(eventType)) {
			SerialPortEvent e = new SerialPortEvent(this, eventType, oldValue,
					newValue);
			// The listener runs synchronously on the thread that called notifyEvent, before this
			// method returns.
			l.serialEvent(e);
		}
	}

	/**
	 * The notify thread calls this once on each pass of its loop for as long as the port stays
	 * open.
	 */
	native void waitAndNotifyNativeEvents(int handle);

	/**
	 * WCE serial port input stream.
	 */
	class WCESerialPortInputStream extends InputStream {

		/**
		 * The inner streams use the outer port's handle directly and do not call checkOpen
		 * themselves.
		 */
		public int read() throws IOException {
			return nativeRead(handle);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return nativeRead(handle, b, off, len);
		}

		/**
		 * The count comes straight from native code for this handle.
		 */
		public int available() throws IOException {
			return availableBytes(handle);
		}

	}

	/**
	 * WCE serial port output stream.
	 */
	class WCESerialPortOutputStream extends OutputStream {

		public void write(int b) throws IOException {
			nativeWrite(handle, b);
		}

		/**
		 * The whole off/len range is handed to native code in one call rather than as a series of
		 * single-byte writes.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			nativeWrite(handle, b, off, len);
		}

	}

}
