package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * class to manage the number conversion to manage the received string
 * and send and convert the node number into a proper representation
 */
public class NumberConversion {

    /**
     * convert a single byte to an Unsigned int
     *
     * @param data 0th byte of the integer
     * @return unsigned int
     */
    public static short byteToUInt8(byte[] data) {
        // Reads only the first byte. An empty array throws ArrayIndexOutOfBoundsException.
        return byteToUInt8(data, 0);
    }

    /**
     * convert a single byte to an Unsigned int
     *
     * @param data   buffer that contain the data to convert
     * @param offset position to start to read the data
     * @return unsigned integer
     */
    public static short byteToUInt8(byte[] data, int offset) {
        // The mask undoes the sign extension of a Java byte, so 0xF0 gives 240 instead of -16. The
        // result always lies in 0..255, which fits in a short.
        return (short) (data[offset] & 0xFF);
    }

    /**
     * class to manage little endian
     */
    public static class LittleEndian {
        /**
         * convert 2 bytes in a signed number
         *
         * @param data buffer that contain the data to convert
         * @return short
         * @see LittleEndian#bytesToUInt16(byte[])
         */
        public static short bytesToInt16(byte[] data) {
            return bytesToInt16(data, 0);
        }

        /**
         * convert 2 bytes in a signed number
         *
         * @param data   buffer that contain the data to convert
         * @param offset position to start to read the data
         * @return short
         * @see LittleEndian#bytesToUInt16(byte[], int)
         */
        public static short bytesToInt16(byte[] data, int offset) {
            // wrap starts reading at offset and throws IndexOutOfBoundsException when fewer than 2
            // bytes follow it. The order call is required because a wrapped buffer is big endian
            // by default. Example: {0x34, 0x12} gives 0x1234 = 4660, and {0xFF, 0xFF} gives -1.
            return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN)
                    .getShort();
        }

        /**
         * convert 4 bytes in a signed number
         *
         * @param data buffer that contain the data to convert
         * @return integer
         * @see LittleEndian#bytesToUInt32(byte[])
         */
        public static int bytesToInt32(byte[] data) {
            return bytesToInt32(data, 0);
        }

        /**
         * convert 4 bytes in a signed number
         *
         * @param data   buffer that contain the data to convert
         * @param offset position to start to read the data
         * @return integer
         * @see LittleEndian#bytesToUInt32(byte[], int)
         */
        public static int bytesToInt32(byte[] data, int offset) {
            // Needs 4 bytes from offset. Example: {0x78, 0x56, 0x34, 0x12} gives 0x12345678. A
            // high bit set in the last byte makes the result negative.
            return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN)
                    .getInt();
        }

        /**
         * convert 2 bytes in a unsigned number
         *
         * @param data buffer that contain the data to convert
         * @return unsigned short
         */
        public static int bytesToUInt16(byte[] data) {
            return bytesToUInt16(data, 0);
        }

        /**
         * convert 2 bytes in a unsigned number
         *
         * @param data   buffer that contain the data to convert
         * @param offset position to start to read the data
         * @return unsigned short
         */
        public static int bytesToUInt16(byte[] data, int offset) {
            // The & promotes the short to int and clears the sign extension, so {0xFF, 0xFF} gives
            // 65535 instead of -1. The range is 0..65535.
            return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN)
                    .getShort() & 0xFFFF;
        }

        /**
         * convert 4 bytes in a unsigned number
         *
         * @param data buffer that contain the data to convert
         * @return unsigned int
         */
        public static long bytesToUInt32(byte[] data) {
            return bytesToUInt32(data, 0);
        }

        /**
         * convert 4 bytes in a unsigned number
         *
         * @param data   buffer that contain the data to convert
         * @param offset position to start to read the data
         * @return unsigned int
         */
        public static long bytesToUInt32(byte[] data, int offset) {
            // The cast to long must come before the mask, and the mask needs its L suffix. An int
            // mask would widen to -1L and leave negative values unchanged. Example: {0xFF, 0xFF,
            // 0xFF, 0xFF} gives 4294967295.
            return ((long) ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN)
                    .getInt()) & 0xFFFFFFFFL;
        }

        /**
         * conver a Int16 number into a series of byte
         *
         * @param number signed 16 bit integer
         * @return byte array that represent the number in little endian
         */
        public static byte[] int16ToBytes(short number) {
            // Example: 0x1234 is written as {0x34, 0x12}.
            return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(number).array();
        }

        /**
         * conver a Int32 number into a series of byte
         *
         * @param number signed 32 bit integer
         * @return byte array that represent the number in little endian
         */
        public static byte[] int32ToBytes(int number) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(number).array();
        }

        /**
         * conver a uint16 number into a series of byte
         *
         * @param number unsigned 16 bit integer
         * @return byte array that represent the number in little endian
         */
        public static byte[] uint16ToBytes(int number) {
            // Only the low 16 bits are kept, so values outside 0..65535 wrap. For example, 70000
            // (0x11170) is written as {0x70, 0x11}.
            return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (number & 0xFFFF)).array();
        }

        /**
         * conver a uint32 number into a series of byte
         *
         * @param number unsigned 32 bit integer
         * @return byte array that represent the number in little endian
         */
        public static byte[] uint32ToBytes(long number) {
            // The cast to int keeps only the low 32 bits, so 4294967295 is written as {0xFF, 0xFF,
            // 0xFF, 0xFF} and any higher bits are dropped.
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (number & 0xFFFFFFFF)).array();
        }

        public static float bytesToFloat(byte[] data) {
            return bytesToFloat(data, 0);
        }

        /**
         * Reinterprets the 4 raw IEEE 754 bits rather than converting the integer value. {0x00,
         * 0x00, 0x80, 0x3F} gives 0x3F800000, which is 1.0f.
         */
        public static float bytesToFloat(byte[] data, int offset) {
            int intBits = bytesToInt32(data, offset);
            return Float.intBitsToFloat(intBits);
        }

        /**
         * conver a float number into a series of byte
         *
         * @param number float
         * @return byte array that represent the number in little endian
         */
        public static byte[] floatToBytes(float number) {
            // Inverse of bytesToFloat: 1.0f is written as {0x00, 0x00, 0x80, 0x3F}.
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(number).array();
        }
    }


    /**
     * class to manage Big endian
     */
    public static class BigEndian {

        /**
         * convert 2 bytes in a signed number
         *
         * @param data buffer that contain the data to convert
         * @return short
         * @see BigEndian#bytesToUInt16(byte[])
         */
        public static short bytesToInt16(byte[] data) {
            return bytesToInt16(data, 0);
        }

        /**
         * convert 2 bytes in a signed number
         *
         * @param data   buffer that contain the data to convert
         * @param offset position to start to read the data
         * @return short
         * @see BigEndian#bytesToUInt16(byte[], int)
         */
        public static short bytesToInt16(byte[] data, int offset) {
            // Same rules as the little endian version with the byte order reversed, so {0x12,
            // 0x34} gives 0x1234. Fewer than 2 bytes after offset throws
            // IndexOutOfBoundsException.
            return ByteBuffer.wrap(data, offset, 2)
                    .order(ByteOrder.BIG_ENDIAN).getShort();
        }

        /**
         * convert 4 bytes in a signed number
         *
         * @param data buffer that contain the data to convert
         * @return integer
         * @see BigEndian#bytesToUInt32(byte[])
         */
        public static int bytesToInt32(byte[] data) {
            return bytesToInt32(data, 0);
        }

        /**
         * convert 4 bytes in a signed number
         *
         * @param data   buffer that contain the data to convert
         * @param offset position to start to read the data
         * @return integer
         * @see BigEndian#bytesToUInt32(byte[], int)
         */
        public static int bytesToInt32(byte[] data, int offset) {
            return ByteBuffer.wrap(data, offset, 4)
                    .order(ByteOrder.BIG_ENDIAN).getInt();
        }

        /**
         * convert 2 bytes in a unsigned number
         *
         * @param data buffer that contain the data to convert
         * @return unsigned short
         */
        public static int bytesToUInt16(byte[] data) {
            return bytesToUInt16(data, 0);
        }

        /**
         * convert 2 bytes in a unsigned number
         *
         * @param data   buffer that contain the data to convert
         * @param offset position to start to read the data
         * @return unsigned short
         */
        public static int bytesToUInt16(byte[] data, int offset) {
            // {0xFF, 0xFE} gives 65534, where bytesToInt16 gives -2.
            return ByteBuffer.wrap(data, offset, 2)
                    .order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
        }

        /**
         * convert 4 bytes in a unsigned number
         *
         * @param data buffer that contain the data to convert
         * @return unsigned int
         */
        public static long bytesToUInt32(byte[] data) {
            return bytesToUInt32(data, 0);
        }

        /**
         * convert 4 bytes in a unsigned number
         *
         * @param data   buffer that contain the data to convert
         * @param offset position to start to read the data
         * @return unsigned int
         */
        public static long bytesToUInt32(byte[] data, int offset) {
            // The long cast and the L-suffixed mask keep values above 0x7FFFFFFF positive, so
            // {0x80, 0x00, 0x00, 0x00} gives 2147483648.
            return ((long) ByteBuffer.wrap(data, offset, 4)
                    .order(ByteOrder.BIG_ENDIAN).getInt()) & 0xFFFFFFFFL;
        }

        /**
         * conver a Int16 number into a series of byte
         *
         * @param number signed 16 bit integer
         * @return byte array that represent the number in big endian
         */
        public static byte[] int16ToBytes(short number) {
            return ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(number).array();
        }

        /**
         * conver a Int32 number into a series of byte
         *
         * @param number signed 32 bit integer
         * @return byte array that represent the number in big endian
         */
        public static byte[] int32ToBytes(int number) {
            return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(number).array();
        }

        /**
         * conver a uint16 number into a series of byte
         *
         * @param number unsigned 16 bit integer
         * @return byte array that represent the number in big endian
         */
        public static byte[] uint16ToBytes(int number) {
            // Keeps the low 16 bits only, so 70000 is written as {0x11, 0x70}.
            return ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) (number & 0xFFFF)).array();
        }

        /**
         * conver a uint32 number into a series of byte
         *
         * @param number unsigned 32 bit integer
         * @return byte array that represent the number in big endian
         */
        public static byte[] uint32ToBytes(long number) {
            // Keeps the low 32 bits only, most significant byte first.
            return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt((int) (number & 0xFFFFFFFF)).array();
        }

        public static float bytesToFloat(byte[] data) {
            return bytesToFloat(data, 0);
        }

        /**
         * Raw bit reinterpretation: {0x3F, 0x80, 0x00, 0x00} gives 1.0f.
         */
        public static float bytesToFloat(byte[] data, int offset) {
            int intBits = bytesToInt32(data, offset);
            return Float.intBitsToFloat(intBits);
        }

        /**
         * conver a float number into a series of byte
         *
         * @param number float
         * @return byte array that represent the number in big endian
         */
        public static byte[] floatToBytes(float number) {
            return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putFloat(number).array();
        }
    }
}
