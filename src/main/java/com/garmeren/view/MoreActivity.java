/*
 * Builds the "more" menu as a vertical list of inflated rows, one per title and icon pair, and
 * handles taps by the array index stored in each row's tag. onCreate wires the back button once,
 * while onResume records this screen's navigation label and calls refresh, which rebuilds the
 * whole list so a change in guest status shows on every return. Each row either opens another
 * screen or the share dialog, except log out. Log out checks connectivity, asks for confirmation
 * and then runs LogoutTask in the background; on success it clears stored sync and recent data and
 * opens MainActivity.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.MeDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.OperationResult;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ShareAlertDialog;
import com.garmeren.view.handler.RefreshHandler;

public class MoreActivity extends Activity implements View.OnClickListener, RefreshHandler {

	private static final int PICK_CONTACT = 0;

	private BackButton backBtn;

	private LinearLayout container;

	private LayoutInflater mInflater;

	/**
	 * titles and icons are parallel arrays, and index i of each describes the same row; that index
	 * is also the case number onClick switches on, so reordering one array without the other and
	 * the switch mismatches rows.
	 */
	private String[] titles = {
			ApplicationContext.getResString(R.string.TELL_FRIENDS),
			ApplicationContext.getResString(R.string.TUTORIAL),
			ApplicationContext.getResString(R.string.SETTING),
			ApplicationContext.getResString(R.string.ACCOUNT_MANAGE),
			ApplicationContext.getResString(R.string.VIEW_LOADED_DATA),
			ApplicationContext.getResString(R.string.PHOTO_SYNC),
			ApplicationContext.getResString(R.string.LOG_OUT),
			};

	private int[] icons = { R.drawable.mail, R.drawable.tutorial, R.drawable.setting,
			R.drawable.user, R.drawable.loaded, R.drawable.clock2, R.drawable.logout};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		container = (LinearLayout) findViewById(R.id.container);

		mInflater = LayoutInflater.from(this);

		backBtn = (BackButton) findViewById(R.id.backBtn);
		// The label is the navigation value stored through setNavigate by the screen that opened
		// this one.
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
		} else {
			// The tag is the Integer array index set in refresh, and toString plus parseInt
			// recover it, so hidden guest rows do not shift positions; with row 3 hidden, the
			// fourth visible row still carries tag 4.
			int pos = Integer.parseInt(v.getTag().toString());

			switch (pos) {
			case 0:
				ShareAlertDialog dlg = new ShareAlertDialog(this);
				dlg.show();
				break;
			case 1:
				Intent intent = new Intent(this, NestedActivity.class);
				Bundle paras = new Bundle();
				paras.putInt("nestedType", 9);
				paras.putString("backText", ApplicationContext.getResString(R.string.MORE));
				paras.putString("id", "0");
				paras.putString("titleText", ApplicationContext.getResString(R.string.TUTORIAL));
				paras.putString("url", "http://www.youtube.com/sampleco");

				intent.putExtras(paras);
				startActivity(intent);
				break;
			case 2:
				Intent settingIntent = new Intent(this, SettingActivity.class);
				startActivity(settingIntent);
				break;
			case 3:
				Intent accountIntent = new Intent(this, BrowserActivity.class);
				Bundle accountPara = new Bundle();
				accountPara.putString("title",
						ApplicationContext.getResString(R.string.ACCOUNT_MANAGE));
				accountPara.putString(
						"url",
						CodeUtils.getSigatureUrl("http://www.sampleco.example/Mobile", "action=AccountManager&udid="+CommonDao.getInstance(this).getDevice_id()));
				accountIntent.putExtras(accountPara);
				startActivity(accountIntent);
				break;
			case 4:
				Intent loadedIntent = new Intent(this, LoadedActivity.class);
				startActivity(loadedIntent);
				break;
			case 5:
				startActivity(new Intent(this, PhotoSyncListActivity.class));
				break;
			case 6:
				// Connectivity is checked before the confirmation, so the user is never asked to
				// confirm a logout that cannot be sent.
				if (!CommonDao.getInstance(this).hasConnectInternet()) {
					Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
					return;
				}
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new LogoutTask().execute();

					}
				};

				Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING),
						ApplicationContext.getResString(R.string.QUESTION_LOG_OUT), okListener);
				break;
			default:
				break;
			}
		}
	}
	
	private void goWebShow(String title, String url) {
		Intent intent = new Intent(this, NestedActivity.class);
		Bundle paras = new Bundle();
		paras.putInt("nestedType", 9);
		paras.putString("backText", ApplicationContext.getResString(R.string.MORE));
		paras.putString("id", "0");
		paras.putString("titleText", title);
		paras.putString("url", url);

		intent.putExtras(paras);
		startActivity(intent);
	}

	@Override
	public void refresh(Object... paras) {
		// refresh runs on every onResume, so the old rows are removed first; otherwise each return
		// would append another copy of the menu.
		container.removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			// Guests do not get row 3 (account management) or row 6 (log out).
			if (CommonDao.getInstance().isGuest() && (i == 3||i == 6))
				continue;
			View btn = mInflater.inflate(R.layout.menu_button_item, null);
			ImageView icon = (ImageView) btn.findViewById(R.id.btnIcon);
			icon.setImageResource(icons[i]);

			TextView title = (TextView) btn.findViewById(R.id.btnTitle);
			title.setText(titles[i]);

			btn.setTag(i);
			// Each row is full width and 80 pixels tall, and the 1 pixel bottom margin leaves a
			// thin gap between rows.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 80);
			params.setMargins(0, 0, 0, 1);
			container.addView(btn);
			btn.setLayoutParams(params);
			btn.setOnClickListener(this);
		}
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// Stores this screen's title as the navigation label, which screens opened from here can
		// read back the way onCreate does for the back button.
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.MORE));
		this.refresh();
	}
	
	class LogoutTask extends AsyncTask<Object,Object,Object>
	{
		/**
		 * Written by doInBackground on the worker thread and read by onPostExecute, which
		 * AsyncTask runs on the UI thread only after doInBackground returns.
		 */
		private OperationResult ret;
		@Override
		protected Object doInBackground(Object... params0) {
			ret = MeDao.getInstance().logout();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (ret.getRet()) {
				// Stored sync time and recent channel and sticker data are cleared only when the
				// server reports success, so a failed logout leaves them as they were.
				SettingDao.setSyncDataTime(MoreActivity.this, null);
				SettingDao.setRecentChannels(MoreActivity.this, "");
				SettingDao.setRecentStickers(MoreActivity.this, null);
				Intent logoutIntent = new Intent(MoreActivity.this, MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("action", -1);
				logoutIntent.putExtras(bundle);
				startActivity(logoutIntent);

				// Finishing removes this menu, so back does not return to it after logout.
				finish();
			} else {
				Alert.showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
			}
		}
		
	}

}
