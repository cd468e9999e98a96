/*
 * Stand-in for the wallet library's exception (package oracle.security.pki, not shipped here):
 * thrown when OracleWallet can't store a credential.
 */
package oracle.security.pki;

public class OracleSecretStoreException extends Exception {

    public OracleSecretStoreException(Throwable cause) {
        super(cause);
    }
}
