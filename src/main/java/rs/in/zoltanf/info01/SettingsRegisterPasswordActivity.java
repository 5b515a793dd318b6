/*
 * Lets the user register a portal password or change an existing one by building an SMS command
 * and handing it to SendSMSActivity, then storing the new password once that screen reports
 * success. The launching intent's "function" extra picks the mode in onCreate. onClick reads and
 * validates the fields, keeps the entered password in newPassword, and starts the SMS screen for a
 * result. onActivityResult then writes newPassword to the default shared preferences under
 * "Password". In change mode a forget-password checkbox is shown, and onCheckedChanged uses it to
 * switch the form to a request that carries no passwords.
 */
package rs.in.zoltanf.info01;

import java.security.SecureRandom;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import rs.in.zoltanf.info01.lib.SendSMSActivity;
import rs.in.zoltanf.info01.lib.base.BaseFragmentActivity;

public class SettingsRegisterPasswordActivity extends BaseFragmentActivity
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Request code that onActivityResult matches to recognise the return from SendSMSActivity.
	 */
	final int SEND_SMS_DETAIL = 1000;

	CheckBox chbForgetPassword;
	TextView txtForgetPasswordNote, txtPassword, txtOldPassword, txtNewPasswordNote;
	Button btnSend, btnNewPassword;
	EditText edtPassword, edtOldPassword;
	LinearLayout layEditPassword, layOldPassword;

	/**
	 * Mode flags default to register, and only a "change" or "register" extra (case ignored)
	 * alters them, so a missing or unknown value keeps register mode.
	 */
	Boolean functionIsRegister = true, functionIsChange = false;

	/**
	 * newPassword holds the password sent in the latest SMS, so onActivityResult can persist it
	 * after the send screen returns.
	 */
	String oldPassword = "", newPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_password);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String function = extras.getString("function");
			if (function != null) {
				if (function.equalsIgnoreCase("change")) {
					functionIsRegister = false;
					functionIsChange = true;
				}
				if (function.equalsIgnoreCase("register")) {
					functionIsRegister = true;
					functionIsChange = false;
				}
			}
		}

		chbForgetPassword = (CheckBox) findViewById(R.id.chbForgetPassword);
		chbForgetPassword.setOnCheckedChangeListener(this);

		txtForgetPasswordNote = (TextView) findViewById(R.id.txtForgetPasswordNote);

		btnNewPassword = (Button) findViewById(R.id.btnNewPassword);
		btnNewPassword.setOnClickListener(this);

		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);

		txtOldPassword = (TextView) findViewById(R.id.txtOldPassword);
		edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);

		edtPassword = (EditText) findViewById(R.id.edtPassword);
		layOldPassword = (LinearLayout) findViewById(R.id.layOldPassword);
		txtPassword = (TextView) findViewById(R.id.txtPassword);
		layEditPassword = (LinearLayout) findViewById(R.id.layEditPassword);

		txtNewPasswordNote = (TextView) findViewById(R.id.txtNewPasswordNote);

		// Register mode hides the old-password field and the forget option, since its SMS carries
		// only the new password.
		if (functionIsRegister) {
			chbForgetPassword.setVisibility(View.GONE);
			txtForgetPasswordNote.setVisibility(View.GONE);
			edtOldPassword.setVisibility(View.GONE);
			txtOldPassword.setVisibility(View.GONE);
			super.setActionBarTitle("Registracija za portal");
		}
		if (functionIsChange) {
			chbForgetPassword.setVisibility(View.VISIBLE);
			txtForgetPasswordNote.setVisibility(View.GONE);
			edtOldPassword.setVisibility(View.VISIBLE);
			txtOldPassword.setVisibility(View.VISIBLE);
			super.setActionBarTitle("Promena lozinke za portal");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SEND_SMS_DETAIL:
			// Only RESULT_OK from the SMS screen saves the password and closes this screen with
			// RESULT_OK; any other result leaves the screen open and preferences unchanged.
			if (resultCode == RESULT_OK) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("Password", newPassword);
				ed.commit();

				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			// Change path: both passwords are trimmed and validated before the body "PROMENA <old>
			// <new>" is built, and a failed check returns after the validator's toast without
			// starting the SMS screen.
			if (functionIsChange == true && chbForgetPassword.isChecked() == false) {
				oldPassword = edtOldPassword.getText().toString().trim();
				newPassword = edtPassword.getText().toString().trim();
				// Writes the trimmed value back, so the field shows exactly what will be sent.
				edtPassword.setText(newPassword);

				if (!checkPasswordOk(oldPassword)
						|| !checkPasswordOk(newPassword))
					return;

				Intent intent = new Intent(this, SendSMSActivity.class);
				intent.putExtra("SMS_PhoneNumber", "9848");
				intent.putExtra("SMS_Body", "PROMENA " + oldPassword + " "
						+ newPassword);
				startActivityForResult(intent, SEND_SMS_DETAIL);

			}

			// Forget path sends a fixed body with no passwords, so the fields are neither read nor
			// checked.
			if (functionIsChange == true && chbForgetPassword.isChecked() == true) {
				Intent intent = new Intent(this, SendSMSActivity.class);
				intent.putExtra("SMS_PhoneNumber", "9848");
				intent.putExtra("SMS_Body", "ZABORAVLJENA");
				startActivityForResult(intent, SEND_SMS_DETAIL);

			}

			// Register path validates the single trimmed password and sends "REG <password>".
			if (functionIsRegister == true) {
				newPassword = edtPassword.getText().toString().trim();
				edtPassword.setText(newPassword);

				if (!checkPasswordOk(newPassword))
					return;

				Intent intent = new Intent(this, SendSMSActivity.class);
				intent.putExtra("SMS_PhoneNumber", "9848");
				intent.putExtra("SMS_Body", "REG " + newPassword);
				startActivityForResult(intent, SEND_SMS_DETAIL);
			}

			break;
		case R.id.btnNewPassword:
			// Only fills the field with a generated value; nothing is sent until the user presses
			// send.
			edtPassword.setText(generatePassword());
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking the box hides every password input and its labels and shows the explanatory
		// note; unchecking restores them.
		if (isChecked) {
			txtForgetPasswordNote.setVisibility(View.VISIBLE);
			txtOldPassword.setVisibility(View.GONE);
			layOldPassword.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			layEditPassword.setVisibility(View.GONE);
			txtNewPasswordNote.setVisibility(View.GONE);
		} else {
			txtForgetPasswordNote.setVisibility(View.GONE);
			txtOldPassword.setVisibility(View.VISIBLE);
			layOldPassword.setVisibility(View.VISIBLE);
			txtPassword.setVisibility(View.VISIBLE);
			layEditPassword.setVisibility(View.VISIBLE);
			txtNewPasswordNote.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Builds an 8-character password, with each character drawn by SecureRandom from the 36
	 * lowercase letters and digits, so the result always passes checkPasswordOk.
	 */
	protected String generatePassword() {
		String allowedChars = "abcdefghijklmnopqrstuvwxyz0123456789";
		String outStr = "";
		SecureRandom secureRandom = new SecureRandom();
		int pos;
		for (int i = 0; i < 8; i++) {
			pos = secureRandom.nextInt(allowedChars.length());
			outStr += allowedChars.charAt(pos);
		}
		return outStr;
	}

	/**
	 * Accepts 5 to 8 characters, all lowercase ASCII letters or digits: "abc12" passes, "Abc12"
	 * fails on 'A', and "abcd" fails on length. Each failure shows a toast before returning false.
	 */
	protected Boolean checkPasswordOk(String pass) {
		String allowedChars = "abcdefghijklmnopqrstuvwxyz0123456789";
		String letter;

		if (pass.length() < 5 || pass.length() > 8) {
			Toast.makeText(this, "Dužina lozinke nije odgovarajuća.",
					Toast.LENGTH_LONG).show();
			return false;
		}

		for (int i = 0; i < pass.length(); i++) {
			letter = String.valueOf(pass.charAt(i));
			if (!allowedChars.contains(letter)) {
				Toast.makeText(this, "Lozinka sadrži nedozvoljene karaktere.",
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}
}
