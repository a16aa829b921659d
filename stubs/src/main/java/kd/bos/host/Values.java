/* Part of the host stand-in: the value conversions that DynamicObject, Row and the database share. */
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        throw new ClassCastException(v.getClass().getName() + " is not a date");
    }

    public static String toStringValue(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** A value of the given property type, from a value read or set in another type. */
    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v)) {
            return v;
        }
        if (type == Long.class) {
            return toLong(v);
        }
        if (type == Integer.class) {
            return toInteger(v);
        }
        if (type == BigDecimal.class) {
            return toBigDecimal(v);
        }
        if (type == Boolean.class) {
            return toBoolean(v);
        }
        if (type == Date.class) {
            return toDate(v);
        }
        if (type == String.class) {
            return toStringValue(v);
        }
        return v;
    }

    /** The value of a field that was never set: zero, false or the empty string; null for a date. */
    public static Object defaultValue(Class<?> type) {
        if (type == Long.class) {
            return 0L;
        }
        if (type == Integer.class) {
            return 0;
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        if (type == String.class) {
            return "";
        }
        return null;
    }
}
