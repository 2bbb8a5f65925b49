/*
 * Parses one XML configuration file into a DOM document and answers XPath queries on it. Each
 * lookup gets its compiled expression from a shared cache, then evaluates it against the document
 * or a caller's node and converts the result to a node, node list, string, boolean or int. An
 * invalid expression is logged and yields null, false or 0 instead of an exception. initialize
 * must run first, because it creates the document, the XPath object and the cache.
 */
package com.nokia.components.configuration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLConfigurator extends AbstractConfigurator implements
		XMLConfiguration {

	private static Log log = LogFactory.getLog( XMLConfigurator.class );
	
	private Document document;
	private XPath xpath;
	/**
	 * Compiled expressions keyed by their text; getExpression guards it by synchronizing on the
	 * map itself.
	 */
	private HashMap<String,XPathExpression> expressions;
	
	public void initialize( File configFile ) throws ConfigurationException {

		log.debug("Initializing XMLConfigurator");
		
		try {
			super.setConfigFile( configFile );
			super.setReloadable( true );
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs are resolved
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A parse failure leaves document unset, and the cause is rethrown as
			// ConfigurationException.
			document = builder.parse( configFile );
			
			xpath = XPathFactory.newInstance().newXPath();
			expressions = new HashMap<String,XPathExpression>();
			
			log.debug("XMLConfigurator initialized");
			
		} catch ( ParserConfigurationException e ) {
			String message = "Could not parse configuration file '" + configFile + "' as xml document";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} catch ( SAXException e ) {
			System.err.println( "Could not read the configuration file '" + configFile + "'");
			e.printStackTrace();
			throw new ConfigurationException( "Could not read the configuration file '" + configFile + "'", e );
		} catch ( IOException e ) {
			System.err.println( "IOException while accessing configuration file '" + configFile + "'" );
			e.printStackTrace();
			throw new ConfigurationException( "IOException while accessing configuration file '" + configFile + "'", e );
		}
	}

	/**
	 * NODE evaluation returns the first matching node in document order, or null when nothing
	 * matches.
	 */
	public Object get( String xpathExpression, Node node ) {
		
		try {
			
			XPathExpression xe = getExpression( xpathExpression );
			return xe.evaluate( node, XPathConstants.NODE );
			
		} catch ( XPathExpressionException e ) {
			log.error("Invalid xpath expression '" + xpathExpression + "'", e );
			return null;
		}
	}
	
	public String getString( String xpathExpression, Node node ) {
		
		try {

			XPathExpression xe = getExpression( xpathExpression );
			
			// STRING evaluation gives the text of the first match, or an empty string when nothing
			// matches, which the check below turns into null.
			String value = (String) xe.evaluate( node, XPathConstants.STRING );

			if ( value == null )
				return null;
			
			value = value.trim();
			if ( "".equals( value ) )
				return null;
			else
				return value;
			
		} catch ( XPathExpressionException e ) {
			log.error("Invalid xpath expression '" + xpathExpression + "'", e );
			return null;
		}
	}

	public boolean getBoolean( String xpathExpression ) {
		
		return getBoolean( xpathExpression, document );
	}
	
	public boolean getBoolean( String xpathExpression, Node node ) {
		
		try {

			XPathExpression xe = getExpression( xpathExpression );
			
			// BOOLEAN evaluation is true for a non-empty node set, so this is an existence test;
			// example: "a/@b" is true only if some a element has a b attribute.
			Boolean b = (Boolean) xe.evaluate( node, XPathConstants.BOOLEAN );
			
			return b.booleanValue();
			
		} catch ( XPathExpressionException e ) {
			log.error("Invalid xpath expression '" + xpathExpression + "'", e );
			return false;
		}
	}
	
	public Object get( String xpathExpression ) {
		
		return get( xpathExpression, document );
	}

	public Node getNode( String xpathExpression, Node node ) {

		return (Node) get( xpathExpression, node );
	}
	
	public Node getNode( String xpathExpression ) {
		
		return (Node) get( xpathExpression, document );
	}
	
	public NodeList getNodeList( String xpathExpression ) {
		
		return getNodeList( xpathExpression, document );
	}
	
	public NodeList getNodeList( String xpathExpression, Node node ) {
		
		try {

			XPathExpression xe = getExpression( xpathExpression );
			
			return (NodeList) xe.evaluate( node, XPathConstants.NODESET );
			
		} catch ( XPathExpressionException e ) {
			log.error("Invalid xpath expression '" + xpathExpression + "'", e );
			return null;
		}
	}
	
	public String getString( String xpathExpression ) {
		
		return getString( xpathExpression, document );
	}
	
	/**
	 * Missing, blank and invalid expressions all give 0, the same as a literal 0; text that is not
	 * a decimal integer makes parseInt throw NumberFormatException.
	 */
	public int getInt( String xpathExpression, Node node ) {
		
		String value = getString( xpathExpression, node );
		
		if ( value != null && !"".equals( value ))
			return Integer.parseInt( value );
		else
			return 0;
	}
	
	/**
	 * Treats the expression as an existence test against the whole document.
	 */
	public boolean containsKey( String xpathExpression ) {
		
		return getBoolean( xpathExpression );
	}
	
	public Document getConfigurationDocument() {
		
		return document;
	}
	
 	/**
 	 * Compiles each distinct expression text once; holding the lock makes the lookup, compile and
 	 * store one step.
 	 */
 	private XPathExpression getExpression( String expression ) throws XPathExpressionException {
		
		synchronized ( expressions ) {
			
			if ( expressions.containsKey( expression ) ) {
				return expressions.get( expression );
			} else {
				XPathExpression xe = xpath.compile( expression );
				expressions.put( expression, xe );
				return xe;
			}
		}
	}
	
	/**
	 * Manual entry point that sets the factory's context path and base configuration, loads the
	 * configuration named request-archive and logs two attribute values from it.
	 */
	public static void main(String args[]) {
		ConfigurationFactory.setContextPath("/home/user/workspace/app/conf");
		ConfigurationFactory.setBaseConfiguration("/lacama.properties");
		
		XMLConfiguration c = ConfigurationFactory.getXMLConfiguration("request-archive");
		
		log.debug( c.getString("instance-cloner/class/@name") + " " + c.getString("instance-cloner/class/@target") );
		
		
		
		
	}
}
