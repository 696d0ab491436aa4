package org.welrano.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The members of a class as the OSC bridge sees them: the bean properties that have both a getter and a
 * setter, sorted by name so that the order is the same on every JVM.
 */
public class ClassInfo<E> {

	private final MemberInfo[] members;

	public ClassInfo(Class<E> type) {
		PropertyDescriptor[] properties;
		try {
			properties = Introspector.getBeanInfo(type).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e);
		}
		List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor p : properties) {
			if (p.getReadMethod() != null && p.getWriteMethod() != null) {
				list.add(p);
			}
		}
		list.sort(Comparator.comparing(PropertyDescriptor::getName));
		members = new MemberInfo[list.size()];
		for (int i = 0; i < members.length; i++) {
			PropertyDescriptor p = list.get(i);
			members[i] = new MemberInfo(p.getPropertyType(), p.getReadMethod(), p.getWriteMethod());
		}
	}

	/** An array rather than a collection, so that a raw ClassInfo still yields MemberInfo elements. */
	public MemberInfo[] getMembers() {
		return members;
	}
}
