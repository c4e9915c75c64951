/*
 * Editor for a question's answer key and selection text, backed by two EditText fields. fill shows
 * a template quiz's non-empty values, and getQuiz reads both fields back into a new Quiz.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garmeren.R;
import com.garmeren.model.Quiz;

public class NormalQuestionView extends QuestionView{
	
	private EditText answerKeyView;
	private EditText selectionView;

	public NormalQuestionView(Context context) {
		super(context);
	}

	public NormalQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NormalQuestionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init(Quiz q){
		template = q;
		answerKeyView = (EditText) findViewById(R.id.answerKeyView);
		selectionView = (EditText) findViewById(R.id.selectionView);
	}
	
	@Override
	public void fill(Quiz q){
		// Looks up the fields itself, so it works even if init was not called first.
		template = q;
		answerKeyView = (EditText) findViewById(R.id.answerKeyView);
		if(q.getAnswerKey()!=null && q.getAnswerKey().length()>0)
			answerKeyView.setText(q.getAnswerKey());
		selectionView = (EditText) findViewById(R.id.selectionView);
		if(q.getSelection()!=null && q.getSelection().length()>0)
			selectionView.setText(q.getSelection());
	}

	@Override
	public void recycle() {
		
	}

	@Override
	public Quiz getQuiz() {
		// Only the answer key and selection are copied, so every other property keeps the defaults
		// of a fresh Quiz. The template is left untouched.
		Quiz quiz = new Quiz();
		quiz.setAnswerKey(answerKeyView.getText().toString());
		quiz.setSelection(selectionView.getText().toString());
		return quiz;
	}

}
