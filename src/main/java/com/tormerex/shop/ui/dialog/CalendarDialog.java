package com.tormerex.shop.ui.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

/**
 * Shows a date picker limited to dates up to now and reports the chosen date as zero-padded
 * strings.
 */
public class CalendarDialog {

    public interface OnDateSelectListener {
        void dateSelect(String year, String month, String day);
    }

    public static void showCalendarDialog(Activity context, String times, OnDateSelectListener onDateSelectListener) {
        // DatePicker months are zero-based, so month 0 is reported as "01"; day 7 becomes "07".
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            String mYear;
            String mMonth;
            String mDay;
            mYear = String.valueOf(year);
            if ((month + 1) < 10) {
                mMonth = "0".concat(String.valueOf(month + 1));
            } else {
                mMonth = String.valueOf(month + 1);
            }
            if (dayOfMonth < 10) {
                mDay = "0".concat(String.valueOf(dayOfMonth));
            } else {
                mDay = String.valueOf(dayOfMonth);
            }
            onDateSelectListener.dateSelect(mYear, mMonth, mDay);
        }, 1, 2, 8);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(0);
        datePicker.setMaxDate(new Date().getTime());
        // times must be "yyyy/M/d" with three numeric parts; a missing part or non-number throws
        // before the dialog shows. Example: "2020/3/5" opens on March 5.
        String[] sp = times.split("/");
        datePickerDialog.updateDate(Integer.parseInt(sp[0]), Integer.parseInt(sp[1]) - 1, Integer.parseInt(sp[2]));
        datePickerDialog.show();
    }
}
