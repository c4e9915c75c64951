/*
 * Shows a single-choice question as a group of option rows and records the tapped option's index
 * as the quiz answer. init picks a layout through checkOption, then builds one row per option,
 * each with a radio button whose id equals its index, plus either a photo for a "#" option or an
 * HTML-rendered label. Every tap, whether on a radio or on a label or photo tagged with the same
 * index, goes through onClick, which checks that row alone, stores the index as a string and
 * notifies callbackHandler. The answer "-1" set by triggerTimeout and the flag set by setReadOnly
 * both make later taps do nothing.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.component.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class SingleAnswerView extends AnswerView implements View.OnClickListener {

    private RadioGroup optionGroup;
    private List<RadioButton> radioList = new ArrayList<RadioButton>();
    private List<PhotoView> photoList = new ArrayList<PhotoView>();
    private List<TextView> textList = new ArrayList<>();
    /**
     * True for the compact layout: options sit side by side with hidden radios and grey borders,
     * so the label or photo is what gets tapped.
     */
    private boolean showRadioFlag = false;

    public SingleAnswerView(Context context) {
        super(context);
    }

    public SingleAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        showRadioFlag = checkOption();

        optionGroup = (RadioGroup) findViewById(R.id.optionGroup);
        if (showRadioFlag) {
            optionGroup.setOrientation(LinearLayout.HORIZONTAL);
            optionGroup.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            optionGroup.setOrientation(LinearLayout.VERTICAL);
        }


        int i = 0;
        for (String option : quiz.getOptions()) {
            option = option.trim();
            LinearLayout itemView = new LinearLayout(getContext());
            optionGroup.addView(itemView);
            // addView has already given the row the group's default layout params, so this cast
            // reads them and the margin and weight set below change them in place.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
            layoutParams.setMargins(2, 0, 2, 0);
            RadioButton btn = new RadioButton(getContext());
            itemView.addView(btn);

            if (showRadioFlag) {
                btn.setVisibility(GONE);
                itemView.setBackgroundResource(R.drawable.border_grey);
            } else {
                itemView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                btn.setVisibility(VISIBLE);
            }
            // A timed-out quiz (answer "-1") builds its radios disabled.
            if (!"-1".equals(quiz.getAnswer())) {
                btn.setEnabled(true);
            } else {
                btn.setEnabled(false);
            }
            radioList.add(btn);
            btn.setOnClickListener(this);
            // The id doubles as the option index; onClick matches taps against it.
            btn.setId(i);

            // The head label is added hidden, so for a "#" option the photo is the tap target.
            if (option.startsWith("#")) {
                TextView headView = new TextView(getContext());
                headView.setText(ANSWER_HEADS[i]);
                headView.setTextColor(CodeUtils.convertColor("ff000000"));
                headView.setTag(i);
                headView.setOnClickListener(this);
                itemView.addView(headView);
                headView.setVisibility(GONE);

                itemView.setPadding(2, 2, 2, 2);
                PhotoView photoView = new PhotoView(getContext());
                photoList.add(photoView);
                photoView.setPhotoUrl(DataCache.getPhotoUrlByTitle(option));
                photoView.setTag(i);
                photoView.setOnClickListener(this);
                itemView.addView(photoView);
                photoView.setLayoutParams(new LinearLayout.LayoutParams(CommonDao.getInstance().getDevice_width() / 3, CommonDao.getInstance().getDevice_width() / 3));
            } else {
                // Only text options get weight 1, so in the horizontal layout they share the width
                // equally.
                layoutParams.weight = 1;
                TextView optionView = new TextView(getContext());
                optionView.setText(CodeUtils.fromHtml(option));
                optionView.setTextColor(CodeUtils.convertColor("ff000000"));
                optionView.setTag(i);
                optionView.setGravity(Gravity.CENTER);
                optionView.setOnClickListener(this);
                itemView.addView(optionView);
                itemView.setPadding(2, 10, 2, 10);
                LinearLayout.LayoutParams lapa = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                optionView.setLayoutParams(lapa);
                optionView.setPadding(0, 20, 0, 20);
                textList.add(optionView);
            }

            // The stored answer is the option index as a string, so "2" checks the third radio;
            // null or "-1" checks none.
            if (("" + i).equals(quiz.getAnswer())) {
                btn.setChecked(true);
            } else {
                btn.setChecked(false);
            }
            i++;
        }
    }

    /**
     * Returns true for exactly two options of any length, or when no option is longer than one
     * character. For example, {"Yes","No"} and {"A","B","C","D"} give true, and
     * {"Red","Green","Blue"} gives false.
     */
    private boolean checkOption() {
        if (quiz.getOptions().length == 2) {
            return true;
        }
        for (String option : quiz.getOptions()) {
            if (option.length() > 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setReadOnly() {
        readOnlyFlag = true;
        // An unanswered quiz (null or empty answer) picks no option. Green is set last, so the
        // correct option wins over the orange user pick when they are the same.
        int answerKeyIndex = Integer.parseInt(quiz.getAnswerKey());
        int answerIndex = quiz.getAnswer() == null || quiz.getAnswer().length() == 0 ? -1 : Integer.parseInt(quiz.getAnswer());
        // Every row is reset to grey first. With key "2" and answer "0", row 0 turns orange, row 2
        // turns green and the rest stay grey; a timed-out answer "-1" gives index -1 and marks no
        // orange row.
        for (int i = 0; i < radioList.size(); i++) {
            RadioButton radio = radioList.get(i);
            radio.setEnabled(false);
            View v = (View) radio.getParent();
            v.setBackgroundResource(R.drawable.border_grey);
            if (i == answerIndex) {
                v.setBackgroundResource(R.drawable.border_orange);
            }
            if (i == answerKeyIndex) {
                v.setBackgroundResource(R.drawable.border_green);
            }
        }
    }

    @Override
    public void load() {
        for (PhotoView photoView : photoList) {
            photoView.load();
        }
    }

    @Override
    public void recycle() {
        for (PhotoView photoView : photoList) {
            photoView.recycle();
        }
    }

    @Override
    public void triggerSubmit() {
        // Submitting does nothing, because a tap already records the answer and fires the
        // callback.
        return;
    }

    @Override
    public void triggerTimeout() {
        // Only an unanswered quiz is marked "-1" and an existing pick is kept; the callback fires
        // either way.
        if (quiz.getAnswer() == null || quiz.getAnswer().length() == 0) {
            quiz.setAnswer("-1");
        }
        callbackHandler.callback();
    }

    @Override
    public void onClick(View view) {
        if (readOnlyFlag) {
            return;
        }
        if ("-1".equals(quiz.getAnswer())) {
            return;
        }
        // i counts positions in radioList, which equal the radio ids set in init, so the stored
        // answer is the tapped option's index.
        int i = 0;

        if (view instanceof RadioButton) {
            for (RadioButton radio : radioList) {
                if (radio.getId() == view.getId()) {
                    radio.setChecked(true);
                    quiz.setAnswer("" + i);
                    quiz.setSubmitFlag(false);
                } else {
                    radio.setChecked(false);
                }
                i++;
            }
        } else {
            // Labels and photos carry their index as a tag. Only this branch recolours rows,
            // turning the tapped row orange and the rest grey; the radio branch above leaves
            // backgrounds unchanged.
            int index = Integer.parseInt(view.getTag().toString());
            for (RadioButton radio : radioList) {
                View parent = (View) radio.getParent();
                if (radio.getId() == index) {
                    radio.setChecked(true);
                    quiz.setAnswer("" + i);
                    quiz.setSubmitFlag(false);
                    parent.setBackgroundResource(R.drawable.border_orange);
                } else {
                    radio.setChecked(false);
                    parent.setBackgroundResource(R.drawable.border_grey);
                }
                i++;
            }
        }
        // Fires on every accepted tap, even a repeat tap on the option already chosen.
        callbackHandler.callback();
    }
}
