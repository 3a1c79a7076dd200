package com.zennenia.tc.param.security;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Chooses PEM files holding certificates and their RSA private keys, in one file or in separate
 * ones. Each certificate is paired with the key of the same modulus and, when the profile has a CA
 * certificate, must be signed by it. Files or certificates that do not qualify are reported and
 * left out.
 */
public class CertificatesAddDialog extends JFileChooser {
    /**
     * Matches one whole PEM block. The back-reference makes the END label equal the BEGIN label,
     * and DOTALL lets the lazy body span lines. For "-----BEGIN CERTIFICATE-----...-----END
     * CERTIFICATE-----", group 1 is "CERTIFICATE".
     */
    private static final Pattern PEM_BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z ]+)-----.*?-----END \\1-----", Pattern.DOTALL);

    private final JFrame owner;

    public CertificatesAddDialog(JFrame owner, String title) {
        this.owner = owner;
        setDialogTitle(title);
        setMultiSelectionEnabled(true);
        setFileSelectionMode(JFileChooser.FILES_ONLY);
        ExtFileFilter filter = new ExtFileFilter("PEM");
        // Certificates and keys may come in any of these extensions, in one file or several.
        for (String extension : new String[]{"pem", "crt", "cer", "key"}) {
            filter.addExtension(extension);
        }
        setFileFilter(filter);
    }

    /**
     * Returns null when the user cancels, else the pairs found in the chosen files (possibly
     * none).
     */
    List<SecurityProfilesEditTab.KeyCertPair> retrieveCerts(DTLSCertificate caCert) {
        if (showOpenDialog(owner) != APPROVE_OPTION) {
            return null;
        }
        List<DTLSCertificate> certificates = new ArrayList<>();
        List<DTLSPrivateRSAKey> keys = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            try {
                // PEM text is ASCII; every file is read whole before its blocks are matched.
                String text = Files.readString(file.toPath(), StandardCharsets.US_ASCII);
                Matcher matcher = PEM_BLOCK.matcher(text);
                while (matcher.find()) {
                    String block = matcher.group();
                    // Blocks with other labels are ignored. Labels ending in "PRIVATE KEY" cover
                    // both "PRIVATE KEY" and "RSA PRIVATE KEY".
                    if ("CERTIFICATE".equals(matcher.group(1))) {
                        certificates.add(new DTLSCertificate(block));
                    } else if (matcher.group(1).endsWith("PRIVATE KEY")) {
                        keys.add(new DTLSPrivateRSAKey(block));
                    }
                }
            } catch (IOException | GeneralSecurityException e) {
                // A read or parse error stops this file only. Blocks already taken from it stay in
                // the lists, and the remaining files are still read.
                Common.logException(e);
                Common.error(owner, Common.getStr("param.security.CertificatesAddDialog.ReadError", file.getName()));
            }
        }
        List<SecurityProfilesEditTab.KeyCertPair> pairs = new ArrayList<>();
        for (DTLSCertificate certificate : certificates) {
            X509Certificate x509 = certificate.x509Certificate;
            if (caCert != null) {
                try {
                    // Only the signature against the CA public key is checked here. A certificate
                    // that fails is reported and left out.
                    x509.verify(caCert.x509Certificate.getPublicKey());
                } catch (GeneralSecurityException e) {
                    Common.error(owner, Common.getStr("param.security.CertificatesAddDialog.NotSignedByCa", certificate.toString()));
                    continue;
                }
            }
            DTLSPrivateRSAKey key = null;
            // Keys are matched by modulus, and the first match wins, so one key can pair with
            // several certificates. A certificate without an RSA public key never finds a key and
            // is reported.
            if (x509.getPublicKey() instanceof RSAPublicKey publicKey) {
                for (DTLSPrivateRSAKey candidate : keys) {
                    if (candidate.getModulus().equals(publicKey.getModulus())) {
                        key = candidate;
                        break;
                    }
                }
            }
            if (key == null) {
                Common.error(owner, Common.getStr("param.security.CertificatesAddDialog.NoKey", certificate.toString()));
                continue;
            }
            pairs.add(new SecurityProfilesEditTab.KeyCertPair(certificate, key));
        }
        // Empty when no certificate qualified, as opposed to null for a cancelled dialog.
        return pairs;
    }
}
