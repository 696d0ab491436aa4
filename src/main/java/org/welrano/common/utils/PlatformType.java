package org.welrano.common.utils;

/**
 * Operating system family the application runs on.
 */
public enum PlatformType {
	WINDOWS, MACOSX, LINUX, SOLARIS, FREEBSD, OS2, UNKNOWN
}
