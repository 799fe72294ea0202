// Stand-in for the javax.comm API: a port setting that the driver or port cannot take.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException() {
	}

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
