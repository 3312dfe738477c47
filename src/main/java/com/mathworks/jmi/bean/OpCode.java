/*
 * JVM opcodes kept as byte constants, so ListenerClassServer, which implements this interface, can
 * store them straight into a generated method's code array, each followed by any operand bytes it
 * needs.
 */
package com.mathworks.jmi.bean;

/**
 * JVM instruction opcodes emitted by the class generators. They are bytes so that they can be
 * stored straight into a code array.
 */
public interface OpCode {
	/**
	 * Takes one operand byte; ListenerClassServer puts a listener method's position j there.
	 */
	byte opc_bipush			= (byte)0x10;
	byte opc_ldc2_w			= (byte)0x14;
	/**
	 * Takes one local-slot byte, as the 4 that loads a constructor's listener index.
	 */
	byte opc_iload			= (byte)0x15;
	byte opc_lload			= (byte)0x16;
	byte opc_fload			= (byte)0x17;
	byte opc_dload			= (byte)0x18;
	byte opc_aload			= (byte)0x19;
	byte opc_iload_1		= (byte)0x1b;
	byte opc_iload_3		= (byte)0x1d;
	byte opc_lload_1		= (byte)0x1f;
	byte opc_fload_1		= (byte)0x23;
	byte opc_dload_1		= (byte)0x27;
	byte opc_aload_0		= (byte)0x2a;
	byte opc_aload_1		= (byte)0x2b;
	byte opc_aload_2		= (byte)0x2c;
	byte opc_astore			= (byte)0x3a;
	byte opc_aastore		= (byte)0x53;
	byte opc_dup			= (byte)0x59;
	byte opc_ireturn		= (byte)0xac;
	byte opc_lreturn		= (byte)0xad;
	byte opc_freturn		= (byte)0xae;
	byte opc_dreturn		= (byte)0xaf;
	byte opc_areturn		= (byte)0xb0;
	byte opc_return			= (byte)0xb1;
	byte opc_getstatic		= (byte)0xb2;
	byte opc_putstatic		= (byte)0xb3;
	/**
	 * Each of these takes a two-byte constant-pool index, written by putIndex high byte first.
	 */
	byte opc_getfield		= (byte)0xb4;
	byte opc_putfield		= (byte)0xb5;
	byte opc_invokevirtual	= (byte)0xb6;
	byte opc_invokespecial	= (byte)0xb7;
	byte opc_new			= (byte)0xbb;
	byte opc_anewarray		= (byte)0xbd;
	byte opc_checkcast		= (byte)0xc0;
}
