// Stand-in for Google Play services' internal zzhh (play-services-auth): the Unsafe memory accessor that zzhf/zzhg extend.
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

abstract class zzhh {
    final Unsafe unsafe;

    zzhh(Unsafe unsafe) {
        this.unsafe = unsafe;
    }

    public final int zzi(Object target, long offset) {
        return unsafe.getInt(target, offset);
    }

    public final long zzj(Object target, long offset) {
        return unsafe.getLong(target, offset);
    }

    public final void zzm(Object target, long offset, int value) {
        unsafe.putInt(target, offset, value);
    }

    public final void zzn(Object target, long offset, long value) {
        unsafe.putLong(target, offset, value);
    }

    public abstract double zza(Object target, long offset);

    public abstract float zzb(Object target, long offset);

    public abstract void zzc(Object target, long offset, boolean value);

    public abstract void zzd(Object target, long offset, double value);

    public abstract void zze(Object target, long offset, float value);

    public abstract boolean zzf(Object target, long offset);
}
