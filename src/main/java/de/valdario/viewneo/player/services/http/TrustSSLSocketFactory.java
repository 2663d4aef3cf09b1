/*
 * Supplies the TLS socket factory and hostname verifier used for HTTPS. Both first read the
 * development-server flag from DeveloperPreferences. When it is on, server certificates and host
 * names pass without checks; when it is off, the platform's default trust manager and verifier
 * decide. getSocketFactory fills the shared static SSLContext that both createSocket overrides
 * read, so it must run before them, and it also installs the verifier as the process-wide
 * HttpsURLConnection default.
 */
package de.valdario.viewneo.player.services.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import de.valdario.viewneo.player.utilities.DeveloperPreferences;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustSSLSocketFactory extends SSLCertificateSocketFactory {

    /**
     * Stays null until getSocketFactory succeeds, and the createSocket overrides dereference it.
     */
    private static SSLContext sSslContext;
    /**
     * Captured once at class load, before getSocketFactory replaces the HttpsURLConnection
     * default, so it keeps the platform verifier and the wrapper below never calls itself.
     */
    private static final HostnameVerifier sPlatformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private static final HostnameVerifier sDefaultHostnameVerifier = new HostnameVerifier() {
        @SuppressLint("BadHostnameVerifier")
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The flag is read on every check, so changing it affects the next handshake without
            // rebuilding the factory.
            return DeveloperPreferences.getInstance().isDevelopmentServerEnabled()
                    || sPlatformHostnameVerifier.verify(hostname, session);
        }
    };


    public TrustSSLSocketFactory(int handshakeTimeoutMillis) {
        super(handshakeTimeoutMillis);
    }


    public static HostnameVerifier getDefaultHostnameVerifier() {
        return sDefaultHostnameVerifier;
    }


    public static SSLSocketFactory getSocketFactory(Context context) {
        SSLSocketFactory factory = null;

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // Takes the first trust manager of the default factory initialised with the platform
            // key store; if it is not an X509TrustManager, the cast throws and the method returns
            // null.
            final X509TrustManager platformTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            TrustManager trustManager = new X509TrustManager() {

                @SuppressLint("TrustAllX509TrustManager")
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                }

                @SuppressLint("TrustAllX509TrustManager")
                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                    // A development server may use its own certificate.
                    if (!DeveloperPreferences.getInstance().isDevelopmentServerEnabled()) {
                        platformTrustManager.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

            };

            // Affects every HttpsURLConnection in the process, not only connections made through
            // this factory.
            HttpsURLConnection.setDefaultHostnameVerifier(getDefaultHostnameVerifier());

            sSslContext = SSLContext.getInstance("TLS");
            sSslContext.init(null, new TrustManager[] { trustManager }, null);

            // Uses the inherited static getDefault with a 10 000 ms handshake timeout and a
            // session cache bound to the context.
            factory = TrustSSLSocketFactory.getDefault(10000, new SSLSessionCache(context));
        } catch (Exception e) {
            // factory stays null
        }

        return factory;
    }


    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }


    @Override
    public Socket createSocket() throws IOException {
        return sSslContext.getSocketFactory().createSocket();
    }

}
