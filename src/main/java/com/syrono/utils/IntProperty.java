package com.syrono.utils;

/**
 * A type-specific variant of {@link com.syrono.utils.Property} for int values.
 *
 * @param <T> The class on which the Property is declared.
 */
public abstract class IntProperty<T> extends com.syrono.utils.Property<T, Integer> {
    public IntProperty(String name) {
        super(Integer.class, name);
    }

    /**
     * A type-specific variant of {@link #set(Object, Integer)} for fields of type <code>int</code>.
     */
    public abstract void setInt(T object, int value);

    /**
     * Final so subclasses implement only setInt. A null Integer throws NullPointerException on
     * unboxing.
     */
    @Override
    final public void set(T object, Integer value) {
        setInt(object, value.intValue());
    }
}
