package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import com.garmeren.ApplicationContext;
import com.garmeren.R;

/**
 * Static entry point that allows at most one dialog at a time per context through showFlag.
 */
public class AddDomainFollowDialog{
    private Context context;
    private EditText domainView;
    private Handler handler;
	private AlertDialog.Builder builder;
	/**
	 * Static, so shared across all instances and contexts; it is reset only by the cancel
	 * listener.
	 */
	private static Boolean showFlag = false;
	private static WeakReference<Context> shownContext;
    private LayoutInflater mInflater;

	private AddDomainFollowDialog(Context context, Handler handler){
		this.context = context;
        this.handler = handler;
        builder = new AlertDialog.Builder(context);
	}

    private void init(){
        mInflater = LayoutInflater.from(context);

        domainView = new EditText(context);
        builder.setView(domainView);

        builder.setTitle(ApplicationContext.getResString(R.string.FOLLOW_DOMAIN) );
        builder.setPositiveButton(ApplicationContext.getResString(R.string.ADD), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String website = domainView.getText().toString();
                // An empty entry sends nothing but still closes the dialog.
                if(website != null && website.length() > 0){
                    Message msg = new Message();
                    Bundle para = new Bundle();
                    // The receiving handler reads the text under the key "domain".
                    para.putString("domain", website);
                    msg.setData(para);

                    handler.sendMessage(msg);
                }
                // cancel rather than dismiss, so the cancel listener runs and clears showFlag.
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

    /**
     * Replaces the default add action, including the handler message built in init.
     */
    public void setPositiveButton(DialogInterface.OnClickListener ocListener){
        builder.setPositiveButton(ApplicationContext.getResString(R.string.ADD), ocListener);
    }

    private void show(){
		builder.show();
	}

    public static void show(Context context, Handler handler){
        if(!showFlag || shownContext == null || shownContext.get() != context){
            AddDomainFollowDialog dialog = new AddDomainFollowDialog(context, handler);
            dialog.init();
            dialog.show();
            // Set after show; if show throws, the flag stays false and another attempt is allowed.
            showFlag = true;
            shownContext = new WeakReference<Context>(context);
        }
    }
    
    
}
