package de.quavaro.tools;

import de.quavaro.soap.QUAVARODomains;
import de.quavaro.soap.QUAVAROPublic;
import de.quavaro.soap.QUAVARORegistration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

/**
 * The PKIClient class is used to access the DFNPKIClient certificate management
 * system. It provides a custom SSLSocketFactory for its SOAPClient interfaces.
 */
public class DFNPKIClient {

    /**
     * name of the PKCS#11 provider registered for smart card access
     */
    public final static String PKCS11_PROVIDER_NAME = "SunPKCS11-DFNPKIClient";

    /**
     * KeyManager gets key material from the java KeyStore
     */
    private class MyKeyManager implements X509KeyManager {

        /**
         * Every request gets the current storeAlias, whatever key type or issuers the server asks
         * for.
         */
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{storeAlias};
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return storeAlias;
        }

        /**
         * Client side only; no server identity is offered.
         */
        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        /**
         * The alias is ignored; the chain and key always come from the last initRACertificate
         * call.
         */
        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return RAChain;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return RAPrivateKey;
        }

    }

    /**
     * hostname of the public interface
     */
    private String publicHost;
    /**
     * hostname of the Registration Authority interface
     */
    private String raHost = "registration.cert-portal.example";
    /**
     * Becomes a path segment of every endpoint URL.
     */
    private String CAName;
    private String storeAlias;

    /**
     * The Registration Authority's private key
     */
    private PrivateKey RAPrivateKey;
    /**
     * The Registration Authority's full certificate chain
     */
    private X509Certificate[] RAChain;
    /**
     * Convenience: the Registration Authority's first certificate.
     */
    private X509Certificate RACertificate;
    private SSLSocketFactory socketFactory;
    private QUAVAROPublic Public;
    private QUAVARODomains Domains;
    private QUAVARORegistration Registration;
    private KeyStore store;

    /**
     * The SOAP objects must exist before initSSL and setCAName, since both dereference them. Here
     * store is still null, so TLS starts without a client certificate.
     */
    public DFNPKIClient(String CAName) throws Exception {
        this.publicHost = "directory.cert-portal.example";
        this.Public = new QUAVAROPublic();
        this.Domains = new QUAVARODomains();
        this.Registration = new QUAVARORegistration();
        initSSL();
        setCAName(CAName);
    }

    /**
     *
     * @return The Public object
     */
    public QUAVAROPublic getPublic() {
        return Public;
    }

    /**
     *
     * @return The Domains object
     */
    public QUAVARODomains getDomains() {
        return Domains;
    }

    /**
     *
     * @return The Registration object
     */
    public QUAVARORegistration getRegistration() {
        return Registration;
    }

    /**
     *
     * @return The name of the current CA
     */
    public String getCAName() {
        return CAName;
    }

    /**
     * Please note: After changing the name of a CA, the Public, Domain, and
     * Registration objects refer to the new CA.
     *
     * @param CAName The name of the new CA
     */
    public void setCAName(String CAName) {
        this.CAName = CAName;
        setEndpoints();
    }

    /**
     * Use another public hostname. After using this method, the endpoints of
     * the Public, Domain, and Registration objects are updated.
     *
     * @param Hostname The new public hostname
     */
    public void setPublicHostname(String Hostname) {
        // Null is rejected because String.format would otherwise put the text "null" into the URL.
        if (Hostname == null) {
            throw new IllegalArgumentException();
        }
        this.publicHost = Hostname;
        setEndpoints();
    }

    /**
     * The hostname of the Registration Authority
     *
     * @param Hostname The new RA's hostname
     */
    public void setRAHostname(String Hostname) {
        if (Hostname == null) {
            throw new IllegalArgumentException();
        }
        this.raHost = Hostname;
        setEndpoints();
    }

    /**
     * Enables or disables revocation checking for SSL connections via the
     * com.sun.net.ssl.checkRevocation system property.
     *
     * @param bCheckRevocation true if certificate checks are to be perfomed,
     * false otherwise
     */
    public void setCheckRevocation(boolean bCheckRevocation) {
        // These are JVM-wide system properties and affect every JSSE connection, not just this
        // client's.
        if (bCheckRevocation) {
            System.setProperty("com.sun.net.ssl.checkRevocation", "true");
        } else {
            System.setProperty("com.sun.net.ssl.checkRevocation", "false");
        }

    }

    /**
     * @return get a certificate instance, which can be used to fill in the
     * registration request
     */
    public X509Certificate getRACertificate() {
        return RACertificate;
    }

    /**
     * return the full certificate chain
     */
    public X509Certificate[] getRAChain() {
        return RAChain;
    }

    /**
     * return RA's private key
     */
    public PrivateKey getRAPrivateKey() {
        return RAPrivateKey;
    }

    /**
     * @return returns a ready-to-use SSLSocketFactory with the RA certificate
     */
    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * Use the supplied keystore, alias and password to access the RA's keys and
     * certificates. Afterwards SSL has been initialized with the RA
     * certificate.
     */
    public void loadRAFromKeystore(KeyStore store, String alias, char[] password) throws Exception {
        // alias must name a key entry whose chain has more than one certificate; otherwise
        // initRACertificate throws and SSL is not reinitialized.
        if (store == null) {
            throw new IllegalArgumentException(); //there must be a store
        }
        initRACertificate(store, alias, password);
        initSSL();
    }

    /**
     * Load the supplied RA's private key and certificates from the PKCS12 in
     * the supplied file. After this call, SSL has been initialized with the RA
     * certificate.
     */
    public void loadRAFromPKCS12(String filename, char[] password) throws Exception {
        try (FileInputStream input = new FileInputStream(filename)) {
            // Every load method calls initSSL afterwards, because the socket factory holds the key
            // managers built at that time.
            initKeyStore("PKCS12", "SunJSSE", input, password, null);
        }
        initSSL();
    }

    /**
     * Load the supplied RA's private key and certificates from the supplied
     * inputstream. After this call, SSL has been initialized with the RA
     * certificate.
     */
    public void loadRAFromPKCS12(InputStream input, char[] password) throws Exception {
        initKeyStore("PKCS12", "SunJSSE", input, password, null);
        initSSL();
    }

    /**
     * Load the supplied RA's private key and certificates from any keystore
     * provider, specify the destination keystore entry by entryName. After
     * this call, SSL has been initialized with the RA certificate. Please
     * note: SSL keys and RA keys are the same keys.
     */
    public void loadRAFromProvider(String providerType, String providerName, String entryName, char[] password) throws Exception {
        // A null providerName uses the default provider lookup for the type. A null stream suits
        // token-based keystores.
        initKeyStore(providerType, providerName, null, password, entryName);
        initSSL();
    }

    /**
     * Load the supplied RA's private key and certificates from smart card
     * provider library, specify the destination keystore entry by entryName.
     * After this call, SSL has been initialized with the RA certificate.
     * Please note: SSL keys and RA keys are the same keys. After this load
     * method, your SSL connection is bound by the access rights of the RA's!
     *
     * @param pkcs11library Path of the library of the smart card, e.g.
     * /usr/lib/opensc-pkcs11.so
     * @param password Pin for accessing the smart card
     * @param entryName The entry name, within the smart card, of the
     * certificate that is to be used. null means "first available".
     **/
    public void loadRAFromSmartCard(String pkcs11library, char[] password, String entryName) throws Exception {
        // -1 means no slot line is written to the PKCS#11 configuration.
        loadRAFromSmartCard(pkcs11library, password, entryName, -1);
    }

    /**
     * Load the supplied RA's private key and certificates from smart card
     * provider library, specify the destination keystore entry by entryName.
     * After this call, SSL has been initialized with the RA certificate.
     * Please note: SSL keys and RA keys are the same keys. After this load
     * method, your SSL connection is bound by the access rights of the RA's!
     *
     * @param pkcs11library Path of the library of the smart card, e.g.
     * /usr/lib/opensc-pkcs11.so
     * @param password Pin for accessing the smart card
     * @param entryName The entry name, within the smart card, of the
     * certificate that is to be used. null means "first available"
     * @param slot slot for smart card, -1 for automatic resolvement
     */
    public void loadRAFromSmartCard(String pkcs11library, char[] password, String entryName, int slot) throws Exception {
        // The provider must be registered before a KeyStore can be requested from it by name.
        initPKCS11Provider(pkcs11library, slot);
        initKeyStore("PKCS11", PKCS11_PROVIDER_NAME, null, password, entryName);
        initSSL();
    }

    /**
     * Query the supplied smart card for the aliases of the keys stored in it
     *
     * @param pkcs11library Path of the library of the smart card, e.g.
     * /usr/lib/opensc-pkcs11.so
     * @param password Pin for accessing the smart card
     * @return Vector<String> of aliases
     */
    public Vector<String> listCertsWithKeyFromSmartCard(String pkcs11library, char[] password) throws Exception {
        // The provider is only configured once per JVM. A different library passed on a later call
        // is ignored while the first one stays registered.
        initPKCS11Provider(pkcs11library, -1);
        KeyStore tmpStore = KeyStore.getInstance("PKCS11");
        Vector<String> aliases = new Vector<String>();
        // Loading with a null stream and the PIN logs in to the token.
        tmpStore.load(null, password);
        Enumeration<String> enumAliases = tmpStore.aliases();
        while (enumAliases.hasMoreElements()) {
            String alias = enumAliases.nextElement();
            if (tmpStore.isKeyEntry(alias)) {
                aliases.add(alias);
            }
        }
        return aliases;
    }

    /**
     * Set the Endpoints from the current CAName, publicHost, and raHost
     * attributes.
     *
     * Use this method after every change of the CAName, publicHost, or raHost
     * attributes.
     */
    private void setEndpoints() {
        try {
            String pub = String.format("https://%s/%s/cgi-bin/pub/soap/QUAVARO/", publicHost, CAName);
            String ra = String.format("https://%s/%s/cgi-bin/ra/soap/QUAVARO/", raHost, CAName);
            this.Public.getSOAPClient().setEndpoint(new URL(pub + "Public"));
            this.Domains.getSOAPClient().setEndpoint(new URL(ra + "Domains"));
            this.Registration.getSOAPClient().setEndpoint(new URL(ra + "Registration"));
        } catch (MalformedURLException e) {
            throw new RuntimeException("Bad URL"); //should never happen
        }
    }

    /**
     * initializes PKCS11-Provider for smart card access
     *
     * @param pkcs11library
     * @param slot
     * @throws Exception
     */
    private void initPKCS11Provider(String pkcs11library, int slot) throws Exception {
        // Config name "DFNPKIClient" gives the provider name "SunPKCS11-DFNPKIClient", which must
        // stay equal to PKCS11_PROVIDER_NAME, or this check and later lookups miss it.
        if (Security.getProvider(PKCS11_PROVIDER_NAME) == null) {
            String conf = "name=DFNPKIClient\n" + "library=" + pkcs11library + "\n";
            // Slot 0 is valid; only negative values leave the choice to the library.
            if (slot > -1) {
                conf += "slot=" + slot + "\n";
            }
            Provider pkcs11 = Security.getProvider("SunPKCS11");
            File configFile = File.createTempFile("pkcs11", ".cfg");
            configFile.deleteOnExit();
            try (PrintWriter out = new PrintWriter(configFile)) {
                out.println(conf);
            }
            // configure takes a file path and returns a new configured provider instance. The temp
            // file is removed when the JVM exits.
            pkcs11 = pkcs11.configure(configFile.getAbsolutePath());
            Security.addProvider(pkcs11);
        }
    }

    /**
     * initializes keystore
     *
     * @param providerType the keystore type (e.g. PKCS11, PKCS12)
     * @param providerName name of the provider
     * @param input inputstream with the keystore data, or null
     * @param password password for access
     * @param entryName name of the certificate
     * @throws Exception
     */
    private void initKeyStore(String providerType, String providerName, InputStream input, char[] password, String entryName) throws Exception {
        if (providerName != null) {
            // store is replaced before the search. If no entry matches, this object keeps the new
            // store but the previous RA key and chain.
            store = KeyStore.getInstance(providerType, providerName);
        } else {
            store = KeyStore.getInstance(providerType);
        }
        store.load(input, password);
        this.storeAlias = entryName;
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // A null entryName takes the first key entry in enumeration order.
            if (store.isKeyEntry(alias) && (entryName == null || alias.equals(entryName))) { //find specified entry or the first key entry
                initRACertificate(store, alias, password);
                return;
            }
        }

        throw new Exception("Key entry not found: " + entryName);
    }

    private void initRACertificate(KeyStore store, String alias, char[] password) throws Exception {
        // Fields are assigned in order. If validity or chain checks throw, the key and certificate
        // are already replaced.
        this.store = store;
        this.storeAlias = alias;
        RAPrivateKey = (PrivateKey) store.getKey(alias, password);
        RACertificate = (X509Certificate) store.getCertificate(alias);
        RACertificate.checkValidity(); //check certificate's validity
        Certificate[] chain = store.getCertificateChain(alias);
        // A chain holding only the entity certificate is rejected; the issuing certificates must
        // be present in the store.
        if (chain.length == 1) {
            throw new Exception("Certificate chain missing.");
        }
        // The keystore's order is kept, so RAChain[0] is the RA's own certificate.
        RAChain = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            RAChain[i] = (X509Certificate) chain[i];
        }
    }

    /**
     * SSL initialization, based on the class attribute 'store'.
     *
     * A reference to the new SSLSocketFactory is put into the SOAP clients of
     * Public, Domains and Registration.
     */
    private void initSSL() throws Exception {
        // Without a store, TLS runs with no client certificate.
        KeyManager[] keyManagers = null;
        if (store != null) {
            keyManagers = new KeyManager[1];
            keyManagers[0] = new MyKeyManager();
        }

        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        // Null trust managers mean the JVM's default trust store decides which servers are
        // accepted.
        sc.init(keyManagers, null, SecureRandom.getInstance("SHA1PRNG"));

        // JVM-wide settings for OCSP and CRL distribution point lookups. They matter once
        // revocation checking is turned on through setCheckRevocation.
        Security.setProperty("ocsp.enable", "true");
        System.setProperty("com.sun.security.enableCRLDP", "true");

        this.socketFactory = sc.getSocketFactory();
        // All three clients share one factory and pick up the new one after every key load.
        this.Public.getSOAPClient().setSSLSocketFactory(socketFactory);
        this.Domains.getSOAPClient().setSSLSocketFactory(socketFactory);
        this.Registration.getSOAPClient().setSSLSocketFactory(socketFactory);
    }
}
