/*
 * Builds a byte array by appending chunks, growing by exactly the chunk length each time;
 * toByteArray returns the internal array, or null if nothing non-empty was added.
 */
package app.light.base;

import java.io.Serializable;

/**
 * 简易的字节数组构建器。
 */
public class ByteArrayBuilder implements Serializable {

    public byte[] data;

    public void append(byte[] array) {
        if (array == null || array.length < 1) {
            return;
        }
        if (data == null) {
            // The first non-empty array is kept without copying, so the caller's later changes to
            // it show up here until another append replaces data.
            data = array;
        } else {
            byte[] newData = new byte[data.length + array.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            System.arraycopy(array, 0, newData, data.length, array.length);
            data = newData;
        }
    }

    /**
     * Appends a long as eight little-endian bytes.
     */
    public void appendLong(long v) {
        // For example, v = 0x0102 gives the bytes 02 01 00 00 00 00 00 00.
        append(new byte[]{
                (byte) ((v) & 0xFF),
                (byte) ((v >>> 8) & 0xFF),
                (byte) ((v >>> 16) & 0xFF),
                (byte) ((v >>> 24) & 0xFF),
                (byte) ((v >>> 32) & 0xFF),
                (byte) ((v >>> 40) & 0xFF),
                (byte) ((v >>> 48) & 0xFF),
                (byte) ((v >>> 56) & 0xFF)
        });
    }

    public byte[] toByteArray() {
        return data;
    }
}
