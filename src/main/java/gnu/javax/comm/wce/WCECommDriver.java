package gnu.javax.comm.wce;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

/**
 * The registered driver for Windows CE.
 */
public class WCECommDriver implements CommDriver {

    private static final String serialPorts[] = { "COM1:", "COM2:", "COM3:",
            "COM4:", "COM5:", "COM6:", "COM7:", "COM8:", "COM9:" };

    /**
     * Add names of all serial ports. I do not check if the ports exist.
     */
    public void initialize() {
        // The native library must be loaded before any native method of this class or
        // WCESerialPort runs, and only this method loads it.
        System.loadLibrary("javaxcomm");
        // Registers COM1: to COM9: whether or not they exist. A missing port only shows up later,
        // as a zero handle in getCommPort.
        for (int i = 0; i < serialPorts.length; ++i)
            CommPortIdentifier.addPortName(serialPorts[i],
                CommPortIdentifier.PORT_SERIAL, this);
    }

    /**
     * Opens the com port for this side of the wire.
     *
     * @param name the device file name
     * @param portType - COM port type to be opened
     * @return the com port, or null when the port could not be opened
     *
     * @throws IllegalArgumentException when the port type is not supported
     */
    public CommPort getCommPort(String name, int portType) {
        int handle = getNativeHandle(name, portType);
        // A zero handle returns null for any port type, before the type is checked.
        if (handle == 0)
            return null; // port does not exist
        else if (portType == CommPortIdentifier.PORT_SERIAL)
            return new WCESerialPort(name, handle);
        else
            throw new IllegalArgumentException("portType=" + portType
                + " is not supported");
    }

    public native int getNativeHandle(String name, int portType);

    /**
     * Power up the Caen VMEBus Reader. This method is NOT part
     * of the CommDriver interface, it is special for the Caen Reader.
     */
    public static void powerUpCaenReader() {
        // Relies on initialize having loaded the native library first.
        nativePowerUpCaenReader();
    }

    public static native void nativePowerUpCaenReader();

    /**
     * Power down the Caen VMEBus Reader. This method is NOT part
     * of the CommDriver interface, it is special for the Caen Reader.
     */
    public static void powerDownCaenReader() {
        nativePowerDownCaenReader();
    }

    public static native void nativePowerDownCaenReader();

}
