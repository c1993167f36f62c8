package common;

/**
 * The platform's native byte order: value is 1 for little-endian, 0 for big-endian.
 */
public final class ByteOrder {
    public static final int value = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN ? 1 : 0;
}
