/*
 * Shows a full-screen dialog holding a calendar that starts at a dash-separated year-month-day
 * string, keeps the last date the calendar reports, and passes it to the listener when the confirm
 * view is tapped, or reports a cancel. setOnListener must be called before either tap, because
 * onClick uses the listener directly.
 */
package com.melvitra.doctor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvitra.doctor.R;

/**
 * Description：  选择日期对话框
 */
public class DatePickDialog extends Dialog implements View.OnClickListener {
    String date;
    int mYear;
    int mMonth;
    int mDay;
    private ClickListener clickListener;

    public DatePickDialog(Context context, int themeResId, String date) {
        super(context, themeResId);
        // The string is kept until onCreate, where it sets both the calendar and the initial year,
        // month and day fields.
        this.date = date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.CENTER); //此处可以设置dialog显示的位置
        window.setAttributes(attributes);
        window.setContentView(R.layout.datepick_view);
        CalendarView calendarview = findViewById(R.id.calendarview);
        TextView calendarview_cancle = findViewById(R.id.calendarview_cancle);
        TextView calendarview_sure = findViewById(R.id.calendarview_sure);
        calendarview_cancle.setOnClickListener(this);
        calendarview_sure.setOnClickListener(this);
        calendarview.setDate(date);
        // The string needs at least three numeric parts split by '-', so "2020-5-3" gives mYear
        // 2020, mMonth 5 and mDay 3, while a shorter or non-numeric string throws here.
        String[] dates = date.split("-");
        mYear = Integer.valueOf(dates[0]);
        mMonth = Integer.valueOf(dates[1]);
        mDay = Integer.valueOf(dates[2]);
        // Each selection overwrites the three fields, so confirm reports the latest pick, or the
        // initial date if nothing was picked.
        calendarview.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                mYear = year;
                mMonth = month;
                mDay = day;
                Log.e("calendarView", "year==" + year + "   month==" + month + "  day==" + day);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the cancel and confirm views are registered with this listener, so any other id
        // falls through and does nothing.
        switch (view.getId()) {
            case R.id.calendarview_cancle:
                clickListener.cancle();
                break;
            case R.id.calendarview_sure:
                clickListener.dateSet(mYear, mMonth, mDay);
                break;
        }
    }

    public interface ClickListener {
        void dateSet(int year, int month, int day);

        void cancle();
    }

    public void setOnListener(ClickListener listener) {
        clickListener = listener;
    }
}
