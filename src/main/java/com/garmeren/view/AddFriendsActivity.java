/*
 * Shows people received as a JSON array in the "json" extra and lets the user confirm several of
 * them as friends in one step. init turns each array element into a DeviceLocationInfo and drops
 * anyone whose cached event is already confirmed. It closes the screen if nothing remains or the
 * JSON cannot be parsed. The rest appear in a multi-choice list whose checked state the adapter
 * tracks. The next button passes the checked people to AddTask, which joins their IDs into one
 * confirm call off the UI thread. On success it reports the count, refreshes the event cache and
 * closes.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.FollowingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.Alert;
import com.garmeren.utils.OperationResult;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.view.adaptor.AddFriendsListAdapter;
import com.garmeren.view.component.BackButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AddFriendsActivity extends Activity implements View.OnClickListener {

	private Button nextBtn;
	private BackButton backBtn;
	private AddFriendsListAdapter listAdapter;
	private ListView listView;
	private ProgressDialog progressDialog;
	private String json;

	@Override
	public void onCreate(Bundle savedInstanceState) {     
    	super.onCreate(savedInstanceState);        
        setContentView(R.layout.add_friends);
        init();
    }
	
	public void init() {
        Intent in = getIntent();
        Bundle para = in.getExtras();
        if (para.containsKey("json")) {
        	json = para.getString("json");
        }
        // A missing or empty payload closes the screen before any view is set up.
        if (json == null || json.length() == 0) {
        	finish();
        	return;
        }
        
        List<DeviceLocationInfo> peopleList = new ArrayList<DeviceLocationInfo>();
        try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				DeviceLocationInfo person = ReflectUtils.generateModel(DeviceLocationInfo.class,array.getJSONObject(i));
				DeviceLocationInfo local = DataCache.eventCache.get(person.getID());
				// A person is kept when there is no cached event for their ID, or when the cached
				// flag differs from CONFIRMFLAG_YES. Already confirmed entries are hidden this
				// way.
				if (local == null || !DeviceLocationInfo.CONFIRMFLAG_YES.equals(local.getm_ConfirmFlag()))
					peopleList.add(person);
			}
			// If every entry was filtered out, there is nothing to choose, so the screen closes.
			if (peopleList.size() == 0) {
	        	finish();
	        	return;
			}
		} catch (Exception e) {
			// Any parse or mapping error also closes the screen, which leaves the list views
			// unset.
			e.printStackTrace();
        	finish();
			return;
		}
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        nextBtn = (Button) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(this);
        

        listView = (ListView) findViewById(R.id.listView);
        listAdapter = new AddFriendsListAdapter(this);
        listAdapter.setData(peopleList);
		listView.setAdapter(listAdapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Checks are toggled in the adapter, which getCheckedDatas later reads.
				listAdapter.checkItem(position);
			}
		});
	}

	

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.nextBtn:
			List<DeviceLocationInfo> tml = listAdapter.getCheckedDatas();
			if (tml.size() == 0) {
				this.showMessage(ApplicationContext.getResString(R.string.TIP_SELECT_ONE));
				return;
			}
			// This dialog stays open until AddTask.onPostExecute dismisses it.
			progressDialog = Alert.showProgress(this);
			new AddTask(tml).execute();
			break;
		}
	}
	
	class AddTask extends AsyncTask {
		OperationResult result;
		private List<DeviceLocationInfo> friends;
		
		public AddTask(List<DeviceLocationInfo> list) {
			friends = list;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// IDs are joined with commas and no trailing separator. For example, IDs 5 and 9 give
			// "5,9".
			String ids = "";
			for(int i=0;i<friends.size();i++) {
				if (i > 0)
					ids += ",";
				ids += friends.get(i).getID();
			}
			// result is set here on the background thread and read in onPostExecute, which runs
			// after this returns.
			result = FollowingDao.getInstance().confirmFollowMulti(DeviceLocationInfo.CONFIRMFLAG_YES.toString(),ids);
			return null;
		}
		
		protected void onPostExecute(Object object) {
    		progressDialog.dismiss();
			if (result.getRet()) {
				showMessage(friends.size() + " " + ApplicationContext.getResString(R.string.MESSAGE_ADD_FRIENDS));
		    	// The cache is handled before finish, while this activity is still alive to serve
		    	// as context.
		    	CommonDao.getInstance(AddFriendsActivity.this).dealCache(AddFriendsActivity.this, "get_all_event", true);
				finish();
			} else 
				showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
		}
	}

    public void showMessage(String msg) {
    	// Null or empty messages are ignored, so no blank toast appears.
    	if (msg == null || msg.length() == 0)
    		return;
    	Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);          
    	  toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show(); 
    }
    
}
