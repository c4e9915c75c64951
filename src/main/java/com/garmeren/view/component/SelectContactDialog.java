/*
 * Shows a multi-select dialog of contact email addresses read from the device's contacts. A static
 * show creates an instance, and init prepares the builder, shows a progress dialog and starts
 * GetContactTask. The task reads contacts on a background thread into the static personList, which
 * later dialogs reuse. Back on the main thread it flattens each contact's emails into rows in the
 * static contactList, puts a ListView on the builder, cancels the progress dialog and shows the
 * builder. Next calls the optional listener first, then hands the checked values to the
 * callbackHandler, joined with commas.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.model.ContactPerson;
import com.garmeren.utils.Alert;
import com.garmeren.view.adaptor.ContactListAdapter;
import com.garmeren.view.handler.CallbackHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectContactDialog implements DialogInterface.OnClickListener {
    private Context context;
    private AlertDialog.Builder builder;
    private ListView contactView;
    private ProgressDialog progress;
    /**
     * Contact cache shared by every instance; it stays null until a read succeeds and is not
     * reloaded after that.
     */
    private static List<ContactPerson> personList;
    private Map<String, ContactPerson> selectMap = new HashMap<String, ContactPerson>();
    /**
     * Rows of "name" and "data" maps fed to the adapter; static, so each onPostExecute empties it
     * before refilling.
     */
    private static List<Map<String, String>> contactList = new ArrayList<Map<String, String>>();
    private ContactListAdapter listAdapter;

    /**
     * Optional; the one-argument show leaves this and callbackHandler null, so Next then only
     * closes the dialog.
     */
    private DialogInterface.OnClickListener listener;
    private CallbackHandler callbackHandler;
    /**
     * This constructor sets the context only, which init() and the task both need to build views
     * and query contacts.
     */
    private SelectContactDialog(Context context) {
        builder = new AlertDialog.Builder(context);
        this.context = context;
    }
    private SelectContactDialog(Context context,DialogInterface.OnClickListener listener,CallbackHandler callbackHandler) {
        builder = new AlertDialog.Builder(context);
        this.context = context;
        this.listener = listener;
        this.callbackHandler = callbackHandler;
    }
    /**
     * The builder is not shown here: the loading view set below is replaced by the list in
     * onPostExecute before the first builder.show().
     */
    private void init(){
        builder.setTitle(ApplicationContext.getResString(R.string.SELECT_CONTACTS));
        final TextView waitView = new TextView(context);
        waitView.setText(ApplicationContext.getResString(R.string.LOADING));
        builder.setView(waitView);
        builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        progress = Alert.showProgress(context);
        new GetContactTask().execute();

    }

    private void show(){
        builder.show();
    }
    public static void show(Context context) {
        SelectContactDialog dialog = new SelectContactDialog(context);
        dialog.init();
    }

    public static void show(Context context,DialogInterface.OnClickListener listener,CallbackHandler callbackHandler) {
        SelectContactDialog dialog = new SelectContactDialog(context,listener,callbackHandler);
        dialog.init();
    }
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();

    }
    /**
     * Runs one Contacts query, then a Phone query and an Email query for each contact row,
     * filtered by that row's _ID. Each inner cursor is closed before the next contact. Values are
     * appended to the lists returned by getNumbers and getEmails. This blocks on the content
     * provider, which is why the task calls it from doInBackground.
     */
    public List<ContactPerson> readContacts() {
        List<ContactPerson> pList = new ArrayList<ContactPerson>();
        ContentResolver cr = context.getContentResolver();
        Cursor c_name = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        while (c_name.moveToNext()) {
            ContactPerson person=new ContactPerson();
            String id = c_name.getString(c_name
                    .getColumnIndex(ContactsContract.Contacts._ID));
            person.setId(id);
            String name = c_name
                    .getString(c_name
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            person.setName(name);

            // 找到手机信息
            Cursor c_number = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                            + " = " + id, null,
                    null);
            while (c_number.moveToNext()) {
                String number = c_number
                        .getString(c_number
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Linear scan so a value repeated for one contact is kept once, in first-seen
                // order; rows "555", "555", "123" give ["555", "123"].
                Boolean isExist=false;
                for(String num:person.getNumbers()){
                    if(num.equals(number)){
                        isExist=true;
                        break;
                    }
                }
                if(!isExist)
                    person.getNumbers().add(number);
            }
            c_number.close();
            // 找到email信息
            Cursor c_email = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
                            + "=" + id, null,
                    null);
            while (c_email.moveToNext()) {
                String email = c_email
                        .getString(c_email
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                Boolean isExist=false;
                for(String add:person.getEmails()){
                    if(add.equals(email)){
                        isExist=true;
                        break;
                    }
                }
                if(!isExist)
                    person.getEmails().add(email);
            }
            c_email.close();
            pList.add(person);
        }
        c_name.close();
        return pList;

    }

    private class GetContactTask extends AsyncTask {
        public GetContactTask() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try{
                // Reads only when no earlier dialog filled the cache. If reading fails, personList
                // stays null and onPostExecute shows an empty list.
                if (personList == null) {
                    personList = readContacts();
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            contactView = new ListView(context);
            listAdapter = new ContactListAdapter(context);

            // the list is shared between dialogs, so rebuild it from scratch
            contactList.clear();
            // Contacts with no emails add no rows; a contact with two emails adds two rows
            // carrying the same name.
            for (ContactPerson person : personList != null ? personList : new ArrayList<ContactPerson>()) {
                List<String> tempList = person.getEmails();
                if (tempList == null || tempList.size() == 0)
                    continue;

                for (String tmp : tempList) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", person.getName());
                    map.put("data", tmp);
                    // Null or empty addresses are dropped: emails ["a@x", ""] for contact A give
                    // the single row {name: A, data: a@x}.
                    if (tmp != null && tmp.length() != 0) {
                        contactList.add(map);
                    }
                }
            }
            listAdapter.setData(contactList);

            contactView.setAdapter(listAdapter);
            contactView.setItemsCanFocus(false);
            contactView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Taps toggle the row's checked state in the adapter, and getCheckedDatas reads that
            // state when Next is pressed.
            contactView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int postion,
                                        long id) {
                    listAdapter.checkItem(postion);
                }
            });
            builder.setView(contactView);
            builder.setPositiveButton(ApplicationContext.getResString(R.string.NEXT), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The listener runs before the callback and before the dialog is cancelled.
                    if(listener != null){
                        listener.onClick(dialogInterface, i);
                    }

                    if(callbackHandler !=null){
                        List<String> tml=listAdapter.getCheckedDatas();
                        // Builds a comma-separated string: checked ["a@x", "b@y"] gives "a@x,b@y".
                        // With nothing checked the string stays empty and the callback is skipped.
                        String followers="";
                        if(tml !=null && tml.size() > 0){
                            for(int n=0;n<tml.size();n++){
                                if(n >0){
                                    followers+=",";
                                }
                                followers+=tml.get(n);
                            }
                        }
                        if(followers.length() >0){
                            callbackHandler.callback(followers);
                        }
                    }
                    dialogInterface.cancel();
                }
            });
            // The progress dialog is closed just before the contact dialog first appears.
            progress.cancel();
            show();
        }
    }

}
