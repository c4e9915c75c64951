/*
 * Lists followed contacts and opens a search for the chosen one. init wires the back button, the
 * list and its click listener, then starts GetContactTask. That task fetches
 * DataCache.getFocusList off the main thread and hands the map to generateListView on the main
 * thread to fill the adapter.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.adaptor.FocusListAdapter;
import com.garmeren.view.component.BackButton;

import java.util.Map;

public class FocusActivity extends Activity implements View.OnClickListener {
	private ListView listView;
	private BackButton backBtn;
	private Button nextBtn;
	private FocusListAdapter listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.focus);
		this.init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Leaves this label for the next screen's back button.
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.SEARCH));
	}

	public void init() {
		this.backBtn = (BackButton) this.findViewById(R.id.backBtn);
		// The back button shows the label that the previous screen recorded.
		this.backBtn.setText(CommonDao.getInstance().getNavigate());
		this.backBtn.setOnClickListener(this);
		this.nextBtn = (Button) this.findViewById(R.id.nextBtn);
		this.nextBtn.setOnClickListener(this);
		this.listView = (ListView) this.findViewById(R.id.listView);

		this.listAdapter = new FocusListAdapter(this);

		this.listView.setAdapter(listAdapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap opens MainActivity with target 3 and the contact's email as keyword, then
				// closes this screen.
				DeviceLocationInfo e = (DeviceLocationInfo) listAdapter.getItem(position);
				Intent dispatch = new Intent(FocusActivity.this, MainActivity.class);
				dispatch.putExtra("target", 3);
				dispatch.putExtra("keyword", e.getEMail());
				startActivity(dispatch);
				FocusActivity.this.finish();
			}
		});
		new GetContactTask().execute();
	}

	public void generateListView(Map<String, DeviceLocationInfo> persons) {
		if (persons != null) {
			// The map's values become the adapter's array. A null map, such as after a failed
			// fetch, leaves the list unchanged.
			this.listAdapter.setFollowers(persons.values().toArray(new DeviceLocationInfo[persons.size()]));
			this.listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// When request 5 returns the flag true, this screen closes too.
			case 5:
				if (intent.getExtras().containsKey("flag") && intent.getExtras().getBoolean("flag") == true) {
					this.finish();
				}
			default:
				break;
			}
		}
	}

	private class GetContactTask extends AsyncTask<Object, Object, Object> {
		private Map<String, DeviceLocationInfo> persons;

		public GetContactTask() {

		}

		@Override
		protected Object doInBackground(Object... str) {
			// A fetch failure is printed and leaves persons null, which generateListView then
			// ignores.
			try {
				persons = DataCache.getFocusList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			FocusActivity.this.generateListView(persons);
		}
	}

}
