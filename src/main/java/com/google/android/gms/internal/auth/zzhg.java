/*
 * Gives float, double and boolean field access at a raw offset via sun.misc.Unsafe, on top of the
 * int and long accessors inherited from zzhh, moving floating-point values as bit patterns.
 * Boolean reads and writes go to a zzhi helper selected per call by zzhi.zza.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhg extends zzhh {
    zzhg(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object target, long offset) {
        return Double.longBitsToDouble(zzj(target, offset));
    }

    @Override
    public final float zzb(Object target, long offset) {
        return Float.intBitsToFloat(zzi(target, offset));
    }

    @Override
    public final void zzc(Object target, long offset, boolean value) {
        if (zzhi.zza) {
            zzhi.access$6100(target, offset, value);
        } else {
            zzhi.access$6200(target, offset, value);
        }
    }

    @Override
    public final void zzd(Object target, long offset, double value) {
        zzn(target, offset, Double.doubleToLongBits(value));
    }

    @Override
    public final void zze(Object target, long offset, float value) {
        // floatToIntBits collapses every NaN to one canonical pattern, so a NaN payload is not
        // kept on write.
        zzm(target, offset, Float.floatToIntBits(value));
    }

    @Override
    public final boolean zzf(Object target, long offset) {
        if (zzhi.zza) {
            return zzhi.zzq(target, offset);
        }
        return zzhi.zzr(target, offset);
    }
}
