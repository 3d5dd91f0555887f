// Stand-in for the maker's shared library (com.welteren.core): reflection between beans, row maps and JSON.
package com.welteren.core.utils;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class FieldUtils {

    /** Builds a bean of the class from a row map (column name -> value), converting text to each field's type. */
    public static <T> T convertBeanByMap(Class<T> clazz, Map<String, Object> map) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)) {
                    continue;
                }
                Object value = map.get(field.getName());
                if (value == null) {
                    continue;
                }
                field.setAccessible(true);
                field.set(bean, convert(String.valueOf(value), field.getType()));
            }
            return bean;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("cannot build " + clazz.getName(), e);
        }
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class) return text;
        if (type == Integer.class || type == int.class) return Integer.valueOf(text);
        if (type == Long.class || type == long.class) return Long.valueOf(text);
        if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(text);
        if (type == Double.class || type == double.class) return Double.valueOf(text);
        if (type == Float.class || type == float.class) return Float.valueOf(text);
        if (type == Short.class || type == short.class) return Short.valueOf(text);
        if (type == Byte.class || type == byte.class) return Byte.valueOf(text);
        return text;
    }

    /** The bean's non-null fields as JSON text. */
    public static String convertObject(Object bean) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : bean.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(bean);
                if (value != null) {
                    json.put(field.getName(), value);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
