/*
 * Static helpers for times and durations. They format Calendar values in several fixed layouts,
 * parse strings back through a cascade of SimpleDateFormat patterns, and convert between epoch
 * milliseconds, Date and Calendar. They also find the next run time on an allowed weekday, count
 * days that fall outside a set of weekdays, estimate remaining time, and turn durations into and
 * out of strings such as "1d 2h 3m 4s 5ms". Calendars and formats use the default time zone and
 * locale, and no state is kept between calls.
 */
package com.renvibex.plugins.task;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class CalendarUtils implements QTPRunner.ConstantsResults{

	public CalendarUtils() {
	}

	public static long getCurrentTimeMillis() {
		final Calendar localCalendar = GregorianCalendar.getInstance();
		long result = localCalendar.getTimeInMillis();
		return result;
	}

	public static String getCurrentTime() {
		final Calendar localCalendar = GregorianCalendar.getInstance();
		String result = CalendarUtils.calendarToString(localCalendar);
		return result;
	}

	public static String getCurrentLogTime() {
		final Calendar localCalendar = GregorianCalendar.getInstance();
		String result = CalendarUtils.calendarToPreciseTimeOfTheDay(localCalendar);
		return result;
	}
	
	public static String calendarToVerySimpleString(final Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
		return sdf.format(calendar.getTime());
	}

	public static String calendarToExtremelySimpleString(final Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		return sdf.format(calendar.getTime());
	}
	
	public static String calendarToPreciseTimeOfTheDay(final Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		// A single S prints milliseconds without padding, so 7 ms after 12:03:05 gives
		// "12:03:05.7" and 70 ms gives "12:03:05.70".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.S");
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * Uses the same fields as calendarToString but joins them all with hyphens,
	 * yyyy-MM-dd-HH-mm-ss, so the text has no spaces or colons. Calendar.MONTH is zero-based,
	 * hence the +1, and "00" pads single digits, so a MONTH of 2 prints "03".
	 */
	public static String calendarToStringForFileName(final Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		StringBuffer returnBuf = new StringBuffer();
		DecimalFormat df = new DecimalFormat("00");
        returnBuf.append(calendar.get(Calendar.YEAR));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.MONTH) + 1));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.DAY_OF_MONTH)));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.HOUR_OF_DAY)));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.MINUTE)));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.SECOND)));
        return returnBuf.toString();
	}
	
	/**
	 * Produces yyyy-MM-dd HH:mm:ss, the layout that stringToCalendar's second pattern reads back.
	 */
	public static String calendarToString(final Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		StringBuffer returnBuf = new StringBuffer();
		DecimalFormat df = new DecimalFormat("00");
        returnBuf.append(calendar.get(Calendar.YEAR));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.MONTH) + 1));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.DAY_OF_MONTH)));
        returnBuf.append(" ");
        returnBuf.append(df.format(calendar.get(Calendar.HOUR_OF_DAY)));
        returnBuf.append(":");
        returnBuf.append(df.format(calendar.get(Calendar.MINUTE)));
        returnBuf.append(":");
        returnBuf.append(df.format(calendar.get(Calendar.SECOND)));
        return returnBuf.toString();
	}
	
	public static String calendarToSimpleString(final Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		StringBuffer returnBuf = new StringBuffer();
		DecimalFormat df = new DecimalFormat("00");
        returnBuf.append(calendar.get(Calendar.YEAR));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.MONTH) + 1));
        returnBuf.append("-");
        returnBuf.append(df.format(calendar.get(Calendar.DAY_OF_MONTH)));
        return returnBuf.toString();
	}
	
	/**
	 * Tries the patterns from most to least detailed. The order matters because a shorter pattern
	 * also parses just the leading part of a longer string, so trying "...ss.S" first keeps
	 * milliseconds that "...ss" would drop. Null or unparseable input ends in null, since every
	 * exception is swallowed. A "HH:mm" match gives that time on the epoch day, not today.
	 */
	public static Calendar stringToCalendar(final String string) {
		Date date = null;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			date = sdf.parse(string);
		}
		catch (Exception ex) {
		}
		
		if (date == null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = sdf.parse(string);
			}
			catch (Exception ex) {
			}
		}
		
		if (date == null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				date = sdf.parse(string);
			}
			catch (Exception ex) {
			}
		}

		if (date == null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				date = sdf.parse(string);
			}
			catch (Exception ex) {
			}
		}
		
		if (date != null) {
			Calendar returnCal = GregorianCalendar.getInstance();
			returnCal.setTime(date);
			return returnCal;
		}
		
		return null;
	}
	
	public static Calendar millisTimeToCalendar(final long millis)
	{
		final Date date = new Date(millis);
		final Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);

		return calendar;
	}
	
	/**
	 * A null date formats the current time rather than giving an empty string.
	 */
	public static String dateToString(final Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}
		return CalendarUtils.calendarToString(cal);
	}

	public static String dateToSimpleString(final Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}
		return CalendarUtils.calendarToSimpleString(cal);
	}
	
	/**
	 * Unparseable input yields "" because stringToCalendar then returns null.
	 */
	public static String databaseTimeStringToString(final String databaseTime) {
		Calendar calendar = CalendarUtils.stringToCalendar(databaseTime);
		return CalendarUtils.calendarToString(calendar);
	}
	
	/**
	 * Returns the text before the first space, or the whole string when there is none.
	 */
	public static String dateTimetoDate(final String dateTime) {
		if (dateTime == null) return "";
		
		String[] dateTimeStr = dateTime.split(" ");
		
		return dateTimeStr[0];
	}	
	/**
	 * Drops every space, then returns the part between the first and second hyphen, so "dd/MM/yyyy
	 * - HH:mm:ss" yields "HH:mm:ss"; input without a hyphen throws ArrayIndexOutOfBoundsException.
	 */
	public static String dateTimetoTime(final String dateTime) {
		if (dateTime == null) return "";
		
		String[] dateTimeStr = dateTime.replaceAll(" ", "").split("-");
		
		return dateTimeStr[1];
	}	
	
	public static long dateTimeStringToMillisTime(String dateTimeString)
	{
		Date date = null;
		
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		try {
			// Rewrites "dd/MM/yyyy - HH:mm:ss" step by step: removing spaces gives
			// "dd/MM/yyyy-HH:mm:ss", the hyphen becomes a space and the slashes become hyphens,
			// matching "dd-MM-yyyy HH:mm:ss". The order matters, since replacing slashes first
			// would turn them into spaces as well.
			date = dateFormat.parse(dateTimeString.replaceAll(" ", "").replaceAll("-", " ").replaceAll("/", "-"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// On a parse failure the result is the current time in milliseconds, not zero.
		Calendar calendar = GregorianCalendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		return calendar.getTimeInMillis();
	}
	
	/*
	 * days= days of the week on which execution is allowed
	 * hour, minute= the time of day of the execution
	 */
	public static Calendar computeNextOccurence(Vector<Integer> days,int hour,int minute)
	{
		Calendar now =Calendar.getInstance();
		int today=now.get(Calendar.DAY_OF_WEEK); //the day of the week
		int cur_hour=now.get(Calendar.HOUR_OF_DAY);
		// Adding a minute means a run time must lie at least a minute after now to count for
		// today: at 10:00 a 10:00 target moves to a later day, while a 10:05 target stays today.
		int cur_minute=now.get(Calendar.MINUTE) + 1;
		Calendar execDate=Calendar.getInstance();
		// execDate keeps today's date and the current seconds and milliseconds; only hour and
		// minute are replaced, and the day is moved forward below if needed.
		execDate.set(Calendar.HOUR_OF_DAY, hour);
		execDate.set(Calendar.MINUTE, minute);
		int done=0;
		// Two weeks of day numbers are scanned so that weekdays earlier than today are reached as
		// i-7 in the following week. Example: today is Wednesday (4), days holds {4} and the time
		// has passed; i=4 fails the time check, and i=11 matches through 11-7=4 and adds 7 days.
		// An empty days vector gives null.
		for (int i = 1; i <= 14; i++) {
			//i is the week day number (1->SUNDAY,2->MONDAY, 3->TUESDAY), values above 7 wrap into the next week
			if(i>=today) //check if working from today forward
			{
				if (!days.contains(new Integer(i))&& !days.contains(new Integer(i  - 7))) continue; //if day not retained for execution, go to next
				//check can this day be used
				if(i==today && compareHours(cur_hour, cur_minute,hour, minute)<=0) //execution time is still ahead today
				{
					done=1;
					break;
				}
				else if(i>today){
					// Adding to DAY_OF_WEEK moves the date forward that many days, rolling into
					// the next month or year as needed.
					execDate.add(Calendar.DAY_OF_WEEK, i-today);
					done=1;
					break;
				}
			}
		}
		if(done==0)
			return null;
		return execDate;
	}
	
	/*
	 * compares two hours expresed with hour and minutes
	 * returns 1 if hour1>hour2
	 * 0 if hour1==hour2
	 * -1 if hour1<hour2
	 */
	public static int compareHours(int hour1,int minute1, int hour2, int minute2)
	{
		Calendar calendar1=Calendar.getInstance();
		calendar1.set(Calendar.HOUR_OF_DAY, hour1);
		calendar1.set(Calendar.MINUTE, minute1);
		Calendar calendar2=Calendar.getInstance();
		calendar2.set(Calendar.HOUR_OF_DAY, hour2);
		calendar2.set(Calendar.MINUTE, minute2);
		// The result is the sign given by Calendar.compareTo: -1, 0 or 1.
		return calendar1.compareTo(calendar2);
	}
	
	/**
	 * Counts the days from start through end, both included, whose weekday is absent from days.
	 * Example: from a Friday to the next Monday with days {1, 7} (Sunday, Saturday), it visits
	 * Fri, Sat, Sun and Mon and counts Fri and Mon, giving 2. The end calendar is changed in
	 * place: its hour, minute and second are set to zero.
	 */
	public static int computeWorkingDaysDuration(Vector<Integer> days,Calendar start,Calendar end)
	{
		//computes the number of days from start date to end date omitting the days whose day of the week is listed in days
		Calendar cal=Calendar.getInstance();
		cal.setTime(start.getTime());
		//put all the calendars at HH:MM=00:00 to compare dates, not dates and hours
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		end.set(Calendar.HOUR_OF_DAY, 0);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.SECOND, 0);
		if( start==null || end==null) return 0;
		// An end day before the start day gives 0.
		if(cal.compareTo(end)>0) return 0;
		int duration=0;
		//loop through the days from start to end and check if it is a working day
		int pos=0;
		while(cal.compareTo(end)<=0)
		{
			pos=days.indexOf(cal.get(Calendar.DAY_OF_WEEK));
			if(pos<0) duration++;
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}
		return duration;
	}

	public static long calculateExtimatedTimeLeft(long completedUnits, long totalUnits, long elapsedTime)//in milliseconds
	{
		if(completedUnits>0)
		{
			// Integer average: 3 of 10 units done in 9000 ms gives 3000 ms each and 7 × 3000 =
			// 21000 ms left; with nothing completed there is no rate, so the method returns 0.
			long averageUnitTime=elapsedTime/completedUnits;
			long expectedRestTime=(totalUnits-completedUnits)*averageUnitTime; //in milliseconds
			return expectedRestTime;
		}
		else return 0;
	}

	/*
	 * transforms the duration given in ms in a string with days, hours, minutes, seconds, milliseconds
	 */
	public static String millisTimeToDurationString(final long millis)
	{
		final boolean daysOnly=false;
		final boolean withMillis=true;
		String dur=millisTimeToDurationString(millis,daysOnly,withMillis);
		return dur;
	}
	/*
	 * transforms the duration given in ms in a string with days, hours, minutes, seconds, milliseconds
	 */
	public static String millisTimeToDurationString(long millis,boolean daysOnly,boolean withMillis)
	{
		// Zero is the only input that yields "0ms"; any other value with no nonzero unit, such as
		// a negative one, gives an empty string.
		if(millis==0) return "0ms";
		StringBuffer sb=new StringBuffer();
		//days
		long daysMillis=86400000;
		// Units are peeled off largest first and written only when nonzero, each followed by a
		// space except ms. For example, 90061001 ms gives "1d 1h 1m 1s 1ms" and 3600000 gives "1h
		// ". With daysOnly set, anything under a day gives an empty string.
		if(millis/daysMillis>0) 
		{
			 sb.append(""+(millis/daysMillis)+"d ");
			 millis=millis%daysMillis;
		}
		if(daysOnly) return sb.toString();
		//hours
		long hourMillis=3600000;
		if(millis/hourMillis>0) 
		 {
			 sb.append(""+(millis/hourMillis)+"h ");
			 millis=millis%hourMillis;
		 }
		
		//minutes
		long minutesMillis=60000;
		if(millis/minutesMillis>0) 
		{
			sb.append(""+(millis/minutesMillis)+"m ");
			millis=millis%minutesMillis;
		}
		//seconds
		long secondsMillis=1000;
		if(millis/secondsMillis>0) 
		{
			sb.append(""+(millis/secondsMillis)+"s ");
			millis=millis%secondsMillis;
		}
		
		//milliseconds
		if(withMillis && millis>0) sb.append(""+(millis)+"ms");
		
		return sb.toString();
	}
	/*
	 * transforms a number of seconds into a string with days, hours,min,sec
	 */
	public static String secondTimeToDurationString(long seconds, boolean daysOnly) 
	{
		if (seconds == 0)
			return "0s";
	
		// Unlike the millisecond variant, the seconds field is always written, so 3600 gives "1h
		// 0s " and 59 gives "59s ".
		StringBuffer sb = new StringBuffer();
		// days
		long daySeconds = 86400;
		if (seconds / daySeconds > 0) {
			sb.append(seconds / daySeconds + "d ");
			seconds = seconds % daySeconds;
		}
		if (daysOnly)
			return sb.toString();
		
		// hours
		long hourSeconds = 3600;
		if (seconds / hourSeconds > 0) {
			sb.append(seconds / hourSeconds + "h ");
			seconds = seconds % hourSeconds;
		}
		
		// minutes
		long minutesSeconds = 60;
		if (seconds / minutesSeconds > 0) {
			sb.append(seconds / minutesSeconds + "m ");
			seconds = seconds % minutesSeconds;
		}
		// seconds
			sb.append(seconds + "s ");
		
		return sb.toString();

	}

	

	/*
	 * transforms the estimated duration given in ms in a string with hours, minutes
	 */
	public static String millisTimeToEstimatedDurationString(long millis)
		{
			// There is no day unit, so 90000000 ms gives "25h ". Leftover milliseconds are never
			// printed, so 500 gives an empty string.
			if(millis==0) return "0ms";
			StringBuffer sb=new StringBuffer();
			
			//hours
			long hourMillis=3600000;
			if(millis/hourMillis>0) 
			 {
				 sb.append(""+(millis/hourMillis)+"h ");
				 millis=millis%hourMillis;
			 }
			//minutes
			long minutesMillis=60000;
			if(millis/minutesMillis>0) 
			{
				sb.append(""+(millis/minutesMillis)+"m ");
				millis=millis%minutesMillis;
			}
			//seconds
			if(sb.toString().indexOf("h")<0)  //do not add seconds if duration expressed into hours
			{
				long secondsMillis=1000;
				if(millis/secondsMillis>0) 
				{
					sb.append(""+(millis/secondsMillis)+"s ");
					millis=millis%secondsMillis;
				}
			}
		
			
			return sb.toString();
		}
	
	/*
	 * tranforms the duration from ms to number of days // no rounding up
	 */
	public static int millisTimeToDurationDays(long millis)
	{
		// Truncates: 172799999 ms is just under two days and gives 1.
		if(millis==0) return 0;
		long daysMillis=86400000;
		if(millis/daysMillis>0) 
		 {
			 return (int) (millis/daysMillis);
		 }
		
		return 0;
	}
	
	public static long durationStringToMillisTime(String durationString)
	{
		long millis=0;
		int index=-1;
		// Reads the layout that millisTimeToDurationString writes. index moves past each unit
		// letter, so the next piece starts at the space, which trim removes. Example "1h 30m ":
		// hours from "1" give 3600000, index becomes 2, and minutes from " 30" give 1800000, for
		// 5400000 in total. A marker at position 0 is skipped because each check needs an index
		// above 0, and a non-numeric piece throws NumberFormatException.
		int daysIndex=durationString.indexOf("d ");
		int hourIndex=durationString.indexOf("h ");
		int minuteIndex=durationString.indexOf("m ");
		int secondIndex=durationString.indexOf("s ");
		int millisIndex=durationString.indexOf("ms");
		String s;
		int num=0;
		index=0;
		//get days
		if(daysIndex>0)
		{
			s=durationString.substring(index, daysIndex).trim();
			num=Integer.parseInt(s);
			millis+=num*24*3600*1000L;
			index=daysIndex+1;
		}
		//get hours
		if(hourIndex>0)
		{
			s=durationString.substring(index, hourIndex).trim();
			num=Integer.parseInt(s);
			millis+=num*3600*1000L;
			index=hourIndex+1;
		}
		//get minutes
		if(minuteIndex>0)
		{
			s=durationString.substring(index, minuteIndex).trim();
			num=Integer.parseInt(s);
			millis+=num*60*1000;
			index=minuteIndex+1;
		}
		//get seconds
		if(secondIndex>0)
		{
			s=durationString.substring(index, secondIndex).trim();
			num=Integer.parseInt(s);
			millis+=num*1000;
			index=secondIndex+1;
		}
		//get millis
		if(millisIndex>0)
		{
			s=durationString.substring(index, millisIndex).trim();
			num=Integer.parseInt(s);
			millis+=num;
		}
		
		
		return millis;
	}
	
	public static long durationStringToSecondTime(String durationString)
	{
		long seconds=0;
		int index=-1;
		// Parses like durationStringToMillisTime but counts seconds and ignores any trailing "ms"
		// part, so "1m 5s 200ms" gives 65.
		int daysIndex=durationString.indexOf("d ");
		int hourIndex=durationString.indexOf("h ");
		int minuteIndex=durationString.indexOf("m ");
		int secondIndex=durationString.indexOf("s ");
		
		String s;
		int num=0;
		index=0;
		//get days
		if(daysIndex>0)
		{
			s=durationString.substring(index, daysIndex).trim();
			num=Integer.parseInt(s);
			seconds+=num*24*3600;
			index=daysIndex+1;
		}
		//get hours
		if(hourIndex>0)
		{
			s=durationString.substring(index, hourIndex).trim();
			num=Integer.parseInt(s);
			seconds+=num*3600;
			index=hourIndex+1;
		}
		//get minutes
		if(minuteIndex>0)
		{
			s=durationString.substring(index, minuteIndex).trim();
			num=Integer.parseInt(s);
			seconds+=num*60;
			index=minuteIndex+1;
		}
		//get seconds
		if(secondIndex>0)
		{
			s=durationString.substring(index, secondIndex).trim();
			num=Integer.parseInt(s);
			seconds+=num;
			index=secondIndex+1;
		}
		
		return seconds;
	}

	
	public static String millisTimeToDateString(long millis)
	{
		String dateTimeString;
		// Converts epoch milliseconds to local "yyyy-MM-dd HH:mm:ss" through millisTimeToCalendar
		// and calendarToString.
		Calendar calendar=millisTimeToCalendar(millis);
		dateTimeString=CalendarUtils.calendarToString(calendar);
		return dateTimeString;
	}
}
