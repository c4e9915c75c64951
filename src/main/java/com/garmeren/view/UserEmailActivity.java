/*
 * Lets the user pick email addresses from the device's contacts and sends the chosen ones back to
 * the activity that started this one. During creation, init wires the buttons and starts
 * GetContactTask. That task reads the contacts with readContacts off the UI thread and then passes
 * the people to generateListView on the UI thread. generateListView turns the people into one
 * checkable row per address in ContactListAdapter. The next button joins the checked addresses
 * into the OK result, and the back button ends the screen without setting a result.
 */
package com.garmeren.view;

import android.app.Activity;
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
import com.garmeren.view.adaptor.ContactListAdapter;
import com.garmeren.view.component.BackButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserEmailActivity extends Activity implements View.OnClickListener {

    private ListView listView;
    private BackButton backBtn;
    private Button nextBtn;
    private ContactListAdapter listAdapter;

    /**
     * The layout must be set before init runs, because init looks up its views in it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores this screen's label as the shared navigate value in CommonDao, replacing whatever
        // an earlier screen left there.
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.SELECT_FRIENDS));
    }

    public void init() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        // init runs from onCreate, which comes before onResume, so the back button shows the
        // navigate label left by the previous screen, not this screen's own label.
        backBtn.setText(CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);
        nextBtn = (Button) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        // The adapter exists before the task starts, so generateListView can fill it when the task
        // finishes on the UI thread.
        listAdapter = new ContactListAdapter(this);
        new GetContactTask().execute();
    }

    /**
     * A null list (readContacts threw in the task) leaves the screen empty. Otherwise each address
     * becomes its own row: a person with two addresses gives two rows that share the same name.
     */
    public void generateListView(List<ContactPerson> personList) {
        if (personList != null) {
            List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
            for (ContactPerson person : personList) {
                List<String> tempList = person.getEmails();
                if (tempList != null && tempList.size() != 0) {
                    for (String tmp : tempList) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("name", person.getName());
                        map.put("data", tmp);
                        // The map is built for every entry, but it is added only when the address
                        // is non-null and non-empty.
                        if (tmp != null && tmp.length() != 0) {
                            dataList.add(map);
                        }
                    }
                }
            }
            listAdapter.setData(dataList);
            listView.setAdapter(listAdapter);
            listView.setItemsCanFocus(false);
            // The list is in multiple-choice mode, but the checked state that matters is in the
            // adapter's checkboxes, which checkItem toggles and returnEmails reads.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listAdapter.checkItem(position);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.nextBtn:
                returnEmails();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the task's background thread. One query lists the contacts, then each contact gets
     * its own phone query and email query filtered by its _ID. Values are added directly to the
     * lists from getNumbers and getEmails, so ContactPerson must provide non-null, mutable lists.
     */
    public List<ContactPerson> readContacts() {
        List<ContactPerson> personList = new ArrayList<ContactPerson>();
        ContentResolver cr = getContentResolver();
        // 获取联系人基本信息
        Cursor c_name = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        while (c_name.moveToNext()) {
            ContactPerson person = new ContactPerson();
            // 设置人员id
            String id = c_name.getString(c_name.getColumnIndex(ContactsContract.Contacts._ID));
            person.setId(id);
            // 设置人员名称
            String name = c_name.getString(c_name.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            person.setName(name);
            // 获取该人员联系方式
            Cursor c_number = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            while (c_number.moveToNext()) {
                String number = c_number.getString(c_number.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // A linear scan skips a number the contact already has, so a number stored twice
                // is kept once.
                Boolean isExist = false;
                for (String num : person.getNumbers()) {
                    if (num.equals(number)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    person.getNumbers().add(number);
                }
            }
            c_number.close();
            // 获取该人员邮箱地址
            Cursor c_email = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id, null, null);
            while (c_email.moveToNext()) {
                String email = c_email.getString(c_email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                Boolean isExist = false;
                for (String add : person.getEmails()) {
                    if (add.equals(email)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    person.getEmails().add(email);
                }
            }
            c_email.close();
            // Contacts with no email are still added; generateListView drops them later.
            personList.add(person);
        }
        c_name.close();
        return personList;
    }

    /**
     * Example: checked addresses x and y give "x,y". With nothing checked, the extra is an empty
     * string but the result is still RESULT_OK.
     */
    public void returnEmails() {
        List<String> tml = listAdapter.getCheckedDatas();
        String followers = "";
        if (tml != null && tml.size() > 0) {
            for (int i = 0; i < tml.size(); i++) {
                if (i > 0) {
                    followers += "," ;
                }
                followers += tml.get(i);
            }
        }
        Intent intent = new Intent();
        Bundle paras = new Bundle();
        paras.putString("emails", followers);
        intent.putExtras(paras);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * personList is written in doInBackground and read in onPostExecute. If readContacts throws,
     * the exception is printed, personList stays null, and no rows are shown.
     */
    private class GetContactTask extends AsyncTask<Object, Object, Object> {
        private List<ContactPerson> personList;

        public GetContactTask() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                personList = readContacts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            generateListView(personList);
        }
    }
}
