/*
 * Shows a MainSummaryGrid, set up in init with init(-1) and filled by a single refresh, under a
 * back button that finishes the screen. The button takes its text from the navigation label left
 * by the previous screen. onResume then sets the label to LOADED for screens opened from here.
 */
package com.garmeren.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.MainSummaryGrid;

public class LoadedActivity extends Activity implements View.OnClickListener{

	private BackButton backBtn;
	private MainSummaryGrid grid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loaded);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.LOADED));
	}

	public void init(){
		backBtn = (BackButton)findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		grid = (MainSummaryGrid) findViewById(R.id.updatesGrid);
		grid.init(-1);
		grid.refresh();
	}

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.backBtn:
                finish();
                break;
            default:
                break;
        }
    }
}
