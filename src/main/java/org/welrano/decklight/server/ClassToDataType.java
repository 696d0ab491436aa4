/*
 * Translates Java classes into bridge DataType descriptions. Primitive and boxed int, float,
 * double and boolean map to base types, as do String and URL. Enums list their constants, arrays
 * recurse on their component type, and any other class becomes a struct whose components are
 * converted member by member through ClassInfo. Every result is named with the class's simple
 * name.
 */
package org.welrano.decklight.server;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.welrano.decklight.bridge.BaseType;
import org.welrano.decklight.bridge.DataType;
import org.welrano.utils.ClassInfo;
import org.welrano.utils.MemberInfo;

public class ClassToDataType {

    /**
     * Primitive and wrapper forms both count, so int and Integer are treated alike; long, short,
     * byte and char are not in the list and fall through to the struct branch.
     */
    public static boolean isSimpleType(Class<?> type) {
        if (type == Integer.class 
                || type == Integer.TYPE
                || type == Boolean.class
                || type == Boolean.TYPE
                || type == Float.class
                || type == Float.TYPE
                || type == String.class
                || type == URL.class
                || type == Double.class
                || type == Double.TYPE
                ) {
            return true;
        }
        return false;
    }

    public static <E> DataType toDataType(Class<E> type) {
        DataType result = null;
        if (isSimpleType(type)) {
            result = new DataType();
            if (type.equals(Integer.TYPE) || type.equals(Integer.class)) {
                result.setBaseType(BaseType.INTEGER);
            } else if (type.equals(Float.TYPE) || type.equals(Float.class)) {
                result.setBaseType(BaseType.FLOAT);
            } else if (type.equals(Double.TYPE) || type.equals(Double.class)) {
                result.setBaseType(BaseType.DOUBLE);
            } else if (type.equals(Boolean.TYPE) || type.equals(Boolean.class)) {
                result.setBaseType(BaseType.BOOLEAN);
            } else if (type.equals(String.class)) {
                result.setBaseType(BaseType.STRING);
            } else if (type.equals(URL.class)) {
                result.setBaseType(BaseType.URL);
            } else {
                // Reached only if isSimpleType accepts a class that none of the checks above
                // match; with the two lists as they stand, they agree.
                throw new IllegalArgumentException("Unsupported primitive type: " + type);
            }        
        } else if (!type.isArray()) {
            if (type.isEnum()) {
                result = new DataType();
                result.setBaseType(BaseType.ENUM);
                // getEnumConstants gives declaration order, so the names keep that order. They
                // come from toString, so an enum that overrides toString reports those strings.
                Enum<?>[] members = (Enum<?>[]) type.getEnumConstants();
                String[] names = new String[members.length];
                for (int i = 0; i < members.length; i++) {
                    names[i] = members[i].toString();
                }
                result.setEnumValues(names);
            } else {
                // Components are added in the order ClassInfo reports members, and each is
                // converted by the same recursive call.
                result = new DataType();
                result.setBaseType(BaseType.STRUCT);
                ClassInfo<E> info = new ClassInfo<E>(type);
                Collection<DataType> fieldTypes = new ArrayList<DataType>();
                for (MemberInfo member : info.getMembers()) {
                    DataType fieldType = toDataType(member.getType());
                    fieldTypes.add(fieldType);
                }
                result.setComponents(fieldTypes);
            }
        } else {
            // For example, int[][] becomes ARRAY of ARRAY of INTEGER, named "int[][]", "int[]" and
            // "int" from the outside in.
            DataType componentType = toDataType(type.getComponentType());
            result = new DataType();
            result.setBaseType(BaseType.ARRAY);
            result.setComponentType(componentType);
        }
        // Set after all branches so every kind, including nested components, carries its simple
        // class name.
        result.setName(type.getSimpleName());
        return result;
    }


}
