/*
 * Dials a USSD code by starting a tel: call intent, but only for codes framed by '*' and '#'.
 */
package rs.in.zoltanf.info01.lib.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class USSDHelper
{


	public static void SendUSSDCall(Activity activity, String code)
	{
		Intent i;

		// Any other code is silently ignored. ACTION_CALL also needs the CALL_PHONE permission.
		if (code.startsWith("*") && code.endsWith("#"))
			{
			// Every '#' has to be encoded inside a tel: URI
			String callstring = code.replace("#", Uri.encode("#"));
			i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callstring));

			activity.startActivity(i);
			}

	}

}
