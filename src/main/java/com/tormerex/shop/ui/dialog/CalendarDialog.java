/*
 * Shows a date picker limited to dates from the epoch up to the current moment and opened at the
 * date given as a slash-separated string. The picked date is handed back through
 * OnDateSelectListener as zero-padded year, month and day strings.
 */
package com.tormerex.shop.ui.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

public class CalendarDialog {

    public interface OnDateSelectListener {
        void dateSelect(String year, String month, String day);
    }

    public static void showCalendarDialog(Activity context, String times, OnDateSelectListener onDateSelectListener) {
        // DatePicker months are zero-based, so one is added before padding: picking month 2 with
        // day 5 gives "03" and "05", while day 12 stays "12".
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            String yearText;
            String monthText;
            String dayText;
            yearText = String.valueOf(year);
            if ((month + 1) < 10) {
                monthText = "0".concat(String.valueOf(month + 1));
            } else {
                monthText = String.valueOf(month + 1);
            }
            if (dayOfMonth < 10) {
                dayText = "0".concat(String.valueOf(dayOfMonth));
            } else {
                dayText = String.valueOf(dayOfMonth);
            }
            onDateSelectListener.dateSelect(yearText, monthText, dayText);
        }, 1, 2, 8);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(0);
        datePicker.setMaxDate(new Date().getTime());
        String[] dateParts = times.split("/");
        // times needs at least three numeric parts split by "/" with a 1-based month, hence the
        // minus one; otherwise parseInt or the array index throws. This call replaces the date
        // passed to the constructor.
        datePickerDialog.updateDate(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]));
        datePickerDialog.show();
    }
}
