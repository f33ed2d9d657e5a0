/*
 * Holds a 32-bit unsigned value in a long, so the cipher code can shift and xor words without sign
 * extension.
 */
package com.garlalin.ocssmartlibrary.utils;

/**
 * @Description:unsigned int所占字节
 */
class UnsignedInt extends Number implements Comparable<UnsignedInt> {
    private long value;//与c中unsigned int同样字节长度

    public UnsignedInt(long value) {
        // The mask keeps only the low 32 bits, so -1 is stored as 4294967295.
        long MASK = (1L << 32) - 1L;
        this.value = value & MASK;
    }

    @Override
    public int compareTo(UnsignedInt other) {
        // Both values lie between 0 and 2^32-1, so comparing them as longs gives unsigned order.
        return Long.compare(value, other.value);
    }

    @Override
    public byte byteValue() {
        return (byte) value;
    }

    @Override
    public double doubleValue() {
        return (double) value;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof UnsignedInt) {
            return ((UnsignedInt) other).value == value;
        }
        return false;
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public int hashCode() {
        return (int) value;
    }

    @Override
    public int intValue() {
        // Casting back to int brings the sign back, so 4294967295 gives -1. hashCode does the
        // same.
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public short shortValue() {
        return (short) value;
    }

    @Override
    public String toString() {
        return value + "";
    }


}
