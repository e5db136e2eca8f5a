package gartetec.jdbc.postgresqlbase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An interval in PostgreSQL's default output, such as "1 year 2 mons -3 days 04:05:06.5". The sign
 * of the time part applies to hours, minutes and seconds.
 */
public class IntervalValue {

  private static final Pattern FORMAT = Pattern.compile(
      "(?:([+-]?\\d+) years? )?(?:([+-]?\\d+) mons? )?(?:([+-]?\\d+) days? )?"
      + "(?:([+-]?)(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?) )?");

  public int years;
  public int months;
  public int days;
  public int hours;
  public int minutes;
  public double seconds;

  /** Any other text throws an IllegalArgumentException. */
  public static IntervalValue parse(String text) {
    Matcher m = FORMAT.matcher(text + " ");
    if (!m.matches()) {
      throw new IllegalArgumentException("Not an interval: " + text);
    }
    IntervalValue v = new IntervalValue();
    v.years = part(m.group(1));
    v.months = part(m.group(2));
    v.days = part(m.group(3));
    if (m.group(5) != null) {
      int sign = "-".equals(m.group(4)) ? -1 : 1;
      v.hours = sign * Integer.parseInt(m.group(5));
      v.minutes = sign * Integer.parseInt(m.group(6));
      v.seconds = sign * Double.parseDouble(m.group(7));
    }
    return v;
  }

  private static int part(String s) {
    return s == null ? 0 : Integer.parseInt(s);
  }
}
