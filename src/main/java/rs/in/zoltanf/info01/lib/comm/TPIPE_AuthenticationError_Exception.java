/*
 * Checked exception for a status response holding a service fault, which marks a failed login.
 */
package rs.in.zoltanf.info01.lib.comm;

public class TPIPE_AuthenticationError_Exception extends Exception 
{
	private static final long serialVersionUID = -8078071473598293915L;
	
	public TPIPE_AuthenticationError_Exception(){ super(); }
	public TPIPE_AuthenticationError_Exception(String message) { super(message); }
}
