package com.elderex.sdk;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.Interval;
import com.elderex.sdk.dto.Schedule;
import com.elderex.sdk.dto.Week;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import unnamed.AppLog;

/**
 * ElderexOpenInterval entity class. It describes the opening days and
 * hours of an area, stored in the database.
 */
@DatabaseTable(tableName = "OpenInterval")
public class ElderexOpenInterval
{
	/**
	 * Assigned by the database on insert. The transient keyword keeps it out of Java
	 * serialization, but ORMLite still maps the column.
	 */
	@DatabaseField(generatedId = true)
	protected transient long id;

	/**
	 * Determines if the date time given is during opened
	 * hours. Always return true.
	 * @param date to be compared
	 */
	public boolean isWithinOpenHours(Date date)
    {
        return true;
    }

	@DatabaseField(columnName = "areaRef")
	protected String mAreaRef;

	/**
	 * Loaded eagerly with the row. The three day lists below have no column, so an instance that
	 * ORMLite rebuilds holds only what the no-arg constructor put there: seven all-day opening
	 * entries.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<ElderexTimeInWeek> mTimeInWeekDb;

	private List<ElderexTimeInWeek> mOpeningDays;

	private List<ElderexTimeInWeek> mBreakDays;

	private List<ElderexTimeInWeek> mSpecificDays;

	/**
	 * Getter for opening days
	 */
	public List<ElderexTimeInWeek> openingDays()
    {
        return mOpeningDays;
    }

	/**
	 * getter for break days
	 */
	public List<ElderexTimeInWeek> breakDays()
    {
        return mBreakDays;
    }

	/**
	 * getter for specific days
	 */
	public List<ElderexTimeInWeek> specificDays()
    {
        return mSpecificDays;
    }

    /**
     * Initializes the mOpeningDays, mBreakDays and mSpecificDays lists
     */
    private void initDayLists()
    {
        mOpeningDays = new ArrayList<ElderexTimeInWeek>();
        mBreakDays = new ArrayList<ElderexTimeInWeek>();
        mSpecificDays = new ArrayList<ElderexTimeInWeek>();
    }

    /**
     *  Constructor
     */
    public ElderexOpenInterval()
    {
        // Needed by ORMLite to build rows. This gives seven all-day opening entries, and the break
        // and specific lists start empty rather than null.
        initDayLists();
        addDefaultIntervals(mOpeningDays);
        mAreaRef = null;
    }

    /**
     *  Constructor
     *  @param mAreaRef area reference
     */
    public ElderexOpenInterval(String mAreaRef)
    {
        initDayLists();
        addDefaultIntervals(mOpeningDays);
        this.mAreaRef = mAreaRef;
    }

    /**
     * Constructor
     */
    public ElderexOpenInterval(List<ElderexTimeInWeek> openingDays, List<ElderexTimeInWeek> breakDays, List<ElderexTimeInWeek> specificDays)
    {
        // The lists are kept as passed in and are not copied. If one is null, its getter returns
        // null.
        mOpeningDays = openingDays;
        mBreakDays = breakDays;
        mSpecificDays = specificDays;
        mAreaRef = null;
    }

    /**
     * Constructor
     */
    public ElderexOpenInterval(Schedule schedule)
    {
        initDayLists();
        // A null schedule leaves all three lists empty, so unlike the no-arg constructor there are
        // no default all-day hours. Specific days are only logged, so mSpecificDays stays empty.
        if (schedule != null) {
            addIntervals(mOpeningDays, schedule.week, ElderexTimeInWeek.IntervalType.WEEK);
            addIntervals(mBreakDays, schedule.breaks, ElderexTimeInWeek.IntervalType.BREAKS);
            AppLog.verbose("ElderexOpenInterval", String.format("(specific-days %s %s)", schedule.specific_days.getClass(), schedule.specific_days));
        }
        mAreaRef = null;
    }

    /**
     * Reads the interval of the given day from the week by reflection.
     * @return {@link Interval}, or null on error
     */
    private static Interval getWeekDay(Week week, String dayName)
    {
        try {
            // getField sees only public fields, inherited ones included. The day name must match a
            // public field of Week exactly. Any lookup error returns null and that day is skipped.
            Field field = week.getClass().getField(dayName);
            return (Interval)field.get(week);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            AppLog.error("ElderexOpenInterval", String.format("(getWeekDay (error %s))", e));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            AppLog.error("ElderexOpenInterval", String.format("(getWeekDay (error %s))", e));
        }
        return null;
    }

    /**
     * Adds to the list an entry of the given type for each day of the week that has an interval.
     */
    private static void addIntervals(List<ElderexTimeInWeek> list, Week week, ElderexTimeInWeek.IntervalType type)
    {
        // The array order makes the list run Monday to Sunday.
        final String[] dayNames = new String[] { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };

        for (String dayName : dayNames) {
            Interval interval = getWeekDay(week, dayName);
            // Days with a null interval are left out, so the list can hold fewer than seven
            // entries.
            if (interval != null) {
                list.add(new ElderexTimeInWeek(interval, dayName, type));
            }
        }
    }

    /**
     * Adds each day of the week OPEN->00:00, CLOSE->23:59:59
     */
    private static void addDefaultIntervals(List<ElderexTimeInWeek> list)
    {
        final String[] dayNames = new String[] { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };

        for (String name : dayNames) {
            // 24 * 3600 - 1 = 86399 seconds. splitTimes turns this into 23:59, because seconds are
            // dropped.
            list.add(new ElderexTimeInWeek(name, 0, 24 * 3600 - 1, ElderexTimeInWeek.IntervalType.WEEK));
        }
    }

    /**
     * Debugging tool. Returns a string containing some of the objects members data.
     */
    @Override
    public String toString()
    {
        return String.format("(%s (generated-id \"%s\") (area-ref %s) (opening-days %s) (break-days %s) (specific-days %s))",
                             getClass().getName(), id, mAreaRef, openingDays(), breakDays(), specificDays());
    }


    /**
     * Inner entity class describing the hours of one day, stored in
     * the database. Aggregated to ElderexOpenInterval.
     */
	@DatabaseTable(tableName = "WeekDay")
	public static class ElderexTimeInWeek
	{
		public enum IntervalType
        {
            WEEK,
            BREAKS,
            SPECIFIC;
        }

        @DatabaseField(generatedId = true)
        protected transient long id;

        /**
         * Only the parent's id is stored. Call setOpenInterval before saving, otherwise the row
         * does not appear in the parent's mTimeInWeekDb.
         */
        @DatabaseField(columnName = "elderexOpenInterval", foreign = true, foreignAutoRefresh = true)
        protected transient ElderexOpenInterval mElderexOpenInterval;

        @DatabaseField(columnName = "day")
		private String mDay;

		@DatabaseField(columnName = "open_time")
		private int mOpenTime;

        @DatabaseField(columnName = "close_time")
        private int mCloseTime;

        @DatabaseField(columnName = "type")
        private IntervalType mIntervalType;

		/**
		 * These four fields are derived by splitTimes at construction only. They have no column
		 * and are not recomputed when the second counts are set later.
		 */
		private int mOpenHour;

		private int mCloseHour;

		private int mOpenMinute;

        private int mCloseMinute;

        /**
         * Debugging tool. Returns a string containing some of the objects members data.
         */
		@Override
        public String toString()
        {
            return String.format("(%s (generated-id \"%s\") (day %s) (open-time %02d:%02d) (close-time %02d:%02d) (type %s))",
                                 this.getClass().getName(), this.id, day(), openHour(),
                                 openMinute(), closeHour(), closeMinute(), mIntervalType);
        }

		/**
         * Return day of the week as a Calendar constant (1=Sunday, 2=Monday)
         */
		public int day()
        {
            // Names match case-insensitively. Any unknown name falls back to Calendar.SUNDAY.
            final String[] daysList ={ "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
            final int[] calendarDaysList ={ Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
                    Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };

            for (int i = 0; i < daysList.length; i++) {
                if (mDay.equalsIgnoreCase(daysList[i])) {
                    return calendarDaysList[i];
                }
            }
            return calendarDaysList[0];
        }

        /**
         * Return opening time in hours
         */
		public int openHour()
        {
            return mOpenHour;
        }

		/**
		 * Return closing time in hours
		 */
		public int closeHour()
        {
            return mCloseHour;
        }

		/**
		 * Return opening time in minute
		 */
		public int openMinute()
        {
            return mOpenMinute;
        }

		/**
		 * Return closing time in minute
		 */
		public int closeMinute()
        {
            return mCloseMinute;
        }

		/**
		 * Sets the open interval this day belongs to.
		 */
		public final void setOpenInterval(ElderexOpenInterval openInterval)
        {
            mElderexOpenInterval = openInterval;
        }

		public Calendar getOpenTime(TimeZone tz)
        {
            // The date and the seconds come from the current moment. Only the hour and minute are
            // set.
            Calendar timeOfDay = Calendar.getInstance();
            timeOfDay.set(Calendar.HOUR_OF_DAY, mOpenHour);
            timeOfDay.set(Calendar.MINUTE, mOpenMinute);
            if (tz != null) {
                timeOfDay.setTimeZone(tz);
            }
            return timeOfDay;
        }

        public Calendar getCloseTime(TimeZone tz)
        {
            Calendar timeOfDay = Calendar.getInstance();
            timeOfDay.set(Calendar.HOUR_OF_DAY, mCloseHour);
            timeOfDay.set(Calendar.MINUTE, mCloseMinute);
            if (tz != null) {
                timeOfDay.setTimeZone(tz);
            }
            return timeOfDay;
        }

        /**
		 * Default constructor: Monday, 00:00 to 00:00, weekly interval
		 */
		public ElderexTimeInWeek()
        {
            // ORMLite needs this no-arg constructor to create instances from rows.
            mDay = "mon";
            mOpenTime = 0;
            mCloseTime = 0;
            mIntervalType = IntervalType.WEEK;
            splitTimes();
        }

		public ElderexTimeInWeek(Interval interval, String day, IntervalType type)
        {
            mDay = day;
            // interval.open and close are handled like the seconds-from-midnight values of the
            // constructor below.
            mOpenTime = interval.open;
            mCloseTime = interval.close;
            mIntervalType = type;
            splitTimes();
        }

		public ElderexTimeInWeek(String day, int openTimeInSeconds, int closeTimeInSeconds, IntervalType type)
        {
            mDay = day;
            mOpenTime = openTimeInSeconds;
            mCloseTime = closeTimeInSeconds;
            mIntervalType = type;
            splitTimes();
        }

        private void splitTimes()
        {
            // Example: 30600 s gives 30600 / 3600 = 8 h and (30600 / 60) % 60 = 30 min, so 08:30.
            // Remainder seconds are dropped, and values of 86400 or more give an hour of 24 or
            // higher.
            mOpenHour = mOpenTime / 3600;
            mOpenMinute = (mOpenTime / 60) % 60;
            mCloseHour = mCloseTime / 3600;
            mCloseMinute = (mCloseTime / 60) % 60;
        }
	}
}
