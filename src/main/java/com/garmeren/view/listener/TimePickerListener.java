/*
 * Writes the time chosen in a TimePickerDialog into a TextView as zero-padded "HH : MM", keeps the
 * hour and minute, and can forward them to a second listener so its dialog shows the same time.
 * setDialog must be called before updateTime or onTimeSet, since both use the dialog.
 */
package com.garmeren.view.listener;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

public class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
	private TextView view = null;
	private TimePickerDialog dialog = null;
	private Integer hour = 0;
	private Integer minute = 0;
    private	TimePickerListener listener;

	public TimePickerListener(TextView v) {
		view = v;
	}

    public TimePickerListener(TextView v, TimePickerListener listener) {
        this.view = v;
        this.listener = listener;
    }

    public void setDialog(TimePickerDialog d){
		dialog = d;
	}
	
	public Integer getHour() {
		return hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	public Integer getMinute() {
		return minute;
	}

	public void setMinute(Integer minute) {
		this.minute = minute;
	}

	public void updateTime(Integer _hour, Integer _min){
		hour = _hour;
		minute = _min;
		dialog.updateTime(_hour, _min);
	}
	
	private String parseTimeNum(Integer num){
		// Pads single digits, so 9 becomes "09" and 12 stays "12"; num must not be null.
		return (num < 10)?"0" + num:num.toString();
	}
	
	@Override
	public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
		view.setText(parseTimeNum(hourOfDay) + " : " + parseTimeNum(minute));
		this.hour = hourOfDay;
		this.minute = minute;
		if(this.listener != null){
			// Forwarding calls the other listener's updateTime, which needs that listener's dialog
			// set as well.
			this.listener.updateTime(hour, this.minute);
		}
		dialog.dismiss();
	}
}
