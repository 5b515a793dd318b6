/*
 * Confirms and sends one text message. onCreate shows the number and body passed in the
 * SMS_PhoneNumber and SMS_Body extras. Send hands them to the SMS manager and finishes with
 * RESULT_OK; Cancel finishes with RESULT_CANCELED. An analytics session opened in onStart is
 * closed in onStop, and each button logs its own event.
 */
package rs.in.zoltanf.info01.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import rs.in.zoltanf.info01.lib.helpers.FlurryAnalytics;

public class SendSMSActivity extends Activity implements OnClickListener {
	Button btnSend;
	Button btnCancel;
	TextView txtPhoneNumber;
	TextView txtBody;

	String CTAG = "Info 01";

    /**
     * Values from the launching intent; they stay empty strings when it carries no extras.
     */
    String smsPhoneNumber = "";
    String smsBody = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must be called before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_send_sms);

        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        txtPhoneNumber = (TextView)findViewById(R.id.txtPhoneNumber);
        txtBody = (TextView)findViewById(R.id.txtBody);
        
        
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			smsPhoneNumber = extras.getString("SMS_PhoneNumber");
			smsBody = extras.getString("SMS_Body");

			txtPhoneNumber.setText(smsPhoneNumber);
			txtBody.setText(smsBody);

		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAnalytics.startSession(this);
		FlurryAnalytics.logEvent("Send SMS Activity");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAnalytics.endSession(this);
	}	
	
	private void sendSMS_InternalSend(String phonenum, String body) {

		Log.d(CTAG, "Entered sendSMS, num: " + phonenum);
		Log.d(CTAG, "                body: " + smsBody);

		// Only on the one device model named in this check is the body split into parts and sent
		// as a multipart message; every other model sends it as a single message.
		if (Build.MODEL.compareTo("HTC Tattoo") == 0) {
			SmsManager sms = SmsManager.getDefault();

			ArrayList<String> smstext = sms.divideMessage(body);
			// Null sent and delivery intents mean no delivery status comes back, so the toast and
			// RESULT_OK follow the call itself, not a confirmed delivery.
			sms.sendMultipartTextMessage(phonenum, null, smstext, null, null);

		} else {
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(phonenum, null, body, null, null);
		}

		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// A 50 ms vibration and a long toast tell the user the send call has returned.
		vibrator.vibrate(50);
		Toast.makeText(this, "SMS: \"" + smsBody + "\" poslat na broj: " + phonenum , Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSend) {

			FlurryAnalytics.logEvent("Send SMS");
			sendSMS_InternalSend(smsPhoneNumber, smsBody);

			// The result is set before finish so the calling activity receives it in
			// onActivityResult.
			SendSMSActivity.this.setResult(RESULT_OK);
			finish();

		} else if (v.getId() == R.id.btnCancel) {

			FlurryAnalytics.logEvent("Cancel SMS");
			SendSMSActivity.this.setResult(RESULT_CANCELED);
			finish();

		}
	}
}
