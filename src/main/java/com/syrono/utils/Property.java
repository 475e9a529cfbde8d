package com.syrono.utils;

/**
 * A named, typed property of objects of a given class. Subclasses implement
 * {@link #get(Object)}; {@link #set(Object, Object)} throws unless overridden.
 *
 * @param <T> the class the get/set will be declared to operate on.
 * @param <V> the type of the value defined by the property.
 */
public abstract class Property<T, V> {

    /**
     * The name is used by getName and the read-only error message. The type is stored but never
     * read in this class.
     */
    private final String name;
    private final Class<V> type;

    /**
     * Construct a Property with a preset type and name.
     *
     * @param type The Class that this Property will describe
     * @param name The Name associated with this Property
     */
    public Property(Class<V> type, String name) {
        this.name = name;
        this.type = type;
    }

    /**
     * Sets the current value of the Property. Read-only by default.
     *
     * @param object The object on which the Property will be set.
     * @param value  The value we wish to apply to the field associated with this Property
     */
    public void set(T object, V value) {
        // Throwing by default means a read-only property needs to implement only get.
        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }

    /**
     * Gets the current value of the Property.
     *
     * @param object The object on which the Property is defined.
     * @return the Typed value associated with the Property.
     */
    public abstract V get(T object);

    /**
     * Gets the name associated with this Property
     *
     * @return the name passed to the constructor.
     */
    public String getName() {
        return name;
    }
}
