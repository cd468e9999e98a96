/*
 * Stand-in for the wallet library (package oracle.security.pki, not shipped here). The wallet is
 * the file cwallet.sso in the wallet directory: a PKCS12 key store (password STORE_PASSWORD) with
 * a trusted-certificate entry per certificate and, for each credential ALIAS, the secret entries
 * ALIAS.user and ALIAS.secret holding the UTF-8 bytes of the user name and the secret.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

import javax.crypto.spec.SecretKeySpec;

public class OracleWallet {

    public static final String STORE_PASSWORD = "cwallet-sso";

    private final File file;
    private final KeyStore ks;


    /**
     * A new, empty auto-login wallet in the directory dir.
     */
    public OracleWallet(String dir) throws IOException, GeneralSecurityException {
        file = new File(dir, "cwallet.sso");
        ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
    }


    /**
     * Adds a trusted certificate, unless the wallet holds it already.
     */
    public void addTrustedCert(Certificate cert) throws KeyStoreException {
        if (ks.getCertificateAlias(cert) == null) {
            ks.setCertificateEntry("trustedcert" + ks.size(), cert);
        }
    }


    public void createCredential(String alias, String user, String secret)
    throws OracleSecretStoreException {
        try {
            setSecret(alias + ".user", user);
            setSecret(alias + ".secret", secret);
        } catch (KeyStoreException ex) {
            throw new OracleSecretStoreException(ex);
        }
    }


    private void setSecret(String alias, String value) throws KeyStoreException {
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(STORE_PASSWORD.toCharArray());
        ks.setEntry(alias, new KeyStore.SecretKeyEntry(
                new SecretKeySpec(value.getBytes(StandardCharsets.UTF_8), "HmacSHA256")), pp);
    }


    public void saveSSO() throws IOException, GeneralSecurityException {
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, STORE_PASSWORD.toCharArray());
        }
    }
}
