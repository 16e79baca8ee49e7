package util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Calendar days, in the default time zone. */
public class DateUtil {

	/** The date n days after d; n < 0 goes back. */
	public static Date dsDay_Date(Date d, int n) {
		return Date.from(d.toInstant().atZone(ZoneId.systemDefault()).plusDays(n).toInstant());
	}

	/** Each day from begin's day to end's day, both included, oldest first. */
	public static List<Date> getDateList(Date begin, Date end) {
		List<Date> list = new ArrayList<Date>();
		for (LocalDate day = day(begin); !day.isAfter(day(end)); day = day.plusDays(1)) {
			list.add(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		}
		return list;
	}

	/** The number of days from a's day to b's day; positive when a is earlier. */
	public static int getDaysBetween(Date a, Date b) {
		return (int) ChronoUnit.DAYS.between(day(a), day(b));
	}

	private static LocalDate day(Date d) {
		return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
