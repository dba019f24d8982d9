package de.quavaro.tools;

import de.quavaro.utils.crypto.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * This class provides some basic functions to handle cryptographic requests,
 * such as generating PKCS#10 certificate requests and taking care of smart cards, 
 * and a set of functions which might be useful later.
 */
public class Cryptography {

    /**
     * Static helpers only, so instances are never created.
     */
    private Cryptography() {
    }

    /**
     * verify if BouncyCastle is installed on the system
     */
    private static void checkBC() {
        // Registers BouncyCastle at most once per JVM; later calls find it and skip. Methods that
        // name "BC" as their provider depend on this having run first.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider()); //we need BC, add it if necessary
        }
    }

    /**
     * Create a PKCS10-request, using the default SunRsaSign provider
     *
     * @param subject subject. Format: "CN=subjectname, [O=...], C=DE"
     * @param publickey public key
     * @param privatekey private key
     * @return the PKCS10 request in PEM-encoding (not in base64)
     */
    public static String createPKCS10(String subject, PublicKey publickey, PrivateKey privatekey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException, OperatorCreationException {
        // The provider name applies only to the signer; BC is still registered by the overload.
        return createPKCS10(subject, publickey, privatekey, "SunRsaSign");
    }

    /**
     * Create a PKCS10-request, using the given provider
     *
     * @param subject subject. Format: "CN=subjectname, [O=...], C=DE"
     * @param publickey public key
     * @param privatekey private key
     * @param provider a security provider name (e.g. "SunRsaSign")
     * @return the PKCS10 request in PEM-encoding (not in base64)
     */
    public static String createPKCS10(String subject, PublicKey publickey, PrivateKey privatekey, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException, OperatorCreationException {
        checkBC();
        JcaPKCS10CertificationRequestBuilder reqBuilder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), publickey);
        ContentSigner signer;
        // Any failure while building the SHA-256 signer, including an unknown algorithm in the
        // given provider, moves on to SHA-1 with the same provider. If that also fails, the
        // exception propagates.
        try {
            signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider).build(privatekey); //try SHA256
        } catch (Exception ex) {
            signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider(provider).build(privatekey); //fall back to SHA1
        }
        PKCS10CertificationRequest request = reqBuilder.build(signer);
        StringWriter strWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(strWriter);
        // The PEM writer buffers its output. close() flushes it into strWriter, so it must come
        // before toString() or the result may be empty.
        pemWriter.writeObject(request);
        pemWriter.close();
        return strWriter.toString();

    }

    /**
     * Creates a SHA-1 hash for the given data
     *
     * @param input the data to be hashed
     * @return hash value in HEX
     * @throws NoSuchAlgorithmException
     */
    public static String sha1(byte[] input) throws NoSuchAlgorithmException {
        // Always 40 lowercase hex characters, including for an empty input.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] output = digest.digest(input);
        byte[] outputhex = Hex.encode(output);
        return new String(outputhex);
    }

    /**
     * Creates a SHA-1 hash for the given data
     *
     * @param input the data to be hashed
     * @param bytesSeparator string used to separate hex tuplets, null for no
     * separator
     * @param upperCase true if result should be displayed as upper-case
     * @return hash value in HEX
     * @throws NoSuchAlgorithmException
     */
    public static String sha1(byte[] input, String bytesSeparator, boolean upperCase) throws NoSuchAlgorithmException {
        // Example with separator ":" and upperCase true: "a1b2c3..." becomes "A1:B2:C3...", which
        // is 20 pairs with 19 separators. An empty separator gives the same result as null.
        String hash = sha1(input);
        if (upperCase) {
            hash = hash.toUpperCase();
        } else {
            hash = hash.toLowerCase();
        }
        if (bytesSeparator != null) {
            int len = hash.length();
            StringBuilder result = new StringBuilder(len + len / 2);
            for (int i = 0; i < len; i += 2) {
                result.append(hash.substring(i, i + 2));
                // Keeps a separator from being added after the last pair.
                if (i < len - 2) {
                    result.append(bytesSeparator);
                }
            }
            return result.toString();
        } else {
            return hash;
        }
    }

    /**
     * Sign the given data in PKCS7-format
     *
     * @param text data to be send as plain-text
     * @param privatekey the private key
     * @param certificate the certificate
     * @return the PKCS7 message in base64 format
     * @throws NoSuchAlgorithmException
     * @throws CertStoreException
     * @throws CMSException
     * @throws NoSuchProviderException
     * @throws InvalidAlgorithmParameterException
     * @throws IOException
     * @throws OperatorCreationException
     * @throws CertificateEncodingException
     */
    public static String createPKCS7Signed(byte[] text, PrivateKey privatekey, X509Certificate certificate) throws NoSuchAlgorithmException, CertStoreException, CMSException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, OperatorCreationException, CertificateEncodingException {
        checkBC();

        // The choice depends on whether the smart card provider is registered in the JVM, not on
        // the key itself. After a card has been loaded, software keys are also handed to the
        // PKCS#11 provider.
        String providerName = "BC";
        if (Security.getProvider(DFNPKIClient.PKCS11_PROVIDER_NAME) != null) {
            providerName = DFNPKIClient.PKCS11_PROVIDER_NAME; //use the smart card provider if registered, otherwise BouncyCastle
        }

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        ContentSigner sigGen = new JcaContentSignerBuilder("SHA256WithRSAEncryption").setProvider(providerName).build(privatekey);
        // Digest and signature both use the chosen provider.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(providerName).build()).build(sigGen, new JcaX509CertificateHolder(certificate)));

        // The signer's certificate is embedded so a verifier does not need it separately.
        List list = new ArrayList();
        list.add(certificate);
        Store store = new JcaCertStore(list);
        generator.addCertificates(store);

        // false produces a detached signature. The text is not encapsulated, so a verifier needs
        // the original bytes alongside the message.
        CMSSignedData data = generator.generate(new CMSProcessableByteArray(text), false);
        return getBase64(data.getEncoded());
    }

    /**
     * Wraps the base64 encoding of the data in PKCS7 PEM markers, 64 characters per line
     */
    private static String getBase64(byte[] data) {
        // Example: 1000 bytes give 1336 base64 characters, which is 20 full lines of 64 and a last
        // line of 56. Empty data yields only the two marker lines.
        String dataBase64 = new String(Base64.encode(data));

        StringBuilder pkcs7 = new StringBuilder();
        pkcs7.append("-----BEGIN PKCS7-----\n");
        for (int i = 0; i < dataBase64.length(); i += 64) {
            // A final chunk of exactly 64 characters also takes this branch, so no empty line is
            // written.
            if (i + 64 >= dataBase64.length()) {
                pkcs7.append(dataBase64.substring(i));
            } else {
                pkcs7.append(dataBase64.substring(i, i + 64));
            }
            pkcs7.append("\n");
        }
        pkcs7.append("-----END PKCS7-----\n");
        return pkcs7.toString();
    }

    /**
     * Encrypt the given text with the supplied public keys and return in
     * pkcs7-format
     *
     * @param data plain-text
     * @param certs certificates of all users who should be able to decrypt the
     * data
     * @return the PKCS7-data in a base64-format
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CMSException
     * @throws IOException
     * @throws CertificateEncodingException
     */
    public static String createPKCS7Encrypted(byte[] data, X509Certificate[] certs) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, IOException, CertificateEncodingException {
        checkBC();
        CMSEnvelopedDataGenerator cmsGenerator = new CMSEnvelopedDataGenerator();
        // Each certificate becomes one key-transport recipient, and any one of their private keys
        // can decrypt.
        for (X509Certificate cert : certs) {
            cmsGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("SunJCE"));
        }
        // A single AES-256-CBC content key is generated, then wrapped once per recipient.
        JceCMSContentEncryptorBuilder ceb = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("SunJCE");
        CMSEnvelopedData enveloped = cmsGenerator.generate(new CMSProcessableByteArray(data), ceb.build());
        return getBase64(enveloped.getEncoded());
    }

    /**
     * Decrypt a PKCS#7 message, using the default SunJCE provider
     *
     * @param base64 base64 encoded PKCS#7 message
     * @param cert recipient certificate
     * @param key private key
     * @return decrypted data
     */
    public static byte[] decryptPKCS7(String base64, X509Certificate cert, PrivateKey key) throws CMSException, Exception {
        // SunJCE is only the default; a PKCS#11 key still switches the provider in the overload.
        return decryptPKCS7(base64, cert, key, "SunJCE");
    }

    /**
     * Decrypt a PKCS#7 message
     *
     * @param base64 base64 encoded PKCS#7 message
     * @param cert recipient certificate
     * @param key private key
     * @param provider security provider name, replaced by the key's PKCS11 provider if there is one
     * @return decrypted data
     */
    public static byte[] decryptPKCS7(String base64, X509Certificate cert, PrivateKey key, String provider) throws CMSException, Exception {
        // Only the exact marker text written by getBase64 is removed. A header ending in "\r\n"
        // does not match and stays in the string.
        base64 = base64.replaceFirst("-----BEGIN PKCS7-----\n", "");
        base64 = base64.replaceFirst("-----END PKCS7-----", "");
        byte[] data = Base64.decode(base64);

        checkBC();
        CMSEnvelopedData envParser = new CMSEnvelopedData(data);
        RecipientInformation info = null;

        // The recipient entry is matched by the certificate's identity, not by the key. The wrong
        // certificate therefore fails here even when the key would fit.
        JceKeyTransRecipientId rid = new JceKeyTransRecipientId(cert);
        info = envParser.getRecipientInfos().get(rid);
        if (info == null) { //no recipient entry for this certificate
            throw new Exception("Key not found for certificate with serial " + cert.getSerialNumber());
        }

        if (key != null) { //get provider string for PKCS11
            String keyString = key.toString();
            // A SunPKCS11 key's toString starts with its provider name, for example
            // "SunPKCS11-DFNPKIClient ...", and the part before the first space is used as the
            // provider. This lets the key be used on the token it lives on.
            if (keyString.startsWith("SunPKCS11")) {
                provider = keyString.substring(0, keyString.indexOf(" "));
            }
        }

        JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient(key);
        recipient.setProvider(provider);

        // Unwraps the content key with key, then decrypts the content.
        return info.getContent(recipient);
    }

    /**
     * Reads a X509Certificate from PEM-encoding
     *
     * @param pem PEM-encoded X509Certificate
     * @return the certificate instance
     * @throws CertificateException
     * @throws IOException
     */
    public static X509Certificate getCertificateFromPEM(String pem) throws CertificateException, IOException {
        return CryptoUtils.parseCertificate(pem);
    }

    /**
     * get a PEM-encoding of the given certificate
     *
     * @param cert the certificate instance
     * @return the PEM-encoded certificate
     * @throws IOException
     */
    public static String getPEMFromCertificate(X509Certificate cert) throws IOException {
        StringWriter out = new StringWriter();
        JcaPEMWriter pemout = new JcaPEMWriter(out);
        pemout.writeObject(cert);
        // Flushing is enough here because a StringWriter holds nothing that needs closing.
        pemout.flush();

        return out.toString();
    }

    /**
     * Reads a private key from PEM-encoding
     *
     * @param key private key in PEM-encoding
     * @return private key
     * @throws IOException
     */
    public static KeyPair getPrivateKey(byte[] key) throws IOException {
        KeyPair pair = null;
        PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(key)));
        // Uses "BC" without calling checkBC, so BouncyCastle must already be registered.
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");

        // Only the first PEM object is read. Empty input or any object other than an unencrypted
        // key pair leaves the result null.
        Object keyObject = parser.readObject();
        if (keyObject instanceof PEMKeyPair) {
            pair = keyConverter.getKeyPair((PEMKeyPair) keyObject);
        } else if (keyObject instanceof KeyPair) {
            pair = (KeyPair) keyObject;
        }

        parser.close();
        return pair;
    }

    /**
     * Reads the first key from a given PKCS#12 file
     *
     * @param filename name of the pkcs12 file
     * @param password password of the keystore
     * @return the private key instance
     * @throws KeyStoreException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     */
    public static PrivateKey getFirstKeyFormPKCS12(String filename, String password) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(filename)) {
            // The store password is also used as the key password.
            store.load(input, password.toCharArray());
        }
        Enumeration enumAliases = store.aliases();
        // Returns the first key entry in alias enumeration order, or null if there is none.
        while (enumAliases.hasMoreElements()) {
            String alias = (String) enumAliases.nextElement();
            if (store.isKeyEntry(alias)) {
                return (PrivateKey) store.getKey(alias, password.toCharArray());
            }
        }
        return null;
    }

    /**
     * Reads the certificate of the first key entry from a given PKCS#12 file
     *
     * @param filename name of the pkcs12 file
     * @param password password of the keystore
     * @return the certificate instance
     * @throws KeyStoreException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static X509Certificate getFirstCertificateWithKeyFormPKCS12(String filename, String password) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(filename)) {
            store.load(input, password.toCharArray());
        }
        Enumeration enumAliases = store.aliases();
        // Follows the same alias order as getFirstKeyFormPKCS12, so both return the matching pair
        // for one file and password. Only the entry's own certificate is returned, not its chain.
        while (enumAliases.hasMoreElements()) {
            String alias = (String) enumAliases.nextElement();
            if (store.isKeyEntry(alias)) {
                return (X509Certificate) store.getCertificate(alias);
            }
        }
        return null;
    }
}
