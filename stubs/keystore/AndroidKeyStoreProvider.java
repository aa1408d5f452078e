// Stand-in for Android's "AndroidKeyStore" provider (a host part Robolectric lacks): keys live in memory, the JDK's providers do the cryptography.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers a provider named AndroidKeyStore that offers only a key store, AES key generation and
 * EC key-pair generation; the platform provider also has RSA, HMAC, ciphers and signatures. Its
 * entries live in a process-wide map, so they are lost when the process ends, unlike on a device,
 * where keys persist.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** The device's key store: one entry per alias, kept for the life of the process. */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for Android's key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new AesGenerator();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new EcGenerator();
            }
        });
    }

    /** Installs the provider once; one left by another class loader is replaced. */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed instanceof AndroidKeyStoreProvider) return;
        if (installed != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    /** A self-signed certificate that carries a generated pair's public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;
        private final byte[] signature;

        KeyCertificate(KeyPair pair) throws GeneralSecurityException {
            super("X.509");
            publicKey = pair.getPublic();
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(pair.getPrivate());
            signer.update(publicKey.getEncoded());
            signature = signer.sign();
        }

        @Override public byte[] getEncoded() {
            // Returns the public key's own encoding rather than a DER X.509 certificate as the
            // platform's self-signed certificate would, so parsing it with a CertificateFactory
            // fails.
            return publicKey.getEncoded();
        }

        @Override public void verify(PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException,
                NoSuchProviderException, SignatureException {
            verify(key, (String) null);
        }

        @Override public void verify(PublicKey key, String sigProvider) throws InvalidKeyException,
                NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
            Signature verifier = sigProvider == null ? Signature.getInstance("SHA256withECDSA")
                    : Signature.getInstance("SHA256withECDSA", sigProvider);
            verifier.initVerify(key);
            verifier.update(publicKey.getEncoded());
            if (!verifier.verify(signature)) throw new SignatureException("Certificate signature does not verify");
        }

        @Override public String toString() {
            return "KeyCertificate[" + publicKey + "]";
        }

        @Override public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            // Hands back the stored key itself with its key material readable, whereas platform
            // key-store keys return null from getEncoded. The password is not checked.
            return entry == null ? null : entry.key;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Any key is stored as given, with no KeyProtection parameters and no check that a
            // private key comes with a chain, both of which the platform requires.
            ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0]));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Wrapped keys are not supported");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            ENTRIES.put(alias, new Entry(null, certificate));
        }

        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override public int engineSize() {
            return ENTRIES.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key != null;
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key == null;
        }

        @Override public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (certificate.equals(entry.getValue().certificate)) return entry.getKey();
            }
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be exported");
        }

        @Override public void engineLoad(InputStream stream, char[] password) throws CertificateException {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }
    }

    /** AES keys made from a KeyGenParameterSpec and stored under its alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            // Only the key size and alias are read from the spec; purposes, block modes, padding
            // and user-authentication settings are not enforced as on Android. A key size of 256
            // gives 32 random bytes, and an unset size (zero or below) falls back to 128, giving
            // 16 bytes.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    /** EC key pairs made from a KeyGenParameterSpec; the private key and a self-signed certificate are stored under its alias. */
    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                if (curve != null) generator.initialize(curve, random);
                else generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 256, random);
                KeyPair pair = generator.generateKeyPair();
                // The certificate is built from the key pair alone; the spec's certificate
                // subject, serial number and validity dates are not used as they would be on
                // Android.
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new KeyCertificate(pair)));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Failed to generate key pair", e);
            }
        }
    }
}
