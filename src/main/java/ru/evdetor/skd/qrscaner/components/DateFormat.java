package ru.evdetor.skd.qrscaner.components;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Формат даты.
 */
public class DateFormat {
  /**
   * These formatters are shared static SimpleDateFormat instances, which are not thread-safe, so
   * concurrent callers must not share them.
   */
  private static SimpleDateFormat sdfshow = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  private static SimpleDateFormat sdfSoap = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  private static SimpleDateFormat sdfDateIso8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

  /**
   * Преобразовать дату в понятное пользователю представление.
   *
   * @param dt - дата.
   * @return - дата в строковом представлении.
   */
  public static String parse(Date dt) {
    return sdfshow.format(dt);
  }

  /**
   * Преобразовать дату в строку в формате SOAP.
   *
   * @param dt - дата
   * @return - дата в формате SOAP.
   */
  public static String parseSoap(Date dt) {
    return sdfSoap.format(dt);
  }

  /**
   * Преобразовать строку с датой в формате SOAP в дату.
   *
   * @param date - строка представления даты в формате SOAP.
   * @return - дата.
   */
  public static Date parseIso8601(String date) throws ParseException {
    // The input must end with a six-character zone offset such as "+03:00". A shorter string
    // throws StringIndexOutOfBoundsException.
    String dz = date.substring(date.length() - 6, date.length());
    date = date.substring(0, date.length() - 6);
    // Turns "dateTtime" with an optional fraction of up to three digits into "date time".
    date = date.replaceFirst("(\\d{4}-\\d\\d-\\d\\d)T(\\d\\d:\\d\\d:\\d\\d)(\\.\\d{0,3})?", "$1 $2");
    // The offset goes back without its colon, e.g. "+0300", the form the pattern's Z reads.
    return sdfDateIso8601.parse(date + dz.replace(":", ""));
  }
}
