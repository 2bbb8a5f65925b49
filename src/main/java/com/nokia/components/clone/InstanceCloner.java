package com.nokia.components.clone;

import com.nokia.components.configuration.ConfigurationFactory;
import com.nokia.components.configuration.XMLConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Clone Objects or Collections from one instance to another. It should be noted
 * that the cloning is uni-directional. If not all fields are configured, the
 * assumption is that the values for those fields are not to be cloned.
 */
public class InstanceCloner {

    private static Log log = LogFactory.getLog(InstanceCloner.class);

    /** The default date format used when converting a Date to a String. */
    private static final String DEFAULT_DF_STRING = "yyyy-MM-dd HH:mm:ss";
    /**
     * SimpleDateFormat keeps mutable state while formatting, and this one instance is shared by
     * every cloner. processDateField therefore formats with it only inside a block synchronized on
     * it.
     */
    private static final java.text.SimpleDateFormat DEFAULT_DATE_FORMAT =
        new java.text.SimpleDateFormat(DEFAULT_DF_STRING);

    private static final String ELEMENT_CLASS =
        "instance-cloner/class";
    private static final String ELEMENT_FIELD = "field";

    // Element paths
    private static final String ELEMENT_NAME = "name";
    private static final String ELEMENT_CONTAINER_TARGET = "container-type";
   
    private static final String ELEMENT_KEY_TARGET_TYPE = "key-target-type";
    private static final String ELEMENT_TARGET_TYPE = "target-type";
    private static final String ELEMENT_HANDLER = "handler";
    private static final String ELEMENT_DEFINED_VALUE = "defined-value";
    private static final String ELEMENT_VALUE = "defined-value/value";
    private static final String ELEMENT_SEQUENCE = "defined-value/sequence";
    private static final String ELEMENT_TYPE = "defined-value/type";
    private static final String ELEMENT_DATE_FORMAT = "date-format";

    /**
     * After a field is copied, this value is written back onto the original object through its
     * setter. The literal text null writes a Java null instead.
     */
    private static final String ELEMENT_SET_NEW_ORIGINAL_VALUE =
        "set-original/new-value";

    private static final String ATTRIBUTE_NAME = "@name";
    private static final String ATTRIBUTE_TARGET = "@target";
    private static final String ATTRIBUTE_CLONE_METHOD = "@clone-method";
    private static final String ATTRIBUTE_CLASS = "@class";

    private static final String NULL = "null";

    // If cglib is used a class may get cloned and setters are added
    // along with a number of methods. The cloner should skip this kind of
    // classes and use classes without the added stuff
    private static final String CGLIB_NAME_IDENTIFIER = "$$";

    // Cloning methods
    private static final String METHOD_PRIMITIVE = "primitive";
   
    /**
     * Values of the clone-method attribute. A value matching none of them is treated like no
     * method, so the field falls through to the type-based rules in handleValue.
     */
    private static final String METHOD_REFERENCE = "reference";
    private static final String METHOD_ITEM_REFERENCE = "item-reference";
    private static final String METHOD_ITEM_CLONE = "item-clone";

    // Primitives
    private static final String STRING = "java.lang.String";
    private static final String DOUBLE = "java.lang.Double";
    private static final String LONG = "java.lang.Long";
    private static final String INTEGER = "java.lang.Integer";
    private static final String SHORT = "java.lang.Short";
    private static final String BOOLEAN = "java.lang.Boolean";

    // Types of sequence
    private static final String NEGATIVE = "negative";

    /**
     * Wrapper types that handleValue returns as the same object when they are a field's target.
     * String is not in this set. handleValue reaches String through its own toString branch, and
     * the item copies test STRING alongside this set.
     */
    private final HashSet<String> primitiveTypes = new HashSet<String>();

    /**
     * Keyed by target class name plus field name. Shared by all clones made by this cloner and
     * reset after each top-level clone.
     */
    private Map<String, Sequence> sequences;

    // A context object to be used by handlers
    private Map<String, Object> handlerContext;

    private XMLConfiguration configuration;

    /**
     * Clones still being filled, innermost on top. handleField compares a field's class with the
     * entry just below the top, so a parent clone is reused instead of being cloned again.
     */
    private Stack<Object> stack;

    /**
     * Constructs an InstanceCloner from the configuration with the given name.
     * 
     * @param configurationName Name of the configuration.
     */
    public InstanceCloner(final String configurationName) {
        this(
            ConfigurationFactory.getXMLConfiguration(
                configurationName));
    }

    /**
     * Constructs an InstanceCloner from the given XMLConfiguration.
     * 
     * @param newConfiguration An XMLConfiguration.
     */
    public InstanceCloner(final XMLConfiguration newConfiguration) {

        configuration = newConfiguration;
        stack = new Stack<Object>();
        sequences = new HashMap<String, Sequence>();
        // Add primitives
        primitiveTypes.add(SHORT);
        primitiveTypes.add(INTEGER);
        primitiveTypes.add(LONG);
        primitiveTypes.add(DOUBLE);
        primitiveTypes.add(BOOLEAN);

    }

    /**
     * Constructs a clone of the object.The clone will automatically use the
     * target defined for the given object. If another target class should be
     * used, use the clone(Object, String) method.
     * 
     * @param original The original object.
     * @throws ClonerException
     * @return A clone of the object.
     */
    public Object clone(final Object original) throws ClonerException {

        long start = 0;
        if (log.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }

        // a clone that failed may have left its parents on the stack
        stack.clear();
        // A null target means the configured @target is used, or the source class itself when none
        // is set.
        Object result = clone(original, null);

        if (log.isDebugEnabled()) {
            log.debug(
                new StringBuilder(
                    "Cloning took ").append(System.currentTimeMillis() - start)
                    .append("ms").toString());
        }
        // Each clone should be independent of others
        Collection<Sequence> entries = this.sequences.values();
        // Reset only runs when the clone succeeded. After an exception the sequences keep counting
        // from where they stopped until the next successful call.
        for (Sequence s : entries) {
            s.reset();
        }

        return result;
    }

    /**
     * Clones an object to a defined target class.
     * 
     * @param original The original object.
     * @param target The name of the target class.
     * @throws ClonerException
     * @return An object.
     */
    @SuppressWarnings("unchecked")
    protected Object clone(final Object original, String target)
        throws ClonerException {
        // original must be non-null, since its class name is read first. Nested bean fields come
        // back through this method, and each call pushes and pops its own stack entry.
        Object result = null;

        // Check the name of the original object and determine what target
        // it should be
        String name = original.getClass().getName();


        NodeList list =
            configuration.getNodeList(ELEMENT_CLASS);

        int length = list.getLength();
        Node node = null;
        String source = null;
        boolean found = false;
        // The first matching class entry wins, so entry order in the configuration matters. An
        // entry ending in $$ matches both generated subclasses and the plain class. For example,
        // com.x.Foo$$ matches com.x.Foo$$Gen$$1 by prefix, and matches com.x.Foo once the $$ is
        // stripped.
        for (int i = 0; i < length; i++) {
            node = list.item(i);
            // Get the source name
            String tmp = configuration.getString(ATTRIBUTE_NAME, node);
            // Check if CGLIB - if the name ends with $$ (which is highly
            // unlikely) assume that this is a CGLIB generated class
            if (tmp.endsWith(CGLIB_NAME_IDENTIFIER)) {
                if (name.startsWith(tmp)) {
                    found = true;
                } else {
                    // If CGLIB adds something else to the name, check that the
                    // name contains all characters before the name identifier
                    tmp = tmp.substring(0, tmp.indexOf(CGLIB_NAME_IDENTIFIER));
                    if (name.equals(tmp)) {
                        found = true;
                    }
                }
            } else {
                if (name.equals(tmp)) {
                    found = true;
                }
            }
            if (found) {
                // Get the target name if necessary
                if (target == null) {
                    // An explicit target passed by the caller wins over the entry's @target.
                    target = configuration.getString(ATTRIBUTE_TARGET, node);
                }
                source = tmp;
                break;
            } else {
                // Leaves node null when nothing matched, rather than the last entry examined, so
                // fields are never read from an unrelated class entry.
                node = null;
            }

        }

        // With no matching entry the value is cloned to its own runtime class.
        if (source == null || "".equals(source.trim())) {
            source = name;
        }
        
        // Check if target should be overridden
        if (target == null || "".equals(target.trim())) {
            target = source;
        }

        if (log.isDebugEnabled()) {
            log.debug(
                new StringBuilder("Cloning '").append(name).append("' to '")
                    .append(target).append("'").toString());
        }

        // Fields that need to be set need to be defined
        String fieldName = null;

        Object cloneValue = null;
        try {
            // The target class needs a no-argument constructor that getInstance can call.
            result = getInstance(target);
            // Push the clone to the top of stack. This is done to enable
            // cyclical references
            stack.push(result);

            // Only fields configured under the matched entry are copied. Every other property of
            // the target keeps its constructor value.
            list = configuration.getNodeList(ELEMENT_FIELD, node);
            length = list.getLength();
            for (int i = 0; i < length; i++) {

                node = list.item(i);

                fieldName = configuration.getString(ELEMENT_NAME, node);
                cloneValue = handleField(original, target, fieldName, node);
                // A null clone value, including one from a null source property, skips the setter
                // so the target keeps its default.
                if (cloneValue != null) {
                    PropertyUtils.setProperty(result, fieldName, cloneValue);
                }

                // Some fields like ids shouldn't be set to the same id, so
                // let's set them to something different
                String setNew =
                    configuration.getString(ELEMENT_SET_NEW_ORIGINAL_VALUE,
                        node);

                // This write-back runs even when the field was null on the original and nothing
                // was copied.
                if (setNew != null && !"".equals(setNew)) {

                    Object newValue;
                    if (NULL.equals(setNew)) {
                        newValue = null;
                    } else {
                        newValue = setNew;
                    }
                    // PropertyUtils does no type conversion, so the original's setter must accept
                    // a String, or null for the null literal.
                    PropertyUtils.setProperty(original, fieldName, newValue);
                }
            }
            // Pop the clone from the top of stack
            stack.pop();
        } catch (NoSuchMethodException nsme) {
            // result is always set in these handlers, because getInstance reports its own failures
            // as ClonerException. That exception, like those from nested clones, passes through
            // uncaught.
            String message = new StringBuilder(
                "Could not set value for field '").append(fieldName).append(
                "' on target ").append(result.getClass().getName()).toString();
            log.error(message, nsme);
            throw new ClonerException(message, nsme);
        } catch (IllegalArgumentException iae) {
            String message = new StringBuilder(
                "Could not set value '").append(cloneValue).append(
                "' (").append(cloneValue == null ? null
                    : cloneValue.getClass().getName()).append(
                ") for field '").append(fieldName).append("' on target ")
                .append(result.getClass().getName()).toString();
            log.error(message, iae);
            throw new ClonerException(message, iae);
        } catch (InvocationTargetException ite) {
            String message = new StringBuilder(
                "Exception occurred in setter method of field '").append(
                fieldName).append("' of source ").append(
                result.getClass().getName()).toString();
            log.error(message, ite);
            throw new ClonerException(message, ite);
        } catch (IllegalAccessException iae) {
            String message = new StringBuilder(
                "Could not access target class ").append(target).toString();
            log.error(message, iae);
            throw new ClonerException(message, iae);
        }

        return result;
    }

 
    /**
     * Process a Date field and convert to either another date or a string. If
     * the target class is java.lang.String the result will be a string and if
     * the target class is either an instance of Date or a Date subclass the
     * result will be the correct type.
     * 
     * @param original The original value.
     * @param target The target type.
     * @param node The configuration node of the field.
     * @throws ClonerException
     * @return An object.
     */
    private Object processDateField(final Object original, final String target,
        final Node node)
        throws ClonerException {

        String dateFormat = null;
        try {
            // The only caller passes Date values. A ClassCastException here comes from the
            // getInstance cast below, when the target is not a Date subclass.
            Date date = (Date) original;
            if (STRING.equals(target)) {
                dateFormat = configuration.getString(ELEMENT_DATE_FORMAT, node);
                java.text.SimpleDateFormat format;
                // A per-field pattern builds a new format on each call. An invalid pattern throws
                // IllegalArgumentException, which is reported below as a configuration error.
                if (dateFormat != null && !"".equals(dateFormat)) {
                    format =
                        new java.text.SimpleDateFormat(
                            dateFormat);
                } else {
                    format = DEFAULT_DATE_FORMAT;
                }
                // the default format is shared by all cloners
                synchronized (format) {
                    return format.format(date);
                }
            } else if (date instanceof java.sql.Timestamp) {
                long time = date.getTime();
                date = new java.sql.Timestamp(time);
                return date;
            } else {
                // If the target is any other, attempt to use it
                long time = date.getTime();
                // Any other target, e.g. java.util.Date for a java.sql.Date value, is created with
                // its no-argument constructor and given the same millisecond instant.
                date = (Date) getInstance(target);
                date.setTime(time);
                return date;
            }
        } catch (IllegalArgumentException ia) {
            String message =
                new StringBuilder("Please check configuration. Date format '")
                    .append(dateFormat).append("' is invalid.").toString();
            log.error(message, ia);
            throw new ClonerException(message, ia);
        } catch (ClassCastException cce) {
            String message =
                "Date can only be converted to a date, dates "
                    + "subclass or a string";
            log.error(message, cce);
            throw new ClonerException(message, cce);
        }
    }

    /**
     * Retrieves a FieldCloneHandler from the configuration. The handler class
     * must be an instance of FieldCloneHandler.
     * 
     * @param node A Node object from which to look for the handler.
     * @param fieldName The name of the field being handled.
     * @return An instance of a FieldCloneHandler.
     * @throws ClonerException
     */
    private FieldCloneHandler getHandler(final Node node,
        final String fieldName) throws ClonerException {
        // Get the node that defines the handler
        Node handlerNode = configuration.getNode(ELEMENT_HANDLER, node);
        // Get the handler class
        String handlerClass =
            configuration.getString(ATTRIBUTE_CLASS,
                handlerNode);
      
        // Get a class instance an check that it is really a field clone handler
        Object instance = getInstance(handlerClass);
        if (!(instance instanceof FieldCloneHandler)) {
            throw new ClonerException(
                new StringBuilder(
                    handlerClass).append(" not instance of FieldCloneHandler")
                        .toString());
        }

        // A new handler is created and initialized for every field value it handles.
        // handlerContext is passed as is and stays null until setHandlerContext is called.
        FieldCloneHandler h = (FieldCloneHandler) instance;
        h.initialize(configuration, handlerNode, fieldName, handlerContext);
        return h;
    }

    /**
     * Processes a field from an instance to be copied over to its counter part
     * in the result instance.
     * 
     * @param original The original instance.
     * @param targetClass The name of the target class being built.
     * @param name The field name.
     * @param node The configuration node on which the field is defined.
     * @return A field value or null.
     * @throws ClonerException
     */
    private Object handleField(
        final Object original,
        final String targetClass, 
        final String name,
        final Node node) throws ClonerException {

        Object cloneValue = null;

        try {
            boolean handler =
                configuration.getBoolean(ELEMENT_HANDLER, node);
            String method =
                configuration.getString(ATTRIBUTE_CLONE_METHOD,
                    node);
            // A blank clone-method counts as none.
            if (method != null && "".equals(method.trim())) {
                method = null;
            }

            Object originalValue = PropertyUtils.getProperty(original, name);
            // A null source property returns before any handler, defined value or sequence is
            // consulted. Those only ever apply to non-null values, and no sequence number is used
            // up.
            if (originalValue == null) {
                return null;
            }

            String originalClass = originalValue.getClass().getName();

            String fieldTarget =
                configuration.getString(ELEMENT_TARGET_TYPE, node);

            // If the field target is null, the original class should be
            // used as the target class
            if (fieldTarget == null || "".equals(fieldTarget.trim())) {
                // This is the value's runtime class, not the declared property type, so a subclass
                // instance is cloned as that subclass.
                fieldTarget = originalClass;
            }

            // In cyclical references one of the following classes might
            // already be created - check if that's the case and use it
            // as a result if so
            if (!stack.isEmpty()) {
                // Check the item just below the top of the stack
                int index = stack.size() - 2;
                // Only the direct parent is checked, and by class name rather than identity.
                // Example: cloning A pushes A', its field b pushes B', and B.a then finds A' at
                // size - 2 and returns it instead of cloning A again. Any other A-typed value
                // under B also gets A'. This test runs before handlers and defined values, so a
                // match bypasses them.
                if (index >= 0) {
                    Object parent = stack.get(index);
                    String parentClass = parent.getClass().getName();
                    if (parentClass.equals(fieldTarget)
                        || parentClass.equals(originalClass)) {
                        return parent;
                    }
                }
            }

            // Determine what to do with the field - if the field should be
            // handled by a custom handler, the handler should be executed
            // If the field has defined value, that value should be used as
            // the new value
            // Otherwise the value is processed according to its clone method
            if (handler) {
                // The handler's output is used as is, with no conversion to the field's target
                // type.
                FieldCloneHandler h = getHandler(node, name);
                if (log.isDebugEnabled()) {
                    log.debug(
                        new StringBuilder(
                            "Special clone handler '").append(h.getClass()
                            .getName()).append("' for ").append(originalClass)
                            .toString());
                }
                Object result = h.handle(originalValue);
                if (log.isDebugEnabled()) {
                    log.debug(result);
                }
                cloneValue = result;
            } else if (configuration.getBoolean(ELEMENT_VALUE, node)) {
                // targetClass is passed where handleDefinedValue calls it originalClass, so
                // sequences are keyed by the class being built.
                return handleDefinedValue(targetClass, name, node);
            } else {
                return handleValue(
                    originalClass,
                    originalValue,
                    method,
                    fieldTarget,
                        name, node);
            }

        } catch (NoSuchMethodException nsme) {
            String message =
                new StringBuilder("Could not get value for field '")
                    .append(name).append(
                        "' from source ").append(
                        original.getClass().getName()).toString();
            log.error(message, nsme);
            throw new ClonerException(message, nsme);
        } catch (InvocationTargetException ite) {
            String message =
                new StringBuilder(
                    "Exception occurred in getter method of field '").append(
                    name).append("' of source ").append(
                    original.getClass().getName()).toString();
            log.error(message, ite);
            throw new ClonerException(message, ite);
        } catch (IllegalAccessException iae) {
            String message =
                new StringBuilder("Could not access target class ").append(
                    targetClass).toString();
            log.error(message, iae);
            throw new ClonerException(message, iae);
        }
        return cloneValue;
    }

    /**
     * Determines the clone value for a field.
     * 
     * @param originalClass The class name of the field value.
     * @param originalValue The field value.
     * @param method The clone method.
     * @param fieldTarget The target class.
     * @param fieldName The name of the field.
     * @param node The configuration node that holds the value.
     * @return An object from originalValue, deep clone, item clone or item
     *         reference.
     * @throws ClonerException
     */
    @SuppressWarnings("unchecked")
    private Object handleValue(
        final String originalClass,
        final Object originalValue,
        final String method,
        final String fieldTarget,
        final String fieldName,
        final Node node) throws ClonerException {

        Object cloneValue = null;

        if (log.isDebugEnabled() && method != null) {
            log.debug(
                new StringBuilder(
                    originalClass).append(" | ").append(method).append(
                    " clone").toString());
        }

        // Primitives and references don't require any processing

        if (METHOD_PRIMITIVE.equals(method)
            || METHOD_REFERENCE.equals(method)
            || primitiveTypes.contains(fieldTarget)) {
            // Branch order sets precedence. An explicit primitive or reference method shares the
            // object, even for a Date, collection or bean, before any type test runs.
            cloneValue = originalValue;

            // Items from Collections or a map (map key or value) should be
            // passed as references to a new collection
        } else if (METHOD_ITEM_REFERENCE.equals(method)) {

            cloneValue = itemReferenceCopy(originalValue, node);

            // Items from Collections or a map (map key or value) should be
            // deeply cloned into a new collection

        } else if (METHOD_ITEM_CLONE.equals(method)) {
            cloneValue = itemCloneCopy(originalValue, node);
            // Special cases:
            // Java Date should be handled accordingly
        } else if (originalValue instanceof java.util.Date) {
            cloneValue =
                processDateField(originalValue, fieldTarget, node);
            // Target is a string, convert to string
        } else if (STRING.equals(fieldTarget)) {
            // Any value whose target is String, beans included, is converted with toString.
            cloneValue = originalValue.toString();
        } else {
            // Arrays, collections and maps need an explicit clone-method; they are never deep
            // cloned as beans.
            if (originalValue instanceof Object[]
                || originalValue instanceof java.util.Collection
                || originalValue instanceof java.util.Map) {

                String message =
                    new StringBuilder("Field: '").append(
                        fieldName).append("' Please define 'clone-method' "
                        + "attribute for the field when cloning Array, "
                        + "Collection or Map").toString();
                throw new ClonerException(message);

            }

            // everything else is just deep cloned
            if (log.isDebugEnabled()) {
                log.debug(
                    new StringBuilder(
                        originalClass).append(" | ").append("deep clone")
                        .toString());
            }

            // Recurses through clone, which pushes the new object so its own fields can find this
            // one as their parent.
            cloneValue = clone(originalValue, fieldTarget);
        } 
        return cloneValue;
    }

    /**
     * Handles a defined value. A defined value can constitute either a static
     * (number, string, etc.) value or a value derived from a simple sequence.
     * Each field each created clone can have a defined value as long as the
     * optional sequence is not used.
     * 
     * @param originalClass The source class.
     * @param fieldName The field from which the value is taken.
     * @param node The configuration node that holds the value.
     * @return A defined value or when the sequence is used, an incremental
     *         value.
     */
    private Object handleDefinedValue(
        final String originalClass,
        final String fieldName,
        final Node node) throws ClonerException {

        Object result = null;

        String value = configuration.getString(ELEMENT_VALUE, node);
        String type = configuration.getString(ELEMENT_TYPE, node);

        String sequence = configuration.getString(ELEMENT_SEQUENCE, node);

        Sequence seq = null;
        if (sequence != null && !"".equals(sequence)) {
            // The key joins class and field with no separator, e.g. com.x.Order and id give
            // com.x.Orderid. When a sequence is set, the value must parse as a long and serves as
            // the start value.
            String sequenceName = new StringBuilder(originalClass)
                .append(fieldName).toString();
            // Only the text negative, in any case, counts down. Any other non-empty text counts
            // up.
            if (NEGATIVE.equalsIgnoreCase(sequence)) {
                seq = getSequence(sequenceName, (new Long(value)).longValue(), false);
            } else {
                seq = getSequence(sequenceName, (new Long(value)).longValue(), true);
            }

            // The sequence steps before returning, so an ascending start of 100 gives 101, 102 and
            // so on, back to 100 after each top-level clone. The number then goes through
            // getDefinedResult, so type must fit it.
            value = "" + seq.next();
            result = getDefinedResult(value, type);
        } else {
            result = getDefinedResult(value, type);
        }
        return result;
    }

    /**
     * Retrieves an instance of a Sequence with the given params. If the
     * sequence with that name has already been created, it is simply returned.
     * 
     * @param sequenceName The name of the sequence.
     * @param startValue The start value of the sequence.
     * @param ascending IF true, the sequence will increase and if false it will
     *            decrease.
     * @return A Sequence object.
     */
    public Sequence
        getSequence(
            final String sequenceName,
            final long startValue,
            final boolean ascending) {

        synchronized (this.sequences) {
            // Start value and direction are fixed by the first request for a name. Later requests
            // with other values get the existing sequence.
            if (this.sequences.containsKey(sequenceName)) {
                return this.sequences.get(sequenceName);
            } else {
                Sequence seq =
                    new Sequence(startValue, ascending);
                this.sequences.put(sequenceName, seq);
                return seq;
            }
        }
    }
    
    /**
     * Creates a primitive object based on the value and type. For more
     * complicated objects the clone method should be used instead.
     * 
     * @param value The to be defined value.
     * @param type The object type.
     * @return An object.
     */
    private Object getDefinedResult(final String value, final String type)
        throws ClonerException {
        try {
            // type must be one of these six names. Anything else, including null, is an error.
            if (STRING.equals(type)) { 
                return value;
            } else if (LONG.equals(type)) {
                return new Long(value);
            } else if (INTEGER.equals(type)) {
                return new Integer(value);
            } else if (DOUBLE.equals(type)) {
                return new Double(value);
            } else if (SHORT.equals(type)) {
                return new Short(value);
            } else if (BOOLEAN.equals(type)) {
                // Only the text true, ignoring case, gives TRUE. Any other text gives FALSE.
                return new Boolean(value);
            } else {
                throw new ClonerException(
                    new StringBuilder("Unknown value type ").append(type)
                        .append(" for value ").append(value).toString());
            }
        } catch (NumberFormatException nfe) {
            String message =
                new StringBuilder(
                    "Could not parse value ").append(value).append(
                    " to type ").append(type).toString();
            log.error(message, nfe);
            throw new ClonerException(message, nfe);
        }
    }

    /**
     * Retrieves an instance for the given class.
     * 
     * @param className Name of the class.
     * @return New instance for the class.
     * @throws ClonerException In the case when the class cannot be found,
     *             cannot be accessed or instantiated properly.
     */
    @SuppressWarnings("unchecked")
    public static Object getInstance(final String className)
        throws ClonerException {
        try {
            // The class needs an accessible no-argument constructor.
            Class clazz = Class.forName(className);

            return clazz.newInstance();
        } catch (IllegalAccessException iae) {
            String message =
                new StringBuilder(
                    "Could not access target class ").append(className)
                    .toString();
            log.error(message, iae);
            throw new ClonerException(message, iae);
        } catch (InstantiationException ie) {
            String message =
                new StringBuilder(
                    "Could not instantiate target class ").append(className)
                    .toString();
            log.error(message, ie);
            throw new ClonerException(message, ie);
        } catch (ClassNotFoundException cnfe) {
            String message =
                new StringBuilder("Could not find target class ").append(
                    className).toString();
            log.error(message, cnfe);
            throw new ClonerException(message, cnfe);
        }
    }

    /**
     * Creates a new Collection of the original Collection type (or configured
     * type) and copies the item references to the new Collection.
     * 
     * @param originalValue The original value.
     * @param node The item Node with all relevant configuration values.
     * @return A new collection.
     * @throws ClonerException
     */
    @SuppressWarnings("unchecked")
    public Object itemReferenceCopy(
        final Object originalValue,
        final Node node) throws ClonerException {

        String containerTarget =
            configuration.getString(ELEMENT_CONTAINER_TARGET, node);

        if (originalValue instanceof java.util.Collection) {
            Collection result = null;

            // container-type overrides the collection class. Otherwise the original's runtime
            // class is instantiated, so it must have a public no-argument constructor.
            if (containerTarget != null && !"".equals(containerTarget)) {
                result = (Collection) getInstance(containerTarget);
            } else {
                result =
                    (Collection) getInstance(originalValue
                        .getClass().getName()); // The original collection type
            }

            Collection c = (Collection) originalValue;
            for (Object i : c) {
                result.add(i);
            }
            return result;
        } else if (originalValue instanceof java.util.Map) {
            // Maps always use the original map class; container-type is not read here.
            Map result = (Map) getInstance(originalValue
                    .getClass().getName());
            Map m = (Map) originalValue;
            Set keySet = m.keySet();
            Iterator i = keySet.iterator();
            while (i.hasNext()) {
                Object key = i.next();
                Object value = m.get(key);
                // Keys and values are shared with the original map, not copied.
                result.put(key, value);
            }
            return result;
        } else if (originalValue instanceof Object[]) {
            throw new ClonerException(
                new StringBuilder("item-reference functionality not "
                    + "currently supported for arrays ").append(
                    originalValue.getClass().getName()).toString());
        }

        throw new ClonerException(
            new StringBuilder("Unknown object type ").append(
                originalValue.getClass().getName()).toString());
    }

    /**
     * Creates a new Collection of the original Collection type (or configured
     * type) and deeply clones the items contained in the original to the new
     * collection. Given types should be loadable via
     * Class.forName(given name).
     * 
     * @param originalValue The original value.
     * @param node The item Node with all relevant configuration values.
     * @return A new collection.
     * @throws ClonerException
     */
    @SuppressWarnings("unchecked")
    public Object itemCloneCopy(
        final Object originalValue,
        final Node node) throws ClonerException {

        String target = configuration.getString(ELEMENT_TARGET_TYPE,
            node);
        String keyTarget =
            configuration.getString(ELEMENT_KEY_TARGET_TYPE, node);

        String containerTarget =
            configuration.getString(ELEMENT_CONTAINER_TARGET, node);

        // Blank target types mean each element's own class is used.
        if (target != null && "".equals(target)) {
            target = null;
        }
        if (keyTarget != null && "".equals(keyTarget)) {
            keyTarget = null;
        }

        if (originalValue instanceof java.util.Collection) {
            Collection result = null;

            if (containerTarget != null && !"".equals(containerTarget)) {
                result = (Collection) getInstance(containerTarget);
            } else {
                result =
                    (Collection) getInstance(originalValue
                        .getClass().getName()); // The original collection type
            }

            Collection c = (Collection) originalValue;
            for (Object i : c) {
                // null items are kept in place as null.
                if (i == null) {
                    result.add(null);
                    continue;
                }
                String clazz = i.getClass().getName();

                String t;
                if (target == null) {
                    t = clazz;
                } else {
                    t = target;
                }

                Object newItem;
                // Wrappers and Strings come back from handleValue as the same object, with no
                // conversion. A target-type of String on a non-String item therefore keeps the
                // item unchanged. The null node and field name are never read on that branch.
                if (primitiveTypes.contains(t) || STRING.equals(t)) {
                    newItem =
                        handleValue(
                            clazz,
                            i,
                            METHOD_PRIMITIVE,
                            t, null, null);
                } else {
                    // Other items are deep cloned, so each must be clonable by clone(Object,
                    // String) with t as its target.
                    newItem = clone(i, t);
                }
                result.add(newItem);
            }
            return result;
        } else if (originalValue instanceof java.util.Map) {
            Map result =
                (Map) getInstance(originalValue.getClass().getName());

            Map m = (Map) originalValue;

            // Keys must be non-null, since each key's class is read. null values are allowed and
            // stay null. key-target-type applies to keys and target-type to values; container-type
            // is not read for maps.
            Set keySet = m.keySet();
            Iterator i = keySet.iterator();
            while (i.hasNext()) {
                Object key = i.next();
                String okt = key.getClass().getName();

                Object value = m.get(key);
                String ovt = value == null ? null : value.getClass().getName();

                String kt;
                if (keyTarget == null) {
                    kt = okt;
                } else {
                    kt = keyTarget;
                }

                String vt;
                if (target == null) {
                    vt = ovt;
                } else {
                    vt = target;
                }

                Object newKey;
                if (primitiveTypes.contains(kt) || STRING.equals(kt)) {
                    newKey =
                        handleValue(
                            okt,
                            key,
                            METHOD_PRIMITIVE,
                            kt, null, null);
                } else {
                    newKey = clone(key, kt);
                }

                Object newValue;
                if (value == null) {
                    newValue = null;
                } else if (primitiveTypes.contains(vt) || STRING.equals(vt)) {
                    newValue =
                        handleValue(
                            ovt,
                            value,
                            METHOD_PRIMITIVE,
                            vt, null, null);
                } else {
                    newValue = clone(value, vt);
                }
                result.put(newKey, newValue);
            }
            return result;
        } else if (originalValue instanceof Object[]) {
            throw new ClonerException(
                new StringBuilder("item-clone functionality not currently "
                    + "supported for arrays ").append(
                    originalValue.getClass().getName()).toString());
        }
        throw new ClonerException(
            new StringBuilder("Unknown object type ").append(
                originalValue.getClass().getName()).toString());
    }

    /**
     * The context goes unchanged to every handler initialized afterwards and is shared by all of
     * them.
     */
    public void setHandlerContext(final Map<String, Object> handlerContext) {
        this.handlerContext = handlerContext;
    }
}
