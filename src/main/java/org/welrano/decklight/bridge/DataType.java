package org.welrano.decklight.bridge;

import java.util.Collection;

/**
 * Description of a port's value type for the client. Only the field matching the base type is set:
 * enum values for ENUM, the component type for ARRAY, the member types for STRUCT.
 */
public class DataType {

	private String name;
	private BaseType baseType;
	private String[] enumValues;
	private DataType componentType;
	private Collection<DataType> components;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BaseType getBaseType() {
		return baseType;
	}

	public void setBaseType(BaseType baseType) {
		this.baseType = baseType;
	}

	public String[] getEnumValues() {
		return enumValues;
	}

	public void setEnumValues(String[] enumValues) {
		this.enumValues = enumValues;
	}

	public DataType getComponentType() {
		return componentType;
	}

	public void setComponentType(DataType componentType) {
		this.componentType = componentType;
	}

	public Collection<DataType> getComponents() {
		return components;
	}

	public void setComponents(Collection<DataType> components) {
		this.components = components;
	}
}
