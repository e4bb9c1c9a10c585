// Stand-in for Google Play services' internal zzhi (play-services-auth): the static Unsafe boolean accessors zzhf/zzhg call.
package com.google.android.gms.internal.auth;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

final class zzhi {
    static final boolean zza = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    private static final Unsafe UNSAFE = loadUnsafe();

    private zzhi() {
    }

    private static Unsafe loadUnsafe() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void access$6100(Object target, long offset, boolean value) {
        UNSAFE.putBoolean(target, offset, value);
    }

    static void access$6200(Object target, long offset, boolean value) {
        UNSAFE.putBoolean(target, offset, value);
    }

    static boolean zzq(Object target, long offset) {
        return UNSAFE.getBoolean(target, offset);
    }

    static boolean zzr(Object target, long offset) {
        return UNSAFE.getBoolean(target, offset);
    }
}
