/*
 * X509TrustManager whose two check methods return without throwing for any chain, so no
 * certificate is rejected, and which lists no accepted issuers.
 */
package com.ralvazo.m7.common;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts any server chain: cameras serve self-signed certificates.
 */
public class M7X509TrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
