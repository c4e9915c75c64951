/*
 * Offers a share menu for one item and sends the chosen kind of share to the matching screen. The
 * two-argument-free constructor fills the share fields, and show() puts them into the dialog
 * callbacks. Picking email or SMS passes them to goContact, which opens the contact screen after
 * an internet check. Picking the link entry opens a second dialog that lists cached events and
 * starts the social-network screen with the picked event's ID. Separately, getShortUrl runs a
 * background share request and, on success, composes an invitation mail or SMS around the returned
 * short URL, chosen by alertAction.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.Alert;
import com.garmeren.view.ContactActivity;
import com.garmeren.view.ShareSocialNetworkActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareAlertDialog {

	private AlertDialog.Builder alert;
	private Context context;
	private String name;
	private String id;
	private String pid;
	private String eventtype;
	private String type;
	/**
	 * Defaults to "1" only when the one-argument constructor is used; the full constructor
	 * overwrites it, even with null.
	 */
	private String exp = "1";
	private String report;
    private String message;
    private String destid;
	/**
	 * Selects the message that GetShortUrlTask composes: 0 is mail, 1 is SMS, and any other value
	 * sends nothing.
	 */
	private int alertAction;
    /**
     * Rebuilt each time the link dialog is built or clicked; rows of that dialog index into it
     * through linkEventList.
     */
    List<DeviceLocationInfo> myEventList;
	/**
	 * Maps each row of the link dialog to a position in myEventList. For example, if only events
	 * 0, 2 and 5 qualify, row 1 maps to position 2.
	 */
	private List<Integer> linkEventList;
	/**
	 * The order of these entries fixes the action codes: position 0 is email and 1 is SMS, and
	 * goContact receives position + 1; position 2 links to a social-network event.
	 */
	private static final String[] items = {	ApplicationContext.getResString(R.string.SHARE_EMAIL),
            ApplicationContext.getResString(R.string.SHARE_SMS),
            ApplicationContext.getResString(R.string.LINK_TO_CURRENT_EVENT)
    };
	
	public ShareAlertDialog(Context ctx){
		context = ctx;
		alert = new AlertDialog.Builder(context);
	}
	
	public ShareAlertDialog(Context ctx, String id, String name, String pid, String eventtype, String type, String exp, String report, String message, String destid){
		context = ctx;
		alert = new AlertDialog.Builder(context);
		this.name = name;
		this.id = id;
		this.pid = pid;
		this.eventtype = eventtype;
		this.type = type;
		this.exp = exp;
		this.report = report;
        this.message = message;
        this.destid = destid;
	}
	
	public void show(){		
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item){
				case 0:
					// Email, at position 0, becomes action 1. goContact also sends this number as
					// the follower type.
					goContact(context, (item+1), id, name, pid, eventtype, type, exp, report, message, destid);
					break;
				case 1:
					// SMS, at position 1, becomes action 2.
					goContact(context, (item+1), id, name, pid, eventtype, type, exp, report, message, destid);
					break;
				case 2:
					showLinkEventAlert();
					break;
				}
				// Closes the menu for every choice; the link dialog is a separate dialog, so it
				// stays open.
				dialog.cancel();
			}
		});
		alert.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alert.show();
	}
	
	/**
	 * The task reads alertAction in onPostExecute, so the message kind is whatever value this
	 * field holds when the request finishes.
	 */
	public void getShortUrl(int act) {
		GetShortUrlTask task = new GetShortUrlTask(id, pid, eventtype, type, exp, report, message, destid);
		task.execute();
		alertAction = act;
	}

    /**
     * Takes its own copies of the share fields when built, so later changes to the dialog's fields
     * do not reach a request already started. It uses the outer class's name field and context.
     */
    private class GetShortUrlTask extends AsyncTask{

        private Map<String, Object> result;
        private String id;
        private String pid;
        private String eventtype;
        private String type;
        private String exp = "1";
        private String report;
        private String message;
        private String destid;

        public GetShortUrlTask(String id, String pid, String eventtype, String type, String exp, String report, String message, String destid) {
            this.id = id;
            this.pid = pid;
            this.eventtype = eventtype;
            this.type = type;
            this.exp = exp;
            this.report = report;
            this.message = message;
            this.destid = destid;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // If sendShare throws, result stays null and onPostExecute sends nothing.
                result = CommonDao.getInstance(context).sendShare(id, pid, eventtype, type, exp, report, message, destid, "", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object r){
            if (null != result) {
                // Expects the map to hold "ret". Boolean(String) yields true only for "true",
                // ignoring case, so any other text counts as failure.
                Boolean ret = new Boolean(result.get("ret").toString());
                if (ret) {
                    switch (alertAction){
                        case 0:
                            goSendMail("I would like to invite you to join " + name, "I would like to invite you to join " + name + " and share locations, photos, voice notes, and messages with you.\n Please click " + result.get("shorturl") + " to view the event summary.");
                            break;
                        case 1:
                            goSendSms("Hello, I would like to invite you to join " + name + " and share locations, photos, voice notes and messages with you.\nPlease click " + result.get("shorturl"));
                            break;
                    }
                }
            }
        }
    }
	
	private void showLinkEventAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		List<String> nameList = new ArrayList<String>();
        linkEventList = new ArrayList<Integer>();
        myEventList = DataCache.getEventByUI(2);
		for(int i=0;i<myEventList.size();i++){
			DeviceLocationInfo e = myEventList.get(i);
			// Only events whose weekend flag is at least 100 are offered.
			if(e.getWeekendFlag() >= 100){
				nameList.add(e.getDeviceName());
				linkEventList.add(i);
			}
		}
		// Passing -1 as the checked item means no row starts selected.
		builder.setSingleChoiceItems(nameList.toArray(new String[nameList.size()]), -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
                myEventList = DataCache.getEventByUI(2);
		    	// The row is mapped through linkEventList into the freshly fetched list, so it
		    	// relies on the cached list keeping its order while the dialog is open.
		    	Integer eventId = myEventList.get(linkEventList.get(item)).getID();
		    	Intent goSocial = new Intent(context, ShareSocialNetworkActivity.class);
		    	Bundle paras = new Bundle();
		    	paras.putString("id", id);
		        paras.putString("pid", pid);
		        paras.putString("eventtype", eventtype);
		        paras.putString("type", type);
		        paras.putString("exp", exp);
		        paras.putString("report", report);
		        // The destination is replaced by the chosen event's ID, and the message field is
		        // not passed on.
		        paras.putString("destid", eventId.toString());
				goSocial.putExtras(paras);
				context.startActivity(goSocial);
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
	

    private void goSendMail(String subject, String content){
		Uri uri = Uri.parse("mailto:");
		// Uses a mailto URI with ACTION_SEND and an HTML type. A failure to start an activity,
		// such as no app handling the intent, is ignored without any notice.
		Intent mailIntent = new Intent(Intent.ACTION_SEND, uri);
		mailIntent.putExtra(Intent.EXTRA_TEXT, content);
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mailIntent.setType("text/html");
		try{
			context.startActivity(mailIntent);
		}catch(Exception e){
			
		}
    }
    
    private void goSendSms(String content){
        Intent mIntent = new Intent(Intent.ACTION_VIEW);  
        mIntent.putExtra("sms_body", content);  
        // Uses the MMS/SMS directory type, prefills the body, and asks the messaging app to close
        // once the message is sent.
        mIntent.setType("vnd.android-dir/mms-sms");
        mIntent.putExtra("exit_on_sent", true);
		try{
			context.startActivity(mIntent);
		}catch(Exception e){
			
		}
    }
    
    public void goContact(Context context, int action, String id, String name, String pid, String eventtype, String type, String exp, String report, String message, String destid){
		// The connectivity check uses the dialog's own context, while the context parameter starts
		// the activity.
		if(!CommonDao.getInstance(this.context).hasConnectInternet()){
			Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
		}else{
			Intent go = new Intent(context, ContactActivity.class);
	    	Bundle paras = new Bundle();
	    	paras.putInt("action", action);
	    	// The bundle keys differ from the field names: id goes under eventId and pid under
	    	// itemId.
	    	paras.putString("eventId", id);
	        paras.putString("itemId", pid);
	        paras.putString("eventType", eventtype);
	        paras.putString("type", type);
	        paras.putString("exp", exp);
	        paras.putString("message", message);
	        paras.putString("report", report);
	        paras.putString("eventName", name);
	        paras.putString("destId", destid);
	        paras.putString("followerType", action + "");
	        go.putExtras(paras);
			context.startActivity(go);
		}
    }

}
