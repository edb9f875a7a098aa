package com.ralvero.ajinkyachem.utils;

import android.app.DatePickerDialog;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /** Receives the date or time picked in a dialog, formatted as asked. */
    public interface SetDateTime {
        void setDate(String date);

        void setTime(String time);
    }

    private final Context context;
    private final SetDateTime setDateTime;

    public DateTimeUtils(Context context, SetDateTime setDateTime) {
        this.context = context;
        this.setDateTime = setDateTime;
    }

    public static String getCurrentDate(String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date());
    }

    /** The date that the text gives in that format, or null when it does not parse. */
    public static Date getDateFromString(String format, String text) {
        try {
            return new SimpleDateFormat(format, Locale.ENGLISH).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Opens a date picker on today, bounded by minDate and maxDate (in the same format; null for no
     * bound), and hands the picked day in that format to setDate.
     */
    public void getSelectedDate(final String format, String minDate, String maxDate) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, dayOfMonth);
            setDateTime.setDate(new SimpleDateFormat(format, Locale.ENGLISH).format(picked.getTime()));
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(getDateFromString(format, minDate).getTime());
        }
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(getDateFromString(format, maxDate).getTime());
        }
        dialog.show();
    }
}
