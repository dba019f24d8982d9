package de.quavaro.slight;

import de.quavaro.soap.QUAVAROTypesSerializable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP 1.1 RPC/encoded client. Each call posts an envelope whose body holds the operation
 * element with one typed child per parameter, and decodes the return element of the answer by its
 * xsi:type or by the declared type of the field it fills. A SOAP Fault is thrown as an Exception
 * carrying its faultstring.
 */
public class SOAPClient {

    public static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Namespace of the operations and of the QUAVAROTypes structs, written with the prefix "ns".
     */
    public static final String NS = "urn:QUAVARO";

    private URL endpoint;
    private final String packageName;
    private SSLSocketFactory socketFactory;

    /**
     * @param endpoint URL the envelopes are posted to
     * @param packageName package holding the classes for the QUAVAROTypes structs of the answers
     */
    public SOAPClient(String endpoint, String packageName) throws MalformedURLException {
        this.endpoint = new URL(endpoint);
        this.packageName = packageName;
    }

    /**
     * @param endpoint URL the envelopes are posted to from now on
     */
    public void setEndpoint(URL endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * @param socketFactory factory for the TLS connections, holding the client's key material
     */
    public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * Calls an operation of the service.
     *
     * @param operation name of the operation
     * @param paramNames names of the parameters, paired by index with paramValues
     * @param paramValues values of the parameters
     * @return the decoded return value, or null if the answer has none
     * @throws Exception the SOAP Fault's faultstring, or any transport or decoding error
     */
    public Object doRequest(String operation, String[] paramNames, Object[] paramValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // The "ns" prefix is declared by envelope(), which wraps this body.
        body.append("<ns:").append(operation).append('>');
        // paramValues must be at least as long as paramNames; any extra values are ignored.
        for (int i = 0; i < paramNames.length; i++) {
            writeValue(body, paramNames[i], paramValues[i]);
        }
        body.append("</ns:").append(operation).append('>');
        byte[] request = envelope(body.toString()).getBytes(StandardCharsets.UTF_8);

        // Every call opens its own connection.
        HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
        // The factory is applied only to HTTPS endpoints, and only once it is set. Otherwise the
        // default TLS setup is used.
        if (conn instanceof HttpsURLConnection && socketFactory != null) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The header value is quoted, for example "urn:QUAVARO#newRequest".
        conn.setRequestProperty("SOAPAction", "\"" + NS + "#" + operation + "\"");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request);
        }
        // a SOAP Fault comes with HTTP 500; any other error status carries no SOAP answer
        int code = conn.getResponseCode();
        InputStream in = code == HttpURLConnection.HTTP_INTERNAL_ERROR ? conn.getErrorStream() : conn.getInputStream();
        // getErrorStream() returns null when the server sent no body.
        if (in == null) {
            throw new IOException("HTTP " + code + " from " + endpoint);
        }
        Document answer;
        try (InputStream input = in) {
            answer = parse(input.readAllBytes());
        } catch (Exception ex) {
            throw new IOException("HTTP " + code + " from " + endpoint + ": no SOAP answer", ex);
        }
        // The first child of the envelope is taken as the Body, so a SOAP Header is not expected.
        // An empty Body throws IndexOutOfBoundsException.
        Element response = elements(elements(answer.getDocumentElement()).get(0)).get(0);
        if ("Fault".equals(response.getLocalName())) {
            // The first faultstring wins. A Fault without one gives the generic message below.
            for (Element part : elements(response)) {
                if ("faultstring".equals(part.getLocalName())) {
                    throw new Exception(part.getTextContent());
                }
            }
            throw new Exception("SOAP Fault");
        }
        List<Element> result = elements(response);
        // Only the first part of the answer is decoded, by its xsi:type. Any further return parts
        // are ignored.
        return result.isEmpty() ? null : readValue(result.get(0), null, packageName);
    }

    /**
     * Wraps a body's content in a SOAP 1.1 envelope that declares the prefixes used here.
     */
    public static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV + "\" xmlns:SOAP-ENC=\"" + SOAP_ENC
            + "\" xmlns:xsd=\"" + XSD + "\" xmlns:xsi=\"" + XSI + "\" xmlns:ns=\"" + NS
            + "\" SOAP-ENV:encodingStyle=\"" + SOAP_ENC + "\"><SOAP-ENV:Body>" + body
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * Parses an XML document with namespaces.
     */
    public static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName() and getAttributeNS() would return null or
        // miss, and no answer could be decoded.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /**
     * The child elements of an element, in document order.
     */
    public static List<Element> elements(Element parent) {
        List<Element> result = new ArrayList<>();
        // Skips text and comments, including the whitespace between elements.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * Writes a value as an element of the given name with its xsi:type: a simple value, a
     * SOAP-ENC array, or a struct of the object's non-static, non-transient fields.
     */
    public static void writeValue(StringBuilder out, String name, Object value) throws IllegalAccessException {
        out.append('<').append(name);
        if (value == null) {
            // readValue turns xsi:nil back into null.
            out.append(" xsi:nil=\"true\"/>");
            return;
        }
        Class<?> type = value.getClass();
        out.append(" xsi:type=\"");
        // byte[] is excluded here because it goes as a single base64Binary value, not as an array
        // of items.
        if (type.isArray() && type != byte[].class) {
            int length = Array.getLength(value);
            // The arrayType names the component type and length, for example a String[2] gives
            // "xsd:string[2]".
            out.append("SOAP-ENC:Array\" SOAP-ENC:arrayType=\"").append(typeName(type.getComponentType()))
                .append('[').append(length).append("]\">");
            for (int i = 0; i < length; i++) {
                writeValue(out, "item", Array.get(value, i));
            }
        } else if (simpleType(type) != null) {
            out.append(simpleType(type)).append("\">");
            if (value instanceof byte[]) {
                out.append(Base64.getEncoder().encodeToString((byte[]) value));
            } else if (value instanceof Date) {
                // Written as a UTC instant with a trailing "Z"; simpleValue parses this form back.
                out.append(DateTimeFormatter.ISO_INSTANT.format(((Date) value).toInstant()));
            } else {
                out.append(escape(value.toString()));
            }
        } else {
            // A struct's xsi:type is "ns:" plus the simple class name, so reading it back requires
            // a class of that name in packageName.
            out.append(typeName(type)).append("\">");
            Set<String> written = new HashSet<>();
            // Subclass fields come first, so the set below keeps the subclass's field when a name
            // repeats.
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // a field shadowed by the subclass's field of the same name is not written
                    if (serialized(field) && written.add(field.getName())) {
                        field.setAccessible(true);
                        writeValue(out, field.getName(), field.get(value));
                    }
                }
            }
        }
        out.append("</").append(name).append('>');
    }

    /**
     * Reads an element written as writeValue writes it.
     *
     * @param e the element
     * @param type the declared type it fills, or null to go by its xsi:type
     * @param packageName package of the classes of the QUAVAROTypes structs
     * @return the value, null for xsi:nil
     */
    public static Object readValue(Element e, Class<?> type, String packageName) throws Exception {
        // xsi:nil is checked before anything else, so a nil element never needs a type.
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        String xsiType = e.getAttributeNS(XSI, "type");
        // An element without xsi:type gives "", which classOf maps to String.
        if (type == null || type == Object.class) {
            type = "SOAP-ENC:Array".equals(xsiType) ? null : classOf(xsiType, packageName);
        }
        if (type == null || (type.isArray() && type != byte[].class)) {
            Class<?> component = type != null ? type.getComponentType()
                : classOf(e.getAttributeNS(SOAP_ENC, "arrayType").replaceFirst("\\[\\d*\\]$", ""), packageName);
            List<Element> items = elements(e);
            // The length comes from the number of item elements, not from the count in arrayType.
            Object array = Array.newInstance(component, items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, readValue(items.get(i), component, packageName));
            }
            return array;
        }
        if (simpleType(type) != null) {
            return simpleValue(e.getTextContent(), type);
        }
        // Structs need a no-argument constructor, which may be private.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object result = constructor.newInstance();
        for (Element member : elements(e)) {
            // Members with no matching field are skipped.
            Field field = field(type, member.getLocalName());
            if (field != null) {
                Object value = readValue(member, field.getType(), packageName);
                // A nil member on a primitive field is skipped, so the field keeps 0 or false;
                // Field.set(null) would throw there.
                if (value != null || !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(result, value);
                }
            }
        }
        // init() runs only after every member has been set.
        if (result instanceof QUAVAROTypesSerializable) {
            ((QUAVAROTypesSerializable) result).init();
        }
        return result;
    }

    /**
     * The field of that name, looked up from the class itself up to its superclasses.
     */
    private static Field field(Class<?> type, String name) {
        // The null check covers types that have no superclass.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // The nearest declaration wins, matching how writeValue treats shadowed fields.
                if (serialized(field) && field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static boolean serialized(Field field) {
        int modifiers = field.getModifiers();
        // Excludes compiler-generated fields such as an inner class's reference to its outer
        // instance.
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
    }

    /**
     * The xsd type of a simple Java type, null for arrays and structs.
     */
    private static String simpleType(Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return "xsd:int";
        } else if (type == Long.class || type == long.class) {
            return "xsd:long";
        } else if (type == Boolean.class || type == boolean.class) {
            return "xsd:boolean";
        } else if (type == String.class) {
            return "xsd:string";
        } else if (type == BigInteger.class) {
            return "xsd:integer";
        } else if (type == byte[].class) {
            return "xsd:base64Binary";
        } else if (Date.class.isAssignableFrom(type)) {
            return "xsd:dateTime";
        }
        return null;
    }

    private static String typeName(Class<?> type) {
        String simple = simpleType(type);
        // The package is dropped, so two struct classes with the same simple name are
        // indistinguishable on the wire.
        return simple != null ? simple : "ns:" + type.getSimpleName();
    }

    /**
     * The Java type of an xsi:type or arrayType name; a struct name is a class of packageName.
     */
    private static Class<?> classOf(String xsiType, String packageName) throws ClassNotFoundException {
        // Any prefix is stripped, for example "xsd:int" gives "int". A name without a colon is
        // used whole.
        String local = xsiType.substring(xsiType.indexOf(':') + 1);
        for (Class<?> type : new Class<?>[]{Integer.class, Long.class, Boolean.class, String.class,
            BigInteger.class, byte[].class, Date.class}) {
            // Wrapper classes are returned, so an int read by xsi:type arrives as an Integer.
            if (simpleType(type).equals("xsd:" + local)) {
                return type;
            }
        }
        // An unknown struct name throws ClassNotFoundException.
        return local.isEmpty() ? String.class : Class.forName(packageName + "." + local);
    }

    private static Object simpleValue(String text, Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text.trim());
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(text.trim());
        } else if (type == Boolean.class || type == boolean.class) {
            // Accepts "true" and "1"; every other text, including "false" and "0", gives false.
            return "true".equals(text.trim()) || "1".equals(text.trim());
        } else if (type == BigInteger.class) {
            return new BigInteger(text.trim());
        } else if (type == byte[].class) {
            // The MIME decoder tolerates line breaks inside the base64 text.
            return Base64.getMimeDecoder().decode(text.trim());
        } else if (type == Date.class) {
            // Requires an offset such as "Z" or "+01:00"; text without one throws
            // DateTimeParseException.
            return Date.from(OffsetDateTime.parse(text.trim()).toInstant());
        }
        // Strings are returned untrimmed.
        return text;
    }

    private static String escape(String text) {
        // "&" is replaced first so the entities added afterwards aren't escaped again. CR goes as
        // a character reference because a parser turns a literal CR into LF.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("\r", "&#13;");
    }
}
