/*
 * Checked exception with no state beyond the optional message it passes to Exception.
 */
package rs.in.zoltanf.info01.lib.commlite;

public class TAIPE_AuthenticationError_Exception extends Exception {
	private static final long serialVersionUID = -8078071473598293915L;

	public TAIPE_AuthenticationError_Exception() {
	}

	public TAIPE_AuthenticationError_Exception(String message) {
		super(message);
	}
	
}
