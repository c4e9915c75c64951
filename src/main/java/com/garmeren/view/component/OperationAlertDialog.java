/*
 * Shows a list dialog built from parallel names and actions arrays: choosing row i closes the
 * dialog and passes actions[i] and names[i] to the callback handler, while Cancel only closes it.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.view.handler.CallbackHandler;

public class OperationAlertDialog implements DialogInterface.OnClickListener{
	private CallbackHandler callbackHandler;
	private Context context;
	private AlertDialog.Builder builder;
	private String[] names;
	/**
	 * Rows index both arrays, so actions must be at least as long as names.
	 */
	private Integer[] actions;
	
	
	private OperationAlertDialog(Context context,CallbackHandler callbackHandler,String[] names,Integer[] actions){
		this.callbackHandler = callbackHandler;
		this.context = context;
		this.names = names;
		this.actions = actions;
		builder = new AlertDialog.Builder(context);
		builder.setItems(names, this);
		builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// The dialog is cancelled before the callback runs, so the handler runs while the dialog
		// is already closing.
		dialogInterface.cancel();
        callbackHandler.callback(actions[which],names[which]);
	}
	
	private void show(){
		builder.show();
	}
	
	public static void show(Context context,CallbackHandler callbackHandler,String[] names,Integer[] actions){
		OperationAlertDialog alert = new OperationAlertDialog(context,callbackHandler,names,actions);
		alert.show();
	}
}
