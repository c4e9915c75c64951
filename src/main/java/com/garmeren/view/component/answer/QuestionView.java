package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garmeren.model.Quiz;

/**
 * Editor for the answer part of a quiz being written, inflated from a question_* layout. A new
 * quiz calls init with a template quiz (null when there is none); an edited quiz calls fill with
 * the quiz. getQuiz returns a new Quiz holding only what this view edits (answer key and, where
 * the view has them, the options), which the form copies into the quiz it saves. recycle frees
 * what the view loaded, when the form closes.
 */
public abstract class QuestionView extends LinearLayout {
    protected Quiz template;

    public QuestionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keepOrVertical(attrs);
    }

    public QuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        keepOrVertical(attrs);
    }

    /**
     * Rows are stacked: vertical unless the layout asks for an orientation.
     */
    private void keepOrVertical(AttributeSet attrs) {
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
    }

    public abstract void init(Quiz q);

    public abstract void fill(Quiz q);

    public abstract void recycle();

    public abstract Quiz getQuiz();
}
