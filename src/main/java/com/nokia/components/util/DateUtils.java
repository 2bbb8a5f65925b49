package com.nokia.components.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Useful operations on Date or String objects
 */
public class DateUtils
{

    private static final Log          log                    = LogFactory
                                                                     .getLog( DateUtils.class );

    public static final String        DEFAULT_DATE_PATTERN   = "dd.MM.yyyy";

    public static final String        DEFAULT_DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss";

    public static final String        DEFAULT_TIME_PATTERN   = "HH:mm:ss";

    public static final String        DEFAULT_YEAR_PATTERN   = "yyyy";

    /**
     * SimpleDateFormat is not thread-safe. Every use of these shared public instances must
     * synchronize on the instance, as the methods in this class do.
     */
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT   = new SimpleDateFormat( DEFAULT_DATE_PATTERN );

    public static final SimpleDateFormat DEFAULT_DATE_TIME_FORMAT   = new SimpleDateFormat( DEFAULT_DATE_TIME_PATTERN );

    public static final SimpleDateFormat DEFAULT_TIME_FORMAT   = new SimpleDateFormat( DEFAULT_TIME_PATTERN );

    public static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat(DEFAULT_YEAR_PATTERN);

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The L suffix makes the product long.
     */
    public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    public static final long HOUR_IN_MILLIS = 60 * 60 * 1000L;

    public static final long MINUTE_IN_MILLIS = 60 * 1000L;

    /**
     * Built once at class load. getTimeZoneIds hands out this same set, so changes made by one
     * caller are seen by all.
     */
    private static Set<String> timeZoneIds = initTimeZoneIds();

    /**
     * Captured once at class load. Later changes to the JVM default zone do not reach this
     * constant or any method using it.
     */
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();

    public static final String DEFAULT_TIME_ZONE_ID = DEFAULT_TIME_ZONE.getID();

    /**
     * Takes a Date and turns it into a String using dd.MM.yyyy pattern.
     *
     * @param d -
     *            Date object to be converted to a String using
     *            DEFAULT_DATE_PATTERN
     * @return A String representation of the given Date
     */
    public static String formatDate( Date d )
    {
        return formatDate( d, DEFAULT_DATE_FORMAT );
    }

    /**
     * Takes a Time and turns it into a String using dd.MM.yyyy HH:mm:ss pattern.
     *
     * @param d -
     *            Date object to be converted to a String using
     *            DEFAULT_DATE_TIME_PATTERN
     * @return A String representation of the given Date
     */
    public static String formatTime( Date d )
    {
        return formatDate( d, DEFAULT_DATE_TIME_FORMAT );
    }

    /**
     * Takes a Date and turns it into a String using formatter df.
     *
     * @param d -
     *            Date object to be converted to a String using df
     * @return A String representation of the given Date
     */
    public static String formatDate( Date d, SimpleDateFormat df )
    {
        // A null date gives null instead of an exception.
        if( d == null )
        {
            return null;
        }
        else
        {
            // the formats of this class are shared by all threads
            synchronized( df )
            {
                return df.format( d );
            }
        }
    }

    /**
     * Takes a String and turns it into a Date using dd.MM.yyyy pattern.
     *
     * @param d -
     *            String object to be converted to a Date using
     *            DEFAULT_DATE_PATTERN
     * @return A Date representation of the given String
     */
    public static Date parseDate( String d )
    {
        return parseDate( d, DEFAULT_DATE_FORMAT );
    }

    /**
     * Takes a String and turns it into a Date using formatter df.
     *
     * @param d -
     *            String object to be converted to a Date using df
     * @return A Date representation of the given String
     */
    public static Date parseDate( String d, SimpleDateFormat df )
    {
        // Returns null both for null input and for unparsable text, so callers cannot tell the two
        // apart. SimpleDateFormat is lenient by default, so "32.01.2020" rolls over to 1 February.
        if( d == null )
        {
            return null;
        }
        else
        {
            try
            {
                synchronized( df )
                {
                    return df.parse( d );
                }
            }
            catch( ParseException pe )
            {
                return null;
            }
        }
    }


   /**
    * "2020" parses to 1 January 2020, 00:00, in the default time zone. Null or unparsable text
    * gives null.
    */
   public static Date parseYear( String y )
   {
      if( y == null )
      {
         return null;
      }
      else
      {
         try
         {
            synchronized( YEAR_FORMAT )
            {
               return YEAR_FORMAT.parse(y);
            }
         }
         catch( ParseException pe )
         {
            return null;
         }
      }
   }


    /**
     * Both bounds are inclusive. None of the dates may be null.
     */
    public static boolean dateInBetween( Date date, Date min, Date max )
    {
        if( date.getTime() >= min.getTime() && date.getTime() <= max.getTime() )
        {
            return true;
        }
        return false;
    }


    /**
     * field is a Calendar field constant, so (date, Calendar.DATE, -1) gives the same time one day
     * earlier in the default time zone. The passed date is not changed.
     */
    public static Date addToDate( Date date, int field, int amount )
    {
        Calendar c = Calendar.getInstance();
        c.setTime( date );
        c.add( field, amount );
        return c.getTime();
    }


    public static boolean isInPast( Date date )
    {
        if( date.getTime() < System.currentTimeMillis() )
        {
            return true;
        }
        return false;
    }


    public static Integer getYear( Date d )
    {
        if( d != null )
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime( d );
            return new Integer( cal.get( Calendar.YEAR ) );
        }
        else
        {
            return null;
        }
    }


    /**
     * Returns whichever of now and then is later. then must not be null.
     */
    public static Date notEarlierThanNow( Date then )
    {
        Date now = new Date();
        return now.getTime() > then.getTime() ? now : then;
    }

    /**
     * Builds text such as "9:5:00" for (9, 5). The result falls on 1 January 1970 in the default
     * zone, and lenient parsing rolls out-of-range values over.
     */
    public static Date getDate( int hour, int minute )
    {
        StringBuffer buffer = new StringBuffer( 256 );
        try
        {
            buffer.append( hour );
            buffer.append( ':' );
            buffer.append( minute );
            buffer.append( ":00" );
            synchronized( DEFAULT_TIME_FORMAT )
            {
                return DEFAULT_TIME_FORMAT.parse( buffer.toString() );
            }
        }
        catch( ParseException e )
        {
           String message = "Implementation error: "
                 + "Could not create date from string '"
                 + buffer.toString() + "'";
           log.fatal( message, e );
           throw new RuntimeException( message, e );
        }
    }

    /**
     * Takes year, month and day from datePortion and hour to millisecond from timePortion, all
     * read in the default time zone.
     */
    public static Date getDate( Date datePortion, Date timePortion )
    {
        Calendar date = Calendar.getInstance();
        date.setTime( datePortion );
        Calendar time = Calendar.getInstance();
        time.setTime( timePortion );

        Calendar dateTime = Calendar.getInstance();
        dateTime.set( Calendar.YEAR, date.get( Calendar.YEAR ) );
        dateTime.set( Calendar.MONTH, date.get( Calendar.MONTH ) );
        dateTime.set( Calendar.DATE, date.get( Calendar.DATE ) );
        dateTime.set( Calendar.HOUR_OF_DAY, time.get( Calendar.HOUR_OF_DAY ) );
        dateTime.set( Calendar.MINUTE, time.get( Calendar.MINUTE ) );
        dateTime.set( Calendar.SECOND, time.get( Calendar.SECOND ) );
        dateTime.set( Calendar.MILLISECOND, time.get( Calendar.MILLISECOND ) );
        return dateTime.getTime();
    }


   public static Set<String> getTimeZoneIds()
   {
      return timeZoneIds;
   }

   private static Set<String> initTimeZoneIds()
   {
      String[] ids = TimeZone.getAvailableIDs();
      TreeSet<String> usableIds = new TreeSet<String>();
      for( String id : ids )
      {
         // The test rejects IDs without a slash (-1) and IDs starting with one (0), so names such
         // as "UTC" or "GMT" are left out. The TreeSet keeps the result sorted.
         if(    id.startsWith( "Etc/" ) // this are not real time zones
             || id.startsWith( "SystemV/" ) // this are not real time zones
             || (id.indexOf( '/' ) <= 0) ) // time zones always have a city and place part
         {
            // skip time zone
         }
         else
         {
            usableIds.add( id );
         }
      }
      return usableIds;
   }

   public static TimeZone getSystemTimeZone()
   {
      return DEFAULT_TIME_ZONE;
   }

   public static Date convertToSystemDate( String dateTime, TimeZone from )
          throws ParseException
   {
      return convertToSystem( dateTime, from, DEFAULT_DATE_FORMAT );
   }

   public static Date convertToSystemDateTime( String dateTime, TimeZone from )
          throws ParseException
   {
      return convertToSystem( dateTime, from, DEFAULT_DATE_TIME_FORMAT );
   }

   /**
    * The text is parsed with the format's own zone, then shifted as though it had been wall-clock
    * time in from. Unlike parseDate, this throws ParseException.
    */
   public static Date convertToSystem( String dateTime, TimeZone from,
                                       DateFormat format )
          throws ParseException
   {
      Date date;
      synchronized( format )
      {
         date = format.parse( dateTime );
      }
      return convert( date, from, DEFAULT_TIME_ZONE );

   }

   public static String convertToLocalDate( Date date, TimeZone to )
   {
      return convertToLocal( date, to, DEFAULT_DATE_FORMAT );
   }

   public static String convertToLocalDateTime( Date date, TimeZone to )
   {
      return convertToLocal( date, to, DEFAULT_DATE_TIME_FORMAT );
   }

   public static String convertToLocal( Date date, TimeZone to, DateFormat format )
   {
      Date d = convert( date, DEFAULT_TIME_ZONE, to );

      synchronized( format )
      {
         return format.format( d );
      }

   }

   /**
    * Converts a system date to UTC millis
    */
   public static long fromSystemToUTC( Date date )
   {
      TimeZone from = getSystemTimeZone();

      long millis = date.getTime();

      // Subtracts the system zone offset at that instant. With a +1h system zone the result is
      // 3,600,000 ms smaller.
      return millis - from.getOffset( millis );
   }

   /**
    * Converts an UTC time in millis to system time zone/date
    */
   public static Date fromUTCToSystem( long millis )
   {

      TimeZone to = getSystemTimeZone();
      millis += to.getOffset( millis );
      return new Date( millis );

   }

   /**
    * Converts a system time in millis to UTC
    *
    * @param millis
    *        system time in millis
    */
   public static long fromSystemToUTC( long millis )
   {
      final TimeZone from = getSystemTimeZone();
      return millis - from.getOffset( millis );
   }

   /**
    * Converts an UTC time in millis to system time zone/date
    *
    * @param millis
    *        time in UTC ms
    */
   public static long fromUTCToSystemMillis( long millis )
   {
      final TimeZone to = getSystemTimeZone();
      return millis + to.getOffset( millis );
   }

   /**
    * Converts a given time in the given time zone to UTC.
    *
    * @param millis
    *        time in a timezone to convert
    * @param from
    *        time zone in which the given time was
    *
    * @return time in UTC
    */
   public static long convertToUTC( long millis, TimeZone from )
   {
      return millis - from.getOffset( millis );
   }

   /**
    * Converts a given UTC time to another time.
    *
    * @param millis
    *        time in UTC to convert to another time
    * @param to
    *        time zone where to convert
    *
    * @return time in time zone
    */
   public static long convertFromUTC( long millis, TimeZone to )
   {
      return millis + to.getOffset( millis );
   }

   /**
    * Converts a given time in milli seconds from one to another time zone.
    *
    * @param millis
    *        time in a timezone to convert millis time of the date
    * @param from
    *        time zone in which the given time was
    * @param to
    *        time zone where to convert time
    *
    * @return time in time zone
    */
   public static long convert( long millis, TimeZone from, TimeZone to )
   {
      // The from offset is looked up at the original value and the to offset at the shifted one.
      // From +2h to -5h: minus 7,200,000, then plus -18,000,000, a total shift of -25,200,000 ms.
      int offset = from.getOffset( millis );
      millis -= offset;
      offset = to.getOffset( millis );
      return millis + offset;
   }


   /**
    * Converts a given date from one time zone to another.
    */
   public static Date convert( Date date, TimeZone from, TimeZone to )
   {
      return new Date( convert( date.getTime(), from, to ) );
   }


   /**
    * Checks whether the calendar has the given time of day.
    */
   public static boolean isTime( Calendar c, int hour, int minute, int second, int millis )
   {
      // Compares only the time-of-day fields, in the calendar's own zone. The date part is
      // ignored.
      int tmp = c.get( Calendar.MILLISECOND);
      if( tmp != millis )
         return false;

      tmp = c.get( Calendar.SECOND);
      if( tmp != second )
         return false;

      tmp = c.get( Calendar.MINUTE);
      if( tmp != minute )
         return false;

      tmp = c.get( Calendar.HOUR_OF_DAY);
      if( tmp != hour )
         return false;

      return true;
   }


   /**
    * Works on a copy in a default-zone Calendar, so the passed Date is not changed.
    */
   public static java.util.Date setTime( java.util.Date date, int hour,int minute, int second, int millis )
   {
      Calendar c = Calendar.getInstance();
      c.setTime( date );
      c = setTime ( c, hour, minute, second, millis );
      return c.getTime();
   }


   /**
    * Changes the passed calendar and returns that same instance.
    */
   public static Calendar setTime( Calendar c, int hour, int minute, int second, int millis )
   {
      c.set( Calendar.MILLISECOND, millis );
      c.set( Calendar.SECOND, second );
      c.set( Calendar.MINUTE, minute );
      c.set( Calendar.HOUR_OF_DAY, hour );
      return c;
   }


   /**
    * Negative when end is before start. 90 minutes gives 5,400,000 / 3,600,000 = 1.5. A null
    * argument gives 0.
    */
   public static double getHours( Date start, Date end )
   {
      if(    (start == null)
          || (end == null)
          || start.equals( end ) )
         return 0;

      long startMillis = start.getTime();
      long endMillis = end.getTime();

      startMillis = endMillis - startMillis;

      // The long is boxed to Long here, which selects the overload below.
      return getHours( startMillis );
   }


   public static double getHours( Long millis )
   {
      if( (millis == null) || (millis == 0 ) )
         return 0;

      return millis.doubleValue() / HOUR_IN_MILLIS;
   }


   /**
    * then is compared with the start of today as set by CalendarUtils.setToBeginningOfDay. If then
    * is earlier, the current moment is returned, not midnight.
    */
   public static Date notEarlierThanToday( Date then )
   {
       Date now = new Date();
       Calendar c = Calendar.getInstance();
       c.setTime( now );
       CalendarUtils.setToBeginningOfDay( c );
       return c.getTimeInMillis() > then.getTime() ? now : then;
   }


   public static boolean isEarlierThanToday( Date then )
   {
       Date now = new Date();
       // True only for dates before now that also fall on a different calendar day. Earlier times
       // today and any future date give false.
       if( (now.getTime() > then.getTime()) &&
             (!org.apache.commons.lang.time.DateUtils.isSameDay( now, then )) )
           return true;
       else
           return false;
   }

}
