/*
 * Turns a month/day/year birthdate string into an age in whole years, counted against the device
 * clock.
 */
package com.eltenix.core.utils.userinfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Reads Facebook's birthday, MM/dd/yyyy
 */
public class BirthdateParser {

    /**
     * @return the age in full years today, 0 when the birthdate can't be parsed
     */
    public int getAge(String birthdate) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Non-lenient parsing rejects a month of 13 or a day of 40 instead of rolling them into
        // the next year or month.
        format.setLenient(false);
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(format.parse(birthdate));
        } catch (ParseException e) {
            return 0;
        }

        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // Birthday not reached this year: born on the 15th of a month and checked on the 10th of
        // the same month, the month difference is 0 and 10 < 15, so the year difference drops by
        // one.
        if (month < 0 || (month == 0 && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }
}
