/*
 * Converts between typed Java values and the flat Object lists carried as OSC message arguments,
 * in both directions. Encoding appends to one shared result list, recursing through bouncelet
 * infos, ports, data types, arrays and compound members; every variable-length part is preceded by
 * its count. Enums travel as ordinals and URLs as text-encoded strings. Decoding walks an iterator
 * over the received arguments and must consume them in exactly the order the encoder wrote them,
 * so the two sides define one wire layout together.
 */
package org.welrano.decklight.server.osc;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.welrano.decklight.bridge.BaseType;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.DataType;
import org.welrano.decklight.bridge.InputPortInfo;
import org.welrano.decklight.bridge.LogMessage;
import org.welrano.decklight.bridge.OutputPortInfo;
import org.welrano.decklight.server.ClassToDataType;
import org.welrano.decklight.server.InputPortImpl;
import org.welrano.utils.ClassInfo;
import org.welrano.utils.MemberInfo;
import org.welrano.utils.TextEncoding;

public class Cromagnon {

	/**
	 * Keeps optional descriptions and documentation at exactly one slot in the flat list, so later
	 * fields stay at fixed positions.
	 */
	private static String orEmpty(String str) {
		return (str != null) ? str : "";
	}
	


	// ===========================================================================

	private static ClassInfo<?> getClassInfo(Class<?> clazz) {
		// TODO: Here we could restrict access to predefined classes
		return new ClassInfo<>(clazz);
	}

	// ===========================================================================

	private static void encodeGeneric(Class<?> clazz, Object value, List<Object> result) {
		// Dispatches on the declared class, except for enums, which are detected from the value
		// itself; the branch order here must match the read order in toValue.
		if (clazz.equals(URL.class)) {
			result.add(TextEncoding.toUrl(value.toString()));
		} else if (ClassToDataType.isSimpleType(clazz)) {
			result.add(value);
		} else if (clazz.isArray()) {
			// need to always add size, as the size may be zero
			int len = (value == null) ? 0 : Array.getLength(value);
			// For example int[]{7, 8} appends 2, 7, 8, and a null array appends only 0, which the
			// decoder reads as an empty array.
			result.add(len);
			if (value != null) {
				for (int i = 0; i < len; i++) {
					Object elem = Array.get(value, i);
					encodeGeneric(clazz.getComponentType(), elem, result);
				}
			}
		} else if (value instanceof Enum) {
			Enum<?> e = (Enum<?>) value;
			// The ordinal is turned back into a constant by index in toValue, so reordering enum
			// constants changes what a number means on the wire.
			result.add(e.ordinal());
		} else {
			// Assert: compound types have been whitelisted!
			ClassInfo<?> info = getClassInfo(clazz);
			// Members are written in getMembers order, and toValue sets them in that same order,
			// so that order is the wire layout of a compound value; reflection failures become
			// IllegalArgumentException.
			for (MemberInfo wrapper : info.getMembers()) {	
				Class<?> memberClass = wrapper.getType();
				try {
					Object memberValue = wrapper.getValue(value);
					encodeGeneric(memberClass, memberValue, result);
				} catch (InvocationTargetException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
	}

	// ===========================================================================

	private static void encodeDataType(DataType type, List<Object> result) {
		// add name
		result.add(type.getName());
		// add base type
		BaseType baseType = type.getBaseType();
		// The base type goes as an ordinal, followed by a tail specific to that type: enum value
		// names, one nested component type for arrays, or a field count plus fields for structs;
		// other base types add nothing.
		result.add(baseType.ordinal());
		if (baseType.equals(BaseType.ENUM)) {
			// add enum values
			String[] values = type.getEnumValues();
			// For example an enum data type with values A and B yields name, ordinal, 2, "A", "B".
			result.add(values.length);
			for (String string : values) {
				result.add(string);
			}
		} else 	if (baseType.equals(BaseType.ARRAY)) {
			encodeDataType(type.getComponentType(), result);
		} else 	if (baseType.equals(BaseType.STRUCT)) {
			// add fields
			Collection<DataType> fields = type.getComponents();
			result.add(fields.size());
			for (DataType subType : fields) {
				encodeDataType(subType, result);
			}
		}
	}

	// ===========================================================================

	private static void encodeInputPort(InputPortInfo port, List<Object> result) {
		// add name
		result.add(port.getName());

		// add description
		result.add(orEmpty(port.getDescription()));
		// add data type
		encodeDataType(port.getDataType(), result);

		// add scale type
		result.add(port.getScaleType().ordinal());
		// add skill type
		result.add(port.getSkillType().ordinal());

		// number of additional parameters
		int nParams = 0;
		// Counts the optional parameters that are present; their values follow in default, min,
		// max order, each encoded with the port's Java type.
		if (port.getDefaultValue() != null) nParams++;
		if (port.getMinValue() != null) nParams++;
		if (port.getMaxValue() != null) nParams++;

		result.add(nParams);
		
		// Requires the port to be an InputPortImpl, otherwise the cast throws ClassCastException.
		Class<?> valueType = ((InputPortImpl)port).getJavaType();
		if (port.getDefaultValue() != null) {
			encodeGeneric(valueType, port.getDefaultValue(), result);
		}
		if (port.getMinValue() != null) {
			encodeGeneric(valueType, port.getMinValue(), result);
		}
		if (port.getMaxValue() != null) {
			encodeGeneric(valueType, port.getMaxValue(), result);
		}	
	}

	// ===========================================================================

	private static void encodeOutputPort(OutputPortInfo port, List<Object> result) {
		// add name
		result.add(port.getName());
		
		// add description
		result.add(orEmpty(port.getDescription()));
		// add type
		encodeDataType(port.getDataType(), result);

		// add scale type
		result.add(port.getScaleType().ordinal());
		// add skill type
		result.add(port.getSkillType().ordinal());
	}

	// ===========================================================================

	private static void encodeBouncelet(BounceletInfo info, List<Object> result) {
		// add name
		result.add(info.getName());
		
		// add description
		result.add(info.getDescription());
		// add documentation
		result.add(orEmpty(info.getDocumentation()));

		// add skill type
		result.add(info.getSkillType().ordinal());

		// add input ports
		Collection<InputPortInfo> inputPorts = info.getInputPorts();
		// Each port list is prefixed by its size so the receiver knows how many port blocks
		// follow.
		result.add(inputPorts.size());
		for (InputPortInfo port : inputPorts) {
			encodeInputPort(port, result);
		}

		// add output ports
		Collection<OutputPortInfo> outputPorts = info.getOutputPorts();
		result.add(outputPorts.size());
		for (OutputPortInfo port : outputPorts) {
			encodeOutputPort(port, result);
		}
	}

	// ===========================================================================

	private static void encodeStringCollection(Collection<String> coll, List<Object> result) {
		result.add(coll.size());
		for (String string: coll) {
			result.add(string);
		}
	}

	// ===========================================================================

	private static void encodeLogMessage(LogMessage message, List<Object> result) {

		// The level is sent by name, while the location is sent as an ordinal.
		result.add(message.getLevel().getName());
		result.add(message.getLocation().ordinal());

		result.add(message.getItemId());
		result.add(message.getErrorType());
		result.add(message.getMessage());
		result.add(message.getTime());
	}

	// ===========================================================================
	// Public API (typed)
	// ===========================================================================

	public static Object[] fromBouncelet(BounceletInfo info) {
		// The public encoders each fill a fresh list and return it as an array ready to send as
		// OSC arguments.
		List<Object> content = new ArrayList<Object>();
		encodeBouncelet(info, content);
		return content.toArray();
	}

	// ===========================================================================

	public static Object[] fromStringCollection(Collection<String> coll) {
		List<Object> content = new ArrayList<Object>();
		encodeStringCollection(coll, content);
		return content.toArray();
	}

	// ===========================================================================

	public static Object[] fromLogMessage(LogMessage logMessage) {
		List<Object> content = new ArrayList<Object>();
		encodeLogMessage(logMessage, content);
		return content.toArray();
	}


	// ===========================================================================
	// Typed -> Untyped (OSC)
	// ===========================================================================

	public static Object fromValue(Object data) {
		if (data == null) {
			return null;
		}
		List<Object> content = new ArrayList<Object>();
		encodeGeneric(data.getClass(), data, content);
		// we just need to unwrap primitive types
		if (content.size() == 1) {
			return content.get(0);
		}
		return content.toArray();
	}

	// ===========================================================================
	// Untyped (OSC) -> Typed
	// ===========================================================================

	public static Object toValue(Class<?> type, Object data) {
		// An Object[] is taken as an already flattened argument list; any other value becomes a
		// one-element sequence, so unwrapped scalars from fromValue decode the same way.
		if (data instanceof Object[]) {
			return toValue(type, Arrays.asList((Object[]) data).iterator());
		}
		return toValue(type, Arrays.asList(data).iterator());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object toValue(Class<?> type, Iterator<Object> data) {
		// Scalars and strings are returned exactly as received, with no conversion, so the
		// received object must already match the target type.
		if (   isPrimitive(type) 
			|| type.equals(String.class)) {
			return data.next();
		} else if (type.equals(URL.class)) {
			String str = data.next().toString();
			str = TextEncoding.fromUrl(str);
			try {
				return new URL(str);
			} catch (MalformedURLException e) {
				throw new ClassCastException("Cannot convert to URL: " + str); 
			}
		} else if (type.isArray()) {
			// A count that is not an Integer throws ClassCastException here.
			int len = (Integer) data.next();
			if (len < 0) {
				throw new IllegalArgumentException("Negative array length: " + len);
			}
			// elements are read before the array is allocated, so its size
			// follows the data actually received
			List<Object> elems = new ArrayList<Object>();
			for (int i = 0; i < len; i++) {
				elems.add(toValue(type.getComponentType(), data));
			}
			// the array holds elements of the component type
			Object res = Array.newInstance(type.getComponentType(), elems.size());
			for (int i = 0; i < elems.size(); i++) {
				Array.set(res, i, elems.get(i));
			}
			return res;
		} else if (type.isEnum()) {
			int ord = (Integer) data.next();
			// An ordinal outside the constant range throws ArrayIndexOutOfBoundsException.
			return type.getEnumConstants()[ord];
		} else {
			Object obj = null;
			try {
				// Compound types need an accessible no-argument constructor; their members are
				// then filled in getMembers order, each consuming its share of the data.
				obj = type.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalArgumentException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
			// Assert: compound types have been whitelisted!
			ClassInfo info = getClassInfo(type);
			for (MemberInfo wrapper : info.getMembers()) {
				Class memberClass = wrapper.getType();
				try {
					Object value = toValue(memberClass, data);
					wrapper.setValue(obj, value);
				} catch (InvocationTargetException e) {
					throw new IllegalArgumentException(e);
				}
			}
			return obj;
		}
	}

	// ===========================================================================

	private static boolean isPrimitive(Class<?> type) {
		// Accepts primitive classes and their eight wrapper classes; String is checked separately
		// by the caller.
		if (type.isPrimitive()) return true;
		if (type.equals(Integer.class)) return true;
		if (type.equals(Double.class)) return true;
		if (type.equals(Float.class)) return true;
		if (type.equals(Boolean.class)) return true;
		if (type.equals(Short.class)) return true;
		if (type.equals(Long.class)) return true;
		if (type.equals(Character.class)) return true;
		if (type.equals(Byte.class)) return true;		
		return false;
	}

}
