package com.maven.mavenflip.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the NeoFlip screens show them (Brazilian Portuguese), and the dd/MM/yyyy dates the
 * search fields take.
 */
public class DateUtil {
    private static final Locale LOCALE = new Locale("pt", "BR");

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, LOCALE).format(date);
    }

    /** 05/03/2021 */
    public static String formatDefault(Date date) {
        return format("dd/MM/yyyy", date);
    }

    /** sexta-feira, 5 de março de 2021 */
    public static String formatFullDate(Date date) {
        return format("EEEE, d 'de' MMMM 'de' yyyy", date);
    }

    /** março de 2021 */
    public static String formatMonthExtendedYear(Date date) {
        return format("MMMM 'de' yyyy", date);
    }

    /** 05 mar 2021 */
    public static String formatCoverDate(Date date) {
        return format("dd MMM yyyy", date);
    }

    /** The date of a dd/MM/yyyy text, or null when it is no such date. */
    public static Date getDate(String text) {
        SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy", LOCALE);
        parser.setLenient(false);
        try {
            return parser.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
