/*
 * Holds a time of day as whole hours, whole minutes and fractional seconds. The package-private
 * constructor lets only classes of this package, such as SunCalculator, create one.
 */
package au.com.daldarex.solar.android.util.sun;

/**
 * A time of day at which the sun rises or sets.
 */
public class SunEvent {
    private final int hour;
    private final int minute;
    private final double seconds;

    SunEvent(int hour, int minute, double seconds) {
        this.hour = hour;
        this.minute = minute;
        this.seconds = seconds;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public double getSeconds() {
        return seconds;
    }
}
