/*
 * Builds a dialog for sharing with shakers by passcode, and the static showFlag keeps more than
 * one from opening at a time. show needs an eventId and, when Next is pressed, runs a ShakeTask
 * with the stored location fields. onlyShow passes only type, message and a positiveHandler, and
 * Next then sends the passcode to that handler instead. init inflates the layout, chooses by type
 * between an editable receive field and a computed passcode, and wires the buttons. Cancelling the
 * dialog or detaching its view clears showFlag so the next call can open one.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.view.task.ShakeTask;

public class ShakeDialog {
	private Context context;
	private Handler handler;
	private Handler positiveHandler;
	private AlertDialog.Builder builder;
	private EditText receiveView;
	private ViewGroup receiveRow;
	private TextView passCodeView;
	private TextView messageView;
	private LayoutInflater mInflater;
	private String eventId;
	private String itemId;
	private String type;
	private String lat;
	private String log;
	private String timein;
	private String distance;
	private String message;
	private String mapgeocode;
	
	/**
	 * A code from 1 to 6 for types 2 and 16 to 20, written after a leading "0" to start the
	 * computed passcode.
	 */
	private byte sendAddType;

	/**
	 * Set when a dialog is shown and cleared in the cancel listener, or when the dialog's view
	 * leaves its window.
	 */
	private static Boolean showFlag = false;
	
	private ShakeDialog(Context context, Handler handler, String message, String eventId, String itemId, String type,
			String lat, String log, String timein, String distance, String mapgeocode) {
		this.context = context;
		this.handler = handler;
		this.builder = new AlertDialog.Builder(context);
		this.eventId = eventId;
		this.itemId = itemId;
		this.type = type;
		
		this.lat = lat;
		this.log = log;
		this.timein = timein;
		this.distance=distance;
		this.message = message;
		this.mapgeocode=mapgeocode;
	}
	
	private ShakeDialog(Context context, Handler handler,Handler positiveHandler, String message, String eventId, String itemId, String type,
			String lat, String log, String timein, String distance,String mapgeocode) {
		this.context = context;
		this.handler = handler;
		this.positiveHandler=positiveHandler;
		this.builder = new AlertDialog.Builder(context);
		this.eventId = eventId;
		this.itemId = itemId;
		this.type = type;
		
		this.lat = lat;
		this.log = log;
		this.timein = timein;
		this.distance=distance;
		this.message = message;
		this.mapgeocode=mapgeocode;
	}
	
	private void init() {
		mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.shake_content, null);
		builder.setView(view);
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				showFlag = false;
			}
		});
		receiveRow = (ViewGroup)view.findViewById(R.id.receiveRow);
		receiveView = (EditText)view.findViewById(R.id.receiveView);
		// The receive field takes phone-style input.
		receiveView.setInputType(InputType.TYPE_CLASS_PHONE);
		
		passCodeView=(TextView)view.findViewById(R.id.passCodeView);

		messageView = (TextView)view.findViewById(R.id.messageView);
		messageView.setText(message);
		
		// Types 1 and 6 to 10 let the user type a passcode; types outside both lists keep the
		// layout's default visibility.
		if("1".equals(type) || "6".equals(type) || "7".equals(type) || "8".equals(type) || "9".equals(type) || "10".equals(type)){
			receiveView.setVisibility(View.VISIBLE);
			passCodeView.setVisibility(View.GONE);
		}
		if("2".equals(type) || "16".equals(type) || "17".equals(type) || "18".equals(type) || "19".equals(type) || "20".equals(type)){
			receiveView.setVisibility(View.GONE);
			passCodeView.setVisibility(View.VISIBLE);
			
			if("2".equals(type)){
				sendAddType=1;
			}
			if("16".equals(type)){
				sendAddType=2;
			}
			if("17".equals(type)){
				sendAddType=3;
			}
			if("18".equals(type)){
				sendAddType=4;
			}
			if("19".equals(type)){
				sendAddType=5;
			}
			if("20".equals(type)){
				sendAddType=6;
			}
			if("2".equals(type)){
				// Type 2 builds the passcode from eventId. onlyShow passes null there, which
				// leaves the view with its layout text.
				if(eventId != null){
					// Passcode is "0", then sendAddType, then the ID: type "17" with itemId "42"
					// gives "0342".
					passCodeView.setText("0" + sendAddType +  eventId.toString());
				}
			}else{
				if(itemId !=null){
					passCodeView.setText("0" + sendAddType +  itemId.toString());
				}
			}
			
		}


		builder.setTitle(ApplicationContext.getResString(R.string.SHARE_TO_SHAKERS));
		builder.setPositiveButton(ApplicationContext.getResString(R.string.NEXT), 
				new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int id)
					{
						String passcode = null;
						String passcodeonly= null;
						// An empty receive field leaves passcode null; otherwise the typed text,
						// or the computed passcode text, is used.
						if(receiveView.getVisibility() == View.VISIBLE){
							if(receiveView.getText().toString() !=null && receiveView.getText().toString().length() >0){
								passcode = receiveView.getText().toString();
							}
						}else{
							passcode= passCodeView.getText().toString();
						}
						
						
						// Only the onlyShow path sets positiveHandler, so show always runs a
						// ShakeTask and onlyShow always posts the message.
						if(positiveHandler==null){
							new ShakeTask(context, handler, eventId, itemId, type, lat, log, timein, distance,mapgeocode, passcode,passcodeonly).execute();
						}else{
							Message msg=new Message();
							Bundle data = new Bundle();
							// The receiving handler reads the value under the "passcode" key, and
							// it may be null.
							data.putString("passcode", passcode);
							msg.setData(data);
							positiveHandler.sendMessage(msg);
						}

						dialog.cancel();
					}
				});

		builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				showFlag = false;
			}
		});
	}
	/**
	 * Replaces the Next listener that init installs; it must be called before the builder is shown
	 * to take effect.
	 */
	public void setPositiveButton(DialogInterface.OnClickListener listener){
		builder.setPositiveButton(ApplicationContext.getResString(R.string.NEXT), listener);
	}
	private void show(){
		builder.show();
	}
	
	public static void show(Context context, Handler handler, String message, String eventId, String itemId, String type, 
			String lat, String log, String timein, String distance, String mapgeocode){
		// The call is dropped silently when eventId is null or another ShakeDialog is open; the
		// flag is set only after the dialog is shown.
		if(eventId != null && !showFlag){
			ShakeDialog dialog = new ShakeDialog(context, handler, message, eventId, itemId, type, lat, log, timein, distance, mapgeocode);
			dialog.init();
			dialog.show();

			showFlag = true;
		}
	}



	/**
	 * Skips the eventId check; with eventId and itemId null, types 16 to 20 also leave the
	 * passcode view with its layout text.
	 */
	public static void  onlyShow(Context context, String type, String message, Handler positiveHandler) {
		if(!showFlag){
			ShakeDialog dialog = new ShakeDialog(context, null,positiveHandler, message, null, null, type, null, null, null, null,null);
			dialog.init();
			dialog.show();
			showFlag = true;
		}
	}

}
