/*
 * Presents a fill-in puzzle: the ";"-separated answer key becomes a row of blank slots above a
 * grid of buttons that mixes the key's characters with filler characters. Tapping a button writes
 * its character into every slot tagged with it and hides the button; tapping a slot clears it and
 * shows its button again. After either tap, setAnswer joins the slots with ";" into the quiz
 * answer and notifies callbackHandler only when that matches the key. setReadOnly swaps the puzzle
 * for a line of text comparing the key with the given answer.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.utils.CodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StuffAnswerView extends AnswerView {

    private TextView correctView;

    //the correct answer located area
    private LinearLayout stuffView;
    private List<EditText> stuffViewList = new ArrayList<EditText>();

    //the option area
    private LinearLayout buttonArea;
    private List<Button> buttonList = new ArrayList<Button>();

    public StuffAnswerView(Context context) {
        super(context);
    }

    public StuffAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StuffAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        correctView = (TextView) findViewById(R.id.correctView);
        stuffView = (LinearLayout) findViewById(R.id.stuffContainer);
        buttonArea = (LinearLayout) findViewById(R.id.buttonArea);

        // Each key piece gets one slot tagged with that piece, so slots and buttons pair up by
        // equal tag text. For example, key "c;a;t" makes three slots tagged "c", "a" and "t".
        String[] keys = quiz.getAnswerKey().split(";");
        List<String> keyList = new ArrayList<String>();
        boolean isChinese = false;
        OnClickListener stuffListener = new OnClickListener() {
            // Clears the slot and shows again each button whose tag equals the slot's. A repeated
            // key piece shares one button, so clearing one of its slots brings that button back
            // while other slots may still hold the character.
            @Override
            public void onClick(View view) {
                ((EditText) view).setText("");
                for (Button tView : buttonList) {
                    if (view.getTag().equals(tView.getTag())) {
                        tView.setVisibility(VISIBLE);
                    }
                }
                setAnswer();
            }
        };
        for (int i = 0; i < keys.length; i++) {
            EditText keyView = new EditText(getContext());
            keyView.setGravity(Gravity.CENTER);
            stuffView.addView(keyView);
            stuffViewList.add(keyView);
            keyView.setLayoutParams(new LinearLayout.LayoutParams(CodeUtils.dip2px(40), CodeUtils.dip2px(40)));
            keyView.setTag(keys[i]);
            if (!keyList.contains(keys[i])) {
                keyList.add(keys[i]);
            }
            // A slot starts filled when its key piece appears anywhere in the stored answer
            // string, not only at the same position.
            if (quiz.getAnswer() != null && quiz.getAnswer().contains(keys[i])) {
                keyView.setText(keys[i]);
            }

            if (!isChinese && keys[i].matches("[\\u4E00-\\u9FA5]+")) {
                isChinese = true;
            }
            // Not focusable, so the slot can't be typed into and only reacts to clicks.
            keyView.setFocusable(false);
            keyView.setOnClickListener(stuffListener);
        }
        String temps = "";
        if (isChinese) {
            // take 30 consecutive characters from a random position as filler options
            int index = new Double(Math.random() * 469).intValue();
            temps = "的一是不了在人有我他这个们中来上大为和国地到以说时要就出会可也你对生能而子那得于着下自之年过发后作里用道行所然家种事成方多经么去法学如都同现当没动面起看定天分还进好小部其些主样理心她本前开但因只从想实日军者意无力它与长把机十民第公此已工使情明性知全三又关点正业外将两高间由问很最重并物手应战向头文体政美相见被利什二等产或新己制身果加西斯月话合回特代内信表化老给世位次度门任常先海通教儿原东声提立及比员解水名真论处走义各入几口认条平系气题活尔更别打女变四神总何电数安少报才结反受目太量再感建务做接必场件计管期市直德资命山金指克许统区保至队形社便空决治展马科司五基眼书非则听白却界达光放强即像难且权思王象完设式色路记南品住告类求据程北边死张该交规万取拉格望觉术领共确传师观清今切院让识候带导争运笑飞风步改收根干造言联持组每济车亲极林服快办议往元英士证近失转夫令准布始怎呢存未远叫台单影具罗字爱击流备兵连调深商算质团集百需价花党华城石级整府离况亚请技际约示复病息究线似官火断精满支视消越器容照须九增研写称企八功吗包片史委乎查轻易早曾除农找装广显吧阿李标谈吃图念六引历首医局突专费号尽另周较注语仅考落青随选列"
                    .substring(index, index + 30);
        } else {
            temps = "abcdefghijklmnopqrstuvwxyz";
        }
        char[] chars = temps.toCharArray();
        // Filler skips characters already in the list and stops once it reaches 24 entries. For
        // key "c;a;t", the alphabet adds b, d to s and u to x, so the buttons are the 24 letters a
        // to x.
        for (char c : chars) {
            String cc = Character.toString(c);
            if (!keyList.contains(cc)) {
                keyList.add(cc);
            }
            if (keyList.size() == 24) {
                break;
            }
        }
        OnClickListener btnListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                for (EditText tView : stuffViewList) {
                    // Fills every slot with this tag, so one tap covers a repeated key piece.
                    if (view.getTag().equals(tView.getTag())) {
                        tView.setText(view.getTag().toString());
                        view.setVisibility(INVISIBLE);
                    }
                }
                setAnswer();
            }
        };
        // Natural String order places the key characters among the filler.
        Collections.sort(keyList);
        for (int i = 0; i < keyList.size(); i++) {
            // Buttons go six per row into buttonArea's existing child rows: indexes 0–5 go into
            // row 0 and 6–11 into row 1, so 24 buttons need four child rows.
            Button btn = new Button(getContext());
            btn.setText(keyList.get(i));
            ((LinearLayout) buttonArea.getChildAt(i / 6)).addView(btn);
            buttonList.add(btn);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layout.weight = 1;
            btn.setLayoutParams(layout);
            btn.setTag(keyList.get(i));
            btn.setTextSize(14);
            btn.setTypeface(Typeface.DEFAULT_BOLD);
            btn.setOnClickListener(btnListener);
            // A button whose text already appears in the stored answer starts hidden, matching the
            // pre-filled slots.
            if (quiz.getAnswer() != null && quiz.getAnswer().contains(keyList.get(i))) {
                btn.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * An empty slot still adds its separator, so slots "c", "", "t" give "c;;t". The callback
     * fires only on a case-insensitive match with the key.
     */
    public void setAnswer() {
        String answer = "";
        int i = 0;

        for (EditText edit : stuffViewList) {
            if (i > 0) {
                answer += ";";
            }
            answer += edit.getText().toString();
            i++;
        }

        quiz.setAnswer(answer);
        quiz.setSubmitFlag(false);
        if (quiz.getAnswer().equalsIgnoreCase(quiz.getAnswerKey())) {
            callbackHandler.callback();
        }
    }

    @Override
    public void setReadOnly() {
        readOnlyFlag = true;
        correctView.setVisibility(VISIBLE);
        stuffView.setVisibility(GONE);
        buttonArea.setVisibility(GONE);
        // This comparison is case-sensitive, unlike the one in setAnswer. Both texts drop ";" for
        // display, so key "c;a;t" shows as "cat".
        if (quiz.getAnswerKey().equals(quiz.getAnswer())) {
            correctView.setText("Correct answer:" + quiz.getAnswerKey().replace(";", ""));
        } else {
            correctView.setText("Correct answer:" + quiz.getAnswerKey().replace(";", "") + ".\n"
                    + "Your answer:" + (quiz.getAnswer() == null ? "No answer" : quiz.getAnswer().replace(";", "")));
        }
    }

    /**
     * The view holds no photos, so there is nothing to load or release.
     */
    @Override
    public void load() {
    }

    @Override
    public void recycle() {

    }

    @Override
    public void triggerSubmit() {

    }

    /**
     * A timeout leaves the answer unchanged and fires no callback here.
     */
    @Override
    public void triggerTimeout() {

    }

}
