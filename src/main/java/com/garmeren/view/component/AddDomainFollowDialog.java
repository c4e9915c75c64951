/*
 * Shows a dialog with a text field for a domain and posts non-empty input to the caller's handler
 * as a message whose data holds it under "domain". The static show is the only entry point: it
 * builds an instance, runs init to fill the builder, then displays it. A static flag stops a
 * second dialog from opening while one is up. The flag is cleared by the cancel listener or when
 * the text field leaves its window.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garmeren.ApplicationContext;
import com.garmeren.R;

public class AddDomainFollowDialog{
    private Context context;
    private EditText domainView;
    private Handler handler;
	private AlertDialog.Builder builder;
	/**
	 * Static, so shared across all instances and contexts; it is reset by the cancel listener
	 * and when the dialog's view leaves its window.
	 */
	private static Boolean showFlag = false;
    private LayoutInflater mInflater;

	/**
	 * Private, so instances come only from the static show, which always calls init before
	 * showing.
	 */
	private AddDomainFollowDialog(Context context, Handler handler){
		this.context = context;
        this.handler = handler;
        builder = new AlertDialog.Builder(context);
	}

    /**
     * Must run before show: it puts the view, title, both buttons and the cancel listener on the
     * builder.
     */
    private void init(){
        mInflater = LayoutInflater.from(context);

        domainView = new EditText(context);
        // A dialog that goes away without a cancel, as when its activity is destroyed, clears
        // showFlag when its view leaves the window.
        domainView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                showFlag = false;
            }
        });
        builder.setView(domainView);

        builder.setTitle(ApplicationContext.getResString(R.string.FOLLOW_DOMAIN) );
        builder.setPositiveButton(ApplicationContext.getResString(R.string.ADD), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String website = domainView.getText().toString();
                // Empty input sends nothing, but the dialog is still cancelled, which clears
                // showFlag.
                if(website != null && website.length() > 0){
                    Message msg = new Message();
                    Bundle para = new Bundle();
                    para.putString("domain", website);
                    msg.setData(para);

                    // The message sets no what code; the receiver finds the input by the "domain"
                    // key.
                    handler.sendMessage(msg);
                }
                // cancel, not dismiss, so the cancel listener runs and showFlag is reset.
                dialog.cancel();
            }
        });
        builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

    public void setPositiveButton(DialogInterface.OnClickListener ocListener){
        builder.setPositiveButton(ApplicationContext.getResString(R.string.ADD), ocListener);
    }

    private void show(){
		builder.show();
	}

    public static void show(Context context, Handler handler){
        // A second call while a dialog is up does nothing, even with another context or handler.
        if(!showFlag){
            AddDomainFollowDialog dialog = new AddDomainFollowDialog(context, handler);
            dialog.init();
            dialog.show();
            // Set after show, so if building or showing throws, the flag stays false and a later
            // call can try again.
            showFlag = true;
        }
    }
    
    
}
