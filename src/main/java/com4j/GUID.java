package com4j;

/**
 * A 128-bit COM identifier, written as {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}. The two longs are
 * its first and last 64 bits, in the order the text shows them.
 */
public final class GUID {

	private final long high;
	private final long low;

	public GUID(long high, long low) {
		this.high = high;
		this.low = low;
	}

	/** Reads the braced form, in either case. */
	public GUID(String s) {
		String hex = s.trim();
		if (!hex.matches("\\{\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}\\}")) {
			throw new IllegalArgumentException("not a GUID: " + s);
		}
		hex = hex.replaceAll("[{}-]", "");
		this.high = Long.parseUnsignedLong(hex.substring(0, 16), 16);
		this.low = Long.parseUnsignedLong(hex.substring(16), 16);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GUID && ((GUID) o).high == high && ((GUID) o).low == low;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(high) * 31 + Long.hashCode(low);
	}

	@Override
	public String toString() {
		String hex = String.format("%016X%016X", high, low);
		return "{" + hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20) + "}";
	}
}
