/*
 * Splits delimited strings into trimmed token lists or arrays, and joins int arrays, string arrays
 * and lists back into a single string with an optional prefix, separator and postfix. It also
 * changes the case of one character and trims a trailing suffix or everything from a terminator
 * character. stringToArray builds on stringToList. Each join overload that takes only a separator
 * delegates to its full form with an empty prefix and postfix and BUFFER_SIZE_SMALL as the initial
 * capacity.
 */
package com.nokia.components.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringTools
{

   /**
    * These are initial StringBuffer capacities only; a buffer grows past them when the output is
    * longer.
    */
   public static final int BUFFER_SIZE_MICROSCOPIC;
   public static final int BUFFER_SIZE_TINY;
   public static final int BUFFER_SIZE_SMALL;
   public static final int BUFFER_SIZE_MEDIUM;
   public static final int BUFFER_SIZE_LARGE;
   public static final int BUFFER_SIZE_HUGE;

   static
   {
      BUFFER_SIZE_MICROSCOPIC = 64;
      BUFFER_SIZE_TINY = 256;
      BUFFER_SIZE_SMALL = 512;
      BUFFER_SIZE_MEDIUM = 2048;
      BUFFER_SIZE_LARGE = 4096;
      BUFFER_SIZE_HUGE = 16384;
   }


   /**
    * Returns null rather than an empty array when there are no tokens, which includes null input;
    * for example, "a, b" with "," gives {"a","b"}.
    */
   public static String[] stringToArray( String str, String delims )
   {
      List<String> values = stringToList( str, delims );
      String[] tmp = null;
      if( values.size() > 0 )
      {
         tmp = new String[values.size()];
         values.toArray( tmp );
      }

      return tmp;
   }

   public static List<String> stringToList( String str, String delims )
   {
      List<String> values = new ArrayList<String>( 5 );
      if( str == null )
         return values;

      // Each character of delims is a separate delimiter and runs of delimiters yield no empty
      // tokens, so "a,,b" gives [a, b]. A token made only of whitespace is trimmed to "" and still
      // kept.
      StringTokenizer st = new StringTokenizer( str, delims );
      while( st.hasMoreElements() )
         values.add( st.nextToken().trim() );

      return values;

   }


   /**
    * Null or empty input gives a new empty list; otherwise the elements are copied in order, null
    * elements included.
    */
   public static List<String> stringArrayToList( String[] input )
   {
      if( input == null )
         return new ArrayList<String>( 0 );

      final int length = input.length;

      if( length <= 0 )
         return new ArrayList<String>( 0 );
      else
      {
         ArrayList<String> result = new ArrayList<String>( length );
         for( int i=0; i < length; i++ )
         {
            result.add( input[i] );
         }
         return result;
      }
   }


   public static String intArrayToString( int[] input, String separator )
   {
      return intArrayToString( input, "", separator, "", BUFFER_SIZE_SMALL );
   }


   /**
    * Null or empty input gives "" with no prefix or postfix.
    */
   public static String intArrayToString( int[] input, String prefix, String separator, String postfix, int bufferSize )
   {
      if( input != null )
      {
         final int size = input.length;
         if( size > 0 )
         {
            StringBuffer buffer;

            // This is the index of the last element, after which no separator is written; for
            // example, {1,2,3} with "[", ", ", "]" gives "[1, 2, 3]".
            int comma = size-1;
            buffer = new StringBuffer( bufferSize );
            buffer.append( prefix );

            for( int i = 0; i < size; i++ )
            {
               buffer.append( input[ i ] );
               if( i < comma )
                  buffer.append( separator );
            }

            buffer.append( postfix );

            return buffer.toString();
         }
      }

      return "";
   }


   public static String stringArrayToString( String[] input, String separator )
   {
      return stringArrayToString( input, "", separator, "", BUFFER_SIZE_SMALL );
   }


   /**
    * Follows the same rules as the int version; a null element is appended as the text "null".
    */
   public static String stringArrayToString( String[] input, String prefix, String separator, String postfix,
                                                                                             int bufferSize )
   {
      if( input != null )
      {
         final int size = input.length;
         if( size > 0 )
         {
            StringBuffer buffer;

            int comma = size-1;
            buffer = new StringBuffer( bufferSize );
            buffer.append( prefix );

            for( int i = 0; i < size; i++ )
            {
               buffer.append( input[ i ] );
               if( i < comma )
                  buffer.append( separator );
            }

            buffer.append( postfix );

            return buffer.toString();
         }
      }

      return "";
   }


   public static String listToString( List input, String separator )
   {
      return listToString( input, "", separator, "", BUFFER_SIZE_SMALL );
   }


   public static String listToString( List input, String prefix, String separator, String postfix,
                                                                                               int bufferSize )
   {
      // There is no null check, so a null list throws NullPointerException here. Elements are
      // appended through their string form.
      final int size = input.size();
      if( size > 0 )
      {
         StringBuffer buffer;

         int comma = size-1;
         buffer = new StringBuffer( bufferSize );
         buffer.append( prefix );

         for( int i = 0; i < size; i++ )
         {
            buffer.append( input.get(i) );
            if( i < comma )
               buffer.append( separator );
         }

         buffer.append( postfix );

         return buffer.toString();
      }

      return "";
   }


   /**
    * Replaces only the character at index, so "name" with 0 gives "Name". The index must be from 0
    * to length-1, or charAt throws.
    */
   public static String indexToUpperCase( String value, int index )
             throws IndexOutOfBoundsException
   {
      String s = "" + value.charAt( index );
      s = s.toUpperCase();
      String result = value.substring( 0, index );
      result = result + s;
      return result + value.substring( index+1 );
   }


   /**
    * ReflectionTools.getFieldName uses this with index 0 to turn "Name" into "name".
    */
   public static String indexToLowerCase( String value, int index )
             throws IndexOutOfBoundsException
   {
      String s = "" + value.charAt( index );
      s = s.toLowerCase();
      String result = value.substring( 0, index );
      result = result + s;
      return result + value.substring( index+1 );
   }


   public static String stripTail( String value, String tailToStrip )
   {
      // Cuts only when value ends with the tail and that occurrence does not start at 0, so
      // "FooImpl" with "Impl" gives "Foo", but "Impl" stays "Impl". The trim comes afterwards, so
      // "FooImpl " is not cut.
      if( value.endsWith( tailToStrip ) )
      {
         int index = value.lastIndexOf( tailToStrip );
         if( index > 0 )
            value = value.substring( 0, index );
      }
      return value.trim();
   }


   /**
    * Cuts the value before the first occurrence of the given character
    * (if it is not at the start) and trims the result.
    */
   public static String stripEnd( String value, char theEnder )
   {
      int index = value.indexOf( theEnder );

      // An index of -1, meaning the character is absent, also leaves value uncut; for example, "
      // key = x" with '=' gives " key ", which becomes "key".
      if( index > 0 )
         value = value.substring( 0, index );

      return value.trim();
   }

}
