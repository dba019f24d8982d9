package de.quavaro.standin;

import de.quavaro.slight.SOAPClient;
import de.quavaro.soap.QUAVAROTypesCAInfo;
import de.quavaro.soap.QUAVAROTypesRAInfo;
import de.quavaro.soap.QUAVAROTypesReqRevInfo;
import de.quavaro.soap.QUAVAROTypesRequestInfo;
import de.quavaro.soap.QUAVAROTypesRequestParameters;
import de.quavaro.tools.Cryptography;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.w3c.dom.Element;

/**
 * Stand-in for the CA's SOAP server, which can't be had here: it is no real CA. It answers the
 * Public, Domains and Registration services in memory, from what it was sent, over HTTPS with
 * client certificates, and serves its CRL over plain HTTP.
 * <p>
 * Start: {@code StandInCA [port] [caName] [dataDir] [storePassword] [domain]}; port 0 picks a free
 * port. It writes ra.p12 (the RA operator's key and chain, RA 1) and truststore.p12 (the CA
 * certificate) into the data folder, and the mails it would send into outbox.txt there.
 */
public class StandInCA {

    /**
     * One service call: the logged-in RA (0 on the Public service) and the decoded parameters.
     */
    public static class Call {
        public final int ra;
        public final Map<String, Object> params;

        Call(int ra, Map<String, Object> params) {
            this.ra = ra;
            this.params = params;
        }

        public Object get(String name) {
            return params.get(name);
        }

        public String string(String name) {
            return (String) params.get(name);
        }

        public int integer(String name) {
            return ((Number) params.get(name)).intValue();
        }

        public BigInteger big(String name) {
            return (BigInteger) params.get(name);
        }
    }

    /**
     * What requests and revocations share: serial, RA, status and dates.
     */
    public static class Dated {
        public int serial;
        public int raId;
        public String status = "NEW";
        public Date submitted = new Date();
        public Date approved;
        public Date deleted;
    }

    /**
     * A certificate request.
     */
    public static class Request extends Dated {
        public String pin;
        public PKCS10CertificationRequest pkcs10;
        public String pkcs10Text;
        public String subject;
        public String[] altNames;
        public String role;
        public String addName;
        public String addEMail;
        public String addOrgUnit;
        public boolean publish;
        public Date notBefore;
        public Date notAfter;
        public Integer validityDays = 365;
        public X509Certificate signer;

        /**
         * @return the request's e-mail addresses, from its email: alternative names
         */
        public List<String> emails() {
            List<String> result = new ArrayList<>();
            for (String san : altNames) {
                if (san.startsWith("email:")) {
                    result.add(san.substring(6));
                }
            }
            return result;
        }
    }

    /**
     * A certificate this CA issued.
     */
    public static class Issued {
        public X509Certificate cert;
        public int raId;
        public Request request;
        public String role;
        public String status = "VALID";
        public Date revoked;
    }

    /**
     * A revocation request.
     */
    public static class Revocation extends Dated {
        public BigInteger certSerial;
        public String reason;
    }

    /**
     * A domain of an RA.
     */
    public static class Domain {
        public int raId;
        public String name;
        public String type;
        public boolean secret;
        public boolean approved;
        public Date approvedDate;
        public String method;
        public String challengeMailAddress;
        public Date lastChallengeMailSent;
    }

    public static final String[] ROLES = {"User", "Web Server", "Mail Server", "RA Operator"};
    public static final String[] TLDS = {"com", "de", "eu", "net", "org"};
    public static final Map<Integer, String> RAS = Map.of(1, "RA 1 Example", 2, "RA 2 Example");

    public final String caName;
    public final File dataDir;
    public final File raStore;
    public final File trustStore;
    public final File outbox;
    public final String password;

    public final List<Request> requests = new ArrayList<>();
    public final Map<BigInteger, Issued> issued = new LinkedHashMap<>();
    public final List<Revocation> revocations = new ArrayList<>();
    public final List<Domain> domains = new ArrayList<>();
    private int nextSerial = 1;
    private BigInteger nextCertSerial = BigInteger.valueOf(1000);

    private final KeyPair caKeys;
    public final X509Certificate caCert;
    public final X509Certificate raCert;
    public final X509Certificate serverCert;
    private final HttpsServer https;
    private final HttpServer crlServer;
    private final Map<String, Object> services = new HashMap<>();

    /**
     * Makes the keys and certificates, writes the RA's PKCS#12 file and the trust store, and
     * starts the HTTPS and CRL listeners.
     */
    public StandInCA(int port, String caName, File dataDir, String password, String domain) throws Exception {
        this.caName = caName;
        this.dataDir = dataDir;
        this.password = password;
        dataDir.mkdirs();
        raStore = new File(dataDir, "ra.p12");
        trustStore = new File(dataDir, "truststore.p12");
        outbox = new File(dataDir, "outbox.txt");
        crlServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        crlServer.createContext("/" + caName + "/crl", this::serveCRL);

        caKeys = newKeys();
        caCert = issue(new X500Name("CN=" + caName + " Stand-in CA,O=Stand-in,C=DE"), caKeys.getPublic(),
            null, new Date(), null, true);
        KeyPair raKeys = newKeys();
        raCert = issue(new X500Name("CN=RA Operator 1,O=Example,C=DE"), raKeys.getPublic(), null, new Date(), null, false);
        record(raCert, 1, null, "RA Operator");
        KeyPair serverKeys = newKeys();
        serverCert = issue(new X500Name("CN=localhost,O=Stand-in,C=DE"), serverKeys.getPublic(),
            new String[]{"DNS:localhost", "IP:127.0.0.1"}, new Date(), null, false);
        record(serverCert, 0, null, "Web Server");

        char[] pass = password.toCharArray();
        KeyStore ra = KeyStore.getInstance("PKCS12");
        ra.load(null, pass);
        ra.setKeyEntry("ra", raKeys.getPrivate(), pass, new Certificate[]{raCert, caCert});
        save(ra, raStore);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, pass);
        trust.setCertificateEntry("ca", caCert);
        save(trust, trustStore);

        Domain start = new Domain();
        start.raId = 1;
        start.name = domain;
        start.type = "server";
        start.approved = true;
        start.approvedDate = new Date();
        domains.add(start);

        KeyStore server = KeyStore.getInstance("PKCS12");
        server.load(null, pass);
        server.setKeyEntry("server", serverKeys.getPrivate(), pass, new Certificate[]{serverCert, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(server, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/", this::serveSOAP);
        services.put("pub/soap/QUAVARO/Public", new PublicService(this));
        services.put("ra/soap/QUAVARO/Registration", new RegistrationService(this));
        services.put("ra/soap/QUAVARO/Domains", new DomainsService(this));
        crlServer.start();
        https.start();
    }

    /**
     * Starts the stand-in from the command line and prints its port and files.
     */
    public static void main(String[] args) throws Exception {
        StandInCA ca = new StandInCA(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
            args.length > 1 ? args[1] : "TestCA", new File(args.length > 2 ? args[2] : "target/standin"),
            args.length > 3 ? args[3] : "changeit", args.length > 4 ? args[4] : "example.org");
        System.out.println("Stand-in CA " + ca.caName + " on https://localhost:" + ca.getPort());
        System.out.println("CRL: " + ca.crlURL());
        System.out.println("RA PKCS#12 file: " + ca.raStore.getAbsolutePath());
        System.out.println("Trust store: " + ca.trustStore.getAbsolutePath());
    }

    /**
     * @return the HTTPS port
     */
    public int getPort() {
        return https.getAddress().getPort();
    }

    /**
     * Stops both listeners.
     */
    public void stop() {
        https.stop(0);
        crlServer.stop(0);
    }

    public String crlURL() {
        return "http://localhost:" + crlServer.getAddress().getPort() + "/" + caName + "/crl";
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private void save(KeyStore store, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
    }

    /**
     * Issues a certificate signed by the CA (self-signed for the CA itself), with the CRL
     * distribution point of this stand-in.
     *
     * @param altNames "type:value" alternative names, or null
     * @param notAfter end of validity, or null for a year after notBefore
     */
    public synchronized X509Certificate issue(X500Name subject, PublicKey key, String[] altNames, Date notBefore,
        Date notAfter, boolean ca) throws Exception {
        BigInteger serial = nextCertSerial;
        nextCertSerial = nextCertSerial.add(BigInteger.ONE);
        X500Name issuer = ca ? subject : subject(caCert);
        Date end = notAfter != null ? notAfter : new Date(notBefore.getTime() + 365L * 24 * 3600 * 1000);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, end, subject, key);
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, crlURL());
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null)}));
        }
        if (altNames != null && altNames.length > 0) {
            GeneralName[] names = new GeneralName[altNames.length];
            for (int i = 0; i < altNames.length; i++) {
                names[i] = generalName(altNames[i]);
            }
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /**
     * @return the GeneralName of a "type:value" alternative name of type email, DNS, IP or URI
     * @throws IllegalArgumentException for another form
     */
    public static GeneralName generalName(String altName) {
        String[] parts = altName.split(":", 2);
        if (parts.length == 2 && !parts[1].isEmpty()) {
            switch (parts[0]) {
                case "email":
                    return new GeneralName(GeneralName.rfc822Name, parts[1]);
                case "DNS":
                    return new GeneralName(GeneralName.dNSName, parts[1]);
                case "IP":
                    return new GeneralName(GeneralName.iPAddress, parts[1]);
                case "URI":
                    return new GeneralName(GeneralName.uniformResourceIdentifier, parts[1]);
                default:
            }
        }
        throw new IllegalArgumentException("Bad alternative name: " + altName);
    }

    /**
     * Checks a request's role and alternative names.
     *
     * @return the alternative names, empty for null
     * @throws IllegalArgumentException for an unknown role or a bad alternative name
     */
    public static String[] checkRoleAndAltNames(String role, String[] altNames) {
        if (!Arrays.asList(ROLES).contains(role)) {
            throw new IllegalArgumentException("Unknown role " + role);
        }
        String[] names = altNames == null ? new String[0] : altNames;
        for (String altName : names) {
            generalName(altName);
        }
        return names;
    }

    /**
     * @return a certificate's subject, in the order it is encoded
     */
    public static X500Name subject(X509Certificate cert) {
        return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
    }

    /**
     * Keeps an issued certificate as VALID.
     */
    public Issued record(X509Certificate cert, int raId, Request request, String role) {
        Issued entry = new Issued();
        entry.cert = cert;
        entry.raId = raId;
        entry.request = request;
        entry.role = role;
        issued.put(cert.getSerialNumber(), entry);
        return entry;
    }

    /**
     * Revokes a certificate: it becomes REVOKED and enters the CRL.
     */
    public synchronized void revoke(BigInteger serial) {
        Issued entry = issued.get(serial);
        if (entry == null || !"VALID".equals(entry.status)) {
            throw new IllegalArgumentException("No valid certificate with serial " + serial);
        }
        entry.status = "REVOKED";
        entry.revoked = new Date();
    }

    /**
     * Stores a NEW revocation request for an issued certificate.
     *
     * @return its serial
     */
    public Integer newRevocation(Issued entry, String reason) {
        Revocation revocation = new Revocation();
        revocation.serial = nextSerial();
        revocation.raId = entry.raId;
        revocation.certSerial = entry.cert.getSerialNumber();
        revocation.reason = reason;
        revocations.add(revocation);
        return revocation.serial;
    }

    /**
     * @return the next serial for a request or a revocation
     */
    public synchronized int nextSerial() {
        return nextSerial++;
    }

    /**
     * @return the request of that serial
     * @throws IllegalArgumentException if there is none
     */
    public Request request(int serial) {
        for (Request request : requests) {
            if (request.serial == serial) {
                return request;
            }
        }
        throw new IllegalArgumentException("No request with serial " + serial);
    }

    /**
     * @return the certificate issued for a request, or null while none is
     */
    public Issued certificateOf(Request request) {
        for (Issued entry : issued.values()) {
            if (entry.request == request) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A date as the services send request and revocation dates: the pattern of
     * QUAVAROTypesReqRevInfo.parseFormat, English, UTC; null stays null.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(QUAVAROTypesReqRevInfo.parseFormat.toPattern(), Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Fills the status and dates shared by request and revocation infos.
     */
    public static void fillDates(QUAVAROTypesReqRevInfo info, Dated item) {
        info.setSerial(item.serial);
        info.setStatus(item.status);
        info.setDateSubmitted(formatDate(item.submitted));
        info.setDateApproved(formatDate(item.approved));
        info.setDateDeleted(formatDate(item.deleted));
    }

    /**
     * Fills a request info (or its extended subclass) from a request.
     */
    public <T extends QUAVAROTypesRequestInfo> T requestInfo(Request request, T info, QUAVAROTypesRequestParameters parameters)
        throws Exception {
        fillDates(info, request);
        parameters.setRaID(request.raId);
        parameters.setSubject(request.subject);
        parameters.setSubjectAltNames(request.altNames);
        parameters.setRole(request.role);
        parameters.setNotBefore(request.notBefore);
        parameters.setNotAfter(request.notAfter);
        parameters.setAdditionalName(request.addName);
        parameters.setAdditionalEMail(request.addEMail);
        parameters.setAdditionalUnit(request.addOrgUnit);
        info.setParameters(parameters);
        PublicKey key = publicKey(request);
        info.setPublicKey(pem(key));
        info.setPublicKeyAlgorithm(key.getAlgorithm());
        info.setPublicKeyDigest(Cryptography.sha1(key.getEncoded(), ":", true));
        info.setPublicKeyLength(((RSAPublicKey) key).getModulus().bitLength());
        info.setPublish(request.publish);
        info.setSignatureAlgorithm(new DefaultAlgorithmNameFinder().getAlgorithmName(request.pkcs10.getSignatureAlgorithm()));
        List<BigInteger> sameDN = new ArrayList<>();
        for (Issued entry : issued.values()) {
            if ("VALID".equals(entry.status) && subject(entry.cert).equals(new X500Name(request.subject))) {
                sameDN.add(entry.cert.getSerialNumber());
            }
        }
        info.setSameDNSerials(sameDN.toArray(new BigInteger[0]));
        return info;
    }

    /**
     * @return the request's public key
     */
    public static PublicKey publicKey(Request request) throws Exception {
        return new JcaPKCS10CertificationRequest(request.pkcs10).getPublicKey();
    }

    /**
     * @return an object (key, certificate, CRL) in PEM
     */
    public static String pem(Object object) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    /**
     * Reads a PKCS#10 request and checks its signature.
     *
     * @throws IllegalArgumentException if it does not parse or its signature does not verify
     */
    public static PKCS10CertificationRequest parsePKCS10(String text) throws Exception {
        Object parsed = text == null ? null : new PEMParser(new StringReader(text)).readObject();
        if (!(parsed instanceof PKCS10CertificationRequest)) {
            throw new IllegalArgumentException("PKCS10 is no certificate request");
        }
        PKCS10CertificationRequest request = (PKCS10CertificationRequest) parsed;
        if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("PKCS10 signature does not verify");
        }
        return request;
    }

    /**
     * The request's data as lines of text, as text/plain bytes or as a one-page PDF.
     *
     * @throws IllegalArgumentException for another format
     */
    public byte[] printout(Request request, String format) throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add("Certificate request " + request.serial + " to " + caName + ", RA " + request.raId);
        lines.add("Submitted: " + formatDate(request.submitted));
        lines.add("Subject: " + request.subject);
        lines.add("Alternative names: " + String.join(", ", request.altNames));
        lines.add("Role: " + request.role);
        lines.add("Name: " + request.addName + ", e-mail: " + request.addEMail + ", unit: " + request.addOrgUnit);
        lines.add("Key digest (SHA-1): " + Cryptography.sha1(publicKey(request).getEncoded(), ":", true));
        if ("text/plain".equals(format)) {
            return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        }
        if (!"application/pdf".equals(format)) {
            throw new IllegalArgumentException("Unknown printout format " + format);
        }
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                content.setLeading(14);
                content.newLineAtOffset(50, 740);
                for (String line : lines) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * The CA information as the Public and Registration services answer it.
     */
    public QUAVAROTypesCAInfo caInfo(int loginRA) throws IOException {
        QUAVAROTypesCAInfo info = new QUAVAROTypesCAInfo();
        info.setRALoginID(loginRA);
        List<QUAVAROTypesRAInfo> ras = new ArrayList<>();
        for (Map.Entry<Integer, String> ra : new TreeMap<>(RAS).entrySet()) {
            QUAVAROTypesRAInfo raInfo = new QUAVAROTypesRAInfo();
            raInfo.setID(ra.getKey());
            raInfo.setName(ra.getValue());
            raInfo.setDNPrefixes(new String[]{"O=Example,C=DE"});
            ras.add(raInfo);
        }
        info.setRAInfos(ras.toArray(new QUAVAROTypesRAInfo[0]));
        info.setCAChain(new String[]{pem(caCert)});
        info.setRoles(ROLES);
        return info;
    }

    /**
     * Writes a mail the CA would send into the outbox file.
     */
    public synchronized void mail(String to, String subject, String text) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(outbox, StandardCharsets.UTF_8, true))) {
            out.println("To: " + to);
            out.println("Subject: " + subject);
            out.println();
            out.println(text);
            out.println(".");
        }
    }

    private void serveCRL(HttpExchange exchange) throws IOException {
        try {
            X509v2CRLBuilder builder = new X509v2CRLBuilder(subject(caCert), new Date());
            builder.setNextUpdate(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
            synchronized (this) {
                for (Issued entry : issued.values()) {
                    if (entry.revoked != null) {
                        builder.addCRLEntry(entry.cert.getSerialNumber(), entry.revoked, CRLReason.unspecified);
                    }
                }
            }
            byte[] crl = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
            exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
            reply(exchange, HttpURLConnection.HTTP_OK, crl);
        } catch (Exception ex) {
            reply(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, ex.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveSOAP(HttpExchange exchange) throws IOException {
        String prefix = "/" + caName + "/cgi-bin/";
        String path = exchange.getRequestURI().getPath();
        Object service = path.startsWith(prefix) ? services.get(path.substring(prefix.length())) : null;
        if (service == null) {
            reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer;
        int code = HttpURLConnection.HTTP_OK;
        try {
            int ra = service instanceof PublicService ? 0 : loginRA(exchange);
            Element operation = SOAPClient.elements(SOAPClient.elements(
                SOAPClient.parse(exchange.getRequestBody().readAllBytes()).getDocumentElement()).get(0)).get(0);
            Map<String, Object> params = new HashMap<>();
            for (Element param : SOAPClient.elements(operation)) {
                params.put(param.getLocalName(), SOAPClient.readValue(param, null, "de.quavaro.soap"));
            }
            String name = operation.getLocalName();
            Method method;
            try {
                method = service.getClass().getMethod(name, Call.class);
            } catch (NoSuchMethodException ex) {
                throw new IllegalArgumentException("Unknown operation " + name);
            }
            Object result;
            synchronized (this) {
                result = method.invoke(service, new Call(ra, params));
            }
            StringBuilder body = new StringBuilder("<ns:" + name + "Response>");
            SOAPClient.writeValue(body, "return", result);
            answer = SOAPClient.envelope(body.append("</ns:").append(name).append("Response>").toString());
        } catch (Exception ex) {
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            answer = SOAPClient.envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></SOAP-ENV:Fault>");
            code = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        reply(exchange, code, answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the RA whose certificate, issued by this CA and VALID, the client logged in with
     */
    private int loginRA(HttpExchange exchange) {
        try {
            X509Certificate client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            Issued entry = issued.get(client.getSerialNumber());
            if (entry != null && entry.cert.equals(client) && "VALID".equals(entry.status) && entry.raId > 0) {
                return entry.raId;
            }
        } catch (IOException ex) {
            // no client certificate
        }
        throw new IllegalArgumentException("A valid RA client certificate of this CA is required");
    }
}
