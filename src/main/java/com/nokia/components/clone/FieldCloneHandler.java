/*
 * Base for handlers that map one field value to a new object during cloning. The four-argument
 * initialize stores the configuration, node, field name and shared context and reads an optional
 * separator. Only then does it call the subclass hook initialize(), so subclasses can read these
 * fields there. A failing hook is logged and rethrown as ClonerException.
 */
package com.nokia.components.clone;

import com.nokia.components.configuration.XMLConfiguration;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public abstract class FieldCloneHandler {
			
	private static Log log = LogFactory.getLog(FieldCloneHandler.class);
	
	protected XMLConfiguration configuration;
	protected Node node;
	protected Map<String, Object> context;
	protected String fieldName;
	public static final String ELEMENT_FIELDS = "fields";
	public static final String ELEMENT_FIELD = "field";
	public static final String ELEMENT_SEPARATOR = "separator";
	public static final String ELEMENT_NAME = "name";
	
	protected String separator;
	
	public abstract Object handle(Object value) throws ClonerException;
	public abstract void initialize() throws InitializationException;
	
	public void initialize(XMLConfiguration configuration, Node node, String fieldName, Map<String, Object> context) throws ClonerException {
		this.fieldName = fieldName;
		this.configuration = configuration;
		this.node = node;
		this.context = context;
		
		this.separator = configuration.getString(ELEMENT_SEPARATOR, node);
		// Empty text is turned into null, so subclasses need only a null check to see whether a
		// separator was configured.
		if (this.separator==null || "".equals(this.separator)) {
			this.separator = null;
		}
		try {
			initialize();
		} catch (InitializationException e) {
			String message = "Handler initialization failed";
			log.error(message, e);
			throw new ClonerException(message, e);
		}
	}
}
