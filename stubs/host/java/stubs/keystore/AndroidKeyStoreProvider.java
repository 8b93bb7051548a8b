/*
 * Keeps every generated key in one static map for the whole JVM, so all KeyStore instances share
 * it and it empties when the process ends, while Android keeps keys across restarts. No
 * KeyGenParameterSpec restriction such as purposes or user authentication is enforced, and private
 * keys export their encoding, unlike Android's, which give none.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's AndroidKeyStore (the key store Android keeps outside the app); not the
 * real thing. The host (the start and the tests) adds it with install(), as the device's part.
 * Keys are made by this provider's generators from a KeyGenParameterSpec and kept in memory under
 * its alias, one store for the whole process like the device's: EC key pairs on P-256 (the pair
 * itself comes from the JDK's or Conscrypt's generator) and AES keys. Entries are read without a
 * password, and an EC key's certificate carries only its public key.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", EcKeyPairGenerator.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /** Adds the provider to java.security once; one left by another Robolectric sandbox is replaced. */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
        }
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        /**
         * Always null, unlike Android, which reports when each entry was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Refused here, unlike Android, which imports keys through setEntry with a KeyProtection
         * and can store trusted certificates.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by this store's generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by this store's generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by this store's generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : ENTRIES.keySet()) {
                if (cert.equals(engineGetCertificate(alias))) {
                    return alias;
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device's store is not written out");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Makes an EC key pair on P-256 (or the spec's curve) and keeps it under the spec's alias. */
    public static final class EcKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Only the spec's parameter spec picks the curve and its key size is ignored,
                // while Android picks the curve from the key size, so a 384-bit request gives
                // P-256 here.
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] {new PublicKeyCertificate(pair.getPublic())}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** Makes an AES key (128 bits unless the spec says otherwise) and keeps it under the spec's alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    /** Android gives each key pair a self-signed certificate; this one holds just the public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        /**
         * Returns the public key's SubjectPublicKeyInfo rather than a certificate, and this is no
         * X509Certificate, unlike Android's self-signed one.
         */
        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("this certificate carries no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("this certificate carries no signature");
        }

        @Override
        public String toString() {
            return "AndroidKeyStore certificate of " + publicKey;
        }
    }
}
