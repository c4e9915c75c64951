/*
 * Multiple-choice answer widget with one checkbox row per quiz option. The saved answer and the
 * answer key are both semicolon-separated lists of zero-based option indexes. init checks the
 * boxes listed in the saved answer, and every later check change rebuilds the list from the boxes
 * and stores it in the quiz. setReadOnly disables the boxes and frames the rows named in the key.
 * Options starting with "#" become lettered photo rows, and their PhotoViews are what load and
 * recycle act on.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.component.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class MultiAnswerView extends AnswerView implements CompoundButton.OnCheckedChangeListener{
	
	private LinearLayout boxList;
	
	/**
	 * Holds the checkboxes in option order, so a box's position is the option index used in the
	 * answer strings.
	 */
	private List<CheckBox> boxes = new ArrayList<CheckBox>();
	
	private List<PhotoView> photoList = new ArrayList<PhotoView>();
	private List<TextView> textList = new ArrayList<TextView>();

	public MultiAnswerView(Context context) {
		super(context);
	}

	public MultiAnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiAnswerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init() {
		boxList = (LinearLayout) findViewById(R.id.boxList);
		String[] arr = null;
		if (quiz.getAnswer() != null && quiz.getAnswer().length() > 0) {
			// A saved answer of "0;2" checks the first and third boxes.
			arr = quiz.getAnswer().split(";");
		}

		int i = 0;
		
		for (String option : quiz.getOptions()) {
			option = option.trim();
			LinearLayout itemView = new LinearLayout(getContext());
			boxList.addView(itemView);
			itemView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			CheckBox box = new CheckBox(getContext());
			itemView.addView(box);
			boxes.add(box);
			// Such an option is treated as a photo title, looked up through DataCache and shown
			// 200 dp square after its letter head.
			if (option.startsWith("#")) {
				TextView headView = new TextView(getContext());
				headView.setText(ANSWER_HEADS[i]);
				headView.setTextColor(CodeUtils.convertColor("ff000000"));
				itemView.addView(headView);

				PhotoView photoView = new PhotoView(getContext());
				photoList.add(photoView);
				photoView.setPhotoUrl(DataCache.getPhotoUrlByTitle(option));
				itemView.addView(photoView);
				photoView.setLayoutParams(new LinearLayout.LayoutParams(
						CodeUtils.dip2px(200), CodeUtils.dip2px(200)));
			}else{
				TextView optionView = new TextView(getContext());
				optionView.setText(CodeUtils.fromHtml(option));
				optionView.setTextColor(CodeUtils.convertColor("ff000000"));
				itemView.addView(optionView);
				itemView.setPadding(2, 10, 2, 10);
				textList.add(optionView);
			}
			
			// The listener is attached after the saved answer is restored, so restoring does not
			// run onCheckedChanged.
			if(arr!=null && hasInArray(arr, i+"")){
				box.setChecked(true);
			}else{
				box.setChecked(false);
			}
			box.setOnCheckedChangeListener(this);
			
			i++;
		}
	}
	
	@Override
	public void setReadOnly(){
		readOnlyFlag = true;
		for (CheckBox box : boxes) {
			box.setEnabled(false);
		}
		String[] correct;
		if(quiz.getAnswerKey().length() > 0)
			correct = quiz.getAnswerKey().split(";");
		else
			correct = new String[]{};
		
		for (String correctItem : correct) {
			// Each key entry must be a valid index into boxes, and that row's parent gets a green
			// border. An empty key highlights nothing.
			int index = Integer.parseInt(correctItem);
			CheckBox box = boxes.get(index);
			((View)box.getParent()).setBackgroundResource(R.drawable.border_green);
		}
	}

	@Override
	public void load() {
		for(PhotoView photoView : photoList){
			photoView.load();
		}
	}

	@Override
	public void recycle() {
		for(PhotoView photoView : photoList){
			photoView.recycle();
		}
	}
	
	@Override
	public void triggerSubmit() {
		
	}

	@Override
	public void triggerTimeout() {
		
	}
	
	private boolean hasInArray(String[] arr, String s) {
		for (String item : arr) {
			if (item.equals(s))
				return true;
		}
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Boxes are scanned in order, so checking option 2 and then option 0 still gives "0;2".
		String answer = "";
		for (int i = 0; i < boxes.size(); i++) {
			CheckBox box = boxes.get(i);
			if (box.isChecked()) {
				if(answer.length()>0)
					answer +=";";
				answer += i;
			}
		}
		// With nothing checked, the quiz keeps its previous answer and only a message is shown.
		if(answer.length()==0){
			Alert.showMessage("Please select a answer.");
			return;
		}
		quiz.setAnswer(answer);
		// The comparison is textual, so the callback fires only when the rebuilt list equals the
		// key character for character, ignoring case.
		if (quiz.getAnswer().equalsIgnoreCase(quiz.getAnswerKey())) {
			callbackHandler.callback();
		}
		quiz.setSubmitFlag(false);
	}
}
