/*
 * Lets the user add a follower to one cached device event, typing an address or picking one from a
 * phone contact. onCreate looks up the event by the "id" extra and closes at once if it is not
 * cached; only then does init wire the views, so the click handlers can use event. The select
 * button opens the system contact picker. onActivityResult reads that contact through readContacts
 * and offers its emails in a dialog, and the chosen email fills the input field. The add button
 * sends the field's text to FollowerDao and closes the screen only when the call succeeds.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.FollowerDao;
import com.garmeren.model.ContactPerson;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.OperationResult;

public class AddFollowerActivity  extends Activity implements View.OnClickListener {
    private static final int PICK_EMAIL = 0;
	private TextView titleView;
	private DeviceLocationInfo event;
	private EditText inputText;
	private Button addBtn;
	private Button cancelBtn;
	private ImageView selectBtn;
    private ContactPerson person;

	@Override
	public void onCreate(Bundle savedInstanceState) {     
    	super.onCreate(savedInstanceState);        
        setContentView(R.layout.add_follower);
        Intent in = getIntent();
        Bundle para = in.getExtras();
        // The id extra is read as an int. A missing key gives 0, which is then looked up like any
        // other id.
        event = DataCache.eventCache.get(para.getInt("id"));
        if (event == null) {
        	finish();
        } else
        	init();
    }
    
    private void init() {
    	titleView = (TextView) findViewById(R.id.titleView);
    	inputText = (EditText) findViewById(R.id.inputText);
    	addBtn = (Button) findViewById(R.id.addBtn);
    	addBtn.setOnClickListener(this);
    	cancelBtn = (Button) findViewById(R.id.cancelBtn);
    	cancelBtn.setOnClickListener(this);
    	selectBtn = (ImageView) findViewById(R.id.selectBtn);
    	selectBtn.setOnClickListener(this);
    	titleView.setText(event.getDeviceName());
    }

	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.selectBtn:
				 Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				 // Request code 0 is the value of PICK_EMAIL, the only code onActivityResult
				 // handles, so both must stay equal.
				 startActivityForResult(intent, 0);
				 break;
			case R.id.cancelBtn:
				finish();
				break;
			case R.id.addBtn:
				// The event ID goes as a string, the field text goes as typed and the third
				// argument is empty. On failure the DAO's error text is shown and the screen stays
				// open for another try.
				OperationResult ret = FollowerDao.getInstance().addFollower(event.getID().toString(),inputText.getText().toString(),"");
				if (ret.getRet()) {
					finish();
				} else
					Toast.makeText(getApplicationContext(), ret.getError(), Toast.LENGTH_LONG).show();
				break;
		}
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case PICK_EMAIL:
            if (resultCode == Activity.RESULT_OK) {
                Uri uriRet = data.getData();
                if (uriRet != null) {
                    try {
                        // The result is kept in the person field because the dialog listener below
                        // reads its email list after this method returns.
                        person = readContacts(uriRet);
                        // A dialog appears only if the contact has at least one email. A contact
                        // with none leaves the input unchanged and shows nothing.
                        if (person != null && person.getEmails() != null && person.getEmails().size() != 0) {
                            String[] emails = person.getEmails().toArray(new String[person.getEmails().size()]);
                            Builder alert = new Builder(this);
                            alert.setTitle(person.getName());
                            alert.setItems(emails, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    // item indexes the array built from this same list, so the
                                    // third entry in the dialog maps to get(2).
                                    inputText.setText(person.getEmails().get(item));
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                        }
                    } catch (Exception e) {
                        // Failures while reading contacts are only logged, and the screen stays as
                        // it was.
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }
    
    /**
     * Read information of contacts
     * @param retUri
     *            The Uri of contact
     */
    public ContactPerson readContacts(Uri retUri) {
        // A ContactPerson is returned even when the URI matches no row. In that case only its
        // default values are set.
        ContactPerson person = new ContactPerson();
		ContentResolver cr = getContentResolver();
		Cursor c_name = cr.query(retUri, null, null, null, null);
		if (c_name.moveToNext()) {
			String id = c_name.getString(c_name.getColumnIndex(ContactsContract.Contacts._ID));
			person.setId(id);
			String name = c_name.getString(c_name.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			person.setName(name);
			// Phone rows are matched by the contact's _ID. Every number is appended, so a contact
			// with two numbers yields a list of two.
			Cursor c_number = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
			while (c_number.moveToNext()) {
				String number = c_number.getString(c_number.getColumnIndex(Phone.NUMBER));
				person.getNumbers().add(number);
			}
			c_number.close();
			// Email.DATA holds the address. Each email row of the contact is appended in cursor
			// order, and that order becomes the order of the dialog items.
			Cursor c_email = cr.query(Email.CONTENT_URI,null,Email.CONTACT_ID + "=" + id,null,null); 
			while (c_email.moveToNext()) { 
				String email = c_email.getString(c_email.getColumnIndex(Email.DATA));
				person.getEmails().add(email);
			} 
			c_email.close();
		}
		c_name.close();
        return person;
    }
}
