package com.nokia.components.clone;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ToStringHandler processes a Collection of objects or a single object and
 * produces a String from the field values of the Collection or single object
 * by combining the field values by the configured separator. The field values
 * are retrieved via the property descriptors
 * <code>PropertyUtils.getProperty(bean, String)</code>.
 * 
 * The following configuration parameters are used:
 * separator: separator for each element in the configured
 * fields.
 *
 * fields: definition of the fields.
 *
 * fields/field: definition of a field.
 *
 * field/name: the name of the field in the bean
 */
public class ToStringHandler extends FieldCloneHandler {

    private static Log log = LogFactory.getLog(ToStringHandler.class);

    private static final String ELEMENT_LENGTH =
        "max-element-length";
    private static final int DEFAULT_ELEMENT_LENGTH = 64;

    private int elementLength;

    /**
     * Processes the given object and returns the result. The handler will check
     * if the given object is an instance of Collection and will create a
     * separator separated String from fields of the Collection elements.
     * 
     * @param object The original object to be cloned.
     * @throws ClonerException In the case of an error.
     * @return A String.
     */
    @Override
    public Object handle(final Object object) throws ClonerException {
        // The field list is read from the configuration on every call. Items and fields are joined
        // by the same separator.
        Node n = this.configuration.getNode(ELEMENT_FIELDS, this.node);
        NodeList fields = this.configuration.getNodeList(ELEMENT_FIELD, n);
        int size = fields.getLength();

        StringBuffer buffer;
        if (object instanceof Collection) {
            Collection c = (Collection) object;
            int cSize = c.size();
            // Separators go between items only. Two items with fields a and b and separator ','
            // give a1,b1,a2,b2, so item boundaries are not marked. An empty collection gives an
            // empty string.
            int separatorStop = cSize - 1;
            // The clone of a single row can hold many values and the size of
            // the cloned collection can be large so let's set some expectations
            // to the buffer size
            int bufferSize = cSize * size * elementLength;
            buffer = new StringBuffer(bufferSize);

            int count = 0;
            for (Object item : c) {
                processObject(buffer, item, fields);
                if (count < separatorStop) {
                    buffer.append(this.separator);
                }
                count++;
            }
        } else {
            // Set some expectation for the size of the String so we'll end up
            // reallocating the String less
            buffer = new StringBuffer(size * elementLength);
            processObject(buffer, object, fields);
        }
        return buffer.toString();
    }

    /**
     * Sets the default separator and the maximum element length.
     */
    @Override
    public void initialize() {
        // Set default if not set
        if (this.separator == null) {
            // Only a null separator is replaced; an empty one is kept.
            this.separator = ",";
        }
        // Use the max length or if not positive use default

        elementLength = this.configuration.getInt(ELEMENT_LENGTH, this.node);
        // Zero or negative falls back to 64.
        if (elementLength <= 0) {
            elementLength = DEFAULT_ELEMENT_LENGTH;
        }

    }

    /**
     * Appends the fields of one object to buffer and returns that same buffer.
     */
    private StringBuffer processObject(
        StringBuffer buffer,
        Object object,
        NodeList fields)
        throws ClonerException {
        String name = null;
        try {

            int length = fields.getLength();
            int separatorStop = length - 1;
            for (int i = 0; i < length; i++) {
                Node n = fields.item(i);
                name = this.configuration.getString(ELEMENT_NAME, n);

                Object value = PropertyUtils.getProperty(object, name);
                // A null value adds nothing, but its separator is still written so positions stay
                // aligned. Fields a and b with a null and b = x give ,x.
                buffer.append(value == null ? "" : value.toString());

                if (i < separatorStop) {
                    buffer.append(this.separator);
                }
            }
            return buffer;
        } catch (NoSuchMethodException nsme) {
            String message =
                new StringBuilder(
                    "Could not get value for field '").append(name).append(
                    "' from source ").append(object.getClass().getName())
                    .toString();
            log.error(message, nsme);
            throw new ClonerException(message, nsme);
        } catch (InvocationTargetException ite) {
            String message =
                new StringBuilder(
                    "Exception occurred in getter method of field '").append(
                    name).append("' of source ").append(
                    object.getClass().getName()).toString();
            log.error(message, ite);
            throw new ClonerException(message, ite);
        } catch (IllegalAccessException iae) {
            String message =
                new StringBuilder(
                    "Could not access source class ").append(
                    object.getClass().getName()).toString();
            log.error(message, iae);
            throw new ClonerException(message, iae);
        }
    }
}
