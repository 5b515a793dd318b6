/*
 * Builds the about screen. After the base class sets the action bar title, it upper-cases the
 * three section headings and tints the headings and dividers for the current app kind. It then
 * fills in the version line from the package manager's record of this package, the device model
 * and an HTML-formatted note. All data is read once in onCreate; nothing is kept in fields or
 * refreshed later.
 */
package rs.in.zoltanf.info01.lib;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import rs.in.zoltanf.info01.lib.base.BaseFragmentActivity;

public class InfoActivity extends BaseFragmentActivity {

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run before any findViewById call below, otherwise each lookup
		// returns null and the setText and color calls fail.
		setContentView(R.layout.activity_info);

		String applicationName = this.getString(R.string.app_name);
		String programInfo = this.getString(R.string.program_info);
		super.setActionBarTitle(applicationName, programInfo);
		
		TextView txtAppVerTitle = (TextView) findViewById(R.id.txtAppVersionTitle);
		// Headings are upper-cased in code with the default locale's rules, so a resource such as
		// "Version" shows as "VERSION".
		txtAppVerTitle.setText(getString(R.string.program_version).toUpperCase());

		TextView txtDeviceTitle = (TextView) findViewById(R.id.txtDeviceTitle);
		txtDeviceTitle.setText(getString(R.string.device).toUpperCase());

		TextView txtNotesTitle = (TextView) findViewById(R.id.txtNotesTitle);
		txtNotesTitle.setText(getString(R.string.note).toUpperCase());

		ImageView imgAppVersionTitleDivider = (ImageView) findViewById(R.id.imgAppVersionTitleDivider);
		ImageView imgDeviceTitleDivider = (ImageView) findViewById(R.id.imgDeviceTitleDivider);
		ImageView imgNotesTitleDivider = (ImageView) findViewById(R.id.imgNotesTitleDivider);

		// The app kind is a static value set elsewhere. If it matches neither kind, the headings
		// and dividers keep whatever colors the layout gives them.
		if (AppSettings.appKind == AppSettings.APP_INFO01) {
			txtAppVerTitle.setTextColor(getResources().getColor(R.color.info01_listheader_text));
			txtDeviceTitle.setTextColor(getResources().getColor(R.color.info01_listheader_text));
			txtNotesTitle.setTextColor(getResources().getColor(R.color.info01_listheader_text));
			
			imgAppVersionTitleDivider.setBackgroundColor(getResources().getColor(R.color.info01_listheader_divider));
			imgDeviceTitleDivider.setBackgroundColor(getResources().getColor(R.color.info01_listheader_divider));
			imgNotesTitleDivider.setBackgroundColor(getResources().getColor(R.color.info01_listheader_divider));
		} else if (AppSettings.appKind == AppSettings.APP_INFOLITE01) {
			txtAppVerTitle.setTextColor(getResources().getColor(R.color.infolite01_listheader_text));
			txtDeviceTitle.setTextColor(getResources().getColor(R.color.infolite01_listheader_text));
			txtNotesTitle.setTextColor(getResources().getColor(R.color.infolite01_listheader_text));
			
			imgAppVersionTitleDivider.setBackgroundColor(getResources().getColor(R.color.infolite01_listheader_divider));
			imgDeviceTitleDivider.setBackgroundColor(getResources().getColor(R.color.infolite01_listheader_divider));
			imgNotesTitleDivider.setBackgroundColor(getResources().getColor(R.color.infolite01_listheader_divider));
		}

		PackageManager manager = this.getPackageManager();

		PackageInfo info;
		// Empty defaults apply when the lookup fails, because the exception below is swallowed;
		// the version text then reads as a line break followed by ", ".
		String appPackageName = "";
		String appVersionName = "";
		String appVersionCode = "";
		
		try {
			// Flag 0 asks for the basic package record only; the package name, versionName and
			// versionCode are all part of it.
			info = manager.getPackageInfo(this.getPackageName(), 0);
			appPackageName = info.packageName;
			appVersionName = info.versionName;
			appVersionCode = "VC: " + info.versionCode;
		} catch (NameNotFoundException e) {
		}

		TextView txtAppVer = (TextView) findViewById(R.id.txtAppVersion);
		// Two-line text: the package name, then the version name, a comma, and "VC: " followed by
		// the integer version code.
		txtAppVer.setText(appPackageName + "\n" + appVersionName + ", " + appVersionCode);

		TextView txtModel = (TextView) findViewById(R.id.txtModel);
		txtModel.setText(Build.MODEL);

		TextView txtNotes1 = (TextView) findViewById(R.id.txtNotes1);
		// The note string is parsed as HTML, so markup in the resource shows as formatted text
		// instead of raw tags.
		txtNotes1.setText(Html.fromHtml(getString(R.string.infoabout_notes_1)));

	}

}
