/*
 * Shows the phone's operator, SIM and network details and offers two buttons: one places a call to
 * a fixed number and one opens a web page. onCreate builds the screen once. It tints the header by
 * the variant in AppSettings.appKind, wires both buttons to this activity's onClick, then fills
 * five text rows from the TelephonyManager. onStart and onStop open and close an analytics
 * session, so each visible period is logged as one session.
 */
package rs.in.zoltanf.info01.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import rs.in.zoltanf.info01.lib.base.BaseFragmentActivity;
import rs.in.zoltanf.info01.lib.helpers.FlurryAnalytics;

public class ContactActivity extends BaseFragmentActivity implements View.OnClickListener{
    
    ImageButton btnCallCenter;
    ImageButton btnWebSite;
    
    TextView txtOp1;
    TextView txtOp2;
    TextView txtOp3;
    TextView txtOp4;
    TextView txtOp5;
    
    TextView txtTitle;
    ImageView imgTitleDivider;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        super.setActionBarTitle("Kontakt", "Kontakt podaci za trenutnog operatera");
        
        txtTitle = (TextView)findViewById(R.id.txtTitleOperatorInfo);
        imgTitleDivider = (ImageView)findViewById(R.id.imgTitleOperatorInfoDivider);
        
        // Header colours depend on appKind being set beforehand; with APP_UNDEFINED neither branch
        // runs and the layout's own colours stay.
        if (AppSettings.appKind == AppSettings.APP_INFO01) {
            txtTitle.setTextColor(getResources().getColor(R.color.info01_listheader_text));
            imgTitleDivider.setBackgroundColor(getResources().getColor(R.color.info01_listheader_divider));    
        }
        else if (AppSettings.appKind == AppSettings.APP_INFOLITE01) {
            txtTitle.setTextColor(getResources().getColor(R.color.infolite01_listheader_text));
            imgTitleDivider.setBackgroundColor(getResources().getColor(R.color.infolite01_listheader_divider));    
        }
        

        
        btnCallCenter = (ImageButton)findViewById(R.id.btnCallCenter);
        btnWebSite = (ImageButton)findViewById(R.id.btnWebSite);
        btnCallCenter.setOnClickListener(this);
        btnWebSite.setOnClickListener(this);
        
        
        txtOp1 = (TextView)findViewById(R.id.txtOp1);
        txtOp2 = (TextView)findViewById(R.id.txtOp2);
        txtOp3 = (TextView)findViewById(R.id.txtOp3);
        txtOp4 = (TextView)findViewById(R.id.txtOp4);
        txtOp5 = (TextView)findViewById(R.id.txtOp5);
        
        
        // Each row joins two values with a space, so a null from the telephony service appears as
        // the text "null"; row 4 shows the SIM serial alone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        txtOp1.setText(telephonyManager.getDeviceId() + " " + telephonyManager.getLine1Number());
        txtOp2.setText(telephonyManager.getNetworkOperator() + " " +  telephonyManager.getNetworkOperatorName());
        txtOp3.setText(telephonyManager.getSimOperator() + " " + telephonyManager.getSimOperatorName());
        txtOp4.setText(telephonyManager.getSimSerialNumber());
        
        // Only the listed 2G/3G types get their own label; any other type, newer ones included,
        // falls into default and shows UNKNOWN, just like NETWORK_TYPE_UNKNOWN.
        switch(telephonyManager.getNetworkType()){
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                txtOp5.setText("UNKNOWN");
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                txtOp5.setText("GPRS");
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                txtOp5.setText("EDGE");
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                txtOp5.setText("UMTS");
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                txtOp5.setText("HSDPA");
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                txtOp5.setText("HSUPA");
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                txtOp5.setText("HSPA");
                break;
            default:
                txtOp5.setText("UNKNOWN");
                break;
        }        
    }
    
    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id because this activity is the single listener for both.
        if (v.getId() == R.id.btnCallCenter) {  
            String phoneNumber = "0639000";
            Uri uri = Uri.fromParts("tel", phoneNumber, null);
            // ACTION_CALL dials straight away instead of opening the dialer, and the analytics
            // event is reached only if startActivity returns without throwing.
            Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
            FlurryAnalytics.logEvent("Call Operator Center");
        }
        else if (v.getId() == R.id.btnWebSite) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telenor.rs"));
            startActivity(browserIntent);
            FlurryAnalytics.logEvent("Open Operator Web Site");
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Session start here pairs with endSession in onStop, so the contact event below is
        // counted once each time the screen becomes visible.
        FlurryAnalytics.startSession(this);
        FlurryAnalytics.logEvent("Contact Activity");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAnalytics.endSession(this); 
    }
}
