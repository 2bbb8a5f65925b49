/*
 * Declares XPath lookups on a parsed XML configuration, each run on the whole document or relative
 * to a given node.
 */
package com.nokia.components.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XMLConfiguration extends Configuration {
	
	Document getConfigurationDocument();
	
	Node getNode( String xpathExpression );
	
	Node getNode( String xpathExpression, Node node );
	
	NodeList getNodeList( String xpathExpression );
	
	NodeList getNodeList( String xpathExpression, Node node );
	
	Object get( String xpathExpression, Node node );
	
	String getString( String xpathExpression, Node node );
	
	boolean getBoolean( String xpathExpression, Node node );
	
	int getInt( String xpathExpression, Node node );
}
