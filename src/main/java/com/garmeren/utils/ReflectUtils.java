package com.garmeren.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds model objects from the server's JSON, whose keys are the models' field names.
 */
public class ReflectUtils {

	/**
	 * Creates a T with its no-argument constructor and sets every declared field (private ones
	 * and those of superclasses too) named as a key of json, converting the value to the field's
	 * type: String, Integer, Long, Double, Float, Byte, Short, Boolean and their primitives.
	 * Unknown keys, static fields and fields of other types are skipped; a JSON null leaves the
	 * field as it is.
	 */
	public static <T> T generateModel(Class<T> clazz, JSONObject json) throws Exception {
		T model = clazz.getDeclaredConstructor().newInstance();

		Map<String, Field> fields = new HashMap<String, Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || fields.containsKey(field.getName())) {
					continue;
				}
				fields.put(field.getName(), field);
			}
		}

		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Field field = fields.get(key);
			if (field == null || json.isNull(key)) {
				continue;
			}
			Object value = convert(field.getType(), json.get(key));
			if (value != null) {
				field.setAccessible(true);
				field.set(model, value);
			}
		}
		return model;
	}

	/**
	 * The JSON value as the given type, or null when the type is not handled or a number is
	 * given as empty text.
	 */
	private static Object convert(Class<?> type, Object value) {
		if (type == String.class) {
			return value.toString();
		}
		if (type == Boolean.class || type == boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			if (value instanceof Number) {
				return ((Number) value).intValue() != 0;
			}
			String s = value.toString().trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}
		if (value instanceof String && ((String) value).trim().length() == 0) {
			return null;
		}
		if (type == Integer.class || type == int.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
		}
		if (type == Long.class || type == long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		}
		if (type == Double.class || type == double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		}
		if (type == Float.class || type == float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
		}
		if (type == Byte.class || type == byte.class) {
			return value instanceof Number ? ((Number) value).byteValue() : Byte.parseByte(value.toString().trim());
		}
		if (type == Short.class || type == short.class) {
			return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(value.toString().trim());
		}
		return null;
	}
}
