/*
 * Loads a JKS or PKCS12 keystore file and turns it into JSSE key managers, which present a private
 * key, or trust managers, which check peer certificates. Both methods read the file the same way
 * and use the platform's default factory algorithm.
 */
package se.pelletra.itu.saml.sp.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PkiUtils {

    /**
     * Each constant's name is passed to KeyStore.getInstance as the keystore type, so a name must
     * match a standard type string.
     */
    public enum KeyStoreType {
        JKS,
        PKCS12;
    }

    private PkiUtils() {}

    public static KeyManager[] getKeyManagersByFile(final String keyStorePath, final  String password , final KeyStoreType keyStoreType) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, IOException, CertificateException {
        // One password opens the store and, for key managers, also every private key in it. A null
        // password fails here with a NullPointerException.
        char[] pwdChars = password.toCharArray();
        KeyStore ks = KeyStore.getInstance(keyStoreType.name());
        try (FileInputStream fis = new FileInputStream(keyStorePath)) {
            ks.load(fis, pwdChars);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(ks, pwdChars);

        return keyManagerFactory.getKeyManagers();
    }

    public static TrustManager[] getTrustManagersByFile(final String keyStorePath, final String password, final KeyStoreType keyStoreType) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        char[] pwdChars = password.toCharArray();
        KeyStore ks = KeyStore.getInstance(keyStoreType.name());
        try (FileInputStream fis = new FileInputStream(keyStorePath )) {
            ks.load(fis, pwdChars);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The whole store becomes the trust source. No password is needed here, since trust
        // managers only read certificates.
        trustManagerFactory.init(ks);

        return trustManagerFactory.getTrustManagers();
    }
}
