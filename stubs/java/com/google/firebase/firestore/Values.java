// Part of the stand-in for Cloud Firestore (com.google.firebase.firestore): turns the objects the
// app writes into plain stored values (Map, List, Long, Double, String, Boolean, Timestamp, null)
// and fills the app's beans back from them, field by field, as the server round trip would.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Values {
    private Values() {
    }

    /** The document data of a written object: a map, or a bean turned into one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toDocument(Object data) {
        Object plain = toPlain(data);
        if (!(plain instanceof Map)) {
            throw new IllegalArgumentException("Document data must be a map or an object with fields, not " + data);
        }
        return (Map<String, Object>) plain;
    }

    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Firebase refuses a Character, asking for Strings; this stub stores it as a one-letter
        // string.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Firebase rejects a map whose keys are not strings; this stub turns each key into
                // one with String.valueOf.
                map.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(toPlain(o));
            }
            return list;
        }
        // Firebase's mapper refuses arrays, asking for Lists; this stub stores them as lists.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toPlain(Array.get(value, i)));
            }
            return list;
        }
        String name = value.getClass().getName();
        if (name.startsWith("java.") || name.startsWith("android.")) {
            throw new IllegalArgumentException("Cannot store a value of type " + name);
        }
        // Unlike Firebase, whose mapper uses public getters, setters and public fields and honors
        // @Exclude and @PropertyName, this stub copies every non-static, non-transient field,
        // private ones included, and ignores annotations.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Field f : fields(value.getClass())) {
                if (!map.containsKey(f.getName())) {
                    map.put(f.getName(), toPlain(f.get(value)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** A stored value read back as the given type; plain maps and lists are copied. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromPlain(Object value, Type type) {
        Class<?> raw = rawClass(type);
        if (value == null) {
            return null;
        }
        if (raw == Object.class) {
            return fromPlain(value, value instanceof Map ? Map.class : value instanceof List ? List.class : value.getClass());
        }
        if (raw == String.class || raw == Boolean.class || raw == boolean.class || raw == Timestamp.class) {
            Class<?> boxed = raw == boolean.class ? Boolean.class : raw;
            if (!boxed.isInstance(value)) {
                throw mismatch(value, raw);
            }
            return value;
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(value instanceof Number)) {
                throw mismatch(value, raw);
            }
            Number n = (Number) value;
            // A number beyond the target's range wraps here (a stored 3000000000 read as int gives
            // -1294967296); Firebase throws for a value outside the 32-bit range instead.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == byte.class || raw == Byte.class) return n.byteValue();
            return n;
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, (String) value);
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) {
                throw mismatch(value, raw);
            }
            Map map = raw.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap() : (Map) newInstance(raw);
            Type valueType = typeArgument(type, 1);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), fromPlain(e.getValue(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            if (!(value instanceof List)) {
                throw mismatch(value, raw);
            }
            Collection list = raw.isAssignableFrom(ArrayList.class) ? new ArrayList() : (Collection) newInstance(raw);
            Type elementType = typeArgument(type, 0);
            for (Object o : (List<?>) value) {
                list.add(fromPlain(o, elementType));
            }
            return list;
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, raw);
        }
        Map<?, ?> map = (Map<?, ?>) value;
        Object bean = newInstance(raw);
        try {
            for (Field f : fields(raw)) {
                // Stored fields the class lacks are skipped without notice; Firebase logs a
                // warning for each, or throws under @ThrowOnExtraProperties.
                if (map.containsKey(f.getName())) {
                    Object v = fromPlain(map.get(f.getName()), f.getGenericType());
                    if (v != null || !f.getType().isPrimitive()) {
                        f.set(bean, v);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return bean;
    }

    /** Order of stored values: null, booleans, numbers, timestamps, strings, then the rest. */
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        // Strings compare by UTF-16 code units here, while Firestore orders them by UTF-8 bytes;
        // these differ when a character above U+FFFF meets one in U+E000 to U+FFFF.
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Class " + type.getName() + " has no constructor without arguments", e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    private static RuntimeException mismatch(Object value, Class<?> type) {
        return new RuntimeException("Could not read a value of type " + value.getClass().getName() + " as " + type.getName());
    }
}
