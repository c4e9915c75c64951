/*
 * Builds and reads back the editable form of a multiple-choice question, where each option is a
 * row holding a check box and a text field, and the checked rows become the answer key. init lays
 * out a blank form from a template and shows "#"-prefixed options as photos, while fill lays out
 * rows already holding the option text and checks the boxes named in the template's key. getQuiz
 * then walks the same rows by index to build a new Quiz, so init or fill must run first on the
 * same template. The three lists only grow, and index i always means the i-th row added.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.model.Quiz;
import com.garmeren.view.component.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class SelectQuestionView extends QuestionView {

    /**
     * Matches editList index for index; photoList holds only the "#"-option photos, so its indexes
     * don't line up with the other two lists.
     */
    List<CheckBox> boxList = new ArrayList<CheckBox>();
    List<EditText> editList = new ArrayList<EditText>();
    List<PhotoView> photoList = new ArrayList<PhotoView>();

    public SelectQuestionView(Context context) {
        super(context);
    }

    public SelectQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Quiz q) {
        template = q;
        if (template.getOptions().length > 0) {
            // Stays true only when every option is at most one character long; such options become
            // fixed, disabled labels instead of editable fields. For options {"A","B","C"} it
            // stays true, but a single option "Yes" turns it false for all rows.
            boolean showOptionFlag = true;
            for (String opt : template.getOptions()) {
                if (opt.length() > 1) {
                    showOptionFlag = false;
                    break;
                }
            }
            for (int i = 0; i < template.getOptions().length; i++) {
                LinearLayout itemView = new LinearLayout(getContext());
                addView(itemView);
                LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(itemLayout);
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                CheckBox box = new CheckBox(getContext());
                boxList.add(box);
                itemView.addView(box);
                EditText edit = new EditText(getContext());
                editList.add(edit);
                itemView.addView(edit);
                if (showOptionFlag) {
                    edit.setText(template.getOptions()[i]);
                    edit.setEnabled(false);
                } else {
                    // A "#" option hides its text field and shows a photo instead, square at a
                    // third of the device width, looked up by the whole option string.
                    if (template.getOptions()[i].startsWith("#")) {
                        edit.setVisibility(GONE);
                        PhotoView photoView = new PhotoView(getContext());
                        photoList.add(photoView);
                        photoView.setPhotoUrl(DataCache.getPhotoUrlByTitle(template.getOptions()[i]));
                        itemView.addView(photoView);
                        photoView.setLayoutParams(new LinearLayout.LayoutParams(CommonDao.getInstance().getDevice_width() / 3, CommonDao.getInstance().getDevice_width() / 3));
                        photoView.load();
                    } else {
                        edit.setHint("Type the option");
                    }
                }
                // Set for every row, including rows whose field is hidden.
                edit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public void fill(Quiz q) {
        template = q;
        if (template.getOptions().length > 0) {
            for (int i = 0; i < template.getOptions().length; i++) {
                LinearLayout itemView = new LinearLayout(getContext());
                addView(itemView);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                CheckBox box = new CheckBox(getContext());
                boxList.add(box);
                itemView.addView(box);
                EditText edit = new EditText(getContext());
                editList.add(edit);
                itemView.addView(edit);
                edit.setText(template.getOptions()[i]);
                edit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // The key is matched as whole ";"-separated indexes, so index 1 does not match
                // a key holding "10" or "11".
                if ((";" + template.getAnswerKey() + ";").contains(";" + i + ";")) {
                    box.setChecked(true);
                }
            }
        }
    }

    /**
     * Only the photo views hold anything to release; check boxes and text fields need nothing
     * here.
     */
    @Override
    public void recycle() {
        if (photoList != null) {
            for (PhotoView v : photoList) {
                v.recycle();
            }
        }
    }

    @Override
    public Quiz getQuiz() {
        // The selection keeps one slot per option, joined by ";", and the key lists checked
        // indexes joined by ";". For options "a", "b", "c" with boxes 0 and 2 checked, the
        // selection is "a;b;c" and the key is "0;2".
        Quiz q = new Quiz();
        String select = "";
        String key = "";
        for (int i = 0; i < template.getOptions().length; i++) {
            if (i > 0) {
                select += ";";
            }
            CheckBox box = boxList.get(i);
            if (box.isChecked()) {
                if (key.length() > 0) {
                    key += ";";
                }
                key += i;
            }

            // A photo row's hidden field still adds its text, so the selection keeps one slot per
            // option.
            EditText edit = editList.get(i);
            select += edit.getText().toString();
        }
        q.setSelection(select);
        q.setAnswerKey(key);
        return q;
    }
}
