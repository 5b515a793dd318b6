/*
 * Checked exception for no active network, or a failed connect, timeout, unknown host or TLS
 * error.
 */
package rs.in.zoltanf.info01.lib.comm;

public class TPIPE_NoActiveInternetConnection_Exception extends Exception 
{
	private static final long serialVersionUID = -3252436033136806855L;
	
	public TPIPE_NoActiveInternetConnection_Exception(){ super(); }
	public TPIPE_NoActiveInternetConnection_Exception(String message) { super(message); }
}
