/*
 * Resolves a field value to persistent entities by building an HQL query from the XML node and
 * running it through a HibernateTemplate taken from the shared context. initialize reads the
 * target class, field and options once. handle then picks a path: with no separator the value
 * itself is the query parameter; otherwise a Set, or a string split by the separator, is looked up
 * element by element through handleValues. handleValues reuses one Query and swaps its first
 * parameter each time, and handleValue is where every query actually runs.
 */
package com.nokia.components.clone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HibernateHandler extends FieldCloneHandler {
			
	private static Log log = LogFactory.getLog(HibernateHandler.class);
		
	private static final String ELEMENT_TARGET_CLASS		= "target-class";
	private static final String ELEMENT_FIELD_NAME			= "field-name";
	private static final String ELEMENT_FIELD_VALUE			= "field-value";
	private static final String ELEMENT_BREAK_ON_NOT_FOUND	= "break";
	private static final String ELEMENT_FIRST_FOUND			= "first-found";
	private static final String ELEMENT_REVERSE				= "reverse";
	private static final String ELEMENT_CONTAINER_TYPE		= "container-type";
	private static final String ELEMENT_PARAMETERS			= "fields/field";
	private static final String ELEMENT_PARAMETER_NAME		= "name";
	private static final String ELEMENT_PARAMETER_VALUE		= "value";
	public  static final String CONTEXT_KEY_HIBERNATE_TEMPLATE = "hibernate-template";
	
	private static final String TYPE_SET 		= "java.util.HashSet"; 	
	private static final String TYPE_LIST 		= "java.util.ArrayList";
	private static final String TYPE_LINKED_SET	= "java.util.LinkedHashSet";
	
	
	private String targetClass;
	private String field;
	private String fieldValue;
	private boolean breakOnNotFound;
	private boolean firstFound;
	private boolean reverse;
	private String containerType;
	
	/**
	 * Holds the HQL text and its positional parameters: index 0 is the matched field value, later
	 * indexes are the fixed name/value pairs from the node.
	 */
	public class Query {
		
		public String query;
		public Object[] parameters;
		
		public Query(StringBuffer query, Object[] parameters) {
			this.query = query.toString();
			this.parameters = parameters;
		}
	}
	
	@Override
	public Object handle(Object object) throws ClonerException {	
		// The whole input is matched, unless field-value fixes parameter 0 regardless of input.
		if (separator==null) {
			Query query = getQuery(object, targetClass, node);
			return handleValue(query, targetClass, containerType);
		}
		else {
			// Parameter 0 is left for handleValues to overwrite with each element.
			if (object instanceof Set)  {
				//the list finding
				
				Query query = getQuery(null, targetClass, node);				
				return handleValues(object, query, targetClass, breakOnNotFound, firstFound);
			}
			if (object!=null)  {
				//the list finding
				String value = (String)object;
				value = value.trim();
				if (!"".equals(value)) {
					
					// Pattern.quote makes the separator literal, so "|" or "." split on that
					// character, not as a regex; with separator "," the text "a,b,c" gives
					// ["a","b","c"].
					String[] values = value.split(java.util.regex.Pattern.quote(separator));
					int size = values.length;
					//handle reverse if necessary
					if (reverse && size>1) {
						// Swaps from both ends toward the middle: for size 3, i=0 swaps with
						// tail=2, then i=1 meets tail=1 and the loop stops, giving ["c","b","a"].
						int tail = size - 1;
						for (int i=0; i<tail; i++, tail--) {
							String tmp = values[i];
							values[i] = values[tail];
							values[tail] = tmp;
						}
					}
					Query query = getQuery(null, targetClass, node);
					return handleValues(values, query, targetClass, breakOnNotFound, firstFound);	
				}
			}	
		}
		
		// Reached for null input, or blank text when a separator is set.
		return null;
	}

	/**
	 * For target class Foo, field code and one node pair (status, A) this yields "FROM Foo as r
	 * WHERE r.code= ? AND r.status= ?" with parameters [value, "A"].
	 */
	private Query getQuery(Object value, String targetClass, Node node) {
		StringBuffer query = new StringBuffer();
			
		query.append("FROM ");
		query.append(targetClass);
		query.append(" as r WHERE r.");		
		query.append(field);
		query.append("= ?");

		NodeList l = configuration.getNodeList(ELEMENT_PARAMETERS, node);
		int size = l.getLength();
		
		// One slot for the main field plus one per configured pair, matching the ? placeholders in
		// order.
		Object[] parameters = new Object[size+1];
		
		if (fieldValue!=null) {
			parameters[0] = fieldValue;
		}
		else {
			parameters[0] = value;
		}
		for (int i = 0; i < size; i++) {
			Node n = l.item(i);
			String name = configuration.getString(ELEMENT_PARAMETER_NAME, n);
			String parameter = configuration.getString(ELEMENT_PARAMETER_VALUE, n);
			query.append(" AND r.");
			query.append(name);
			query.append("= ?");
			parameters[i+1] = parameter;
		}
		return new Query(query, parameters);
	}

	private Object handleValue(Query query, String targetClass, String containerType) {
			
		// The template must be in the context under CONTEXT_KEY_HIBERNATE_TEMPLATE before any
		// handle call.
		HibernateTemplate ht = (HibernateTemplate)context.get(CONTEXT_KEY_HIBERNATE_TEMPLATE);
		
		List<Object> result = ht.find(query.query, query.parameters);
		int size = result.size();
		if (size>0) {
			//we expect several objects
			if (containerType!=null) {
				if (containerType.equals(TYPE_LIST)) {
					return result;
				}
				else if (containerType.equals(TYPE_SET)) {
					//we create set
					Set<Object> s = new HashSet<Object>(result.size());
					s.addAll(result);
					return s;
				}
				else if (containerType.equals(TYPE_LINKED_SET)) {
					//we create set
					Set<Object> s = new LinkedHashSet<Object>(result.size());
					s.addAll(result);
					return s;
				}
				else {
					log.warn("Unknown container type. Returning " + TYPE_LINKED_SET );
					return result;
				}			
			}
			else {
				//for single object we return just first one from the list
				if (size>1) {
					log.warn("Found multiple entities for class " + targetClass + " with values '" + query.parameters + "' using query '" + query.query + "'" + " Using the first one");
				}
				return result.get(0);
			}	
		}
		else {
			log.info("Could not find entity for class " + targetClass + " with value '" + query.parameters + "' using query '" + query.query + "'");
		}
	
		return null;
	}

	/**
	 * Runs one query per element with containerType null, so each element yields at most one
	 * entity. With firstFound the first match is returned alone; with breakOnNotFound the matches
	 * gathered so far are returned at the first miss.
	 */
	private Object handleValues(Object values, Query query, String targetClass, boolean breakOnNotFound, boolean firstFound) { 
		
		// Entities found for several elements collapse to one entry, keeping first-seen order.
		Set<Object> result = new LinkedHashSet<Object>();

		if (values instanceof Object[]) {
			Object[] array = (Object[])values;
			Object value;
			int length = array.length;
			for (int i=0; i<length; i++) {
				query.parameters[0] = array[i];
				value = handleValue(query, targetClass, null);
				if (value!=null) {
					if (firstFound) {
						return value;
					}
					result.add(value);
				}
				else if (breakOnNotFound) {
					return result;
				}
			}
		} else if (values instanceof Collection) {			
			Collection collection = (Collection)values;				
			for (Object i : collection) {
				query.parameters[0] = i;				
				Object value = handleValue(query, targetClass, null);
				if (value!=null) {
					if (firstFound) {
						return value;
					}
					result.add(value);
				}
				else {
					if (breakOnNotFound) {
						return result;
					}
				}
			}
		} else {					
			// Input that is neither an array nor a Collection gives null.
			return null;
		}
		
		//convert set to container type
		
		if (containerType!=null) {
			if (containerType.equals(TYPE_LINKED_SET)) {
				return result;
			}
			else if (containerType.equals(TYPE_SET)) {
				//we create set
				Set<Object> s = new HashSet<Object>(result.size());
				s.addAll(result);
				return s;
			}
			else if (containerType.equals(TYPE_LIST)) {
				//we create list
				List<Object> l = new ArrayList<Object>(result.size());
				l.addAll(result);
				return l;
			}
			else {
				log.warn("Unknown container type. Returning " + TYPE_LINKED_SET );
				return result;
			}			
		}
		else {
			log.debug("Unspecified container type. Returning " + TYPE_LINKED_SET );
			return result;
		}
		
		
	}

	@Override
	public void initialize() throws InitializationException {
		// target-class and field-name are required; the other elements are optional, and empty
		// text counts as absent.
		targetClass = configuration.getString(ELEMENT_TARGET_CLASS, node);
		
		if (targetClass==null || "".equals(targetClass)) {
			throw new InitializationException("Could not find element <" + ELEMENT_TARGET_CLASS + ">");
		}
		
		field = configuration.getString(ELEMENT_FIELD_NAME, node);
		if (field==null || "".equals(field)) {
			throw new InitializationException("Could not find element <" + ELEMENT_FIELD_NAME + ">");
		}
		
		fieldValue = configuration.getString(ELEMENT_FIELD_VALUE, node);
		if (fieldValue==null || "".equals(fieldValue)) {
			//the field value is not provided, it will come with the source node
			fieldValue = null;
		}
		
		containerType = configuration.getString(ELEMENT_CONTAINER_TYPE, node);
		if (containerType==null || "".equals(containerType)) {
			containerType = null;
		}
		
		String value = configuration.getString(ELEMENT_BREAK_ON_NOT_FOUND, node);
		// Only the text true, in any case, sets a flag; missing or other text leaves it false.
		if ("true".equalsIgnoreCase(value)) {
			breakOnNotFound = true;
		}
		else {
			breakOnNotFound = false;
		}
		
		value = configuration.getString(ELEMENT_FIRST_FOUND, node);
		if ("true".equalsIgnoreCase(value)) {
			firstFound = true;
		}
		else {
			firstFound = false;
		}
		
		value = configuration.getString(ELEMENT_REVERSE, node);
		if ("true".equalsIgnoreCase(value)) {
			reverse = true;
		}
		else {
			reverse = false;
		}
	}
}
