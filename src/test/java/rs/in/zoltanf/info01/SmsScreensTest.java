/*
 * Robolectric tests for the screens that act by SMS: the confirm-and-send screen, the password
 * register and change screen, and the credit transfer screen. The screens that make a message
 * start the send screen with the number and body as extras, and these tests read those extras. The
 * SMS itself and its result code are checked only on the send screen. A saved password depends on
 * the result that comes back from it.
 */
package rs.in.zoltanf.info01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rs.in.zoltanf.info01.lib.CreditActivity;
import rs.in.zoltanf.info01.lib.SendSMSActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {

	/**
	 * Builds the two extras that the send screen reads for the number and the message text.
	 */
	private static Intent sms(String number, String body) {
		return new Intent().putExtra("SMS_PhoneNumber", number).putExtra("SMS_Body", body);
	}

	@Test
	public void sendSmsSendsTheBodyToTheNumberAndCancelSendsNothing() {
		SendSMSActivity send = Robolectric.buildActivity(SendSMSActivity.class, sms("9848", "REG abc12")).setup().get();
		assertEquals("9848", ((TextView) send.findViewById(R.id.txtPhoneNumber)).getText().toString());
		send.findViewById(R.id.btnSend).performClick();
		assertEquals("9848", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("REG abc12", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		assertTrue(send.isFinishing());

		// Clears the message the first screen sent, so the null check below proves the cancel sent
		// nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		SendSMSActivity cancel = Robolectric.buildActivity(SendSMSActivity.class, sms("9860", "KRE 0631234567 50")).setup().get();
		cancel.findViewById(R.id.btnCancel).performClick();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		assertTrue(cancel.isFinishing());
	}

	/**
	 * The function extra picks the mode: "register" or "change".
	 */
	private static SettingsRegisterPasswordActivity password(String function) {
		return Robolectric.buildActivity(SettingsRegisterPasswordActivity.class,
				new Intent().putExtra("function", function)).setup().get();
	}

	/**
	 * Every password message is addressed to 9848; this returns the intent so the body can be
	 * checked.
	 */
	private static Intent sentSms(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendSMSActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("9848", intent.getStringExtra("SMS_PhoneNumber"));
		return intent;
	}

	@Test
	public void registerSendsRegAndStoresThePasswordWhenTheSmsIsSent() {
		SettingsRegisterPasswordActivity activity = password("register");
		((EditText) activity.findViewById(R.id.edtPassword)).setText(" abc12 ");
		activity.findViewById(R.id.btnSend).performClick();
		Intent intent = sentSms(activity);
		assertEquals("REG abc12", intent.getStringExtra("SMS_Body"));

		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("abc12", PreferenceManager.getDefaultSharedPreferences(activity).getString("Password", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void changeSendsPromenaAndForgottenSendsZaboravljena() {
		SettingsRegisterPasswordActivity activity = password("change");
		((EditText) activity.findViewById(R.id.edtOldPassword)).setText("old12");
		((EditText) activity.findViewById(R.id.edtPassword)).setText("new345");
		activity.findViewById(R.id.btnSend).performClick();
		Intent intent = sentSms(activity);
		assertEquals("PROMENA old12 new345", intent.getStringExtra("SMS_Body"));
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("Password", null));
		assertFalse(activity.isFinishing());

		// Checking the forgotten-password box shows its note and makes the body "ZABORAVLJENA",
		// without either password.
		activity.findViewById(R.id.chbForgetPassword).performClick();
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.txtForgetPasswordNote).getVisibility());
		activity.findViewById(R.id.btnSend).performClick();
		assertEquals("ZABORAVLJENA", sentSms(activity).getStringExtra("SMS_Body"));
	}

	@Test
	public void aPasswordThatBreaksTheRulesShowsWhyAndStartsNothing() {
		SettingsRegisterPasswordActivity activity = password("register");
		((EditText) activity.findViewById(R.id.edtPassword)).setText("abc");
		activity.findViewById(R.id.btnSend).performClick();
		assertEquals("Dužina lozinke nije odgovarajuća.", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.edtPassword)).setText("Abc12");
		activity.findViewById(R.id.btnSend).performClick();
		assertEquals("Lozinka sadrži nedozvoljene karaktere.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void creditStepsTheAmountAndSendsKreOrDbtTo9860() {
		CreditActivity activity = Robolectric.buildActivity(CreditActivity.class).setup().get();
		TextView amount = (TextView) activity.findViewById(R.id.txtAmount);
		assertEquals("50 din.", amount.getText().toString());
		assertFalse(activity.findViewById(R.id.btnMinus).isEnabled());
		for (int i = 0; i < 18; i++)
			activity.findViewById(R.id.btnPlus).performClick();
		assertEquals("5000 din.", amount.getText().toString());
		assertFalse(activity.findViewById(R.id.btnPlus).isEnabled());
		activity.findViewById(R.id.btnMinus).performClick();
		assertEquals("4000 din.", amount.getText().toString());

		((EditText) activity.findViewById(R.id.edtPhoneNumber)).setText("0631234567");
		activity.findViewById(R.id.btnSendCredit).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendSMSActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("9860", intent.getStringExtra("SMS_PhoneNumber"));
		// The body is "KRE", the number and the amount; setting the subscription type to
		// "pre-paid" makes it "DBT" with the same number and amount.
		assertEquals("KRE 0631234567 4000", intent.getStringExtra("SMS_Body"));

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("SubscriptionType", "pre-paid").commit();
		activity.findViewById(R.id.btnSendCredit).performClick();
		assertEquals("DBT 0631234567 4000", shadowOf(activity).getNextStartedActivity().getStringExtra("SMS_Body"));
	}

	@Test
	public void creditToAWrongNumberShowsTheDialogAndStartsNothing() {
		CreditActivity activity = Robolectric.buildActivity(CreditActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edtPhoneNumber)).setText("0711234567");
		activity.findViewById(R.id.btnSendCredit).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
