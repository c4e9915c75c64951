/*
 * Shows a web page in an embedded WebView whose address is chosen by the integer "nestedType"
 * extra. Most types build a service query from the device id and other extras and sign it. Types 7
 * and 9 load an address passed in directly. onCreate inflates the layout, init binds views and
 * listeners, and then constructView reads the extras, builds the address, decides which bars and
 * buttons show and loads the page, so init must run first. The feed button's label, set from the
 * cached event, later decides in onClick whether to open a domain search in MainActivity or the
 * showFeedDialog picker.
 */
package com.garmeren.view;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ShareAlertDialog;
import com.garmeren.view.task.AddGraphTask;
import com.garmeren.view.task.AddLikeTask;
import com.garmeren.view.task.FeedTask;

import java.util.ArrayList;
import java.util.List;

public class NestedActivity extends ActivityGroup implements View.OnClickListener {
	private BackButton backBtn;
	private TextView titleView;

	private WebView container;

	/**
	 * Selects which page constructView builds; it is also passed to the share dialog and checked
	 * for types 1 to 3 when the feed button is labelled.
	 */
	private int nestedType;

	/**
	 * Id string from the "id" extra; it is parsed to an Integer to look up the cached event and is
	 * passed to the share dialog.
	 */
	private String eventId;

	final String mimeType = "text/html";
	final String encoding = "utf-8";
	/**
	 * Address loaded into the WebView and reused by the browser and feed buttons, so it must hold
	 * the final address once constructView returns; it stays empty when nestedType has no case
	 * below.
	 */
	private String url = "";
	private LinearLayout bottomBar;
	private Button browserBtn;
	private Button feedBtn;
	private Button linkBtn;
	private ImageButton sendBtn;

	private String eventName;

	private String eventType;

	/**
	 * Cached event for eventId, or null when the cache has none; its type and flag decide the feed
	 * button label and whether the share button shows.
	 */
	private DeviceLocationInfo event;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nested);
		init();
		constructView();
	}

	public void init() {
		container = (WebView) findViewById(R.id.container);
		container.getSettings().setJavaScriptEnabled(true);
		backBtn = (BackButton) findViewById(R.id.backBtn);
		// Label is whatever was last stored with setNavigate, e.g. the SEND text that
		// NudgeFormActivity.onResume stores.
		backBtn.setText(CommonDao.getInstance().getNavigate());
		titleView = (TextView) findViewById(R.id.title);
		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		browserBtn = (Button) findViewById(R.id.browserBtn);
		feedBtn = (Button) findViewById(R.id.feedBtn);
		linkBtn = (Button) findViewById(R.id.linkBtn);
		linkBtn.setOnClickListener(this);
		sendBtn = (ImageButton) findViewById(R.id.sendBtn);
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		browserBtn.setOnClickListener(this);
		feedBtn.setOnClickListener(this);
	}

	public void constructView() {

		Intent inintent = this.getIntent();
		Bundle bundle = inintent.getExtras();

		nestedType = bundle.getInt("nestedType");
		eventId = bundle.getString("id");

		// A title longer than 20 characters goes through CodeUtils.substr(title, 0, 20) and gets
		// "..." appended; a missing or null title leaves the view blank.
		if (bundle.containsKey("titleText")
				&& bundle.getString("titleText") != null) {
			titleView.setText(bundle.getString("titleText").length() > 20 ? CodeUtils.substr(
					bundle.getString("titleText"), 0, 20) + "..." : bundle.getString("titleText"));
		} else {
			titleView.setText("");
		}
		// Both bars start hidden, and each case below shows only what its page needs; the checks
		// after the switch can hide the send button again.
		bottomBar.setVisibility(View.GONE);
		sendBtn.setVisibility(View.GONE);
		String para;
		// Cases 1 to 3 differ only in the report number they send, and 10 and 11 share one query
		// that takes its action name from the extras; each built query is signed with
		// CodeUtils.getSigatureUrl against the same service base.
		switch (nestedType) {
		case 0:
			para = "action=UserProfile&udid=" + CommonDao.getInstance(this).getDevice_id()
					+ "&aid=" + bundle.getString("aid") + "&email="
					+ bundle.getString("email");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 1:
			para = "action=DomainReport&udid=" + CommonDao.getInstance(this).getDevice_id() + "&id="
					+ bundle.getString("id") + "&report=1";
			eventName = bundle.getString("backText");
			eventType = bundle.getString("type");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			sendBtn.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 2:
			para = "action=DomainReport&udid=" + CommonDao.getInstance(this).getDevice_id() + "&id="
					+ bundle.getString("id") + "&report=2";
			eventName = bundle.getString("backText");
			eventType = bundle.getString("type");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			sendBtn.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 3:
			para = "action=DomainReport&udid=" + CommonDao.getInstance(this).getDevice_id() + "&id="
					+ bundle.getString("id") + "&report=3";
			eventName = bundle.getString("backText");
			eventType = bundle.getString("type");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			sendBtn.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 4:
			para = "action=Timeline&udid=" + CommonDao.getInstance(this).getDevice_id() + "&id="
					+ bundle.getString("pid") + "&fid=" + bundle.getString("fid");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			break;
		case 5:
			para = "action=PhotoComment&udid=" + CommonDao.getInstance(this).getDevice_id()
					+ "&pid=" + bundle.getString("pid");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 6:
			para = "action=vote&udid=" + CommonDao.getInstance(this).getDevice_id() + "&id="
					+ bundle.getString("id") + "&pid=" + bundle.getString("pid");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 7:
			// Type 7 loads the "pageUrl" extra unchanged and uses it as the title, shortened past
			// 20 characters in the same way as the extra title.
			url = bundle.getString("pageUrl");
			bottomBar.setVisibility(View.VISIBLE);
			titleView.setText(url.length() > 20 ? CodeUtils.substr(url, 0, 20) + "..." : url);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 8:
			para = "action=Timeline&udid=" + CommonDao.getInstance(this).getDevice_id() + "&id="
					+ bundle.getString("id") + "&fid=" + bundle.getString("fid");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 9:
			// Type 9 also loads a given address but shows the full "titleText" extra, replacing
			// the shortened title set above.
			url = bundle.getString("url");
			titleView.setText(bundle.getString("titleText"));
			bottomBar.setVisibility(View.VISIBLE);
			break;
		case 10:
		case 11:
			para = "action=" + bundle.getString("action") + "&udid="
					+ CommonDao.getInstance(this).getDevice_id() + "&eventid="
					+ bundle.getString("id") + "&viewtype="
					+ bundle.getInt("viewtype") + "&targetid="
					+ bundle.getString("itemId");
			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", para);
			bottomBar.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// This runs for every type, so the "id" extra must hold a numeric string at this point.
		event = DataCache.eventCache.get(new Integer(eventId));
		// For a domain event, report pages (types 1 to 3) label the button "Add Graph" and other
		// types "Feed"; for any other event, or none, the label is the domain parsed from the
		// address, which onClick uses as a search keyword.
		if (event != null
				&& event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_DOMAIN
						.byteValue()) {
			if (nestedType == 1 || nestedType == 3 || nestedType == 2) {
				feedBtn.setText("Add Graph");
			} else
				feedBtn.setText("Feed");
		} else
			feedBtn.setText(CodeUtils.parseDomain(url));
		// Sharing is hidden when there is no cached event, for mobile events and for private ones,
		// even if the case above showed it.
		if (event == null
				|| event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_MOBILE
						.byteValue()
				|| event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PRIVATE
						.byteValue())
			sendBtn.setVisibility(View.GONE);
		// A true "linkBtn" extra swaps the send button for the link button.
		if (bundle.containsKey("linkBtn") && bundle.getBoolean("linkBtn")) {
			sendBtn.setVisibility(View.GONE);
			linkBtn.setVisibility(View.VISIBLE);
		} else {
			linkBtn.setVisibility(View.GONE);
		}
		// Downloads are handed to whatever app handles a VIEW intent for the file's address
		// instead of being fetched in the WebView.
		container.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		container.loadUrl(url);
		// Links clicked in the page load in this same WebView; returning true stops the default
		// handling.
		container.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.sendBtn:
			// Passes the fixed arguments "6" and "1" and nestedType as a string. eventName and
			// eventType are set only for types 1 to 3, which are also the only types that show
			// this button.
			ShareAlertDialog alert = new ShareAlertDialog(this, this.eventId,
					eventName, "", eventType, "6",
					"1", nestedType + "", "", "");
			alert.show();
			break;
		case R.id.linkBtn:
			// Adds the "pageUrl" extra, read again from the intent, to the DataCache.myCollection
			// collection; getString gives null when that extra is absent.
			AddLikeTask linkTask = new AddLikeTask(this,
					DataCache.myCollection.getID(), this.getIntent()
							.getExtras().getString("pageUrl"));
			linkTask.execute();
			break;
		case R.id.browserBtn:
			Intent viewIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(url));
			this.startActivity(viewIntent);
			break;
		case R.id.feedBtn:
			// A label with neither "Feed" nor "Graph" is the parsed domain, so MainActivity opens
			// with target 3 and that domain as the keyword; any other label opens the event
			// picker.
			if (feedBtn.getText().toString().indexOf("Feed") < 0
					&& feedBtn.getText().toString().indexOf("Graph") < 0) {
				final Intent dispatch = new Intent(this, MainActivity.class);
				dispatch.putExtra("target", 3);
				dispatch.putExtra("keyword", CodeUtils.parseDomain(url));
				startActivity(dispatch);
			} else {
				showFeedDialog();
			}
			break;
		}

	}

	/**
	 * Filled by showFeedDialog. indexList maps each dialog row back to its position in
	 * myEventList, because events with a weekend flag of 100 or more are left out of the rows.
	 */
	List<DeviceLocationInfo> myEventList = null;
	private List<Integer> indexList;

	@Override
	public void onResume() {
		super.onResume();
	}

	public void showFeedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		List<String> nameList = new ArrayList<String>();
		// Example: for cached events with flags 0, 150 and 5, the dialog lists two names and
		// indexList holds 0 and 2.
		myEventList = DataCache.getEventByUINoTemp(2);
		indexList = new ArrayList<Integer>();
		for (int i = 0; i < myEventList.size(); i++) {
			DeviceLocationInfo e = myEventList.get(i);
			if (e.getWeekendFlag() < 100) {
				nameList.add(e.getDeviceName());
				indexList.add(i);
			}
		}
		builder.setSingleChoiceItems(
				nameList.toArray(new String[nameList.size()]), -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The chosen row is mapped through indexList to its event; the button
						// label picks the task, and the page's own event supplies the name.
						Integer eventId = myEventList.get(indexList.get(item))
								.getID();
						if (feedBtn.getText().toString().indexOf("Feed") >= 0)
							new FeedTask(eventId, event.getDeviceName())
									.execute();
						if (feedBtn.getText().toString().indexOf("Graph") >= 0)
							new AddGraphTask(eventId, event.getDeviceName())
									.execute();
						dialog.cancel();
					}
				});
		builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}
}
