/*
 * Collects a contact name and phone number, typed by hand or filled from the device address book,
 * and hands them back to the calling screen as the RESULT_NAME and RESULT_NUMBER extras with
 * RESULT_OK. The optional "TITTLE" extra picks sender or recipient wording for the two labels.
 * Tapping the address book layer starts a phone picker, and onActivityResult passes the reply to
 * getContact and copies the name and number it finds into the fields. Done returns only after
 * validation passes, while back finishes without setting a result.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import lk.hire1.passenger.models.Contact;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

public class PickContactActivity extends Activity {

    /**
     * Request code for the phone picker, matched again in onActivityResult to recognise its reply.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    private RobotoEditText contact_Name,contact_Number;
    private RobotoTextView btnDONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_a_contact);

        Intent intent = getIntent();
        if(intent!=null) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("TITTLE")) {
                // Any TITTLE value other than "Sender" gets the recipient labels, so "Recipient"
                // and any unexpected value look the same.
                if (intent.getExtras().get("TITTLE").equals("Sender")) {
                    ((RobotoTextView) findViewById(R.id.label_name)).setText("SENDER*");
                    ((RobotoTextView) findViewById(R.id.label_number)).setText("SENDER PHONE*");
                } else {
                    ((RobotoTextView) findViewById(R.id.label_name)).setText("RECIPIENT*");
                    ((RobotoTextView) findViewById(R.id.label_number)).setText("RECIPIENT PHONE*");
                }
            }
        }
        init();
    }

    private void init(){
        contact_Name   = (RobotoEditText)findViewById(R.id.contact_Name);
        contact_Number = (RobotoEditText)findViewById(R.id.contact_Number);
        RelativeLayout rlv = (RelativeLayout) findViewById(R.id.AddressbookLayer);
        rlv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Setting the phone item type makes the picker hand back a single phone row, which
                // is why getContact can read NUMBER and NORMALIZED_NUMBER columns from the
                // returned URI.
                contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
            }
        });

        btnDONE = (RobotoTextView) findViewById(R.id.btnDONE);
        btnDONE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validation marks the bad fields itself; when it fails the screen stays open and
                // nothing is returned.
                if(validation()) {
                    Intent i = new Intent();
                    // The values are trimmed the same way validation trimmed them, so what is
                    // returned is exactly what was checked.
                    i.putExtra("RESULT_NAME",   contact_Name.getText().toString().trim());
                    i.putExtra("RESULT_NUMBER", contact_Number.getText().toString().trim());
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Both fields are always checked, so both errors can show at once, and each valid field has
     * its old error cleared; the method returns true only when no check failed.
     */
    private boolean validation(){
        boolean error = false;

        String name = contact_Name.getText().toString().trim();
        String num = contact_Number.getText().toString().trim();

        // A name that is empty after trimming, or the literal text "null" in any letter case, is
        // refused.
        if (name.equalsIgnoreCase("") || name.equalsIgnoreCase("null")){
            error = true;
            contact_Name.setError("Enter Valid Name");
        }else{
            contact_Name.setError(null);
        }
        if (num.isEmpty()) {
            error = true;
            contact_Number.setError("Phone number should not be empty");
        } else if (num.length() != 12 && num.length() != 10) {
            error = true;
            contact_Number.setError("Invalid mobile number");
        } else if (num.length() == 12) {
            if (!num.startsWith("+94")) {
                error = true;
                contact_Number.setError("Invalid mobile number");
            } else {
                contact_Number.setError(null);
            }
        } else if (num.length() == 10) {
            if (!num.startsWith("0")) {
                error = true;
                contact_Number.setError("Invalid mobile number");
            } else {
                contact_Number.setError(null);
            }
        }

        if(error){
            return  false ;
        }else{
            return  true ;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other non-OK reply only logs a warning and leaves the fields
        // as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case CONTACT_PICKER_RESULT:
                    Uri result = data.getData();
                    Log.v(getPackageName(), "Got a result: " + result.toString());


                    // A null contact, meaning no row or an empty number, leaves both fields
                    // untouched.
                    Contact c = getContact(requestCode, resultCode, data,this);
                    if(c!=null){
                        contact_Number.setText(c.getNumber());
                        contact_Name.setText(c.getName());
                        // Errors are cleared for the filled-in values; they are checked again only
                        // when Done is pressed.
                        contact_Number.setError(null);
                        contact_Name.setError(null);
                    }
                    break;


            }
        } else {
            Log.w(getPackageName(), "Warning: activity result not ok");
        }
    }


    /**
     * Reads only the first row of the picked URI. Returns null when there is no row or the raw
     * number is empty. Otherwise it stores the normalized (E.164) number, so "077 123 4567" comes
     * back as "+94771234567", which fits the 12-character rule; a number with no normalized form
     * is stored raw.
     */
    public static Contact getContact(int reqCode, int resultCode, Intent data, Activity activityForResult) {
        Uri contactUri = data.getData();
        Contact contact = new Contact();
        // A null projection asks for every column of the picked row, so the display name and both
        // number columns are all available.
        Cursor cursor = activityForResult.getContentResolver().query(contactUri, null, null, null, null);

        if (cursor.moveToFirst()) {
            String name = "", phoneNumber = "", normalizedPhoneNumber = "";
            int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            name = cursor.getString(nameColumn);
            contact.setName(name);

            int normalizedPhoneNumberColumn = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            int phoneNumberColumn = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneNumber = cursor.getString(phoneNumberColumn);
            normalizedPhoneNumber = cursor.getString(normalizedPhoneNumberColumn);

            Log.d("GetContact", "Phone number: " + phoneNumber + " norm: "
                    + normalizedPhoneNumber);

            // Emptiness is tested on the raw NUMBER column, but the normalized value is what gets
            // returned when there is one.
            if (phoneNumber.isEmpty()) {
                Log.e("GetContact", "Got no phone numbers for contact: " + name);
                cursor.close();
                return null;

            } else {
                contact.setName(name);
                contact.setNumber(normalizedPhoneNumber != null ? normalizedPhoneNumber : phoneNumber);
                cursor.close();
                return contact;
            }
        } else {
            // Got no name or contact
            cursor.close();
            return null;
        }
    }
}
