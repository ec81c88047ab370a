/*
 * Holds a timestamp as six int fields that callers set one at a time and read back either singly
 * or as one formatted string. No setter checks its range, and a new or reset instance holds zero
 * in every field, which formats as 0000/00/00 00:00:00.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;

/**
 * Date and time information (year, month 1-12, day, hour, minute, second)
 */
public class DateTimeInfo implements Serializable {

    private int _year;
    private int _month;
    private int _day;
    private int _hour;
    private int _minute;
    private int _second;

    public DateTimeInfo()
    {
        initial();
    }

    /**
     * Reset all fields to zero, the "never set" value
     */
    public void initial()
    {
        _year = 0;
        _month = 0;
        _day = 0;
        _hour = 0;
        _minute = 0;
        _second = 0;
    }

    /**
     * Display string
     * @return yyyy/MM/dd HH:mm:ss
     */
    public String getString()
    {
        // Each width is only a minimum, so a year above 9999 or a negative field prints in full
        // instead of being cut to its width.
        return String.format("%04d/%02d/%02d %02d:%02d:%02d", _year, _month, _day, _hour, _minute, _second);
    }

    public int getYear() { return _year; }

    public void setYear(int value) { _year = value; }

    public int getMonth() { return _month; }

    public void setMonth(int value) { _month = value; }

    public int getDay() { return _day; }

    public void setDay(int value) { _day = value; }

    public int getHour() { return _hour; }

    public void setHour(int value) { _hour = value; }

    public int getMinute() { return _minute; }

    public void setMinute(int value) { _minute = value; }

    public int getSecond() { return _second; }

    public void setSecond(int value) { _second = value; }
}
