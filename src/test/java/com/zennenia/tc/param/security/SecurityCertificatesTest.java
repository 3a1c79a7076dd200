package com.zennenia.tc.param.security;

import com.zennenia.tc.param.security.validator.DTLSCertificateValidator;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorAlgo;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorBasicConstraints;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorChain;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorDepth;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorX509;
import com.zennenia.tc.param.security.validator.DTLSValidationException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Security profiles: the checks a CA certificate passes before it becomes a profile's CA, the
 * ordering of a certificate chain read from PEM, the key formats accepted for certificate pairs
 * and the change tracking that the save rests on. The certificates are made with the JDK's keytool.
 */
class SecurityCertificatesTest {

    @TempDir
    static Path dir;
    static String caPem;
    static String otherCaPem;
    static String leafPem;

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The keytool of the running JDK, not whichever one is on the PATH.
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        // Every call uses the same keystore, so later calls see the aliases made earlier; gencert
        // signs with ca.
        cmd.addAll(List.of("-keystore", dir.resolve("ks.p12").toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit", "-noprompt"));
        // stderr is merged into stdout so a failing call shows keytool's full output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall keytool.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @BeforeAll
    static void makeCertificates() throws Exception {
        // 30 days of validity keeps the certificates valid while the tests run.
        String[] rsa = {"-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "30"};
        // bc:c marks the certificate as a CA; leaf has no such extension and is refused as a
        // profile CA.
        keytool(concat(new String[]{"-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c"}, rsa));
        keytool(concat(new String[]{"-genkeypair", "-alias", "other", "-dname", "CN=Other CA", "-ext", "bc:c"}, rsa));
        keytool(concat(new String[]{"-genkeypair", "-alias", "leaf", "-dname", "CN=Device"}, rsa));
        // leaf's request is signed by ca, which makes the chain ca to leaf; otherwise leaf would
        // stay self-signed.
        keytool("-certreq", "-alias", "leaf", "-file", dir.resolve("leaf.csr").toString());
        keytool("-gencert", "-alias", "ca", "-infile", dir.resolve("leaf.csr").toString(), "-outfile",
                dir.resolve("leaf.pem").toString(), "-rfc", "-sigalg", "SHA256withRSA", "-validity", "30");
        // -rfc writes PEM text rather than DER.
        keytool("-exportcert", "-alias", "ca", "-rfc", "-file", dir.resolve("ca.pem").toString());
        keytool("-exportcert", "-alias", "other", "-rfc", "-file", dir.resolve("other.pem").toString());
        caPem = Files.readString(dir.resolve("ca.pem"));
        otherCaPem = Files.readString(dir.resolve("other.pem"));
        leafPem = Files.readString(dir.resolve("leaf.pem"));
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The checks in the order the profile dialog chains them. */
    private static DTLSCertificateValidator profileChecks() {
        return new DTLSCertificateValidatorDepth()
                .setNext(new DTLSCertificateValidatorChain())
                .setNext(new DTLSCertificateValidatorAlgo())
                .setNext(new DTLSCertificateValidatorX509())
                .setNext(new DTLSCertificateValidatorBasicConstraints());
    }

    @Test
    void selfSignedRsaCaPassesTheProfileChecks() throws Exception {
        DTLSCertificate ca = DTLSCertificateFactory.fromPem(caPem);
        assertDoesNotThrow(() -> profileChecks().validate(ca));
    }

    @Test
    void chainIsOrderedFromTheEndCertificateWhateverTheOrderInTheText() throws Exception {
        // The CA comes first in the text, yet the chain starts at the end certificate, whose
        // subject toString gives.
        DTLSCertificate chain = DTLSCertificateFactory.fromPem(caPem + "\n" + leafPem);

        assertEquals("CN=Device", chain.toString());
        assertEquals(2, chain.getChain().size());
        assertDoesNotThrow(() -> new DTLSCertificateValidatorChain().validate(chain));
    }

    @Test
    void anEndCertificateIsRefusedAsAProfileCa() throws Exception {
        DTLSCertificate leaf = DTLSCertificateFactory.fromPem(leafPem);
        assertThrows(DTLSValidationException.class, () -> profileChecks().validate(leaf));
    }

    @Test
    void unrelatedCertificatesDoNotFormAChain() {
        // Two self-signed CAs: neither issued the other, so no chain can be built.
        assertThrows(ChainBuildingException.class, () -> DTLSCertificateFactory.fromPem(caPem + "\n" + otherCaPem));
    }

    @Test
    void pkcs1AndPkcs8KeysReadTheSameKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A small key is enough, since only the modulus is compared.
        generator.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        // The JDK encodes RSA private keys as PKCS#8 PrivateKeyInfo.
        byte[] pkcs8 = key.getEncoded();
        byte[] pkcs1 = innerOctetString(pkcs8);

        DTLSPrivateRSAKey fromPkcs8 = new DTLSPrivateRSAKey(pem("PRIVATE KEY", pkcs8));
        DTLSPrivateRSAKey fromPkcs1 = new DTLSPrivateRSAKey(pem("RSA PRIVATE KEY", pkcs1));

        assertEquals(key.getModulus(), fromPkcs8.getModulus());
        assertEquals(key.getModulus(), fromPkcs1.getModulus());
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder breaks the base64 into lines of at most 76 characters, as PEM text has.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** The RSAPrivateKey inside a PKCS#8 PrivateKeyInfo: the octet string after version and algorithm. */
    private static byte[] innerOctetString(byte[] der) {
        // PrivateKeyInfo is SEQUENCE { version INTEGER, algorithm AlgorithmIdentifier, privateKey
        // OCTET STRING }; its content is the PKCS#1 RSAPrivateKey.
        int pos = skipHeader(der, 0);          // SEQUENCE
        pos = skipElement(der, pos);           // version
        pos = skipElement(der, pos);           // algorithm
        int start = skipHeader(der, pos);      // OCTET STRING
        // The end is taken from pos, the start of the OCTET STRING element, not from start.
        return java.util.Arrays.copyOfRange(der, start, skipElement(der, pos));
    }

    private static int skipHeader(byte[] der, int pos) {
        // Assumes a one-byte tag. A length byte below 0x80 is the length itself; otherwise its low
        // 7 bits count the length bytes that follow, e.g. 0x82 means two more, so the header is 4
        // bytes.
        int len = der[pos + 1] & 0xff;
        return pos + 2 + (len < 0x80 ? 0 : len & 0x7f);
    }

    private static int skipElement(byte[] der, int pos) {
        int len = der[pos + 1] & 0xff;
        int size = len;
        if (len >= 0x80) {
            size = 0;
            for (int i = 0; i < (len & 0x7f); i++) {
                // Long-form length bytes are big-endian: 0x82 0x04 0xA6 gives 0x04A6 = 1190.
                size = (size << 8) | (der[pos + 2 + i] & 0xff);
            }
        }
        // Header plus content: the position just past the element.
        return skipHeader(der, pos) + size;
    }

    @Test
    void listModelRecordsOnlyTheChangesToSave() {
        // Both items count as stored; only changes after this point are recorded.
        DynamicListModel<String> model = new DynamicListModel<>(List.of("stored1", "stored2"));

        model.add("new");
        // Updating a stored item records it for update.
        model.UpdateItem(0);
        model.remove(model.getSize() - 1);   // the new item: nothing to insert any more
        model.remove(1);                     // stored2: to delete
        // A second update of the same item does not record it twice.
        model.UpdateItem(0);

        assertEquals(List.of(), model.getItemsToInsert());
        assertEquals(List.of("stored2"), model.getItemsToRemove());
        assertEquals(List.of("stored1"), model.getItemsToUpdate());
    }
}
