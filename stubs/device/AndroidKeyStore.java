// STAND-IN for the device's keystore, which Robolectric lacks: an in-memory provider named
// "AndroidKeyStore" with the KeyStore and the AES KeyGenerator that Chests uses. The tests and the
// start register a fresh one with install().
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStore extends Provider {
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device's keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(keys); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Gen(keys); }
        });
    }

    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    static final class Gen extends KeyGeneratorSpi {
        private final Map<String, SecretKey> keys;
        private String alias;
        Gen(Map<String, SecretKey> keys) { this.keys = keys; }
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int size, SecureRandom r) { engineInit(r); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        /**
         * Always makes a 256-bit SunJCE key and ignores the spec's size, purposes and other
         * settings apart from its alias; a device's keystore honours the spec and hands back a key
         * whose material cannot be read (getEncoded gives null), while this key's bytes can be
         * read.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                g.init(256);
                SecretKey k = g.generateKey();
                keys.put(alias, k);
                return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, SecretKey> keys;
        Store(Map<String, SecretKey> keys) { this.keys = keys; }
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            keys.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    }
}
