/*
 * Maps ksoap2 response objects onto the public fields of subclasses by reflection and exposes
 * those same fields to ksoap2 through KvmSerializable by index. map walks every public field,
 * looks up a response property of the same name and hands primitives to setProperty(String,
 * Object), which converts text into the field's type; nested objects become new instances of the
 * field type mapped recursively. The index-based methods all go through getClass().getFields(), so
 * property index i is the i-th public field in the order that call returns.
 */
package ru.evdetor.skd.qrscaner.service.common;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import ru.evdetor.skd.qrscaner.components.DateFormat;
import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.components.Row;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.components.Stack;

public abstract class SoapMapper extends Row implements KvmSerializable {

    /**
     * The caller picks T and the result is this instance cast unchecked, so a mismatched T fails
     * only at the caller's assignment; fields with no matching property keep their current values.
     */
    public<T extends  SoapMapper> T map(Object soap) {
        SoapObject o = (SoapObject)soap;
        Log.d("SOAP MAPPER", getClass().getName() + " <- " + soap.toString() + "\n" + Stack.mcaller(10));
        for (Field f : getClass().getFields()) {
            Object v = o.getPropertySafely(f.getName());
            if (v == null) continue;

            if (v instanceof SoapPrimitive) {
                setProperty(f.getName(), v.toString());
                continue;
            }

            if (v instanceof SoapObject) {
                Class c = f.getType();
                try {
                    // An element with no children counts as an empty value: a fresh default
                    // instance of the field type is stored directly, and only if setProperty
                    // rejects it does the code fall through to building and mapping a SoapMapper.
                    if (((SoapObject)v).getPropertyCount() == 0) {
                        Object soapNull = c.newInstance();
                        if (setProperty(f.getName(), soapNull)) {
                            continue;
                        }
                    }

                    // The field type must be a SoapMapper subclass with a public no-argument
                    // constructor; otherwise the exception is reported and the field is left
                    // untouched.
                    SoapMapper m = (SoapMapper)c.newInstance();
                    m.map(v);
                    setProperty(f.getName(), m);
                }
                catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                    Sentry.captureException(ex);
                }
                catch (InstantiationException ex) {
                    ex.printStackTrace();
                    Sentry.captureException(ex);
                }
                catch (Exception e) {
                    Sentry.captureException(e);
                }
            }
        }

        return (T)this;
    }

    @Override
    public Object getProperty(int i) {
        try { return getClass().getFields()[i].get(this); }
        catch (IllegalAccessException ex) { return null;}
    }

    @Override
    public void setProperty(int i, Object obj) {
        setProperty(getClass().getFields()[i].getName(), obj);
    }

    /**
     * Returns true only when the field is an enum or obj's runtime class equals the field type;
     * String conversions set the field yet return false, and a missing field or access failure is
     * logged and returns false.
     */
    public boolean setProperty(String name, Object obj) {
        try {
            Field f = getClass().getField(name);
            if (f.getType().isEnum()) {
                Class c = f.getType();
                if (c.isEnum()) {
                    // The constant is chosen by exact, case-sensitive name match; when nothing
                    // matches the field keeps its value, yet true is still returned.
                    for (Enum e : (Enum[])c.getEnumConstants()) {
                        if (e.name().equals(obj)) {
                            f.set(this, e);
                        }
                    }

                    return true;
                }
            }
            else if (f.getType() == obj.getClass()) {
                f.set(this, obj);
                return true;
            }
            else if (obj instanceof String) {
                String value = (String)obj;
                // Each primitive and its wrapper share one parser; empty text yields 0 for numeric
                // types, e.g. "" gives 0 and "42" gives 42 for an int field, while malformed text
                // throws NumberFormatException out of this method.
                switch (f.getType().getName()) {
                    case "java.util.Date":
                        try {
                            // A date that fails ISO 8601 parsing is only logged, so the field
                            // keeps its previous value.
                            f.set(this, DateFormat.parseIso8601(value));
                        } catch (ParseException e) {
                            Log.e("SOAP MAPPER", e.getMessage());
                        }
                        break;
                    case "byte":
                    case "java.lang.Byte":
                        f.set(this, value.length() == 0 ? 0 : Byte.parseByte(value));
                        break;
                    case "int":
                    case "java.lang.Integer":
                        f.set(this, value.length() == 0 ? 0 : Integer.parseInt(value));
                        break;
                    case "long":
                    case "java.lang.Long":
                        f.set(this, value.length() == 0 ? 0 : Long.parseLong(value));
                        break;
                    case "float":
                    case "java.lang.Float":
                        f.set(this, value.length() == 0 ? 0 : Float.parseFloat(value));
                        break;
                    case "double":
                    case "java.lang.Double":
                        f.set(this, value.length() == 0 ? 0 : Double.parseDouble(value));
                        break;
                    case "java.lang.String":
                        f.set(this, value);
                        break;
                    case "boolean":
                    case "java.lang.Boolean":
                        // Only "1" and, ignoring case, "on", "yes" and "true" give true, so "YES"
                        // maps to true while "0", "2" or "" map to false.
                        f.set(this, value.equalsIgnoreCase("on") || value.equals("1") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
                        break;
                    default:
                        Log.e("SOAP MAPPER", "Нет маппинга для поля #" + getClass().getSimpleName() + "." + f.getName() + "(" + f.getType().getName() + ": " + obj.toString() + ")");
                        break;
                }
            }
        }
        catch (IllegalAccessException ex) {
            ex.printStackTrace();
            Log.e("SOAP MAPPER", ex.getMessage());
            Sentry.captureException(ex);
        }
        catch(NoSuchFieldException ex) {
            ex.printStackTrace();
            Log.e("SOAP MAPPER", ex.getMessage());
            Sentry.captureException(ex);
        }
        return false;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        Field f = getClass().getFields()[i];

        try {
            propertyInfo.setValue(f.get(this));
            propertyInfo.setType(f.getType());
        }
        catch (IllegalAccessException ex) {
            ex.printStackTrace();
            Sentry.captureException(ex);
        }
    }

    @Override
    public int getPropertyCount() {
        return getClass().getFields().length;
    }
}
