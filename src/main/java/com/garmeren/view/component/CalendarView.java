package com.garmeren.view.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.DateItem;
import com.garmeren.view.listener.ItemFilterListener;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Month grid (weeks from Sunday) with buttons for the previous and the next month. The days given
 * to setDates ("yyyy-MM-dd") are marked, and tapping a marked day reports it to the
 * OnDateClickListener. trigger(), and every change of month, hands the items created in the shown
 * month (by the "yyyy-MM" start of their create date) to the ItemFilterListener as
 * ACTION_CALENDAR.
 */
public class CalendarView extends LinearLayout implements View.OnClickListener {

    public interface OnDateClickListener {
        void onClick(String date);
    }

    private static final int ROWS = 6;

    private TextView prevView;
    private TextView nextView;
    private TextView titleView;
    private TextView[] dayViews = new TextView[ROWS * 7];
    /** The first day of the shown month. */
    private Calendar month;
    private Set<String> dates = new HashSet<String>();
    private List<? extends DateItem> items;
    private OnDateClickListener onDateClickListener;
    private ItemFilterListener itemFilterListener;

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int cellHeight = (int) (40 * getResources().getDisplayMetrics().density);

        LinearLayout titleBar = new LinearLayout(getContext());
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(getResources().getColor(R.color.app_bar));
        prevView = newCell("<", cellHeight);
        prevView.setTextColor(getResources().getColor(R.color.white));
        prevView.setOnClickListener(this);
        titleView = newCell("", cellHeight);
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        nextView = newCell(">", cellHeight);
        nextView.setTextColor(getResources().getColor(R.color.white));
        nextView.setOnClickListener(this);
        titleBar.addView(prevView, new LayoutParams(0, cellHeight, 1));
        titleBar.addView(titleView, new LayoutParams(0, cellHeight, 5));
        titleBar.addView(nextView, new LayoutParams(0, cellHeight, 1));
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekBar = new LinearLayout(getContext());
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView label = newCell(weekdays[i], cellHeight);
            label.setTextColor(getResources().getColor(R.color.gray));
            weekBar.addView(label, new LayoutParams(0, cellHeight, 1));
        }
        addView(weekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int row = 0; row < ROWS; row++) {
            LinearLayout week = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++) {
                TextView day = newCell("", cellHeight);
                day.setOnClickListener(this);
                dayViews[row * 7 + i] = day;
                week.addView(day, new LayoutParams(0, cellHeight, 1));
            }
            addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        render();
    }

    private TextView newCell(String text, int height) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        cell.setHeight(height);
        return cell;
    }

    public void setOnDateClickListener(OnDateClickListener onDateClickListener) {
        this.onDateClickListener = onDateClickListener;
    }

    public void setItemFilterListener(ItemFilterListener itemFilterListener) {
        this.itemFilterListener = itemFilterListener;
    }

    /**
     * Marks the dates ("yyyy-MM-dd") and keeps the items for the month filter. It filters nothing
     * by itself: trigger() does.
     */
    public void setDates(Set<String> dates, List<? extends DateItem> items) {
        this.dates = dates != null ? dates : new HashSet<String>();
        this.items = items;
        render();
    }

    /**
     * Hands the items created in the shown month to the ItemFilterListener (null when no items
     * were set).
     */
    public void trigger() {
        if (itemFilterListener != null) {
            if (items == null) {
                itemFilterListener.onFilter(ItemFilterListener.ACTION_CALENDAR, null);
            } else {
                String monthKey = new SimpleDateFormat("yyyy-MM").format(month.getTime());
                List<DateItem> monthItems = new ArrayList<DateItem>();
                for (DateItem item : items) {
                    if (item.getCreateDate() != null && item.getCreateDate().startsWith(monthKey)) {
                        monthItems.add(item);
                    }
                }
                itemFilterListener.onFilter(ItemFilterListener.ACTION_CALENDAR, monthItems);
            }
        }
    }

    private void render() {
        titleView.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        int blank = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int year = month.get(Calendar.YEAR);
        int monthNo = month.get(Calendar.MONTH) + 1;
        for (int i = 0; i < dayViews.length; i++) {
            TextView cell = dayViews[i];
            int day = i - blank + 1;
            if (day < 1 || day > days) {
                cell.setText("");
                cell.setTag(null);
                cell.setBackgroundColor(getResources().getColor(R.color.nocolor));
                continue;
            }
            String date = String.format("%04d-%02d-%02d", year, monthNo, day);
            cell.setText(String.valueOf(day));
            cell.setTag(date);
            if (dates.contains(date)) {
                cell.setBackgroundColor(getResources().getColor(R.color.littleblue));
                cell.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                cell.setBackgroundColor(getResources().getColor(R.color.nocolor));
                cell.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == prevView || view == nextView) {
            month.add(Calendar.MONTH, view == prevView ? -1 : 1);
            render();
            trigger();
        } else {
            String date = (String) view.getTag();
            if (date != null && dates.contains(date) && onDateClickListener != null) {
                onDateClickListener.onClick(date);
            }
        }
    }
}
