/*
 * Month calendar built entirely from TextViews: a header row with year and month steps around a
 * title, then a grid of weekday names and day cells. shown always sits on day 1 of the month on
 * display, while the selected year, month (1 to 12) and day are kept apart so the highlight
 * follows the selection across months. Every change rebuilds the grid through render; tapping a
 * day selects it, re-renders and then tells the listener.
 */
package com.melvitra.doctor.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 月历：表头切换年/月，点击日期回调 年、月(1-12)、日
 */
public class CalendarView extends LinearLayout {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Java Calendar months run from 0, so conversions add or subtract one against the 1 to 12
     * selected month.
     */
    private final Calendar shown = Calendar.getInstance();
    private int selectedYear, selectedMonth, selectedDay;
    private final TextView title;
    private final LinearLayout grid;
    private OnDateSelectedListener listener;

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        // The outer arrows step 12 months (one year) and the inner ones a single month; weights
        // 1,1,3,1,1 give the title three shares of the width.
        header.addView(navigation("«", -12), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(navigation("‹", -1), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        title = cell("");
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
        header.addView(navigation("›", 1), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(navigation("»", 12), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        selectedYear = shown.get(Calendar.YEAR);
        // Converts the 0-based Calendar month to 1 to 12.
        selectedMonth = shown.get(Calendar.MONTH) + 1;
        selectedDay = shown.get(Calendar.DAY_OF_MONTH);
        // Set only after the day is read; day 1 makes DAY_OF_WEEK give the month's first weekday
        // and stops month steps from clamping a day such as 31 January to late February.
        shown.set(Calendar.DAY_OF_MONTH, 1);
        render();
    }

    /**
     * @param date yyyy-MM-dd
     */
    public void setDate(String date) {
        // Too few dash-separated parts or a non-numeric part throws instead of being ignored.
        String[] parts = date.split("-");
        selectedYear = Integer.parseInt(parts[0]);
        selectedMonth = Integer.parseInt(parts[1]);
        selectedDay = Integer.parseInt(parts[2]);
        // Calendar is lenient by default, so a month of 13 rolls over to January of the next year
        // while selectedMonth keeps 13.
        shown.set(selectedYear, selectedMonth - 1, 1);
        render();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    private TextView navigation(String text, int months) {
        TextView view = cell(text);
        view.setOnClickListener(v -> {
            // Calendar.add carries across years, so December plus one month gives January of the
            // next year.
            shown.add(Calendar.MONTH, months);
            render();
        });
        return view;
    }

    private TextView cell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        // Raw pixel padding, not scaled by density.
        view.setPadding(0, 16, 0, 16);
        return view;
    }

    private void render() {
        int year = shown.get(Calendar.YEAR);
        int month = shown.get(Calendar.MONTH) + 1;
        title.setText(year + "年" + month + "月");
        grid.removeAllViews();
        // Sunday gives 0 blank cells, matching the Sunday-first header.
        int offset = shown.get(Calendar.DAY_OF_WEEK) - 1;
        int days = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout row = null;
        // Starts at -7 for the weekday row, then runs until every day is placed and the last row
        // is full; with offset 3 and 30 days it stops at 35, giving the header row and five week
        // rows.
        for (int i = -7; i < offset + days || i % 7 != 0; i++) {
            // Starts a new row at -7 and at every seventh cell after it.
            if ((i + 7) % 7 == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            // Negative positions are weekday labels; cells before offset or after the last day
            // stay blank and unclickable.
            TextView view = cell(i < 0 ? WEEK[i + 7] : "");
            // Example with offset 3: position 3 is day 1 and position 32 is day 30.
            int day = i - offset + 1;
            if (i >= offset && day <= days) {
                view.setText(String.valueOf(day));
                // Highlights only when the displayed month and year match the selection, so the
                // mark disappears on other months.
                if (year == selectedYear && month == selectedMonth && day == selectedDay) {
                    view.setBackgroundColor(0xFF3F88F7);
                    view.setTextColor(Color.WHITE);
                }
                view.setOnClickListener(v -> {
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = day;
                    // Re-renders before calling the listener so the new highlight is in place
                    // first.
                    render();
                    if (listener != null) {
                        listener.onDateSelected(year, month, day);
                    }
                });
            }
            // Equal weights split each row into seven equal columns.
            row.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
