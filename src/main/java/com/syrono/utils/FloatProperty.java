package com.syrono.utils;

/**
 * A type-specific variant of {@link com.syrono.utils.Property} for float values.
 *
 * @param <T> The class on which the Property is declared.
 */
public abstract class FloatProperty<T> extends Property<T, Float> {
    public FloatProperty(String name) {
        super(Float.class, name);
    }

    /**
     * A type-specific variant of {@link #set(Object, Float)} for fields of type <code>float</code>.
     */
    public abstract void setFloat(T object, float value);

    /**
     * Final so subclasses implement only setFloat. A null Float throws NullPointerException on
     * unboxing.
     */
    @Override
    final public void set(T object, Float value) {
        setFloat(object, value.floatValue());
    }
}
