package org.welrano.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One readable and writable bean property of a class, accessed through its getter and setter.
 */
public class MemberInfo {

	private final Class<?> type;
	private final Method getter;
	private final Method setter;

	MemberInfo(Class<?> type, Method getter, Method setter) {
		this.type = type;
		this.getter = getter;
		this.setter = setter;
	}

	/** The declared type of the property. */
	public Class<?> getType() {
		return type;
	}

	public Object getValue(Object target) throws InvocationTargetException {
		try {
			return getter.invoke(target);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setValue(Object target, Object value) throws InvocationTargetException {
		try {
			setter.invoke(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
