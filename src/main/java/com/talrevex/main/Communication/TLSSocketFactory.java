package com.talrevex.main.Communication;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * TLS sockets with the default key managers and the platform's trust store.
 */
public class TLSSocketFactory {
    private final SSLContext mContext = SSLContext.getInstance("TLS");

    public TLSSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        mContext.init(null, null, null);
    }

    /** An unconnected socket; the caller connects it. */
    public Socket createSocket() throws IOException {
        return mContext.getSocketFactory().createSocket();
    }
}
