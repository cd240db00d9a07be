package ru.evdetor.skd.qrscaner.components;

/**
 * A table row: its columns are the public fields of the subclass.
 */
public abstract class Row {
    /**
     * Value of the public field of that name, or null when there is none.
     */
    public Object get(String name) {
        try {
            return getClass().getField(name).get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
