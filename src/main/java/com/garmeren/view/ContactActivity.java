/*
 * Reads the device contacts on a background task and shows them as a multi-select list of either
 * email addresses or phone numbers, depending on the "action" extra. init copies the launching
 * extras into fields, shows a progress dialog and starts GetContactTask. The task calls
 * readContacts off the UI thread, then on the UI thread cancels the dialog and passes the result
 * to generateListView. Pressing next joins the checked values with ";" and opens ShareFormActivity
 * with every copied extra plus those values. If that form returns with flag set, this screen
 * closes as well.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.ContactPerson;
import com.garmeren.utils.Alert;
import com.garmeren.view.adaptor.ContactListAdapter;
import com.garmeren.view.component.BackButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactActivity extends Activity implements View.OnClickListener{
	private Button nextBtn;
	private BackButton backBtn;
	/**
	 * 1 lists emails and 2 lists phone numbers; any other value, including 0 when the extra is
	 * absent, gives an empty list.
	 */
	private int action;
	/**
	 * This field and the string fields below are read only in init and passed on unchanged by
	 * goShare.
	 */
	private String eventId;
	private String eventName;
	private String itemId;
	private String eventType;
	private String report;
	private String type;
	private String destId;
	private String followerType;
	
	private ContactListAdapter listAdapter;
    private ListView listView;
    private ProgressDialog progress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        init();
    }
    
	@Override
	public void onResume(){
		super.onResume();
		// Runs after onCreate, so init has already read the previous navigate value into the back
		// button before this overwrites it with this screen's label.
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.SELECT_FRIENDS));
	}
    
    public void init(){
    	backBtn = (BackButton)findViewById(R.id.backBtn);
    	backBtn.setOnClickListener(this);
    	backBtn.setText(CommonDao.getInstance().getNavigate());
    	nextBtn = (Button)findViewById(R.id.nextBtn);
    	nextBtn.setOnClickListener(this);
    	Intent in = getIntent();
    	// Assumes the activity is always started with an extras bundle.
    	action = in.getExtras().getInt("action");
    	eventId = in.getExtras().getString("eventId");
    	eventName = in.getExtras().getString("eventName");
    	itemId = in.getExtras().getString("itemId");
    	eventType = in.getExtras().getString("eventType");
    	type = in.getExtras().getString("type");
    	report = in.getExtras().getString("report");
    	destId = in.getExtras().getString("destId");
    	followerType = in.getExtras().getString("followerType");
    	
        listView = (ListView) findViewById(R.id.listView);
        listAdapter = new ContactListAdapter(this);
        
        // The dialog must exist before the task starts, because onPostExecute cancels it.
        progress = Alert.showProgress(this);
        new GetContactTask().execute();
    }
    
    public void generateListView(List<ContactPerson> personList){
    	// personList is null only when readContacts threw inside the task; the list then gets no
    	// adapter.
    	if(personList != null){
	    	List<Map<String , String>> dataList = new ArrayList<Map<String,String>>();
	    	for(ContactPerson person : personList){
	    		List<String> tempList = null;
	    		if(action == 1)
	    			tempList = person.getEmails();
	    		else if(action == 2)
	    			tempList = person.getNumbers();
	    		else
	    			continue;
	    		
	    		// Contacts with no value of the chosen kind add no rows.
	    		if(tempList == null || tempList.size() == 0)
	    			continue;
	    		
	    		// One row per value, so a contact with two emails yields two rows with the same
	    		// name.
	    		for(String tmp : tempList){
	    			Map<String , String> map = new HashMap<String, String>();
	    			map.put("name", person.getName());
	    			map.put("data", tmp);
	    			// Empty or null values are dropped even though their map has already been
	    			// built.
	    			if(tmp == null || tmp.length() == 0)
	    				continue;
	    			else
	    				dataList.add(map);
	    		}
	    	}
	    	listAdapter.setData(dataList);
	    	
	        listView.setAdapter(listAdapter);
	        listView.setItemsCanFocus(false);
	        // Item clicks toggle the row in the adapter through checkItem, and goShare later reads
	        // those rows back through getCheckedDatas.
	        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					listAdapter.checkItem(position);
				}
			});
        }
    }
    
    @Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.backBtn:
			finish();
			break;
		case R.id.nextBtn:
			goShare();
			break;
		}
	}
    
    
    /**
     * Makes one contacts query, plus one phone query and one email query per contact. Values
     * within a contact are kept in first-seen order, and exact duplicates are skipped.
     */
    public List<ContactPerson> readContacts(){
    	List<ContactPerson> personList = new ArrayList<ContactPerson>();
    	ContentResolver cr = this.getContentResolver();
    	Cursor c_name = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
    	while(c_name.moveToNext()){
    		ContactPerson person = new ContactPerson();
    		
    		String id = c_name.getString(c_name.getColumnIndex(ContactsContract.Contacts._ID));  
    		person.setId(id);
    		String name = c_name.getString(c_name.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    		person.setName(name);
    		
    		// The selection is built by appending the contact id, so only rows for that contact
    		// are returned.
    		Cursor c_number = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);  
            while(c_number.moveToNext()){  
                String number = c_number.getString(c_number.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
                
                // Only exact string matches count as duplicates, so differently formatted copies
                // of the same number are both kept.
                Boolean isExist = false;
                for(String num : person.getNumbers()){
                	if(num.equals(number)){
                		isExist = true;
                		break;
                	}
                }
                if(!isExist)
                	person.getNumbers().add(number);
            }
            // Each per-contact cursor is closed before the next contact is read.
            c_number.close();
            
            Cursor c_email = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id, null, null);  
            while(c_email.moveToNext()){
            	String email = c_email.getString(c_email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            	
            	Boolean isExist = false;
                for(String add : person.getEmails()){
                	if(add.equals(email)){
                		isExist = true;
                		break;
                	}
                }
                if(!isExist)
                	person.getEmails().add(email);
            }
            c_email.close();
            // Contacts with no numbers and no emails are still added; generateListView filters
            // them out.
            personList.add(person);
    	}
    	c_name.close();
    	return personList;
    }
    
    public void goShare(){
		List<String> tml = listAdapter.getCheckedDatas();
		// For example, ["A","B","C"] becomes "A;B;C"; with nothing checked, "followers" is sent as
		// an empty string.
		String result = "";
		if(tml != null && tml.size() > 0){
			for(int i=0 ; i<tml.size() ; i++){
				if(i > 0)
					result += ";";
				result += tml.get(i);
			}
		}
		
		Intent goin = new Intent(this,ShareFormActivity.class);
		Bundle paras = new Bundle();
		paras.putInt("action", action);
		paras.putString("eventId", eventId);
		paras.putString("itemId", itemId);
		paras.putString("eventType", eventType);
		paras.putString("type", type);
		paras.putString("report", report);
		paras.putString("eventName", eventName);
		paras.putString("destId", destId);
		paras.putString("followerType", followerType);
		paras.putString("followers", result);
		goin.putExtras(paras);
		// Request code 5 is the value checked in onActivityResult.
		this.startActivityForResult(goin,5); 
	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == RESULT_OK){
			if(requestCode == 5){
				// Expects a non-null intent with extras on RESULT_OK; a missing flag leaves this
				// screen open.
				if(intent.getExtras().containsKey("flag") && intent.getExtras().getBoolean("flag"))
					this.finish();
			}
		}
	}
    
    /**
     * Because personList is a field of the task, onPostExecute can read what doInBackground stored
     * once the background work is done.
     */
    private class GetContactTask extends AsyncTask {
    	private List<ContactPerson> personList;
    	@Override
    	protected Object doInBackground(Object... objects) {
    		try{
    			personList = readContacts();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Object object) {
    		progress.cancel();
    		generateListView(personList);
    	}
    }
}
