/*
 * Composes an SMS command carrying a phone number and an amount. The user steps through a fixed
 * list of amounts with minus and plus, types or picks a number, and presses send. The chosen
 * amount lives only as currentAmountIndex into amounts, and setAmount refreshes the label and both
 * step buttons from it. A picked contact comes back in onActivityResult, where its number is
 * cleaned before filling the field. sendCredit validates the number, picks a command word from the
 * saved subscription type and passes recipient and body to SendSMSActivity, or shows an alert on
 * failure.
 */
package rs.in.zoltanf.info01.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import rs.in.zoltanf.info01.lib.base.BaseFragmentActivity;
import rs.in.zoltanf.info01.lib.helpers.FlurryAnalytics;

public class CreditActivity extends BaseFragmentActivity implements View.OnClickListener {
    
    ImageButton btnMinus;
    TextView txtAmount;
    ImageButton btnPlus;
    
    ImageButton btnSearchContact;
    EditText edtPhoneNumber;
    Button btnSendCredit;
    
    /**
     * Request code that ties the contact picker's reply in onActivityResult back to this screen's
     * request.
     */
    final int PICK_CONTACT = 333;
    /**
     * Amounts in ascending order; only the index is stored, and the bounds come from
     * amounts.length, so entries can be added or removed without other changes.
     */
    int[] amounts = new int[]{50,100,200,300,400,500,600,700,800,900,1000,1300,1500,1800,2000,2500,3000,4000,5000};
    int currentAmountIndex = 0;

    SharedPreferences sp;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);
        super.setActionBarTitle("Slanje dopune");
        
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        
        
        btnMinus = (ImageButton)findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(this);
        btnPlus = (ImageButton)findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(this);
        
        btnSendCredit = (Button)findViewById(R.id.btnSendCredit);
        btnSendCredit.setOnClickListener(this);
        
        txtAmount = (TextView)findViewById(R.id.txtAmount);
        
        btnSearchContact = (ImageButton)findViewById(R.id.btnSearchContact);
        btnSearchContact.setOnClickListener(this);
        
        edtPhoneNumber = (EditText)findViewById(R.id.edtPhoneNumber);
        
        
        // Index 0 shows "50 din." and leaves minus disabled, since setAmount reads
        // currentAmountIndex for the button states.
        setAmount(currentAmountIndex);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case (PICK_CONTACT):
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                // The returned URI points at one phone row, so only the first cursor row is read;
                // an empty cursor leaves the field unchanged, and a cancelled pick skips this
                // block.
                Cursor c = managedQuery(contactData, null, null, null, null);
                startManagingCursor(c);
                if (c.moveToFirst()) {
                    String phoneNumber = c.getString(c.getColumnIndex(Contacts.PhonesColumns.NUMBER));
                    edtPhoneNumber.setText(stripPhoneNumber(phoneNumber));
                }
            }
            break;
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAnalytics.startSession(this);
        FlurryAnalytics.logEvent("Credit Activity");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAnalytics.endSession(this); 
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSearchContact) {
            try {
                // The picker is wrapped in try so that a failure to start it only prints the stack
                // trace; the search event is logged either way.
                Intent intent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);   
                startActivityForResult(intent, PICK_CONTACT);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            FlurryAnalytics.logEvent("Search Contact");
        }
        else if (v.getId() == R.id.btnMinus){
            setAmountLess();
        } 
        else if (v.getId() == R.id.btnPlus){
            setAmountMore();
        }
        else if (v.getId() == R.id.btnSendCredit){
            sendCredit();
        }
    }
    
    private void setAmount(int index){
        // The label uses the index argument but the button states read currentAmountIndex, so
        // callers must pass currentAmountIndex for the two to agree; every caller here does.
        Integer currentAmount = amounts[index];
        txtAmount.setText(currentAmount.toString() + " din.");
        btnMinus.setEnabled(currentAmountIndex > 0);
        btnPlus.setEnabled(currentAmountIndex < amounts.length-1);
    }
    
    private void setAmountMore(){
        // With 19 amounts the index stops at 18, so pressing plus at 5000 keeps 5000; the disabled
        // button normally prevents that press anyway.
        currentAmountIndex = currentAmountIndex + 1;
        if (currentAmountIndex > amounts.length-1){
            currentAmountIndex = amounts.length-1;
        }
        setAmount(currentAmountIndex);
    }
    
    private void setAmountLess(){
        // Clamped at 0 the same way, keeping 50 as the floor.
        currentAmountIndex = currentAmountIndex - 1;
        if (currentAmountIndex < 0){
            currentAmountIndex = 0;
        }
        setAmount(currentAmountIndex);
    }
    
    /**
     * Keeps only digits and '+', then replaces every "+381" with "0"; for example "+381 63
     * 123-456" becomes "+38163123456" and then "063123456".
     */
    private String stripPhoneNumber(String inStr){
        String chkStr = "+0123456789";
        String res = "";
        
        for (int i=0; i < inStr.length(); i++){
            String ch = inStr.substring(i, i+1);
            if (chkStr.contains(ch)){
                res = res + ch;
            }
        }
        res = res.replace("+381", "0");
        return res;
    }
    
    private void sendCredit(){
        
        String phoneNum = edtPhoneNumber.getText().toString();
        Boolean validPrefix = false;
        Boolean validLength = false;
        
        // Only 9 or 10 digits pass. The 9-digit example "063123456" is accepted, but so is a
        // 10-digit one.
        if (phoneNum.length()>=9 && phoneNum.length() <= 10 && phoneNum.matches("[0-9]+")){
            validLength = true;
        }
        
        if (validLength){
            // Taking the first three characters can't go out of range here, because validLength
            // already guarantees at least 9 characters.
            String prefix = phoneNum.substring(0,3);
            // The length check already allowed only digits, so these ten cases amount to the
            // number starting with "06"; case-insensitive comparison makes no difference for
            // digits.
            if (prefix.equalsIgnoreCase("060") 
                    || prefix.equalsIgnoreCase("061") 
                    || prefix.equalsIgnoreCase("062") 
                    || prefix.equalsIgnoreCase("063") 
                    || prefix.equalsIgnoreCase("064")
                    || prefix.equalsIgnoreCase("065")
                    || prefix.equalsIgnoreCase("066")
                    || prefix.equalsIgnoreCase("067")
                    || prefix.equalsIgnoreCase("068")
                    || prefix.equalsIgnoreCase("069"))
            {
                validPrefix = true;
                
            }
        }

        if (validLength && validPrefix){
                        
            // The preference defaults to "post-paid"; only "pre-paid" in any letter case switches
            // the command word to DBT, and any other stored value keeps KRE.
            Boolean subscriptionPostPaid = sp.getString("SubscriptionType", "post-paid").equalsIgnoreCase("post-paid");
            Boolean subscriptionPrePaid = sp.getString("SubscriptionType", "post-paid").equalsIgnoreCase("pre-paid");
            String commandBodyPrefix = "KRE";

            if (subscriptionPostPaid){
                commandBodyPrefix = "KRE";
            }
            
            if (subscriptionPrePaid){
                commandBodyPrefix = "DBT";
            }
            
            Integer currentAmount = amounts[currentAmountIndex];
            
            // The body is command word, number and amount separated by single spaces, e.g. "KRE
            // 0631234567 500" for a post-paid user at the 500 step. The number is read from the
            // field again, which matches phoneNum since nothing changes it in between.
            Intent intent = new Intent(this,SendSMSActivity.class);
            intent.putExtra("SMS_PhoneNumber", "9860");
            intent.putExtra("SMS_Body", commandBodyPrefix + " " + edtPhoneNumber.getText() + " " + currentAmount.toString());
            startActivity(intent);
            
            // Only the first three digits of the number are logged with the amount, not the whole
            // number.
            FlurryAnalytics.logEvent("Send Credit", new String[]{ "Amount RSD", String.valueOf(currentAmount), "Phone Prefix", phoneNum.substring(0,3) });
        }
        else {
            // The OK handler is empty because pressing a dialog button already dismisses it; the
            // field keeps what was typed so it can be corrected.
            AlertDialog alertDialog = new AlertDialog.Builder(CreditActivity.this).create();
            alertDialog.setTitle("Info 01 - pošalji dopunu");
            alertDialog.setMessage("Broj telefona na koji se šalje dopuna nije ispravno unet.\n\nValidni format telefona je:\n- \"06nnnnnnnn\"");                
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.show();        
        }
        

    }
    
}
