/*
 * Keeps the file path and password of a file-based user key store, saves them as named parameters
 * through the inherited parameter storage, and rebuilds an instance from those parameters with
 * readParameters. checkConfig tests the setup end to end. It requires a path and asks a
 * KeyManagerProviderRepository for the provider that handles this configuration. Then, for each
 * alias of the first X509KeyManager, it requires a private key and a leaf certificate, checks that
 * the certificate is valid now, and proves the pair matches by signing random data and verifying
 * the signature. Every failure is raised as an IllegalStateException, mostly with a localized
 * message that names the alias.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.security.keymanager.AbstractKeyManagerProvider;
import com.zennenia.tc.security.keymanager.KeyManagerProviderRepository;
import com.zennenia.tc.security.ui.UserKeyStoreType;
import com.zennenia.tc.tools.PassTools;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.EllipticCurve;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Store configuration for user key stores using PKCS#12 or JKS stores with a file path and a file password.
 */
public class FileUserKeyStoreConfiguration extends UserKeyStoreConfiguration implements FileStoreConfiguration {

    /**
     * Parameter names for the path and password; saveParameters and readParameters must use the
     * same keys or saved values will not be found.
     */
    private static final String filePathKey = "FilePath";
    private static final String passwordKey = "Password";

    private String filePath;
    /**
     * Null means unset, and saveParameters then skips it; after readParameters it is at worst an
     * empty array, never null.
     */
    private char[] password;

    public FileUserKeyStoreConfiguration(UserKeyStoreType userKeyStoreType) {
        super(userKeyStoreType);
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public char[] getPassword() {
        return password;
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void setPassword(char[] password) {
        this.password = password;
    }

    @Override
    public String[] getSupportedFileExtensions() {
        return getStoreType().getSupportedFileExtensions();
    }

    @Override
    public void saveParameters() {
        Map<String, String> parameters = new HashMap<>();
        // Null fields are left out of the map rather than saved as empty values.
        if (filePath != null) {
            parameters.put(filePathKey, filePath);
        }
        if (password != null) {
            // The stored value is the string PassTools.ec returns, not the typed password;
            // readParameters passes it through PassTools.dc on the way back.
            parameters.put(passwordKey, PassTools.ec(new String(password)));
        }
        saveParameters(parameters);
    }

    /**
     * Factory that constructs a configuration for the given type and fills it from stored
     * parameters.
     */
    public static FileUserKeyStoreConfiguration readParameters(UserKeyStoreType userKeyStoreType) {
        FileUserKeyStoreConfiguration configuration = new FileUserKeyStoreConfiguration(userKeyStoreType);
        FileUserKeyStoreConfiguration.readParameters(configuration);
        return configuration;
    }

    /**
     * Fills an existing instance in place: a missing path becomes "" and a missing password an
     * empty array, so neither getter returns null afterwards.
     */
    protected static void readParameters(FileUserKeyStoreConfiguration configuration) {
        Map<String, String> readParameters = configuration.getParameters(Arrays.asList(filePathKey, passwordKey));
        String configFilePath = readParameters.get(filePathKey);
        String encPassword = readParameters.get(passwordKey);
        configuration.setFilePath(configFilePath == null ? "" : configFilePath);
        configuration.setPassword(encPassword == null ? new char[0] : PassTools.dc(encPassword).toCharArray());
    }

    public void checkConfig() throws Exception {
        // Null and "" both fail here, before any provider or key store is touched.
        if (getFilePath() == null || getFilePath().isEmpty()) {
            throw new IllegalStateException(Common.getStr("FileUserKeyStoreConfigPanel.Error.ChooseFile"));
        }

        // An empty Optional means no provider is registered for this configuration's store type.
        KeyManagerProviderRepository keyManagerProviderRepository = new KeyManagerProviderRepository();
        Optional<AbstractKeyManagerProvider> keyManagerProviderOpt = keyManagerProviderRepository.getProvider(this);
        if (!keyManagerProviderOpt.isPresent()) {
            throw new IllegalStateException("Unable to find key manager providers for configuration type " + getStoreType().name());
        }
        AbstractKeyManagerProvider keyManagerProvider = keyManagerProviderOpt.get();
        KeyManager[] keyManagers = keyManagerProvider.getKeyManagers();
        // A null array and an empty one are treated as the same failure.
        if (keyManagers == null || keyManagers.length == 0) {
            throw new IllegalStateException("Unable to load key managers for configuration type " + getStoreType().name());
        }

        // Separates "no X509KeyManager at all", reported after the loop, from a failure inside
        // one.
        boolean x509KeyManagerFound = false;
        for (KeyManager km : keyManagers) {
            if (!(km instanceof X509KeyManager)) {
                continue;
            }
            x509KeyManagerFound = true;
            X509KeyManager x509KeyManager = (X509KeyManager) km;

            // Aliases come from the provider, not the key manager; a store with no entries fails
            // here.
            Collection<String> aliases = keyManagerProvider.getKeyStoreAliases();
            if (aliases.isEmpty()) {
                throw new IllegalStateException(Common.getStr("FileUserKeyStoreConfigPanel.Error.NoAliases"));
            }

            for (String alias : aliases) {
                PrivateKey privateKey = x509KeyManager.getPrivateKey(alias);
                X509Certificate[] certificateChain = x509KeyManager.getCertificateChain(alias);
                // The private key is checked before the chain, so an alias with neither reports
                // the missing key.
                if (privateKey == null) {
                    throw new IllegalStateException(String.format(Common.getStr("FileUserKeyStoreConfigPanel.Error.NoPrivateKey"), alias));
                }

                if (certificateChain == null || certificateChain.length == 0 || certificateChain[0] == null) {
                    throw new IllegalStateException(String.format(Common.getStr("FileUserKeyStoreConfigPanel.Error.NoCertificate"), alias));
                }

                // Only the first chain element, the entity's own certificate, is checked for
                // validity and key match.
                X509Certificate clientCertificate = certificateChain[0];
                try {
                    checkCertificateValid(clientCertificate);
                } catch (CertificateExpiredException ex) {
                    String errMsg = String.format(Common.getStr("FileUserKeyStoreConfigPanel.Error.CertificateExpired") + " %s", alias, ex.getMessage());
                    // The cause is kept on the new exception, and its message is appended after
                    // the localized text.
                    throw new IllegalStateException(errMsg, ex);
                } catch (CertificateNotYetValidException ex) {
                    String errMsg = String.format(Common.getStr("FileUserKeyStoreConfigPanel.Error.CertificateNotYetValid") + " %s", alias, ex.getMessage());
                    throw new IllegalStateException(errMsg, ex);
                }

                // Any exception from validateKeyPair, including an unsupported key algorithm from
                // getSignatureAlgorithm, is reported as a key-pair error for this alias.
                try {
                    validateKeyPair(clientCertificate, privateKey);
                } catch (Exception ex) {
                    String errMsg = String.format(Common.getStr("FileUserKeyStoreConfigPanel.Error.KeyPairError") + " %s", alias, ex.getMessage());
                    throw new IllegalStateException(errMsg, ex);
                }
            }

            // The loop stops after the first X509KeyManager, so any later ones are never examined.
            break;
        }

        if (!x509KeyManagerFound) {
            throw new IllegalStateException("Unable to find X509KeyManager for configuration type " + getStoreType().name());
        }
    }

    private void checkCertificateValid(X509Certificate clientCertificate) throws CertificateNotYetValidException, CertificateExpiredException {
        // Checks against the current time, throwing one of the two declared exceptions when
        // outside the validity window.
        clientCertificate.checkValidity();
    }

    private void validateKeyPair(X509Certificate clientCertificate, PrivateKey privateKey) throws Exception {
        // Cheap check first: for example, an RSA certificate paired with an EC key fails here,
        // before any Signature is created.
        if (!clientCertificate.getPublicKey().getAlgorithm().equals(privateKey.getAlgorithm())) {
            throw new IllegalStateException(Common.getStr("FileUserKeyStoreConfigPanel.Error.KeyAlgoDiffer"));
        }

        Signature signature = Signature.getInstance(getSignatureAlgorithm(clientCertificate.getPublicKey()));
        signature.initSign(privateKey);
        // 1024 random bytes are signed with the private key and verified with the certificate's
        // public key; verify succeeds only if the two keys belong together.
        byte[] dataToSign = new byte[1024];
        ThreadLocalRandom.current().nextBytes(dataToSign);
        signature.update(dataToSign);
        byte[] signBytes = signature.sign();

        // initVerify resets the Signature object, so the same data must be fed again before
        // verify.
        signature.initVerify(clientCertificate.getPublicKey());
        signature.update(dataToSign);
        if (!signature.verify(signBytes)) {
            throw new IllegalStateException(Common.getStr("FileUserKeyStoreConfigPanel.Error.KeyPairMismatch"));
        }
    }

    /**
     * Picks a JCA signature algorithm that fits the public key. RSA always maps to SHA256withRSA.
     * EC keys are mapped by curve field size: a P-256 key has field size 256 and gets
     * SHA256withECDSA, and P-521 has field size 521 and gets SHA512withECDSA.
     */
    private static String getSignatureAlgorithm(PublicKey publicKey) throws Exception {
        String algo = publicKey.getAlgorithm();
        switch (algo) {
            case "RSA":
                return "SHA256withRSA";
            case "EC": {
                // An EC key that is not an ECPublicKey exposes no curve parameters and falls
                // through to the "Unsupported EC public key" error.
                if (publicKey instanceof ECPublicKey) {
                    ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
                    EllipticCurve curve = ecPublicKey.getParams().getCurve();
                    int fieldSize = curve.getField().getFieldSize();
                    switch (fieldSize) {
                        case 224:
                        case 256:
                            return "SHA256withECDSA";
                        case 384:
                            return "SHA384withECDSA";
                        case 521:
                            return "SHA512withECDSA";
                        default:
                            throw new IllegalStateException(Common.getStr("FileUserKeyStoreConfigPanel.Error.UnknownEC") + ": " + curve);
                    }
                }
                throw new IllegalStateException("Unsupported EC public key: " + publicKey);
            }
        }

        // Reached for any algorithm other than RSA or EC (DSA, for instance), since the EC branch
        // always returns or throws.
        throw new IllegalStateException(Common.getStr("FileUserKeyStoreConfigPanel.Error.UnsupportedPrivateKey") + ": " + algo);
    }
}
