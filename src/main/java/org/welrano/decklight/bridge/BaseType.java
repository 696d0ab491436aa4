package org.welrano.decklight.bridge;

/**
 * Kind of value a DataType describes. The ordinal goes over OSC.
 */
public enum BaseType {
	INTEGER, FLOAT, DOUBLE, BOOLEAN, STRING, URL, ENUM, STRUCT, ARRAY
}
