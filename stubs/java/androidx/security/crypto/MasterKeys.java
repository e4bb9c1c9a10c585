// Stand-in for androidx.security.crypto's MasterKeys (security-crypto): no key is made, the spec's alias is returned.
package androidx.security.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class MasterKeys {
    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder("master_key",
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).build();

    private MasterKeys() {
    }

    public static String getOrCreate(KeyGenParameterSpec spec) throws GeneralSecurityException, IOException {
        return spec.getKeystoreAlias();
    }
}
