// Stand-in for the javax.comm API: a serial port.
package javax.comm;

public abstract class SerialPort extends CommPort {
}
