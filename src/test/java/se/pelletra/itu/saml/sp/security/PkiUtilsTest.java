/*
 * Loads the PKCS12 fixture through PkiUtils as both key store and trust store and checks the first
 * manager of each.
 */
package se.pelletra.itu.saml.sp.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

import se.pelletra.itu.saml.sp.TestData;
import se.pelletra.itu.saml.sp.security.PkiUtils.KeyStoreType;

class PkiUtilsTest {

  @Test
  void loadsKeyAndTrustManagers() throws Exception {
    X509KeyManager keyManager = (X509KeyManager)
        PkiUtils.getKeyManagersByFile(TestData.KEY_STORE, TestData.PASSWORD, KeyStoreType.PKCS12)[0];
    assertNotNull(keyManager.getPrivateKey("idp"));
    X509TrustManager trustManager = (X509TrustManager)
        PkiUtils.getTrustManagersByFile(TestData.KEY_STORE, TestData.PASSWORD, KeyStoreType.PKCS12)[0];
    // The trust manager accepts the fixture's own certificate as an issuer.
    assertEquals(TestData.credential().getEntityCertificate(), trustManager.getAcceptedIssuers()[0]);

    // A wrong password surfaces as IOException from loading the store.
    assertThrows(IOException.class,
        () -> PkiUtils.getKeyManagersByFile(TestData.KEY_STORE, "wrong", KeyStoreType.PKCS12));
  }
}
