/*
 * Static date helpers. Parsing and formatting build a new SimpleDateFormat from the given pattern.
 * The Calendar-based methods clear or copy the time-of-day fields listed in ORARIO, so the day
 * part of a date stays as it is.
 */
package it.etna.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	/**
	 * Time-of-day fields from hour down to millisecond. today sets them to zero and mergeDataOra
	 * copies them from the second date.
	 */
	private static final int[] ORARIO = { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
	
	public static Date parse(String pattern, String text) throws ParseException {
		
		// A fresh formatter on each call, because SimpleDateFormat instances hold mutable parsing
		// state.
		return new SimpleDateFormat(pattern).parse(text);
		
	}
	
	public static String format(String pattern, Date date) {
		
		return new SimpleDateFormat(pattern).format(date);
		
	}
	
	public static Date now() {
		
		return new Date();
		
	}
	
	/**
	 * Today at midnight.
	 */
	public static Date today() {
		
		Calendar oggi = Calendar.getInstance();
		for (int field : ORARIO)
			oggi.set(field, 0);
		return oggi.getTime();
		
	}
	
	/**
	 * The day of data with the time of day of ora. Example: 2024-05-01 10:00 and 1970-01-01 07:30
	 * give 2024-05-01 07:30.
	 */
	public static Date mergeDataOra(Date data, Date ora) {
		
		Calendar giorno = Calendar.getInstance();
		giorno.setTime(data);
		Calendar orario = Calendar.getInstance();
		orario.setTime(ora);
		for (int field : ORARIO)
			giorno.set(field, orario.get(field));
		return giorno.getTime();
		
	}
	
	/**
	 * Both ends are included.
	 */
	public static boolean isBetween(Date date, Date start, Date stop) {
		
		return !date.before(start) && !date.after(stop);
		
	}

}
