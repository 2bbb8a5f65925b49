/*
 * Collects a class's public no-argument methods, as returned by Class.getMethods, into maps keyed
 * by method name, optionally keeping only names that start with a prefix. It also converts between
 * accessor names and field names. The three-argument getMethods merges the maps of two classes and
 * resolves a requested list of names against the merged map, failing on the first name neither
 * class has. getFieldName cuts off the prefix and lowercases the next character through
 * StringTools.indexToLowerCase.
 */
package com.nokia.components.tools;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReflectionTools
{

   private static final Log log = LogFactory.getLog( ReflectionTools.class );

   public static final String GETTER_PREFIX;
   public static final String SETTER_PREFIX;
   /**
    * Passing this null value as the prefix turns the prefix filter off, so every no-argument
    * method is kept.
    */
   public static final String ALL_METHODS;

   /**
    * Equals the length of "get", which is 3.
    */
   private static final int FIELD_NAME_BEGIN_INDEX;


   static
   {
      GETTER_PREFIX = "get";
      SETTER_PREFIX = "set";
      ALL_METHODS = null;

      FIELD_NAME_BEGIN_INDEX = GETTER_PREFIX.length();
   }


   // public methods.

   public static Map<String, Method> getMethods( Class clss )
   {
      return getMethods( clss, ALL_METHODS );
   }


   public static Map<String, Method> getMethods( Class clss, String methodPrefix )
   {
      HashMap<String, Method> result = new HashMap<String, Method>();

      Method[] methods = clss.getMethods();
      if( methods != null )
      {
         final int length = methods.length;
         Method method = null;
         Class[] parameters = null;
         String methodName = null;
         for( int i=0; i<length; i++ )
         {
            method = methods [i];
            methodName = method.getName();
            // Methods that take parameters are skipped, so overloads that take arguments never
            // take the name key of a no-argument method.
            parameters = method.getParameterTypes();
            // check for methods with empty list of parameters and the given prefix
            if( (parameters.length == 0)
                 && ((methodPrefix == null) || methodName.startsWith( methodPrefix )) )
            {
               // add in the results.
               result.put( methodName, method );
            }
         }
         return result;
      }
      else
      {
         log.warn( "There was no accessible methods for the object" );
         return result;
      }
   }


   public static Map<String, Method> getMethods( List<String> methodNames, Class objectClazz,
                                                                           Class otherClazz )
                                                                                 throws NoSuchMethodException
   {
      // Rejects a null or empty list with IllegalArgumentException before any reflection is done.
      if( (methodNames == null) || methodNames.isEmpty() )
      {
         throw new IllegalArgumentException( "The methodNames list was null or empty" );
      }
      else
      {
         HashMap<String, Method> result = new HashMap<String, Method>();

         Map<String, Method> methods = getMethods( objectClazz );
         // If a name exists in both classes, the entry from otherClazz replaces the one from
         // objectClazz.
         methods.putAll( getMethods( otherClazz ) );

         int size = methodNames.size();
         String name = null;
         Method method = null;
         for( int i=0; i < size; i++ )
         {
            name = methodNames.get( i );
            // A null entry in the list is logged and skipped, not treated as a failure.
            if( name != null )
            {
               method = methods.get( name );
               if( method != null )
               {
                  result.put( name , method );
               }
               else
               {
                  // The first unresolved name aborts the whole lookup, and the entries gathered so
                  // far are discarded.
                  throw new NoSuchMethodException( "There is no method named "
                           + name
                           + " in neather of the classes "
                           + objectClazz.getName()
                           + " or "
                           + otherClazz.getName()
                           + " with empty parameters." );
               }
            }
            else
            {
               log.warn( "Can't retrieve method with null name. Skipping ..." );
            }
         }
         return result;
      }
   }


   /**
    * Cuts exactly prefix-length characters without checking that the prefix matches, then
    * lowercases the first remaining character; for example, "getName" with "get" gives "Name",
    * which becomes "name". If methodName is only the prefix, the remainder is empty and charAt(0)
    * throws.
    */
   public static String getFieldName( String methodName, String methodPrefix )
   {
      int index = methodPrefix.length();
      String fieldName = methodName.substring( index );
      return StringTools.indexToLowerCase( fieldName, 0 );
   }


   /**
    * Joins the two strings with no case change, so "Name" with "set" gives "setName".
    */
   public static String getMethodName( String fieldName, String methodPrefix )
   {
      return methodPrefix + fieldName;
   }

}
