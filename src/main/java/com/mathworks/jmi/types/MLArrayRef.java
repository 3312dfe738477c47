/*
 * Wraps a native array handle together with its type code, attribute bits and dimensions. Type and
 * shape queries answer from the Java fields alone. Data, image conversion, cell, struct and
 * disposal requests go to the native side as REF_CMD messages carrying a cmd code, the object
 * itself and sometimes an index or field name, and the answer is read back from the message's
 * result. Some requests run only on the MATLAB thread, and disposals from other threads are queued
 * in a shared static list that run drains once Matlab.whenMatlabReady calls back.
 */
package com.mathworks.jmi.types;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabLooper;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.services.message.MWMessage;

import java.util.Vector;

public class MLArrayRef implements Runnable
{
	/**
	 * Type codes stored in fType; typeToString gives each its display name.
	 */
	public static final int mxUNKNOWN_CLASS	= 0;
	public static final int mxCELL_CLASS		= 1;
	public static final int mxSTRUCT_CLASS	= 2;
	public static final int mxLOGICAL_CLASS	= 3;
	public static final int mxCHAR_CLASS		= 4;
	private static final int mxSPARSE_CLASS	= 5;
	public static final int mxDOUBLE_CLASS	= 6;
	public static final int mxSINGLE_CLASS	= 7;
	public static final int mxINT8_CLASS		= 8;
	public static final int mxUINT8_CLASS		= 9;
	public static final int mxINT16_CLASS		= 10;
	public static final int mxUINT16_CLASS	= 11;
	public static final int mxINT32_CLASS		= 12;
	public static final int mxUINT32_CLASS	= 13;
	public static final int mxINT64_CLASS		= 14;
	public static final int mxUINT64_CLASS	= 15;
	public static final int mxFUNCTION_CLASS	= 16;
	public static final int mxOPAQUE_CLASS	= 17;
	public static final int mxOBJECT_CLASS	= 18;

	/**
	 * Bit flags in fAttributes, tested with a mask, so a value of 3 is both complex and sparse.
	 */
	public static final int COMPLEX			= 1;
	public static final int SPARSE			= 2;

	/**
	 * Message id for every native request; the cmd codes below choose the operation.
	 */
	private static final int REF_CMD = -15;
	private static final int DISPOSE = 0;
	private static final int GET_DATA = 1;
	private static final int CONVERT_IMAGEDATA = 2;
	private static final int CONVERT_CDATA = 3;
	private static final int CELL_AT = 4;
	private static final int CELL_INFO_AT = 5;
	private static final int IS_CELL_STR = 6;
	private static final int FIELD_AT = 7;
	private static final int FIELD_INFO_AT = 8;
	private static final int FIELD_NAMES = 9;

	/**
	 * Native handle; zero means there is none or it has been disposed, and every native request is
	 * skipped in that case.
	 */
	private long fRef;
	private int fType;
	private int fAttributes;
	private int fDims[];

	/**
	 * Guarded by sDispose's lock: true while a run callback is scheduled and not yet started, so a
	 * burst of disposals schedules only one callback.
	 */
	private static boolean sDisposePending = false;
	private static Vector sDispose = new Vector();

	/**
	 * Sets all four fields directly, with no range check on type and no copy of dims.
	 */
	private static Object createMLArrayRef(long ref, int dims[], int type, int attributes)
	{
		MLArrayRef mla = new MLArrayRef();
		mla.fRef = ref;
		mla.fDims = dims;
		mla.fType = type;
		mla.fAttributes = attributes;

		return mla;
	}

	private long getRef()
	{
		return fRef;
	}

	public MLArrayRef()
	{

	}

	/**
	 * An out-of-range type leaves fType unknown and fDims null, so toString prints [invalid]; a
	 * valid one gives 0x0 dimensions, so isEmpty is true. Neither path sets a native handle.
	 */
	public MLArrayRef(int type)
	{
		if (type < mxCELL_CLASS || type > mxOBJECT_CLASS)
			return;

		fType = type;
		fDims = new int[2];
	}

	/**
	 * Converts only a 3-D array whose third dimension is 3, e.g. 480x640x3, of double or uint8
	 * type; any other array, a null ref or a zero handle gives null. The result is read from the
	 * same message after interruptMatlab returns.
	 */
	private static int[] convert2ImageData(MLArrayRef ref, boolean cdata)
	{
		int data[] = null;
		if (ref != null && ref.fRef != 0)
		{
			if (ref.getNDimensions() == 3 && ref.fDims[2] == 3)
			{
				if (ref.isDouble() || ref.isUint8())
				{
					MWMessage message = new MWMessage(REF_CMD);
					// The cdata flag sends CONVERT_CDATA and its absence CONVERT_IMAGEDATA.
					if (!cdata)
						message.addInteger("cmd", CONVERT_IMAGEDATA);
					else
						message.addInteger("cmd", CONVERT_CDATA);
					message.addObject("arguments", ref);
					MatlabLooper.interruptMatlab(message);
					data = (int[]) message.findData("result");
				}
			}
		}

		return data;
	}

	public static int[] convertImageData(MLArrayRef ref)
	{
		return convert2ImageData(ref, false);
	}

	public static int[] convertCData(MLArrayRef ref)
	{
		return convert2ImageData(ref, true);
	}

	/**
	 * Clearing fRef after sending DISPOSE makes a second dispose send nothing; the other fields
	 * are reset even when there was no handle.
	 */
	private static void doDispose(MLArrayRef ref)
	{
		if (ref.fRef != 0)
		{
			MWMessage message = new MWMessage(REF_CMD);
			message.addInteger("cmd", DISPOSE);
			message.addObject("arguments", ref);
			MatlabLooper.interruptMatlab(message);
			ref.fRef = 0;
		}
		ref.fDims = null;
		ref.fType = mxUNKNOWN_CLASS; 
	}

	private static Object doGetData(MLArrayRef ref)
	{
		Object data = null;
		if (ref.fRef != 0)
		{
			MWMessage message = new MWMessage(REF_CMD);
			message.addInteger("cmd", GET_DATA);
			message.addObject("arguments", ref);
			MatlabLooper.interruptMatlab(message);
			data = message.findData("result");
		}

		return data;
	}

	/**
	 * The flag is cleared under the same lock that dispose uses, so a disposal arriving after this
	 * drain schedules a new callback; entries are removed and disposed oldest first.
	 */
	private static void doRun()
	{
		synchronized(sDispose)
		{
			sDisposePending = false;
			while (sDispose.size() > 0)
			{
				MLArrayRef removeMe = (MLArrayRef)sDispose.elementAt(0);
				sDispose.removeElementAt(0);
				doDispose(removeMe);
			}
		}
	}

	public void run()
	{
		doRun();
	}

	/**
	 * Without a handle or on the MATLAB thread, disposes at once; otherwise queues this object and
	 * schedules run through whenMatlabReady only if no callback is pending.
	 */
	public void dispose()
	{
		if (fRef == 0)
		{
			doDispose(this);
		}
		else if (NativeMatlab.nativeIsMatlabThread())
		{
			doDispose(this);
		}
		else
		{
			synchronized (sDispose)
			{
				sDispose.addElement(this);
				if (!sDisposePending)
				{
					sDisposePending = true;
					Matlab.whenMatlabReady(this);
				}
			}
		}
	}

	/**
	 * Garbage collection therefore goes through the same path, which queues the object when the
	 * finalizer thread is not the MATLAB thread.
	 */
	public void finalize()
	{
		dispose();
	}
	
	/**
	 * Returns null off the MATLAB thread or when there is no handle, without queueing anything.
	 */
	public Object getData()
	{
		Object data = null;
		if (fRef != 0 && NativeMatlab.nativeIsMatlabThread())
		{
			data = doGetData(this);
		}
		return data;
	}

	/**
	 * Returns a copy, so callers cannot change fDims; null when there are no dimensions.
	 */
	public int[] getDimensions()
	{
		int dims[] = null;

		if (fDims != null)
		{
			dims = new int[fDims.length];
			System.arraycopy(fDims, 0, dims, 0, fDims.length);
		}

		return dims;
	}

	public int getM()
	{
		int m = 0;

		if (fDims != null)
			m = fDims[0];

		return m;
	}

	/**
	 * Beyond two dimensions, N is the product of all dimensions after the first: 4x5x3 gives N =
	 * 15 while getM gives 4.
	 */
	public int getN()
	{
		int n = 0;
		int i;

		if (fDims != null)
		{
			if (fDims.length > 2)
			{
				n = 1;
				for (i = 1; i < fDims.length; i++)
					n *= fDims[i];
			}
			else
			{
				n = fDims[1];
			}
		}

		return n;
	}

	public int getNDimensions()
	{
		int n = 0;

		if (fDims != null)
			n = fDims.length;

		return n;
	}

	public int getType()
	{
		return fType;
	}

	/**
	 * With no dimensions both M and N are 0, so an invalid array counts as empty.
	 */
	public boolean isEmpty()
	{
		return (getM() == 0 || getN() == 0);
	}

	public boolean isCell()
	{
		return (fType == mxCELL_CLASS);
	}
	
	public boolean isChar()
	{
		return (fType == mxCHAR_CLASS);
	}

	public boolean isComplex()
	{
		return (fAttributes & COMPLEX) != 0;
	}

	public boolean isSparse()
	{
		return (fAttributes & SPARSE) != 0;
	}

	public boolean isStruct()
	{
		return (fType == mxSTRUCT_CLASS);
	}

	public boolean isDouble()
	{
		return (fType == mxDOUBLE_CLASS);
	}

	public boolean isSingle()
	{
		return (fType == mxSINGLE_CLASS);
	}

	public boolean isInt8()
	{
		return (fType == mxINT8_CLASS);
	}

	public boolean isUint8()
	{
		return (fType == mxUINT8_CLASS);
	}

	public boolean isInt16()
	{
		return (fType == mxINT16_CLASS);
	}

	public boolean isUint16()
	{
		return (fType == mxUINT16_CLASS);
	}

	public boolean isInt32()
	{
		return (fType == mxINT32_CLASS);
	}

	public boolean isUint32()
	{
		return (fType == mxUINT32_CLASS);
	}

	public boolean isInt64()
	{
		return (fType == mxINT64_CLASS);
	}

	public boolean isUint64()
	{
		return (fType == mxUINT64_CLASS);
	}

	public boolean isObject()
	{
		return (fType == mxOBJECT_CLASS);
	}

	public boolean isOpaque()
	{
		return (fType == mxOPAQUE_CLASS);
	}

	public boolean isLogical()
	{
		return (fType == mxLOGICAL_CLASS);
	}

	public boolean isFunctionObject()
	{
		return (fType == mxFUNCTION_CLASS);
	}

	public boolean isUnknown()
	{
		return (fType == mxUNKNOWN_CLASS);
	}
	
	/**
	 * The object and unknown codes, and any code outside the table, print as unknown.
	 */
	private final String typeToString(int type)
	{
		String typeStr;
		switch (type)
		{
			case mxCELL_CLASS:
				typeStr = "cell";
				break;
			case mxSTRUCT_CLASS:
				typeStr = "struct";
				break;
			case mxLOGICAL_CLASS:
				typeStr = "logical";
				break;
			case mxCHAR_CLASS:
				typeStr = "char";
				break;
			case mxSPARSE_CLASS:
				typeStr = "sparse";
				break;
			case mxDOUBLE_CLASS:
				typeStr = "double";
				break;
			case mxSINGLE_CLASS:
				typeStr = "single";
				break;
			case mxINT8_CLASS:
				typeStr = "int8";
				break;
			case mxUINT8_CLASS:
				typeStr = "uint8";
				break;
			case mxINT16_CLASS:
				typeStr = "int16";
				break;
			case mxUINT16_CLASS:
				typeStr = "uint16";
				break;
			case mxINT32_CLASS:
				typeStr = "int32";
				break;
			case mxUINT32_CLASS:
				typeStr = "uint32";
				break;
			case mxINT64_CLASS:
				typeStr = "int64";
				break;
			case mxUINT64_CLASS:
				typeStr = "uint64";
				break;
			case mxFUNCTION_CLASS:
				typeStr = "function_handle";
				break;
			case mxOPAQUE_CLASS:
				typeStr = "opaque";
				break;
			case mxOBJECT_CLASS:
			case mxUNKNOWN_CLASS:
			default:
				typeStr = "unknown";
				break;
		}
		return typeStr;
	}
	
	/**
	 * Three or fewer dimensions print in full, e.g. [4x5x3  double array (complex)]; more print
	 * only the count, e.g. [4D  int8 array].
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		if (fDims != null)
		{
			buf.append('[');
			if (fDims.length > 3)
			{
				buf.append(fDims.length);
				buf.append('D');
			}
			else
			{
				buf.append(fDims[0]);
				buf.append('x');
				buf.append(fDims[1]);
				if (fDims.length == 3)
				{
					buf.append('x');
					buf.append(fDims[2]);
				}
			}
			buf.append("  ");
			buf.append(typeToString(fType));
			buf.append(" array");
			if (isSparse())
			{
				buf.append(" (sparse");
				if (isComplex())
					buf.append(" complex");
				buf.append(")");
			}
			else if (isComplex())
			{
				buf.append(" (complex)");
			}
			buf.append(']');
		}
		else
		{
			buf.append("[invalid]");
		}
		
		return buf.toString();
	}


	/**
	 * False when this is not a cell, has no handle, or the native side returns no result.
	 */
	public boolean isCellStr()
	{
		Boolean b = null;

		if (isCell() && fRef != 0)
		{
			MWMessage message = new MWMessage(REF_CMD);
			message.addInteger("cmd", IS_CELL_STR);
			message.addObject("arguments", this);
			MatlabLooper.interruptMatlab(message);
			b = (Boolean) message.findData("result");
		}

		return (b != null) ? b.booleanValue() : false;
	}

	public MLArrayRef cellInfoAt(int index)
	{
		return doCellAt(CELL_INFO_AT, index);
	}

	public MLArrayRef cellAt(int index)
	{
		return doCellAt(CELL_AT, index);
	}

	/**
	 * CELL_AT requests go out only on the MATLAB thread, while CELL_INFO_AT requests go from any
	 * thread; in all other cases the result is null.
	 */
	private MLArrayRef doCellAt(int cmd, int index)
	{
		MLArrayRef ref = null;
		if (isCell() && fRef != 0)
		{
			if (cmd != CELL_AT || NativeMatlab.nativeIsMatlabThread())
			{
				MWMessage message = new MWMessage(REF_CMD);
				message.addInteger("cmd", cmd);
				message.addInteger("value", index);
				message.addObject("arguments", this);
				MatlabLooper.interruptMatlab(message);
				ref = (MLArrayRef) message.findData("result");
			}
		}

		return ref;
	}

	/**
	 * Null for a non-struct or a zero handle; otherwise the native side's answer.
	 */
	public String[] fieldNames()
	{
		String names[] = null;

		if (isStruct() && fRef != 0)
		{
			MWMessage message = new MWMessage(REF_CMD);
			message.addInteger("cmd", FIELD_NAMES);
			message.addObject("arguments", this);
			MatlabLooper.interruptMatlab(message);
			names = (String[]) message.findData("result");
		}

		return names;
	}

	public MLArrayRef fieldInfoAt(String name, int index)
	{
		return doFieldAt(FIELD_INFO_AT, name, index);
	}

	public MLArrayRef fieldAt(String name, int index)
	{
		return doFieldAt(FIELD_AT, name, index);
	}

	/**
	 * Same thread rule as doCellAt, with FIELD_AT in place of CELL_AT; the field name and the
	 * index both travel in the message.
	 */
	private MLArrayRef doFieldAt(int cmd, String name, int index)
	{
		MLArrayRef ref = null;
		if (isStruct() && fRef != 0)
		{
			if (cmd != FIELD_AT || NativeMatlab.nativeIsMatlabThread())
			{
				MWMessage message = new MWMessage(REF_CMD);
				message.addInteger("cmd", cmd);
				message.addInteger("value", index);
				message.addObject("string", name);
				message.addObject("arguments", this);
				MatlabLooper.interruptMatlab(message);
				ref = (MLArrayRef) message.findData("result");
			}
		}

		return ref;
	}
}
