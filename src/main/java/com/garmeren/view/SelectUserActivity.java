/*
 * Lets the user choose recipients from the locally stored users by checking rows, by typing
 * comma-separated e-mail addresses, or both. confirm checks the typed entries and requires at
 * least one user or address. It then returns everything to the caller as one comma-separated
 * "users" extra with RESULT_OK.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.User;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.adaptor.SelectUserListAdapter;
import com.garmeren.view.component.BackButton;

import java.util.List;

public class SelectUserActivity extends Activity implements View.OnClickListener {

    private BackButton backBtn;
    private Button nextBtn;
    private EditText typeView;
    private ListView listView;
    private TextView titleView;
    private SelectUserListAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        init();
    }

    public void onResume() {
        super.onResume();
        // Stores this screen's title as the shared label that the next screen's back button shows.
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.SELECT_FRIENDS));
    }

    public void init() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        // Shows the label left by the previous screen, read before this screen's onResume replaces
        // it.
        backBtn.setText(CommonDao.getInstance().getNavigate());
        nextBtn = (Button) findViewById(R.id.nextBtn);
        nextBtn.setText(ApplicationContext.getResString(R.string.CONFIRM));
        nextBtn.setOnClickListener(this);
        typeView = (EditText) findViewById(R.id.typeView);
        typeView.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.formName);
        titleView.setText(ApplicationContext.getResString(R.string.SELECT_FRIENDS));

        // Users are read once when the screen is built; later database changes do not appear until
        // the activity is created again.
        List<User> users = DatabaseManager.getInstance(this).queryUser();
        listAdapter = new SelectUserListAdapter(this);
        listAdapter.setData(users);
        listView = (ListView) findViewById(R.id.listView);
        // With item focus off, row taps reach the list's click listener instead of child views.
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                // The adapter keeps the checked rows; confirm reads them through getCheckedDatas,
                // not from the list's own checked state.
                listAdapter.checkItem(position);
            }
        });
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.nextBtn:
                confirm();
                break;
        }
    }

    public void confirm() {
        // typeEmail: 0 means nothing typed, 1 means every non-empty entry is an e-mail address, and
        // -1 means an entry is not one.
        int typeEmail = 0;
        if (typeView.getText().toString() != null && typeView.getText().toString().length() > 0) {
            // Empty entries from repeated or trailing commas are skipped, so "a,,b" checks only
            // two entries; text made only of commas leaves typeEmail at 0.
            String[] emails = typeView.getText().toString().split(",");
            for (String mail : emails) {
                if (mail != null && mail.length() > 0) {
                    if (CodeUtils.isEmail(mail)) {
                        typeEmail = 1;
                    } else {
                        typeEmail = -1;
                        break;
                    }
                }
            }
        } else {
            typeEmail = 0;
        }
        boolean selectUser = (listAdapter.getCheckedDatas().size() > 0);
        if (typeEmail == -1) {
            Alert.showMessage(ApplicationContext.getResString(R.string.TIP_NOT_EMAIL));
        } else if (!selectUser && typeEmail == 0) {
            Alert.showMessage("Please select users or type email.");
        } else {
            String accountString = CodeUtils.join(listAdapter.getCheckedDatas(), ",");
            String typeString = typeView.getText().toString();
            String userString = "";
            if (typeString != null && typeString.length() > 0) {
                // Typed text goes first, exactly as entered, and checked accounts follow after a
                // comma; typed text T with checked accounts A and B gives "T,A,B".
                userString += typeString;
            }
            if (accountString != null && accountString.length() > 0) {
                if (userString.length() > 0) {
                    userString += ",";
                }
                userString += accountString;
            }
            Intent in = new Intent();
            Bundle para = new Bundle();
            para.putString("users", userString);
            in.putExtras(para);
            setResult(RESULT_OK, in);
            finish();
        }
    }


}
