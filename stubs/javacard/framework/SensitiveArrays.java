/*
 * Stand-in for javacard.framework.SensitiveArrays, whose methods jcardsim 3.0.6.0 declares native.
 * This class comes before the jar's on the class path. A simulator has no faults to detect, so
 * integrity only asks for an array.
 */
package javacard.framework;

public class SensitiveArrays {

    public static void assertIntegrity(Object obj) {
        // Any non-null object passes; Java Card rejects arrays not made integrity sensitive.
        if (obj == null) {
            throw new NullPointerException();
        }
    }

    public static Object makeIntegritySensitiveArray(byte type, byte memory, short length) {
        boolean persistent = memory == JCSystem.MEMORY_TYPE_PERSISTENT;
        switch (type) {
        case JCSystem.ARRAY_TYPE_BOOLEAN:
            return persistent ? new boolean[length] : JCSystem.makeTransientBooleanArray(length, memory);
        case JCSystem.ARRAY_TYPE_BYTE:
            return persistent ? new byte[length] : JCSystem.makeTransientByteArray(length, memory);
        case JCSystem.ARRAY_TYPE_SHORT:
            return persistent ? new short[length] : JCSystem.makeTransientShortArray(length, memory);
        case JCSystem.ARRAY_TYPE_OBJECT:
            return persistent ? new Object[length] : JCSystem.makeTransientObjectArray(length, memory);
        default:
            SystemException.throwIt(SystemException.ILLEGAL_VALUE);
            return null;
        }
    }
}
