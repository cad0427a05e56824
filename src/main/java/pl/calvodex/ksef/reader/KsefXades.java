/*
 * Builds a signed KSeF AuthTokenRequest XML document as UTF-8 bytes, putting every element
 * together by string concatenation so the exact bytes that are digested and signed are also the
 * bytes emitted. sign() builds the request body, then the signed properties (signing time,
 * certificate digest, issuer name and serial), then a SignedInfo that references both the whole
 * document and the properties by Id. SignedInfo is signed with the certificate's key and the
 * complete Signature element is placed just before the closing root tag. For ECDSA keys the DER
 * signature is first converted to fixed-width r followed by s.
 */
package pl.calvodex.ksef.reader;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;

final class KsefXades {
    private static final String DS_NS = " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"";
    private static final String XADES_NS = " xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\"";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String DS_MORE = "http://www.w3.org/2001/04/xmldsig-more#";
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
    private static final String AUTH = "http://ksef.mf.gov.pl/auth/token/2.0";
    private static final String PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
    private static final String ROOT_END = "</AuthTokenRequest>";

    static byte[] sign(String challenge, String nip, KsefCertificate certificate, Instant signingTime) throws Exception {
        // Limiting the challenge to 36 letters, digits or hyphens and the NIP to 10 digits lets
        // both go into the XML without escaping.
        if (!challenge.matches("[0-9A-Za-z-]{36}") || !nip.matches("[0-9]{10}"))
            throw new IOException("Invalid KSeF authentication request");

        // Left unclosed on purpose: ROOT_END is appended once for the digest and once after the
        // Signature element.
        String request = "<AuthTokenRequest xmlns=\"" + AUTH + "\"><Challenge>" + challenge +
                "</Challenge><ContextIdentifier><Nip>" + nip + "</Nip></ContextIdentifier>" +
                "<SubjectIdentifierType>certificateSubject</SubjectIdentifierType>";

        X509Certificate x509Certificate = certificate.certificate;
        byte[] encodedCertificate = x509Certificate.getEncoded();
        String signedProperties = properties(x509Certificate, digest(encodedCertificate), signingTime);
        // Declares the ds namespace on SignedInfo itself, so the fragment that is signed stands
        // alone and matches the text later embedded.
        String signedInfo = new StringBuilder("<ds:SignedInfo" + DS_NS + ">")
                .append(method("CanonicalizationMethod", C14N, ""))
                .append(method("SignatureMethod", DS_MORE + (certificate.fieldSize == 0 ? "rsa-sha256" : "ecdsa-sha256"), ""))
                .append(reference("", "", method("Transform", "http://www.w3.org/2000/09/xmldsig#enveloped-signature", ""),
                        digest(bytes(request + ROOT_END))))
                .append(reference("#SignedProperties", " Type=\"" + PROPERTIES_TYPE + "\"", "",
                        digest(bytes(signedProperties))))
                .append("</ds:SignedInfo>")
                .toString();

        byte[] signature = certificate.sign(bytes(signedInfo));
        // XML signatures carry ECDSA values as raw r||s, while certificate.sign is expected to
        // return a DER SEQUENCE, so the bytes are converted here.
        if (certificate.fieldSize != 0) signature = xmlSignature(signature, certificate.fieldSize);

        // The signedInfo and signedProperties strings embedded here are the same instances that
        // were signed and digested, so any change to their text must also be made before
        // digesting.
        return bytes(request +
                "<ds:Signature" + DS_NS + " Id=\"Signature\">" + signedInfo +
                "<ds:SignatureValue>" + base64(signature) + "</ds:SignatureValue>" +
                "<ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + base64(encodedCertificate) +
                "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>" +
                "<ds:Object><xades:QualifyingProperties" + XADES_NS + " Target=\"#Signature\">" +
                signedProperties + "</xades:QualifyingProperties></ds:Object>" +
                "</ds:Signature>" + ROOT_END);
    }

    /**
     * Each ds element nested inside declares its own namespace, so this fragment can be digested
     * in isolation. Instant.toString gives ISO-8601 UTC; the serial number is written in decimal.
     */
    private static String properties(X509Certificate certificate, String certificateDigest, Instant signingTime) {
        return "<xades:SignedProperties" + XADES_NS + " Id=\"SignedProperties\">" +
                "<xades:SignedSignatureProperties><xades:SigningTime>" + signingTime + "</xades:SigningTime>" +
                "<xades:SigningCertificate><xades:Cert><xades:CertDigest>" +
                method("DigestMethod", SHA256, DS_NS) +
                "<ds:DigestValue" + DS_NS + ">" + certificateDigest + "</ds:DigestValue></xades:CertDigest>" +
                "<xades:IssuerSerial><ds:X509IssuerName" + DS_NS + ">" +
                xmlText(certificate.getIssuerX500Principal().getName()) + "</ds:X509IssuerName>" +
                "<ds:X509SerialNumber" + DS_NS + ">" + certificate.getSerialNumber() +
                "</ds:X509SerialNumber></xades:IssuerSerial></xades:Cert></xades:SigningCertificate>" +
                "</xades:SignedSignatureProperties></xades:SignedProperties>";
    }

    /**
     * Exclusive canonicalization is always the last transform; any transforms passed in come
     * before it.
     */
    private static String reference(String uri, String extraAttribute, String transforms, String digest) {
        return "<ds:Reference" + extraAttribute + " URI=\"" + uri + "\"><ds:Transforms>" +
                transforms + method("Transform", C14N, "") + "</ds:Transforms>" +
                method("DigestMethod", SHA256, "") + "<ds:DigestValue>" + digest + "</ds:DigestValue></ds:Reference>";
    }

    private static String method(String name, String algorithm, String extraAttribute) {
        // Written as an explicit start and end pair, which is how canonical XML renders an empty
        // element, so the digested text is already in canonical form.
        return "<ds:" + name + extraAttribute + " Algorithm=\"" + algorithm + "\"></ds:" + name + ">";
    }

    private static String xmlText(String value) {
        // Escapes the characters that canonical text content escapes, so the issuer name matches
        // its canonical form.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#xD;");
    }

    private static String digest(byte[] data) throws Exception {
        return base64(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String base64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * Expects exactly one SEQUENCE of two positive INTEGERs (r, then s) with no trailing data; the
     * output is 2 × fieldSize bytes, for example 64 when fieldSize is 32.
     */
    private static byte[] xmlSignature(byte[] der, int fieldSize) throws IOException {
        KsefDer input = new KsefDer(der);
        KsefDer signature = input.take(KsefDer.SEQUENCE);
        input.end();
        byte[] result = new byte[fieldSize * 2];
        copyComponent(signature.positiveInteger(), result, 0, fieldSize);
        copyComponent(signature.positiveInteger(), result, fieldSize, fieldSize);
        signature.end();
        return result;
    }

    private static void copyComponent(BigInteger value, byte[] target, int start, int fieldSize) throws IOException {
        byte[] bytes = value.toByteArray();
        // Drops the sign byte that toByteArray adds before a set top bit, then right-aligns the
        // value, leaving zeros in front: a 31-byte r with fieldSize 32 lands at index 1.
        int offset = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        int length = bytes.length - offset;
        if (value.signum() <= 0 || length > fieldSize) throw new IOException("Invalid ECDSA signature");
        System.arraycopy(bytes, offset, target, start + fieldSize - length, length);
    }

    private KsefXades() {
    }
}
