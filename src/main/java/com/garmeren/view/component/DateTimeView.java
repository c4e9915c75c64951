/*
 * A text field that holds a point in time, shown either as date and time or as time of day, and
 * set through picker dialogs instead of typing. Releasing a touch on the field opens a dialog for
 * the current type, preset from the stored millisecond value. Confirming formats the picked values
 * into text, parses that text back into the stored value and notifies the optional outside
 * listener. A text watcher shows a clear icon at the right whenever the text is non-empty, and a
 * release over that area empties both the text and the stored value.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.utils.DateUtils;

public class DateTimeView extends EditText {
    public static final int TYPE_DATETIME = 0;
    public static final int TYPE_TIME = 1;
    /**
     * Clear icon drawn at the right edge while the field has text.
     */
    private Drawable mIconSearchClear;
    private LayoutInflater mInflater;
    private int type = TYPE_DATETIME;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Stored time in milliseconds; null when unset or cleared. setTime derives the text from it,
     * while a picker confirm derives it from the text.
     */
    private Long time;
    /**
     * Called with this view after each confirmed picker choice, but not when the field is cleared.
     */
    private View.OnClickListener outListener;

    private AlertDialog.Builder alert;

    public DateTimeView(Context context) {
        super(context);
        init();
    }

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public View.OnClickListener getOutListener() {
        return outListener;
    }

    public void setOutListener(View.OnClickListener outListener) {
        this.outListener = outListener;
    }

    /**
     * Called from every constructor. The watcher and touch listener set here provide the clear
     * icon and the picker behaviour.
     */
    public void init(){
        mInflater = LayoutInflater.from(getContext());
        mIconSearchClear = getResources().getDrawable(R.drawable.search_clear);
        addTextChangedListener(tbxSearch_TextChanged);
        setOnTouchListener(txtSearch_OnTouch);
    }

    public int getType() {
        return type;
    }

    /**
     * Reformats the stored time in the new type's pattern; nothing changes while time is unset.
     */
    public void setType(int type) {
        this.type = type;
        setTime(time);
    }

    /**
     * Null or non-positive values are ignored, so the previous time and text remain. The text
     * pattern follows type, with HH:mm used for time of day.
     */
    public void setTime(Long t){
        if(t != null && t > 0) {
            time = t;
            String txt = null;
            if (type == TYPE_DATETIME) {
                txt = DateUtils.parseDateString(time, "yyyy-MM-dd HH:mm");
            } else if (type == TYPE_TIME) {
                txt = DateUtils.parseDateString(time, "HH:mm");
            }
            super.setText(txt);
        }
    }

    public Long getTime() {
        return time;
    }

    /**
     * Builds a fresh dialog on each call, so the picker fields always point at the dialog
     * currently open.
     */
    public void onClick(){
        switch (type){
            case TYPE_DATETIME:
                alert = new AlertDialog.Builder(getContext());
                View view = mInflater.inflate(R.layout.date_time, null);
                alert.setView(view);
                datePicker = (DatePicker)view.findViewById(R.id.datepickerView);
                timePicker = (TimePicker)view.findViewById(R.id.timepickerView);
                timePicker.setIs24HourView(true);
                alert.setPositiveButton(ApplicationContext.getResString(R.string.CONFIRM), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String timeStr = "";
                        String month = "";
                        String date = "";
                        // DatePicker months are zero-based, so an index below 9 means months one
                        // to nine and needs a leading zero: index 2 becomes "03". Days below 10
                        // are padded the same way.
                        if(datePicker.getMonth() < 9){
                            month = "0";
                        }
                        month = month + (datePicker.getMonth() + 1);

                        if(datePicker.getDayOfMonth() < 10){
                            date = "0";
                        }
                        date = date + datePicker.getDayOfMonth();

                        // Hours and minutes get the same padding, e.g. hour 7 becomes "07". The
                        // result follows the yyyy-MM-dd HH:mm pattern used to parse it back just
                        // below.
                        timeStr = timeStr+ datePicker.getYear() + "-" + month + "-" + date + " " + (timePicker.getCurrentHour() > 9 ? timePicker.getCurrentHour() :"0"+timePicker.getCurrentHour())
                                +":"+(timePicker.getCurrentMinute() > 9 ? timePicker.getCurrentMinute() :"0"+timePicker.getCurrentMinute());

                        time = DateUtils.getLongFromDate(timeStr,"yyyy-MM-dd HH:mm");
                        // This setText passes through the text watcher, so the clear icon appears.
                        setText(timeStr);
                        dialog.cancel();
                        if(outListener != null) {
                            outListener.onClick(DateTimeView.this);
                        }
                    }
                });
                alert.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Presets the pickers by formatting the stored time with dashes between all fields
                // and splitting it into year, month, day, hour and minute. The month is then
                // turned back to zero-based.
                if(time != null){
                    String[] strs = DateUtils.parseDateString(time, "yyyy-MM-dd-HH-mm").split("-");
                    datePicker.updateDate(Integer.parseInt(strs[0]),Integer.parseInt(strs[1])-1,Integer.parseInt(strs[2]));
                    timePicker.setCurrentHour(Integer.parseInt(strs[3]));
                    timePicker.setCurrentMinute(Integer.parseInt(strs[4]));
                }
                alert.show();
                break;
            case TYPE_TIME:
                alert = new AlertDialog.Builder(getContext());

                // The time-only dialog uses a TimePicker built in code instead of the date_time
                // layout.
                timePicker = new TimePicker(getContext());
                timePicker.setIs24HourView(true);
                alert.setView(timePicker);
                alert.setPositiveButton(ApplicationContext.getResString(R.string.CONFIRM), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String timeStr = (timePicker.getCurrentHour() > 9 ? timePicker.getCurrentHour().toString() :"0"+timePicker.getCurrentHour())
                                +":"+(timePicker.getCurrentMinute() > 9 ? timePicker.getCurrentMinute().toString() :"0"+timePicker.getCurrentMinute());
                        // Parsed from an "HH:mm" string only. A non-positive result is moved one
                        // day on so the value stays positive and setTime accepts it.
                        time = DateUtils.getLongFromDate(timeStr,"HH:mm");
                        if (time != null && time <= 0) {
                            time = time + android.text.format.DateUtils.DAY_IN_MILLIS;
                        }
                        setText(timeStr);

                        dialog.cancel();
                        if(outListener != null) {
                            outListener.onClick(DateTimeView.this);
                        }
                    }
                });
                alert.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Presets hour and minute from the stored time formatted as HH-mm.
                if(time != null){
                    String[] strs = DateUtils.parseDateString(time, "HH-mm").split("-");
                    timePicker.setCurrentHour(Integer.parseInt(strs[0]));
                    timePicker.setCurrentMinute(Integer.parseInt(strs[1]));
                }
                alert.show();
                break;
        }
    }

    /**
     * Shows the clear icon when the text becomes non-empty and removes it when the text becomes
     * empty.
     */
    private TextWatcher tbxSearch_TextChanged = new TextWatcher() {

        // True while the icon is hidden, so the drawable changes only on a switch between empty
        // and non-empty, not on every edit.
        private boolean isnull =true;

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                if(!isnull) {
                    DateTimeView.this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    isnull=true;
                }
            }
            else {
                if(isnull){
                    DateTimeView.this.setCompoundDrawablesWithIntrinsicBounds(null, null,mIconSearchClear, null);
                    isnull = false;
                }
            }

        }
    };

    private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger-up action is handled; other actions fall through and return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    int curX = (int) event.getX();
                    // A release within 50 pixels of the right edge while text is present counts as
                    // a tap on the clear icon. The text and stored time are emptied and the event
                    // is consumed, so no picker opens.
                    if (curX > v.getWidth() - 50 && !TextUtils.isEmpty(DateTimeView.this.getText())) {
                        DateTimeView.this.setText("");
                        time = null;
                        int cacheInputType = DateTimeView.this.getInputType();// backup the input type
                        DateTimeView.this.setInputType(InputType.TYPE_NULL); // disable soft input
                        DateTimeView.this.onTouchEvent(event);               // call native handler
                        DateTimeView.this.setInputType(cacheInputType);      // restore input type
                        return true;
                    }
                    // Any other release opens the picker. Returning false still lets the EditText
                    // handle the touch itself.
                    DateTimeView.this.onClick();
                    break;
            }

            return false;
        }
    };
}
