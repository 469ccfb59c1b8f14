package com4j;

/**
 * A value with its COM type. The value is held as the Java object the codec reads and writes for
 * that type: Integer, Long, Boolean, Float, Double, String, a Com4jObject or a List of Variants.
 */
public class Variant {

	/** DISP_E_PARAMNOTFOUND, the VT_ERROR value that stands for an omitted argument. */
	private static final int DISP_E_PARAMNOTFOUND = 0x80020004;

	public static enum Type implements ComEnum {
		VT_EMPTY(0),
		VT_I2(2),
		VT_I4(3),
		VT_R4(4),
		VT_R8(5),
		VT_BSTR(8),
		VT_DISPATCH(9),
		VT_ERROR(10),
		VT_BOOL(11),
		VT_UNKNOWN(13),
		VT_I1(16),
		VT_UI1(17),
		VT_UI2(18),
		VT_UI4(19),
		VT_I8(20),
		VT_UI8(21),
		VT_INT(22),
		VT_UINT(23),
		VT_ARRAY_VARIANT(0x2000 | 12),
		VT_BYREF_I2(VT_I2),
		VT_BYREF_I4(VT_I4),
		VT_BYREF_R4(VT_R4),
		VT_BYREF_R8(VT_R8),
		VT_BYREF_BSTR(VT_BSTR),
		VT_BYREF_DISPATCH(VT_DISPATCH),
		VT_BYREF_ERROR(VT_ERROR),
		VT_BYREF_BOOL(VT_BOOL),
		VT_BYREF_I1(VT_I1),
		VT_BYREF_UI1(VT_UI1),
		VT_BYREF_UI2(VT_UI2),
		VT_BYREF_UI4(VT_UI4),
		VT_BYREF_I8(VT_I8),
		VT_BYREF_UI8(VT_UI8),
		VT_BYREF_INT(VT_INT),
		VT_BYREF_UINT(VT_UINT),
		VT_BYREF_ARRAY_VARIANT(VT_ARRAY_VARIANT);

		private final int value;
		/** the type this by-ref type points to, null for a type that is not by-ref */
		private final Type referent;

		private Type(int value) {
			this.value = value;
			this.referent = null;
		}

		/** the by-ref form of referent: VT_BYREF (0x4000) added to its value */
		private Type(Type referent) {
			this.value = 0x4000 | referent.value;
			this.referent = referent;
		}

		@Override
		public int comEnumValue() {
			return value;
		}

		public boolean isRef() {
			return referent != null;
		}

		public Type removeRef() {
			return isRef() ? referent : this;
		}
	}

	private Type type;
	private Object value;

	public Variant() {
		this(Type.VT_EMPTY, null);
	}

	public Variant(Type type, Object value) {
		this.type = type;
		this.value = value;
	}

	public Object get() {
		return value;
	}

	public void set(Object value) {
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/** True for the VT_ERROR value DISP_E_PARAMNOTFOUND that marks an omitted argument. */
	public boolean isMissing() {
		return type == Type.VT_ERROR && Integer.valueOf(DISP_E_PARAMNOTFOUND).equals(value);
	}
}
