/*
 * Input view for answering a typed-text quiz question, backed by the inherited quiz and callback
 * handler. init binds the layout's views and must run before the other methods, which dereference
 * them. Each edit copies the text into the quiz, clears its submit flag and fires the callback
 * once the text matches the key ignoring case, or can no longer grow into it. setReadOnly swaps
 * the editor for a summary comparing the key with the given answer.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;

public class TextAnswerView extends AnswerView implements TextWatcher {
    private TextView correctView;
    private EditText textView;

    public TextAnswerView(Context context) {
        super(context);
    }

    public TextAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        correctView = (TextView) findViewById(R.id.correctView);
        textView = (EditText) findViewById(R.id.textView);
        textView.setHint(quiz.getSelection());
        textView.setText(quiz.getAnswer());
        // The listener is attached after restoring the stored answer, so that restore does not run
        // afterTextChanged or fire the callback.
        textView.addTextChangedListener(this);
    }

    @Override
    public void setReadOnly() {
        readOnlyFlag = true;

        // The keyboard is hidden while the edit field is still visible, before it is set to GONE.
        CommonDao.getInstance().hideSoftKeyboard(textView);
        correctView.setVisibility(VISIBLE);
        textView.setVisibility(GONE);
        if (quiz.getAnswerKey() != null) {
            // This check is exact and case-sensitive, unlike afterTextChanged: key "Paris" with
            // answer "paris" shows both lines.
            if (quiz.getAnswerKey().equals(quiz.getAnswer())) {
                correctView.setText("Correct answer:" + quiz.getAnswerKey());
            } else {
                correctView.setText("Correct answer:" + quiz.getAnswerKey() + ".\n" +
                        "Your answer:" + (quiz.getAnswer() != null ? quiz.getAnswer() : "No answer"));
            }
        } else {
            // Without a key only the user's answer is shown, or "No answer" when it is null.
            correctView.setText("Your answer:" + (quiz.getAnswer() != null ? quiz.getAnswer() : "No answer"));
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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The answer is stored on every edit, including an empty string, and the submit flag is
        // reset each time.
        quiz.setAnswer(textView.getText().toString());
        quiz.setSubmitFlag(false);
        // An empty answer or an empty or null key never fires the callback. With key "Paris": "pa"
        // waits, "pax" fires, "PARIS" fires.
        if (quiz.getAnswer() != null && quiz.getAnswer().length() != 0) {
            if (quiz.getAnswerKey() != null && quiz.getAnswerKey().length() != 0) {
                if (quiz.getAnswer().equalsIgnoreCase(quiz.getAnswerKey())) {
                    callbackHandler.callback();
                } else {
                    // Submit once the typed text can no longer become the answer key
                    if (!quiz.getAnswerKey().toLowerCase().startsWith(quiz.getAnswer().toLowerCase())) {
                        callbackHandler.callback();
                    }
                }
            }
        }
    }

    /**
     * Gives the edit field focus, then asks for the soft keyboard on it.
     */
    public void focusText() {
        textView.requestFocus();
        CommonDao.getInstance().showSoftKeyboard(textView);
    }
}
