/*
 * Default conversions from the raw value of a simple complex value to Java primitives, instants,
 * dates, lists and arrays. Every converter except asString reads getRawValue() once and throws
 * ComplexObjectTypeCastException when it is null. It then uses the value directly when it already
 * has a fitting Java type, and otherwise parses its toString() text, turning parse errors into the
 * same exception. asDate falls back on asLong and asArray on asList, so each pair shares the same
 * rules for those inputs.
 */
package com.draritra.cobject;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface IComplexSimpleValue extends IComplexValue
{


    /**
     * <p>Returns the string representation of this value. Unlike the {@link IComplexValue#getValue()} method,
     * the returned String contains a string representation of the value and not the value itself,
     * which might be an instance of another type than the String.</p>
     * <p>A null value is represented as an empty string.</p>
     *
     * @return the string representation of this value
     */
    @Override
    default String asString() {
        Object value = getRawValue();
        return (value == null ? "" : value.toString());

    }

    default int asInt() {

        Object v = getRawValue();
        if (v == null) {
            throw new ComplexObjectTypeCastException("Undefined value");
        } else if (v instanceof Number) {
            // A Number is narrowed by intValue rather than parsed, so a Double 3.9 gives 3 and a
            // Long outside int range wraps instead of failing.
            return ((Number)v).intValue();
        } else {
            int theValue;
            try {
                // Text such as "3.0" or " 3" is rejected by Integer.parseInt and surfaces as the
                // cast exception below.
                theValue = Integer.parseInt(v.toString()); // this returns primitive
            } catch (NumberFormatException e) {
                throw new ComplexObjectTypeCastException("Can't parse value " + v);
            }
            return theValue;
        }
    }

    default long asLong() {
        Object v = getRawValue();
        if (v == null) {
            throw new ComplexObjectTypeCastException("Undefined value");
        } else if (v instanceof Number) {
            // Same pattern as asInt, but with long range, so the int wrap does not happen for
            // values that fit in a long.
            return ((Number)v).longValue();
        } else {
            long theValue;
            try {
                theValue = Long.parseLong(v.toString()); // this returns primitive
            } catch (NumberFormatException e) {
                throw new ComplexObjectTypeCastException("Can't parse value " + v);
            }
            return theValue;
        }
    }

    default double asDouble() {
        Object v = getRawValue();
        if (v == null) {
            throw new ComplexObjectTypeCastException("Undefined value");
        } else if (v instanceof Number) {
            return ((Number)v).doubleValue();
        } else {
            double theValue;
            try {
                theValue = Double.parseDouble(v.toString()); // this returns primitive
            } catch (NumberFormatException e) {
                throw new ComplexObjectTypeCastException("Can't parse value " + v);
            }
            return theValue;
        }
    }

    default boolean asBoolean() {
        Object v = getRawValue();
        if (v == null) {
            throw new ComplexObjectTypeCastException();
        } else if (v instanceof Boolean) {
            return ((Boolean)v).booleanValue();
        } else {
            // Boolean.parseBoolean never throws: any text other than "true" in any letter case,
            // such as "yes" or "1", yields false.
            return Boolean.parseBoolean(v.toString()); // this returns primitive
        }
    }

    default Instant asInstant() {
        Object v = getRawValue();
        if (v == null) {
            throw new ComplexObjectTypeCastException();
        }
        else if (v instanceof Instant) {
            return (Instant)v;
        }
        else if (v instanceof Date){
            return ((Date) v).toInstant();
        }
        else if (v instanceof Integer) {
            // Integer and Long values are read as whole seconds since the epoch, so 60 becomes one
            // minute after the epoch; other numeric types such as Double fall through to text
            // parsing.
            return Instant.ofEpochSecond(((Integer)v).intValue());
        }
        else if (v instanceof Long) {
            return Instant.ofEpochSecond(((Long)v).longValue());
        }
        else {
            try {
                // Only ISO-8601 instant text in UTC form is accepted here; anything else becomes
                // the cast exception.
                return Instant.parse(v.toString());
            } catch (DateTimeParseException e) {
                throw new ComplexObjectTypeCastException("Can't parse value " + v);
            }

        }
    }

    default Date asDate() {
        Object v = getRawValue();
        if (v == null) {
            throw new ComplexObjectTypeCastException();
        } else if (v instanceof Date) {
            return (Date)v;
        } else if (v instanceof Instant) {
            return Date.from((Instant)v);
        } else {
            // Numbers here go through asLong and count milliseconds since the epoch, so a raw 60
            // means 60 seconds in asInstant but 60 milliseconds here; non-numeric text throws from
            // asLong.
            return new Date(this.asLong());
        }
    }

    @SuppressWarnings("unchecked")
    default <T> List<T> asList() {
        Object v = getRawValue();
        if (v == null) {
            throw new ComplexObjectTypeCastException("Undefined value");
        } else if (v instanceof ComplexValueList) {
            // Entries of a ComplexValueList are unwrapped into a new list of their values; the
            // size check only skips the loop for an empty list.
            ArrayList<T> valueList = new ArrayList<T>(((ComplexValueList)v).size());
            if (((ComplexValueList)v).size() > 0) {
                for (IComplexValueList.Entry e : ((ComplexValueList)v).getValue()) {
                    valueList.add((T)e.getValue());
                }
            }

            return valueList;
        } else if (v instanceof List) {
            // An existing List is returned as the same object, not a copy, so changes to the
            // result change the raw value.
            return (List<T>)v;
        } else if (v.getClass().isArray()) {
            // Arrays.asList gives a fixed-size view backed by the raw array.
            return (List<T>)Arrays.asList((Object[])v);
        } else {
            throw new ComplexObjectTypeCastException("Can't parse value " + v);
        }
    }

    @SuppressWarnings("unchecked")
    default <T> T[] asArray() {
        Object v = getRawValue();
        if (v == null) {
            throw new ComplexObjectTypeCastException("Undefined value");
        } else if (v instanceof ComplexValueList) {
            // List.toArray yields an Object[] whatever T is, so the cast here is unchecked.
            return (T[])this.<T>asList().toArray();
        } else if (v instanceof Collection) {
            return (T[])((Collection<T>)v).toArray();
        } else if (v.getClass().isArray()) {
            // The raw array itself is returned, not a copy.
            return (T[])v;
        } else {
            throw new ComplexObjectTypeCastException("Can't parse value " + v);
        }
    }
}
