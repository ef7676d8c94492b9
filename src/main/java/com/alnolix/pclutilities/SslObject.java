package com.alnolix.pclutilities;

import java.io.Serializable;

/**
 * The key that SslServerThread serves TLS with: the path of a PKCS12 key store and its password.
 */
public class SslObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String keyStorePath;
    private final String keyStorePassword;

    public SslObject(String keyStorePath, String keyStorePassword) {
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
