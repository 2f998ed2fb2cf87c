/*
 * Builds a TLS socket factory that trusts only the X.509 certificate read from the raw resource
 * servidor. The certificate goes into an empty in-memory key store, trust managers are made from
 * that store alone, and a TLS context is initialised with them. PeticionPost's enviar builds a new
 * factory for each request.
 */
package com.proyecto.emilioj.diaweb3;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.CertificateException;

/**
 * Builds the socket factory for the server connections. It trusts only the server certificate
 * shipped in res/raw/servidor.crt.
 */
public class CustomSSLSocketFactory {

    public static SSLSocketFactory getSSLSocketFactory(Context context)
            throws CertificateException, GeneralSecurityException, IOException {
        Certificate certificado;
        InputStream is = context.getResources().openRawResource(R.raw.servidor);
        try {
            certificado = CertificateFactory.getInstance("X.509").generateCertificate(is);
        } finally {
            is.close();
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty store; setCertificateEntry throws on a store that
        // was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("servidor", certificado);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers send no client certificate; a null SecureRandom takes the default
        // source.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
