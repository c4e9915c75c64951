/*
 * Editor for the answer key of a text quiz, holding the quiz it edits as the template. fill shows
 * the template's key and, for type 7, removes every ';' from it. getQuiz returns a new Quiz
 * carrying only the key, and for type 7 puts ';' back between characters, so "c;a;t" shows as
 * "cat" and is returned as "c;a;t". getQuiz needs init or fill to have set the template first.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garmeren.R;
import com.garmeren.model.Quiz;

public class TextQuestionView extends QuestionView {
    private EditText answerKeyView;

    public TextQuestionView(Context context) {
        super(context);
    }

    public TextQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Quiz q) {
        // Unlike fill, this binds the field without putting the key into it.
        this.template = q;
        answerKeyView = (EditText) findViewById(R.id.answerKeyView);
    }

    @Override
    public void fill(Quiz quiz) {
        this.template = quiz;
        answerKeyView = (EditText) findViewById(R.id.answerKeyView);
        answerKeyView.setText(template.getType().byteValue() == 7 ? template.getAnswerKey().replace(";", "") : template.getAnswerKey());
    }

    @Override
    public void recycle() {

    }

    @Override
    public Quiz getQuiz() {
        Quiz quiz = new Quiz();

        // Only the answer key is set on the returned quiz; other template fields are not copied.
        // Empty text gives an empty key.
        if (template.getType().intValue() == 7) {
            // Store each character of the key separated by ';'
            char[] keys = answerKeyView.getText().toString().toCharArray();
            String answerKey = "";
            for (int i = 0; i < keys.length; i++) {
                if (i > 0) answerKey = answerKey + ";";
                answerKey = answerKey + keys[i];
            }
            quiz.setAnswerKey(answerKey);
        } else {
            quiz.setAnswerKey(answerKeyView.getText().toString());
        }
        return quiz;
    }
}
