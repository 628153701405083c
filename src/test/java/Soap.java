/*
 * Wraps caller-supplied XML parameter elements in a SOAP envelope, posts it, reads the body even
 * when the HTTP status is an error, and returns the base64-decoded text of the first return
 * element.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Posts an executeGridR SOAP 1.1 request to a service on port 6060 and decodes its base64 reply. */
class Soap {

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String executeGridR(String service, String parameters) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:6060/axis2/services/" + service).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        c.setRequestProperty("SOAPAction", "\"urn:executeGridR\"");
        // parameters is inserted unescaped, so callers must pass well-formed XML elements.
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ns=\"http://ws.apache.org/axis2\"><soapenv:Body><ns:executeGridR>" + parameters
                + "</ns:executeGridR></soapenv:Body></soapenv:Envelope>";
        try (OutputStream out = c.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        String reply;
        // Codes of 400 and above are read from getErrorStream, because getInputStream throws on
        // them, so the body of a fault still reaches the matching below.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // [^<]* cannot cross a tag, which works because base64 text never contains '<'; a reply
        // without this element raises an IOException carrying the whole reply.
        Matcher m = Pattern.compile("<return>([^<]*)</return>").matcher(reply);
        if (!m.find()) throw new IOException("no return in reply: " + reply);
        return new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
    }
}
