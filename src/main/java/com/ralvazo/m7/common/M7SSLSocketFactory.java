/*
 * Supplies TLS sockets to commons-httpclient. The constructor builds one SSLContext, using either
 * an M7X509TrustManager or the trust managers the caller gives, and keeps that context's socket
 * factory. Every createSocket overload opens its socket through that factory and then passes it to
 * enableTLSOnSocket, which narrows the enabled protocol versions. If the context cannot be created
 * or initialised, the factory field stays null; IsSuccess reports this, and the createSocket
 * methods depend on the field being set.
 */
package com.ralvazo.m7.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class M7SSLSocketFactory implements SecureProtocolSocketFactory {
    private static final String TAG = "M7SSLSocketFactory";

    /**
     * Null until a constructor completes, and either constructor leaves it null on failure.
     */
    private SSLSocketFactory sslSocketFactory = null;

    public M7SSLSocketFactory() {
        super();

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            M7Common.M7Debug(TAG, "create tls error " + e.getMessage());
            // Returning before the assignment at the end leaves sslSocketFactory null, which
            // IsSuccess reports as false.
            return;
        }

        try {
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the platform pick its default source.
            sslContext.init(null, new TrustManager[] {new M7X509TrustManager()}, null);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            M7Common.M7Debug(TAG, "init tls error " + e.getMessage());
            return;
        }

        sslSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Builds the context the same way as the default constructor, but trust decisions come from
     * the given array. Failures here are only printed as stack traces and are not sent to M7Debug.
     */
    public M7SSLSocketFactory(TrustManager[] trustManagers) {
        super();

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return;
        }

        try {
            sslContext.init(null, trustManagers, null);
        } catch (KeyManagementException e) {
            e.printStackTrace();

            return;
        }

        sslSocketFactory = sslContext.getSocketFactory();
    }

    public boolean IsSuccess() {
        if (sslSocketFactory != null) {
            return true;
        }

        return false;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress inetAddress, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(host, port, inetAddress, localPort));
    }

    /**
     * Tries TLSv1.2 with TLSv1.1 first, then TLSv1.1 alone, then TLSv1. Each step runs only when
     * the previous setEnabledProtocols call rejected its list with IllegalArgumentException. If
     * all three fail, the socket keeps the protocols it was created with. The cast holds for
     * sockets produced by sslSocketFactory.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        try {
            ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.2", "TLSv1.1"});
        } catch (IllegalArgumentException e) {
            M7Common.M7Debug(TAG, "enable tls v1.1 and v1.2 error " + e.getMessage());
            try {
                ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.1"});
            } catch (IllegalArgumentException e1) {
                M7Common.M7Debug(TAG, "enable tls v1.1 error " + e1.getMessage());
                try {
                    ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1"});
                } catch (IllegalArgumentException e2) {
                    M7Common.M7Debug(TAG, "enable tls v1.0 error " + e2.getMessage());
                }
            }
        }

        // Logged whatever the outcome of the fallback chain above.
        M7Common.M7Debug(TAG, "enable tls");

        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress inetAddress, int localPort, HttpConnectionParams httpConnectionParams) throws IOException, UnknownHostException, ConnectTimeoutException {
        // A null parameter object counts as no timeout. With 0 the socket is created directly.
        // Otherwise ControllerThreadSocketFactory creates it on a helper thread and throws
        // ConnectTimeoutException if that takes longer than the timeout in milliseconds.
        int timeout = (httpConnectionParams == null ? 0 : httpConnectionParams.getConnectionTimeout());
        if (timeout == 0) {
            return enableTLSOnSocket(sslSocketFactory.createSocket(host, port, inetAddress, localPort));
        } else {
            return enableTLSOnSocket(ControllerThreadSocketFactory.createSocket(this, host, port, inetAddress, localPort, timeout));
        }
    }
}
