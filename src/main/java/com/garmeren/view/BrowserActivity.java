/*
 * Shows web pages in a WebView with back, forward, reload, share and pin controls. The start
 * address and an optional fixed title come from intent extras; otherwise the user types an
 * address. The share and pin menus both go through OperationAlertDialog, which calls a
 * CallbackHandler with the chosen id. Share actions are handled in callback. Pinning sends the
 * chosen event id and the current URL to AddLikeTask. The progress field is shared between these
 * dialogs and the background tasks.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.MeDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.OperationAlertDialog;
import com.garmeren.view.component.SearchTextView;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.task.AddLikeTask;

import java.util.ArrayList;
import java.util.List;

public class BrowserActivity extends Activity implements View.OnClickListener, CallbackHandler, TextView.OnEditorActionListener {
	private ImageButton backBtn;
	private ImageButton prevBtn;
	private ImageButton nextBtn; 
	private ImageButton refreshBtn; 
	private ImageButton shareBtn;
	private ImageButton pinBtn;
	private WebView webContainer;
	private SearchTextView textView;
	private TextView titleView;
	private ProgressDialog progress;

	/**
	 * Action ids handed to OperationAlertDialog alongside the menu labels and read back in
	 * callback; the two lists must stay in the same order.
	 */
	private final int CALLBACK_ACTION_OPENBROWSER = 0;
	private final int CALLBACK_ACTION_SENDEMAIL = 1;
	private final int CALLBACK_ACTION_ADDTOTREND = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        pinBtn = (ImageButton) findViewById(R.id.pinBtn);
        pinBtn.setOnClickListener(this);
        prevBtn = (ImageButton) findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(this);
        nextBtn = (ImageButton) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(this);
        refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(this);
        shareBtn = (ImageButton) findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);
        textView = (SearchTextView) findViewById(R.id.keyword);
        textView.setOnEditorActionListener(this);
        titleView = (TextView) findViewById(R.id.titleView);
        
        webContainer = (WebView) findViewById(R.id.webContainer);  
        // JavaScript and zoom are enabled for every page loaded here.
        webContainer.getSettings().setJavaScriptEnabled(true); 
        webContainer.getSettings().setSupportZoom(true);
        webContainer.requestFocus();
        
        Intent intent = getIntent();
        Bundle paras = intent.getExtras();
        // A supplied title replaces the address box; without one, the user can type an address.
        if (paras != null && paras.containsKey("title")) {
        	titleView.setVisibility(View.VISIBLE);
        	textView.setVisibility(View.GONE);
        	titleView.setText(paras.getString("title"));
        } else {
        	titleView.setVisibility(View.GONE);
        	textView.setVisibility(View.VISIBLE);
        }
        
        // The pin button appears only once there is a page to pin.
        if (paras != null && paras.containsKey("url")) {
			textView.setText(paras.getString("url"));
			loadUrl(paras.getString("url"));
			pinBtn.setVisibility(View.VISIBLE);
        } else {
        	pinBtn.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onClick(View view) {
    	switch(view.getId()) {
    		case R.id.backBtn:
    			this.finish();
    			break;
    		case R.id.prevBtn:
    			if (webContainer.canGoBack()) {
    				webContainer.goBack();
    				// The address box is updated from getUrl after each history step.
    				textView.setText(webContainer.getUrl());
    			}
    			break;
    		case R.id.nextBtn:
    			if (webContainer.canGoForward()) {
    				webContainer.goForward();
    				textView.setText(webContainer.getUrl());
    			}
    			break;
    		case R.id.refreshBtn:
    			webContainer.reload();
    			break;
    		case R.id.pinBtn:
    			showPinDialog();
    			break;
    		case R.id.shareBtn:
    			showPhotoOperaDialog();
    			break;
    	}
	}
	
	private void loadUrl(String url) {
    	// The listeners are set again on each call; downloads are handed to whatever app handles
    	// ACTION_VIEW for the link.
    	webContainer.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);   
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
                startActivity(intent);
            }
        });
    	
        webContainer.loadUrl(url);
        
        webContainer.setWebViewClient(new WebViewClient() { 
            public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            	// a page can close the browser by navigating to a url with this marker
            	if (url.contains("retcybeye=1")) {
            		finish();
            	} else {
            		view.loadUrl(url);
            		textView.setText(url);
            		pinBtn.setVisibility(View.VISIBLE);
            	}
            	// Returning true stops the WebView from following links by itself; every link is
            	// loaded here, and the address box is kept in step.
            	return true;
            }

            // Any load error closes the activity.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	finish();
            } 
        });
		
        webContainer.setWebChromeClient(new WebChromeClient() {
        	public boolean onJsAlert(WebView view, String url, String message,
        			final JsResult result){
        		// Alerts are passed on to the default handling.
        		return super.onJsAlert(view, url, message, result);
        	}
        });
	}
	
    public void showPhotoOperaDialog() {
        List<String> nameList = new ArrayList<String>();
        List<Integer> actionList = new ArrayList<Integer>();
        
        nameList.add(ApplicationContext.getResString(R.string.OPEN_IN_BROWSER));
        actionList.add(CALLBACK_ACTION_OPENBROWSER);	
        nameList.add(ApplicationContext.getResString(R.string.SEND_EMAIL));
        actionList.add(CALLBACK_ACTION_SENDEMAIL);	
        nameList.add(ApplicationContext.getResString(R.string.ADD_TO_TREND));
        actionList.add(CALLBACK_ACTION_ADDTOTREND);
        
		// Names and action ids are turned into parallel arrays, so the item picked at position i
		// reports actions[i].
		String[] names = nameList.toArray(new String[nameList.size()]);
		Integer[] actions = actionList.toArray(new Integer[actionList.size()]);
		
		OperationAlertDialog.show(this, this, names, actions);
	}

    public void callback(Object ...paras) {
    	if (paras != null && paras.length > 0) {
    		// Only an Integer first argument is acted on; each action needs a non-empty current
    		// URL.
    		if (paras[0] instanceof Integer) {
    			Integer action = (Integer)paras[0];
    			switch(action.intValue()) {
    				case CALLBACK_ACTION_OPENBROWSER:
    					if (webContainer.getUrl() != null && webContainer.getUrl().length() > 0) {
	    					Intent viewIntent  = new  Intent("android.intent.action.VIEW",Uri.parse(webContainer.getUrl()));
	    					startActivity(viewIntent);
    					}
    					break;
    				case CALLBACK_ACTION_SENDEMAIL:
    					if (webContainer.getUrl() != null && webContainer.getUrl().length() > 0) {
	    					Uri uri = Uri.parse("mailto:");   
	    					Intent intent = new Intent(Intent.ACTION_SEND,uri);
	    					intent.putExtra(Intent.EXTRA_TEXT, webContainer.getUrl());
	    					// Shares the current URL as text with a fixed subject through any app
	    					// that accepts ACTION_SEND.
	    					intent.putExtra(Intent.EXTRA_SUBJECT, "I found a funny web");
	    					intent.setType("text/html");
	    					startActivity(intent);
    					}
    					break;
    				case CALLBACK_ACTION_ADDTOTREND:
    					if (webContainer.getUrl() != null && webContainer.getUrl().length() > 0) {
    						// progress is shared with AddDomainFollowTask, which cancels it when
    						// done.
    						progress = Alert.showProgress(this);
	    					new AddDomainFollowTask(webContainer.getUrl()).execute();
    					}
    					break;
    			}
    		}
		}
	}
    
	public void showPinDialog() {
		List<String> nameList = new ArrayList<String>();
        List<Integer> idList = new ArrayList<Integer>();

        // One menu entry per returned event: its title is shown and its id is reported back.
        List<DeviceLocationInfo> eventlist = DataCache.getEventByUINoTemp(2);
        for (DeviceLocationInfo event : eventlist) {
        	idList.add(event.getID());
			nameList.add(event.getTitle());
		}

		String[] names = nameList.toArray(new String[nameList.size()]);
		Integer[] ids = idList.toArray(new Integer[idList.size()]);

		OperationAlertDialog.show(BrowserActivity.this,
				new CallbackHandler() {
					@Override
					public void callback(Object ...paras) {
						if (paras != null && paras.length > 0) {
							if(paras[0] instanceof Integer) {
								Integer id = (Integer)paras[0];
								// The dialog is stored in the shared field before being passed to
								// AddLikeTask.
								progress = Alert.showProgress(BrowserActivity.this);
								pinWeb(id, webContainer.getUrl());
							}
						}
					}
				}, names, ids);
	}
    
	public void pinWeb(Integer eventId, String url) {
		new AddLikeTask(this, eventId, url, progress).execute();
	}
	
	@Override
	public boolean onEditorAction(TextView textView, int actionId,
			KeyEvent keyEvent) {
		String url = textView.getText().toString();
		if (url != null && url.length() > 0) {
			if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) {
				url = "http://" + url;
				textView.setText(url);
			}
			loadUrl(url);
		}
		// The keyboard is hidden and true is returned even for empty input, which loads nothing.
		CommonDao.getInstance().hideSoftKeyboard(textView);
		return true;
	}
	
	private class AddDomainFollowTask extends AsyncTask {
		/**
		 * Stays 0 if the request throws, so the cache is left as it is.
		 */
		private int resultId = 0;
	    private String website;
	    
		public AddDomainFollowTask(String website) {
			this.website = website;
		}
		@Override
		protected Object doInBackground(Object... objects) {
			try {
				// Runs on a background thread; the current URL is captured when the task is
				// created.
				resultId = MeDao.getInstance().addDomainFollow(website);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object object) {
			if (progress != null) {
	        	// The progress dialog is cancelled whatever the result.
	        	progress.cancel();
	        }
			if (resultId > 0) {
				// A positive result triggers a cache refresh for "get_all_event".
				CommonDao.getInstance().dealCache(BrowserActivity.this, "get_all_event", false);
			}
		}
	}
}
