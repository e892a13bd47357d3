/*
 * Supplies the Apache HTTP client with TLS sockets from its own SSLContext. That context is built
 * either from the trust managers of a given trust store or passed in whole. Layered sockets are
 * checked against the host name with the factory's hostname verifier before they are returned.
 * ApiClient sets that verifier on the factories it is given.
 */
package com.obnorio.application.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSSLSocketFactory extends SSLSocketFactory {
        /**
         * This initializer runs after the super call. The second constructor then replaces the
         * context it creates.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            // Passing null key managers means that this context presents no client certificate.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

    public TrustAllSSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super((KeyStore) null);
            this.sslContext = sslContext;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // The check throws an IOException if the host does not match, so no socket is
            // returned.
            getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            return sslSocket;
        }
    }
