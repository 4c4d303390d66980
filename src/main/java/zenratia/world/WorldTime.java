package zenratia.world;

/**
 *  A point in game time, held as a number of game days (fractional days
 *  being the time of day).  The game calendar has 12 months of 30 days,
 *  24 hours a day and 60 minutes an hour.  One game minute passes in
 *  five real seconds, so a game day lasts two real hours.
 */
public class WorldTime {

    private static final int MINUTES_PER_HOUR = 60;
    private static final int HOURS_PER_DAY = 24;
    private static final int DAYS_PER_MONTH = 30;
    private static final int MONTHS_PER_YEAR = 12;

    /**
     * 1440 game minutes a day.
     */
    private static final long MINUTES_PER_DAY = MINUTES_PER_HOUR * HOURS_PER_DAY;
    private static final long REAL_NANOS_PER_GAME_MINUTE = 5_000_000_000L;
    /**
     * 5e9 ns times 1440 gives 7.2e12 ns, two real hours.
     */
    private static final long REAL_NANOS_PER_GAME_DAY = REAL_NANOS_PER_GAME_MINUTE * MINUTES_PER_DAY;

    private final double gameTime;

    public WorldTime( double gameTime ) {
        this.gameTime = gameTime;
    }

    /**
     *  Creates the time that is the given number of years, months, days, hours
     *  and minutes from the start of the calendar.
     */
    public WorldTime( int years, int months, int days, int hours, int minutes ) {
        // Arguments count from 0. The cast to long keeps large years from overflowing int. Year 1,
        // month 2, day 3 gives (12 + 2) * 30 + 3 = 423 days.
        long totalDays = ((long)years * MONTHS_PER_YEAR + months) * DAYS_PER_MONTH + days;
        // 06:30 adds (6 * 60 + 30) / 1440 = 0.2708 of a day.
        this.gameTime = totalDays + (hours * MINUTES_PER_HOUR + minutes) / (double)MINUTES_PER_DAY;
    }

    /**
     *  Returns the time in game days.
     */
    public double getGameTime() {
        return gameTime;
    }

    /**
     *  Returns how long this much game time takes in real time, in nanoseconds.
     */
    public long getRealTimeNanos() {
        // Half a game day gives 3.6e12 ns. Past about 1.28 million game days, Math.round returns
        // Long.MAX_VALUE.
        return Math.round(gameTime * REAL_NANOS_PER_GAME_DAY);
    }

    /**
     *  Returns the date and time, like "Year 453, Month 1, Day 1, 06:00".  Months
     *  and days are shown counting from 1.
     */
    public String asFullString() {
        // The small bias keeps whole minutes that are not exact in binary from
        // showing as the minute before.
        long totalMinutes = (long)Math.floor(gameTime * MINUTES_PER_DAY + 1e-6);
        // floorMod and floorDiv let negative times count backwards. A time of -0.25 days shows as
        // Year -1, Month 12, Day 30, 18:00.
        long minutes = Math.floorMod(totalMinutes, (long)MINUTES_PER_HOUR);
        long totalHours = Math.floorDiv(totalMinutes, (long)MINUTES_PER_HOUR);
        long hours = Math.floorMod(totalHours, (long)HOURS_PER_DAY);
        long totalDays = Math.floorDiv(totalHours, (long)HOURS_PER_DAY);
        long days = Math.floorMod(totalDays, (long)DAYS_PER_MONTH);
        long totalMonths = Math.floorDiv(totalDays, (long)DAYS_PER_MONTH);
        long months = Math.floorMod(totalMonths, (long)MONTHS_PER_YEAR);
        long years = Math.floorDiv(totalMonths, (long)MONTHS_PER_YEAR);
        return String.format("Year %d, Month %d, Day %d, %02d:%02d",
                             years, months + 1, days + 1, hours, minutes);
    }

    @Override
    public String toString() {
        return "WorldTime[" + asFullString() + "]";
    }
}
