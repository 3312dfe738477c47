package com.mathworks.jmi.bean;

/**
 * Access flags of the class file format, as written into classes, fields and methods.
 */
public interface ClassFileConstants {
	int AccPublic	= 0x0001;
	int AccPrivate	= 0x0002;
	int AccStatic	= 0x0008;
	int AccFinal	= 0x0010;
}
