/*
 * Guesses how the values of one CSV column are written, using one sample value and the set of the
 * column's values. The constructor trims the sample and derives the numeric, dateLike, timeLike
 * and ambiguous flags, each by a majority vote over the set. detectFormat runs a column-specific
 * heuristic, and its result indexes the example list that getExamples returns for the same kind of
 * value. The static parseDateTime turns a date and time in one of those chosen formats into
 * minutes since the Unix epoch in UTC.
 */
package app.export;

import app.parsing.DateParseException;
import app.parsing.NumberParser;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class FormatDetector {

  private static final Calendar UTC_CALENDAR = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
  private final int columnNumber;
  private final Set values;
  final boolean numeric;
  final boolean dateLike;
  final boolean timeLike;
  String value;

  final boolean ambiguous;

  public FormatDetector(int columnNumber, String value, Set values) {
    this.columnNumber = columnNumber;
    this.values = values;

    this.value = value.trim();

    // Falls back to whichever value the set's iterator yields first.
    if (this.value.isEmpty() && values.size() > 0) {
      this.value = (String) values.iterator().next();
    }

    numeric = isNumeric();
    dateLike = matchesDateOrTime(true);
    timeLike = matchesDateOrTime(false);
    // Set only when none of the three tests won and the set holds more than one value.
    ambiguous = !numeric && !dateLike && !timeLike && values.size() > 1;
  }

  /**
   * For dates, the token is split on '/', else on '-', else on a space, and must give two or three
   * pieces that all parse as integers, so 2016-12-31 and 12/31 pass. For times, it must give two
   * or three colon-separated integers, such as 23:59. A parse failure lands in the catch and
   * returns false.
   */
  private boolean isValidPart(String datepart, boolean date) {
    try {
      String[] split;
      if (date) {
        if (datepart.contains("/")) {
          split = datepart.split("/");
        } else if (datepart.contains("-")) {
          split = datepart.split("-");
        } else {
          split = datepart.split(" ");
        }
        if (split.length < 2 || split.length > 3) {
          return false;
        }
        for (String s : split) {
          Integer.parseInt(s.trim());
        }
      } else {
        String[] parts = datepart.split(":");

        if (parts.length < 2 || parts.length > 3) {
          return false;
        }

        for (String s : parts) {
          Integer.parseInt(s.trim());
        }
      }
      return true;
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Empty strings are skipped, and a NaN result counts against. A strict majority is needed: three
   * numbers against two words gives true, while a tie or an all-empty set gives false.
   */
  private boolean isNumeric() {
    int numericCount = 0;
    int nonNumericCount = 0;
    for (Object s : values) {
      final float number;
      String val = (String) s;
      if (val.isEmpty()) {
        continue;
      }
      number = (float) NumberParser.parseNumber(val);
      boolean nan = Float.isNaN(number);
      numericCount += nan ? 0 : 1;
      nonNumericCount += nan ? 1 : 0;
    }
    return numericCount > nonNumericCount;
  }

  /**
   * Counts tokens, not values. Each value is split on spaces and every valid token scores one
   * point. The score must exceed half the set size rounded down, so five values need three points.
   */
  private boolean matchesDateOrTime(boolean date) {
    Set values = new HashSet(this.values);

    if (values.size() == 0) return false;


    int score = 0;

    for (Object s : values) {
      String value = (String) s;
      String[] split = value.split(" ");
      for (String datepart : split) {
        if (isValidPart(datepart, date)) {
          score++;
        }
      }
    }
    return score > values.size() / 2;
  }

  /**
   * Records the minimum and maximum of each of the first three numbers, over the values that have
   * at least three; the first counted value seeds both arrays. A position whose range fits neither
   * a day (1 to 31) nor a month (1 to 12) is taken as the year and stored in dayPos. If both ends
   * fit, the end with the smaller span is taken as the year. Of the remaining two positions, the
   * one that cannot be a month is the day; if both could be months, the one with the wider span is
   * the day.
   */
  private int detectDateOrder(Set values) {
    try {
      int[] min = new int[3];
      int[] max = new int[3];
      int count = 0;

      for (Object s : values) {
        ArrayList<Integer> numbers = NumberParser.splitNumbers((String) s);
        if (numbers.size() < 3) {
          continue;
        }
        for (int i = 0; i < 3; i++) {
          int number = numbers.get(i);
          min[i] = Math.min(number, count == 0 ? Integer.MAX_VALUE : min[i]);
          max[i] = Math.max(number, count == 0 ? Integer.MIN_VALUE : max[i]);
        }
        count++;
      }

      boolean[] isDay = new boolean[3];
      boolean[] isMonth = new boolean[3];
      int[] span = new int[3];

      for (int i = 0; i < 3; i++) {
        isDay[i] = min[i] >= 1 && max[i] <= 31;
        isMonth[i] = min[i] >= 1 && max[i] <= 12;
        span[i] = max[i] - min[i];
      }

      // Example: 31-12-2016 and 05-01-2016 give the ranges 5..31, 1..12 and 2016..2016, so dayPos
      // becomes 2, and since position 0 cannot be a month the result is 2 (dd-mm-yyyy). If no
      // value has three numbers, every range stays at 0, which also ends in 2.
      int dayPos = (!isDay[0] && !isMonth[0]) ? 0 : -1;
      if (!isDay[2] && !isMonth[2]) {
        dayPos = 2;
      }

      if (dayPos == -1) {
        dayPos = span[2] > span[0] ? 0 : 2;
      }

      if (dayPos == 0) {
        if (!isMonth[1]) {
          return 1;
        } else if (!isMonth[2]) {
          return 0;
        } else {
          return span[2] <= span[1] ? 1 : 0;
        }
      } else { // [2] is Day
        if (!isMonth[0]) {
          return 2;
        } else if (!isMonth[1]) {
          return 3;
        } else {
          return span[0] >= span[1] ? 2 : 3;
        }
      }
    } catch (DateParseException e) {
      return 0;
    }
  }


  /**
   * Each value votes for whichever separator occurs last in it, so 1.234,5 votes for the comma; a
   * value with neither separator casts no vote. The comma must strictly win to return 1.
   */
  private int detectDecimalSeparator(Set values) {
    int dot = 0;
    int comma = 0;
    for (Object v : values) {
      String value = (String) v;
      int dotIndex = value.lastIndexOf('.');
      int commaIndex = value.lastIndexOf(',');
      dot += dotIndex > commaIndex ? 1 : 0;
      comma += dotIndex < commaIndex ? 1 : 0;
    }
    return dot < comma ? 1 : 0;
  }

  /**
   * Counts separators over all values joined together. When '#' is at least as common as ',' and
   * ';', it returns 0 if there are at least half as many colons as hashes (X:A # X:B has one hash
   * and two colons), else 1. Otherwise it returns 2 if commas outnumber semicolons, else 3. Values
   * with none of these characters give 0.
   */
  private int detectTagSeparator(Set set) {
    StringBuilder all = new StringBuilder();
    for (Object setValue : set) {
      all.append(setValue);
    }
    String str = all.toString();

    int numHash = StringUtils.countOccurrences(str, "#");
    int numColon = StringUtils.countOccurrences(str, ":");
    int numComma = StringUtils.countOccurrences(str, ",");
    int numSemicolon = StringUtils.countOccurrences(str, ";");

    if (numHash >= numComma && numHash >= numSemicolon) {
      return numColon >= numHash / 2 ? 0 : 1;
    }

    return numComma > numSemicolon ? 2 : 3;
  }

  /**
   * A single value ending in a space plus am or pm, in any case, is enough to choose the 12-hour
   * format.
   */
  private int detectAmPm(Set values) {
    for (Object v : values) {
      String value = (String) v;
      value = value.toLowerCase(Locale.US);

      if (value.endsWith(" am") || value.endsWith(" pm")) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Starts from the sample value, checked case-insensitively; after that, any value containing a
   * lowercase lb switches to pounds. The decimal separator index is then added, so 176,0 lb gives
   * 2 + 1 = 3.
   */
  private int detectWeightUnit(Set values) {
    boolean kg = !value.toLowerCase(Locale.US).contains("lb");

    for (Object v : values) {
      String value = (String) v;

      if (value.contains("lb")) {
        kg = false;
        break;
      }
    }
    int decimalSeparator = detectDecimalSeparator(values);

    return (kg ? 0 : 2) + decimalSeparator;
  }

  /**
   * dateFormat and timeFormat take the same indexes that detectFormat returns. If too few numbers
   * are found, the list lookups throw.
   */
  public static int parseDateTime(
      String dateValue,
      String timeValue,
      int dateFormat,
      int timeFormat
  ) throws DateParseException
  {
    String datePart = dateValue.trim();
    String timePart = timeValue.trim();
    // Equal strings mean the date and time share one column, so the value is cut at the later of
    // the first space and the first T; for example, 2016-12-31T23:59 is cut at the T.
    if (dateValue.equals(timeValue)) {
      int space = dateValue.indexOf(" ");
      int tee = dateValue.indexOf("T");

      space = Math.max(space, tee);

      if (space < 0) {
        throw new DateParseException("Unable to parse date (date and time not separated by a space)");
      }

      datePart = dateValue.substring(0, space).trim();
      timePart = dateValue.substring(space + 1).trim();
    }
    Calendar utc = UTC_CALENDAR;
    // Resetting to zero clears any milliseconds left by an earlier call, since the set call below
    // does not touch that field.
    utc.setTimeInMillis(0);

    // SPLIT DATE FORMAT
    ArrayList numbers = NumberParser.splitNumbers(datePart);

    int year, month, day;
    switch (dateFormat) {
      case 0: //DateFormat.YYYY_MM_DD:
        year = (Integer) numbers.get(0);
        month = (Integer) numbers.get(1);
        day = (Integer) numbers.get(2);
        break;
      case 1: //DateFormat.YYYY_DD_MM:
        year = (Integer) numbers.get(0);
        day = (Integer) numbers.get(1);
        month = (Integer) numbers.get(2);
        break;
      case 2: //DateFormat.DD_MM_YYYY:
        day = (Integer) numbers.get(0);
        month = (Integer) numbers.get(1);
        year = (Integer) numbers.get(2);
        break;
      case 3: //DateFormat.MM_DD_YYYY:
        month = (Integer) numbers.get(0);
        day = (Integer) numbers.get(1);
        year = (Integer) numbers.get(2);
        break;
      default:
        throw new IllegalStateException("Unknown date format [" + dateFormat + "]");
    }

    // SPLIT TIME FORMAT
    numbers = NumberParser.splitNumbers(timePart);

    int hour = (Integer) numbers.get(0);
    int minute = (Integer) numbers.get(1);
    boolean nextDay = false;

    // if 12h format
    if (timeFormat == 1) {
      // 12 PM stays 12, 12 AM becomes 0 and 11 PM becomes 23. Without an am or pm marker, the hour
      // is kept as written.
      String timePartLc = timePart.toLowerCase(Locale.US);
      boolean am = timePartLc.contains("am");
      boolean pm = timePartLc.contains("pm");
      if (am || pm) {

        if (hour != 12) {
          hour = hour + (pm ? 12 : 0);
        } else if (am) {
          hour = 0;
        }
      }
    }

    if (year < 1900) { // two-digit years: above 50 in the 1900s, otherwise in the 2000s
      if (year > 50) {
        year += 1900;
      } else {
        year += 2000;
      }
    }

    if (month > 12) {
      throw new DateParseException("Unable to parse date (date and time not separated by space)");
    }

    utc.set(year, month - 1, day, hour, minute, 0);
    if (nextDay) {
      utc.add(Calendar.DATE, 1);
    }

    return (int) (utc.getTimeInMillis() / 60 / 1000);
  }

  /**
   * Returns null for any other kind of value. The order of each list defines the format indexes
   * used by detectFormat and parseDateTime.
   */
  public String[] getExamples(CsvPreview.CsvColumn column) {
    switch (column.valueUnitType) {
      case DATE:
        return new String[]{
            "yyyy-mm-dd (e.g. 2016-12-31)",
            "yyyy-dd-mm (e.g. 2016-31-12)",
            "dd-mm-yyyy (e.g. 31-12-2016)",
            "mm-dd-yyyy (e.g. 12-31-2016)",
        };
      case TIME:
        return new String[]{
            "hh:mm (e.g. 23:59)",
            "hh:mm AM/PM (e.g. 11:59 PM)",
        };
      case NUMBER_WITHOUT_UNIT:
        return new String[]{"e.g. 110.0", "e.g. 110,0"};

      case WEIGHT_UNIT:
        return new String[]{"e.g. 80.0 kg", "e.g. 80,0 kg", "e.g. 176.0 lb", "e.g. 176,0 lb"};

      case BOOLEAN:
        return new String[]{"1/0", "true/false"};

      case TAGS:
        return new String[]{"X:A # X:B # X:C", "A # B # C", "A, B, C", "A; B; C"};
    }
    return null;
  }

  /**
   * Returns -1 when the column has no examples, 0 when it has only one, and 0 for columns without
   * a dedicated heuristic.
   */
  public int detectFormat(CsvPreview.CsvColumn column) {
    String[] examples = getExamples(column);
    if (examples == null || examples.length == 0) {
      return -1;
    }

    if (examples.length == 1) {
      return 0;
    }

    Set values = new HashSet(this.values);

    switch (column) {
      case C1_Date:
        return detectDateOrder(values);
      case C2_Time:
        return detectAmPm(values);

      case C3_Systolic:
      case C4_Diastolic:
        return detectDecimalSeparator(values);

      case C6_Weight:
        return detectWeightUnit(values);
      case C9_Tags:
        return detectTagSeparator(values);
    }

    return 0;
  }

  public String[] getValues() {
    return (String[]) new HashSet(values).toArray(new String[]{});
  }

  public int getLastIndex() {
    return columnNumber - 1;
  }

  public String describe() {
    return "#" + columnNumber + " - " + value;
  }

}
