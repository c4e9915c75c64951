/*
 * Keypad answer widget for whole-number questions. Digit buttons append their tag to an EditText,
 * btn10 empties it and btn11 removes its last character. Each press copies the field text into the
 * quiz answer. It calls back as soon as the entry matches the key or can no longer become it.
 * setReadOnly hides the keypad and shows the key, with the user's answer beside it when the two
 * differ.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.R;

public class NumberAnswerView extends AnswerView implements View.OnClickListener{
	
	private EditText numberView;
	private TextView correctView;
	private Button deleteBtn;
	private Button clearBtn;

	public NumberAnswerView(Context context) {
		super(context);
	}

	public NumberAnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberAnswerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init() {
		correctView = (TextView) findViewById(R.id.correctView);
		numberView = (EditText) findViewById(R.id.numberView);
		// The quiz selection serves as the field hint, and a saved answer is restored as the text.
		numberView.setHint(quiz.getSelection());
		numberView.setText(quiz.getAnswer());
		deleteBtn = (Button) findViewById(R.id.btn10);
		deleteBtn.setOnClickListener(this);
		clearBtn = (Button) findViewById(R.id.btn11);
		clearBtn.setOnClickListener(this);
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
	}
	@Override
	public void setReadOnly() {
		readOnlyFlag = true;
		correctView.setVisibility(View.VISIBLE);
		numberView.setVisibility(View.GONE);
		deleteBtn.setVisibility(View.GONE);
		clearBtn.setVisibility(View.GONE);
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
		// A null answer counts as wrong and is shown as "No answer".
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
	public void triggerSubmit() {
		
	}

	@Override
	public void triggerTimeout() {
		
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn10:
			numberView.setText("");
			break;
		case R.id.btn11:
			String num1 = numberView.getText().toString();
			if (num1 != null && num1.length() > 0) {
				if (num1.length() == 1) {
					numberView.setText("");
				} else {
					numberView.setText(num1.substring(0, num1.length() - 1));
				}
			}
			break;
		default:
			// The pressed button's tag text is appended to the entry.
			String an = numberView.getText().toString() + view.getTag().toString();
			numberView.setText(an);
			break;
		}
		// Runs after every press, including presses that leave the text empty.
		quiz.setAnswer(numberView.getText().toString());
		quiz.setSubmitFlag(false);
		// Empty entries trigger nothing. With key "42", "4" is a prefix of the key, so nothing
		// happens. "42" equals the key and calls back. "43" is no longer a prefix, so it also
		// calls back.
		if(quiz.getAnswer()==null || quiz.getAnswer().length() ==0){
			
		}else if(quiz.getAnswer().equalsIgnoreCase(quiz.getAnswerKey())){
			// Right and wrong entries both reach the same callback, so the callback alone does not
			// tell which case occurred.
			callbackHandler.callback();
		}else{
			if(!quiz.getAnswerKey().startsWith(quiz.getAnswer())){
				callbackHandler.callback();
			}
		}
	}
}
