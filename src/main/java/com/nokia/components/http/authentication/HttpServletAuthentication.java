package com.nokia.components.http.authentication;

import com.nokia.components.cryptography.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a listing of key-value pair parameters to be included in a String
 * encoded request. Able to authenticate that the request came from somewhere
 * legal.
 * 
 */
public class HttpServletAuthentication {

	private static Log log = LogFactory
			.getLog(HttpServletAuthentication.class);

	public static String timestampFormat = "yyyyMMddHHmmss";

	public static final String TIMESTAMP_KEY = "timestamp";

	public static final String CHECKSUM_KEY = "checksum";

	public static String encoding = "UTF-8";

	/** Timeout for requests in milliseconds */
	private long requestTimeout = 10 * 1000;

	/** The password to use in checsum calculation. */
	private String requestPassword;

	private int requiredParameterCount;
	private int optionalParameterCount;

	/** List of parameters that MUST be included in the request */
	private ArrayList requiredKeys;

	/**
	 * Values that are included in the request and match the
	 * <code>requiredKeys</code>
	 */
	private ArrayList requiredValues;

	/** List of parameters that MAY be included in the request */
	private ArrayList optionalKeys;

	/**
	 * Values that are included in the request and match the
	 * <code>optionalKeys</code>
	 */
	private HashMap optionalParameters;

	/** Map of allowed values for paramater */
	private HashMap parameterValues;

	/**
	 * Create a HttpServletAuthentication object from a request and a list of
	 * parameters that must exist in a request.
	 * 
	 * @param request containing all the necessary key-value pairs
	 * @param requiredParameters containing all the key names that
	 *        must be included as request attributes
	 * @throws AuthenticationException if any of the required parameters is
	 *         missing or empty, or the values can't be decoded
	 * @throws IllegalArgumentException if request or requiredParameters is null
	 */
	public HttpServletAuthentication(HttpServletRequest request,
			ArrayList requiredParameters) throws AuthenticationException {
		try {
			if (request == null) {
				String message = "Can't create HttpServletAuthentication with null HttpServletRequest";
				log.fatal(message);
				throw new IllegalArgumentException(message);
			}
			if (requiredParameters == null) {
				String message = "Can't create HttpServletAuthentication with null requiredParameters";
				log.fatal(message);
				throw new IllegalArgumentException(message);
			}
			int size = requiredParameters.size();
			requiredValues = new ArrayList(size);
			String key = null;
			String value = null;
			for (int i = 0; i < size; i++) {
				key = (String) requiredParameters.get(i);
				value = request.getParameter(key);
				if (value == null) {
					String message = "Invalid parameters. key '" + key
							+ "' value was null";
					log.fatal(message);
					throw new AuthenticationException(message);
				}
				// getParameter values are URL-decoded once more here, so a '+' or '%xx' left in a
				// value becomes a space or character before trimming.
				value = URLDecoder.decode(value, encoding);
				value = value.trim();
				if ("".equals(value)) {
					String message = "Invalid parameters. key '" + key
							+ "' value was empty";
					log.fatal(message);
					throw new AuthenticationException(message);
				}
				// requiredValues stays index-aligned with requiredKeys; get() and authenticate()
				// rely on matching positions.
				requiredValues.add(i, value);
			}
			// The caller's list is kept, not copied. Changing it later shifts the keys against the
			// stored values.
			this.requiredKeys = requiredParameters;
			this.requiredParameterCount = size;
		} catch (UnsupportedEncodingException e) {
			String message = "Could not decode url parameter values due to an unknown encoding specified: '"
					+ encoding + "'";
			log.fatal(message, e);
			throw new AuthenticationException(message, e);
		}
	}

	/**
	 * Create a HttpServletAuthentication object from a request and a list of
	 * parameters that must exist in a request and a list of parameters that MAY
	 * exist in a request.
	 * 
	 * @param request containing all the necessary key-value pairs
	 * @param requiredParameters containing all the key names that
	 *        must be included as request attributes
	 * @param optionalParameters containing all the key names that
	 *        may be included as request attributes.
	 * @throws AuthenticationException if any of the required parameters is
	 *         missing or empty, or the values can't be decoded
	 * @throws IllegalArgumentException if request or requiredParameters is null,
	 *         or optionalParameters is null or empty
	 */
	public HttpServletAuthentication(HttpServletRequest request,
			ArrayList requiredParameters, ArrayList optionalParameters)
			throws AuthenticationException {
		// The required parameters are checked first, so a missing required value fails before the
		// optional list is examined.
		this(request, requiredParameters);
		try {
			if (optionalParameters != null && optionalParameters.size() != 0) {
				int size = optionalParameters.size();
				optionalKeys = new ArrayList(size);
				this.optionalParameters = new HashMap(size);
				String key = null;
				String value = null;
				for (int i = 0; i < size; i++) {
					key = (String) optionalParameters.get(i);
					value = request.getParameter(key);
					if (value != null) {
						value = URLDecoder.decode(value, encoding);
						value = value.trim();
						if ("".equals(value)) {
							if (log.isDebugEnabled()) {
								log.debug("Empty value for key '" + key
										+ "' Parameter optional. Continuing");
							}
						} else {
							// Only optional keys with non-empty values are kept, in list order.
							// Absent ones add nothing to the checksum.
							optionalKeys.add(key);
							this.optionalParameters.put(key, value);
						}
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Null value for key '" + key
									+ "' Parameter optional. Continuing");
						}
					}
				}
				this.optionalParameterCount = size;
			} else {
				String message = "Can't create HttpServletAuthentication with null or empty optionalParameters. "
						+ "Please use ToolAuthentication(HttpServletRequest request, ArrayList requiredParameters) instead.";
				log.fatal(message);
				throw new IllegalArgumentException(message);
			}
		} catch (UnsupportedEncodingException e) {
			String message = "Could not decode url parameter values due to an unknown encoding specified: '"
					+ encoding + "'";
			log.fatal(message, e);
			throw new AuthenticationException(message, e);
		}

	}

	/**
	 * Authenticate the request
	 * 
	 * @return true if the request is authenticated successfully
	 */
	public boolean authenticate() throws AuthenticationException {
		StringBuffer buffer = new StringBuffer(256);
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe, and so
		// the current static pattern is always used.
		SimpleDateFormat requestTimeStampFormat = new SimpleDateFormat(
				timestampFormat);
		int size = 0;
		// first put optional parameters on the StringBuffer
		if (optionalKeys != null) {
			size = optionalKeys.size();
		}
		Object key = null;
		for (int i = 0; i < size; i++) {
			key = optionalKeys.get(i);
			// toiam is not included in the computation
			if (!key.equals("toiam")) {
				buffer.append(optionalParameters.get(key));
			}
		}
		String timestamp = null;
		String checksum = null;
		// Checksum input order: present optional values in list order, then required values in
		// list order with the timestamp in its own place and the checksum left out, then the
		// password. Example: lang=en optional, id=7, timestamp=T, checksum required gives MD5 of
		// "en7T" plus password.
		size = requiredParameterCount;
		for (int i = 0; i < size; i++) {
			key = requiredKeys.get(i);
			if (key.equals(CHECKSUM_KEY)) {
				checksum = (String) requiredValues.get(i);
			} else if (key.equals(TIMESTAMP_KEY)) {
				timestamp = (String) requiredValues.get(i);
				Date date = null;
				// first check the timestamp
				try {
					date = requestTimeStampFormat.parse(timestamp);
					long millis = date.getTime();
					// Only age is checked. A timestamp later than now gives a negative diff and
					// passes, and a diff equal to the timeout also passes.
					long diff = System.currentTimeMillis() - millis;

					if (diff > requestTimeout) {
						String message = "Request has expired " + diff / 1000
								+ " seconds ago";
						log.fatal(message);
						throw new AuthenticationException(message);
					}
				} catch (ParseException e) {
					String message = "Could not parse timestamp '" + timestamp
							+ "'";
					log.fatal(message, e);
					throw new AuthenticationException(message, e);
				}
				buffer.append(timestamp);
			} else {
				Object value = requiredValues.get(i);
				// Allowed-value checks apply only to required keys other than checksum and
				// timestamp. Optional values are never checked.
				if (parameterValues != null) {
					// do value checking
					if (parameterValues.containsKey(key)) {
						List values = (List) parameterValues.get(key);
						if (values != null) {
							if (!values.contains(value)) {
								String message = "Parameter '" + key
										+ "' contained illegal value '" + value
										+ "'";
								log.fatal(message);
								throw new AuthenticationException(message);
							}
						}
					}
				}
				buffer.append(value);
			}
		}

		// now do the password checking if everything else succeeded
		if (checksum != null) {
			// The password is appended last. Without it the checksum covers only the parameter
			// values.
			if (this.requestPassword != null) {
				buffer.append(requestPassword);
			} else {
				log.warn("Request password is not used since it has not been set");
			}
			// the buffer holds the request password, so its content is not logged
			log.debug("Calculating checksum");
			String value = Tools.calculateMD5(buffer.toString());
			// This is exact, case-sensitive string equality, so the sender must match the hex form
			// Tools.calculateMD5 produces.
			if (!checksum.equals(value)) {
				log.debug("Our checksum: " + value + ", got: " + checksum
						+ " in request");
				String message = "Invalid request";
				log.fatal(message);
				throw new AuthenticationException(message);
			}
		} else {
			log
					.warn("Checksum check is not used because the checksum parameter was not on required parameters list");
		}
		// Failure is always an exception; this method never returns false.
		return true;
	}

	/**
	 * Get the value for a key
	 * 
	 * @param key
	 * @return String the value for a key
	 * @throws NotFoundException if the key is not found either in required or optional keys
	 */
	public String get(String key) throws NotFoundException {
		// Required keys are searched first, so a key in both lists returns the required value.
		int index = this.requiredKeys.indexOf(key);
		if (index >= 0) {
			return (String) requiredValues.get(index);
		}
		if (optionalKeys != null && optionalKeys.contains(key)) {
			return (String) optionalParameters.get(key);
		}
		throw new NotFoundException("Parameter key '" + key + "' not found");
	}

	/**
	 * Check if the key is found either in required or optional parameters
	 * @param key
	 * @return true if key exists
	 */
	public boolean containsKey(String key) {
		boolean contains = this.requiredKeys.contains(key);
		if (!contains && this.optionalKeys != null) {
			contains = this.optionalKeys.contains(key);
		}
		return contains;
	}

	/**
	 * Sets the list of values this parameter may contain
	 * @param parameterName
	 * @param allowedValues is the list of values this parameter name may
	 *        contain. If a null list is given no values are allowed
	 */
	public void setAllowedValues(String parameterName, List allowedValues) {
		if (this.parameterValues == null) {
			this.parameterValues = new HashMap(5);
		}
		// Each parameter's allowed list can be set only once per instance.
		if (parameterValues.containsKey(parameterName)) {
			String message = "Allowed values for parameter '" + parameterName
					+ "' allready set.";
			log.error(message);
			throw new IllegalArgumentException(message);
		}
		// A null list becomes an empty one, so every value for that parameter is then rejected.
		if (allowedValues == null) {
			allowedValues = new ArrayList(0);
		}
		this.parameterValues.put(parameterName, allowedValues);
	}

	/**
	 * @return Returns the requestPassword.
	 */
	public String getRequestPassword() {
		return this.requestPassword;
	}

	/**
	 * @param requestPassword The requestPassword to set.
	 */
	public void setRequestPassword(String requestPassword) {
		this.requestPassword = requestPassword;
	}

	/**
	 * Default is 10 seconds
	 * @return Returns the request timeout in milliseconds.
	 */
	public long getRequestTimeout() {
		return this.requestTimeout;
	}

	/**
	 * @param requestTimeout The request timeout in milliseconds.
	 */
	public void setRequestTimeout(long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	/**
	 * @return Returns the requestTimeStampFormat.
	 */
	public static SimpleDateFormat getRequestTimeStampFormat() {
		return new SimpleDateFormat(timestampFormat);
	}

	/**
	 * @param requestTimeStampFormat The requestTimeStampFormat to set.
	 */
	public static void setRequestTimeStampFormat(
			SimpleDateFormat requestTimeStampFormat) {
		// Only the pattern is stored, statically, so every instance uses it from its next
		// authenticate() call.
		HttpServletAuthentication.timestampFormat = requestTimeStampFormat
				.toPattern();
	}

	/**
	 * @param enc The encoding to use
	 */
	public static void setURLCharacterSet(String enc) {
		// Shared by all instances. An unknown charset name shows up as an AuthenticationException
		// when an instance is created.
		HttpServletAuthentication.encoding = enc;
	}

}
