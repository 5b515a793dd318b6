/*
 * Checked exception for an email or password that is blank after trimming.
 */
package rs.in.zoltanf.info01.lib.comm;

public class TPIPE_MissingParams_Exception extends Exception
{
	private static final long serialVersionUID = -2068230141424915728L;
	
	public TPIPE_MissingParams_Exception(){ super(); }
	public TPIPE_MissingParams_Exception(String message) { super(message); }
}
