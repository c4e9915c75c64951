/*
 * Keypad answer widget like the whole-number one, except that every button btn0 through btn11
 * appends its tag text and a separate deleteBtn removes the last character. After each press the
 * field text becomes the quiz answer. The callback fires when the entry equals the key, ignoring
 * case, or stops being a prefix of it. setReadOnly hides the keypad, shows yourView and
 * correctView, and writes the key plus the user's answer when the two differ.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.R;

public class RealNumberAnswerView extends AnswerView implements View.OnClickListener {

	private TextView yourView;
	private TextView correctView;
	private EditText numberView;
	private ImageButton deleteBtn;

	public RealNumberAnswerView(Context context) {
		super(context);
	}

	public RealNumberAnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RealNumberAnswerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init() {
		yourView = (TextView) findViewById(R.id.yoursView);
		correctView = (TextView) findViewById(R.id.correctView);
		numberView = (EditText) findViewById(R.id.numberView);
		// Restores any saved answer; unlike the whole-number view, it sets no hint.
		numberView.setText(quiz.getAnswer());
		deleteBtn = (ImageButton) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(this);
		findViewById(R.id.btn0).setOnClickListener(this);
		findViewById(R.id.btn1).setOnClickListener(this);
		findViewById(R.id.btn2).setOnClickListener(this);
		findViewById(R.id.btn3).setOnClickListener(this);
		findViewById(R.id.btn4).setOnClickListener(this);
		findViewById(R.id.btn5).setOnClickListener(this);
		findViewById(R.id.btn6).setOnClickListener(this);
		findViewById(R.id.btn7).setOnClickListener(this);
		findViewById(R.id.btn8).setOnClickListener(this);
		findViewById(R.id.btn9).setOnClickListener(this);
		findViewById(R.id.btn10).setOnClickListener(this);
		findViewById(R.id.btn11).setOnClickListener(this);
	}

	@Override
	public void setReadOnly() {
		readOnlyFlag = true;
		yourView.setVisibility(View.VISIBLE);
		correctView.setVisibility(View.VISIBLE);
		numberView.setVisibility(View.GONE);
		deleteBtn.setVisibility(View.GONE);
		findViewById(R.id.btn0).setVisibility(View.GONE);
		findViewById(R.id.btn1).setVisibility(View.GONE);
		findViewById(R.id.btn2).setVisibility(View.GONE);
		findViewById(R.id.btn3).setVisibility(View.GONE);
		findViewById(R.id.btn4).setVisibility(View.GONE);
		findViewById(R.id.btn5).setVisibility(View.GONE);
		findViewById(R.id.btn6).setVisibility(View.GONE);
		findViewById(R.id.btn7).setVisibility(View.GONE);
		findViewById(R.id.btn8).setVisibility(View.GONE);
		findViewById(R.id.btn9).setVisibility(View.GONE);
		findViewById(R.id.btn10).setVisibility(View.GONE);
		findViewById(R.id.btn11).setVisibility(View.GONE);
		// Only correctView is written here, so yourView becomes visible with whatever text the
		// layout gives it.
		if(quiz.getAnswerKey().equals(quiz.getAnswer())){
			correctView.setText("Correct answer:"+ quiz.getAnswerKey());
		}else{
			correctView.setText("Correct answer:"+ quiz.getAnswerKey() +".\n" + "Your answer:"+ (quiz.getAnswer()!=null?quiz.getAnswer():"No answer"));
		}
	}

	@Override
	public void load() {
		
	}

	@Override
	public void recycle() {
		
	}

	@Override
	public void triggerTimeout() {
		
	}

	@Override
	public void triggerSubmit() {
		
	}
	
	

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.deleteBtn:
			String num1 = numberView.getText().toString();
			// An empty field is left as it is, and "12.5" becomes "12.".
			if (num1 != null && num1.length() > 0) {
				if (num1.length() == 1) {
					numberView.setText("");
				} else {
					numberView.setText(num1.substring(0, num1.length() - 1));
				}
			}
			break;
		default:
			// Any button other than deleteBtn lands here, so btn10 and btn11 append their tags
			// just as the digits do.
			numberView.setText(numberView.getText().toString()+view.getTag().toString());
			break;
		}
		quiz.setAnswer(numberView.getText().toString());
		quiz.setSubmitFlag(false);
		// With key "12.5", the entries "1" and "12" are prefixes and wait, while "13" is not and
		// calls back at once. Only the full text "12.5" matches.
		if(quiz.getAnswer()==null || quiz.getAnswer().length() ==0){
			
		}else if(quiz.getAnswer().equalsIgnoreCase(quiz.getAnswerKey())){
			callbackHandler.callback();
		}else{
			// startsWith is case-sensitive, while the match above ignores case.
			if(!quiz.getAnswerKey().startsWith(quiz.getAnswer())){
				callbackHandler.callback();
			}
		}
	}

}
