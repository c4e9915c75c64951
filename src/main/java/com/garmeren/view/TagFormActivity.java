/*
 * Edits a tag for an event or one of its items and saves it through EventDao in the background.
 * init reads the ids from the start extras and pre-fills the text. The done button starts
 * AddTagTask, and the screen closes only when the save reports success; otherwise it stays open
 * and shows an error alert.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.EventDao;
import com.garmeren.utils.Alert;
import com.garmeren.utils.OperationResult;
import com.garmeren.view.component.BackButton;

public class TagFormActivity extends Activity implements  View.OnClickListener{
	private BackButton backBtn;
	private Button doneBtn;
	
	private EditText subjectView;
	
	private Integer eventId;
	private Integer itemType, itemId;
	private String selection;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_form);
        init();
	}
	
	private void init() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);
        
        doneBtn = (Button) findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(this);
        
        subjectView = (EditText)findViewById(R.id.subjectView);
        
        Intent in =getIntent();
        
        Bundle para = in.getExtras();
        
        eventId = para.getInt("eventId");
        // itemId and selection stay null when their keys are absent, and the task then passes null
        // for them; eventId and itemType fall back to 0 through getInt.
        if (para.containsKey("itemId")) {
        	itemId = para.getInt("itemId");
        }
        if (para.containsKey("selection")) {
        	selection = para.getString("selection");
        }
        itemType = para.getInt("itemType");
		
        subjectView.setText(para.getString("tag"));
        
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
			case R.id.backBtn:
				finish();
				break;
			
			case R.id.doneBtn:
				// Only non-empty text is saved; an empty field ignores the tap and shows nothing.
				if(subjectView.getText()!=null&&subjectView.getText().toString()!=null&&subjectView.getText().toString().length()>0){
					new AddTagTask().execute();
				}
				break;
				
			default:
				break;

        }
	}
	
	class AddTagTask extends AsyncTask {
	      private OperationResult ret;
	      @Override
	      protected Object doInBackground(Object... objects) {
	        try {
	          // All ids are sent as strings, and the text is read from the field at the moment the
	          // background work runs.
	          ret = EventDao.getInstance().addTags(eventId.toString(), itemId!=null?itemId.toString():null, itemType.toString(), selection,subjectView.getText().toString());
	        }
	        catch (Exception e) {
	          e.printStackTrace();
	          // An exception becomes a failed result carrying the generic failure message, so
	          // onPostExecute shows an error instead of finishing.
	          ret = new OperationResult();
	          ret.setRet(false);
	          ret.setError(ApplicationContext.getResString(R.string.OPERATION_FAILED));
	        }
	        return null;
	      }

	      @Override
	      protected void onPostExecute(Object obj) {
	        // Runs on the UI thread after the save, so finishing the screen or showing the alert
	        // happens on the main thread.
	        if(ret.getRet()) {
	        	finish();
	        }
	        else {
	        	Alert.showMessage(ret.getError());
	        }
	      }
	    }
}
