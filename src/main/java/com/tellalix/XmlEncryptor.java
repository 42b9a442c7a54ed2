/*
 * Replaces selected DOM elements with encrypted forms in the XML Encryption EncryptedData layout.
 * For each element, its inner XML is encrypted with AES-256-CBC under a fresh IV, and the AES key
 * is wrapped with the RSA public key of the certificate given at construction. Both results are
 * written as Base64 inside an EncryptedData fragment. That fragment is parsed into its own
 * Document, moved into the element's document and placed inside a childless copy of the element,
 * which then takes the element's place in its parent.
 */
package com.tellalix;

import android.text.TextUtils;
import android.util.Base64;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class XmlEncryptor {
    /**
     * Supplies the RSA public key that wraps every AES key, and the serial number and issuer name
     * written into each fragment's inner KeyInfo.
     */
    private final X509Certificate certificate;

    XmlEncryptor(final X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * One AES key is generated per call and shared by all elements in the list, while each element
     * gets its own IV and its own RSA-wrapped copy of that key. Elements are handled in list order
     * and each is replaced before the next starts, so after a failure the earlier elements stay
     * replaced in the DOM. An empty list generates a key and changes nothing.
     */
    void encryptElements(ArrayList<Element> elements) throws CardEaseXmlEncryptionException {
        try {
            SecretKey aes = generateAESKey();
            for (Element element : elements) {
                // A new RSA cipher is built for each element, so the certificate check runs here
                // and a non-RSA certificate fails on the first element. PKCS#1 v1.5 encryption
                // padding is randomized, so each element's wrapped key differs even though the AES
                // key is the same.
                byte[] encryptedKey = encryptKey(aes, getKeyEncryptionCipher());
                // A fresh IV per element stops identical inner XML in two elements from producing
                // identical ciphertext under the shared key.
                byte[] encryptedElement = encryptElement(element, aes, generateIV());
                String encryptedXml = writeEncryptedXML(encryptedKey, encryptedElement);
                // The writer's string output is parsed back into a Document so it can be moved
                // into the target tree as DOM nodes.
                Document doc = convertEncryptedStringToDoc(encryptedXml);
                replaceXMLWithEncryptedNode(element, doc);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CardEaseXmlEncryptionException("AES not supported", e);
        } catch (IOException e) {
            throw new CardEaseXmlEncryptionException("Failed to build xml", e);
        } catch (GeneralSecurityException e) {
            throw new CardEaseXmlEncryptionException("Failed to encrypt xml", e);
        } catch (TransformerConfigurationException e) {
            throw new CardEaseXmlEncryptionException("Failed to initialise XML transformer", e);
        } catch (TransformerException e) {
            throw new CardEaseXmlEncryptionException("Failed to transform xml", e);
        }
    }

    private SecretKey generateAESKey() throws NoSuchAlgorithmException {
        KeyGenerator aesKeyGenerator = KeyGenerator.getInstance("AES");
        // 256 bits matches the aes256-cbc algorithm URI written in writeEncryptedXML, so changing
        // the size means changing that URI too.
        aesKeyGenerator.init(256);
        return aesKeyGenerator.generateKey();
    }

    private IvParameterSpec generateIV() {
        // 16 bytes is the AES block size, which CBC requires as the IV length.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);

        return new IvParameterSpec(iv);
    }

    private Cipher getKeyEncryptionCipher() throws NoSuchAlgorithmException, NoSuchPaddingException,
            CardEaseXmlEncryptionException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Any public key whose algorithm is not RSA, for example an EC key, is rejected with
        // "Unsupported certificate format" before init is reached.
        if(!"RSA".equalsIgnoreCase(certificate.getPublicKey().getAlgorithm())) {
            throw new CardEaseXmlEncryptionException("Unsupported certificate format");
        }
        cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        return  cipher;
    }


    private byte[] encryptKey(SecretKey aesSecretKey,
                              final Cipher keyEncryptionCipher)
            throws BadPaddingException, IllegalBlockSizeException {

        // Encrypts the raw 32-byte encoding of the AES key. The output length equals the RSA
        // modulus size, for example 256 bytes for a 2048-bit key.
        return keyEncryptionCipher.doFinal(aesSecretKey.getEncoded());
    }

    private Cipher getElementEncryptionCipher(
            final SecretKey key,
            final IvParameterSpec IV) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
        // ISO10126 padding always adds 1 to 16 bytes, so the ciphertext is a multiple of 16 and
        // longer than the input. Twenty bytes of input become 32, and exactly 16 bytes also become
        // 32.
        Cipher elementEncryptionCipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        elementEncryptionCipher.init(Cipher.ENCRYPT_MODE, key, IV);
        return elementEncryptionCipher;
    }

    private byte[] encryptElement(Element element, SecretKey aesSecretKey, IvParameterSpec IV)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, TransformerException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {

        Cipher elementEncryptionCipher = getElementEncryptionCipher(aesSecretKey, IV);


        String innerXML = getInnerXml(element);
        // Only the children are encrypted, not the element's own tag and attributes, which survive
        // in the placeholder built in replaceXMLWithEncryptedNode. Encoding with UTF-8 here fixes
        // how the plaintext must be decoded on the other side.
        byte[] encryptedElement = elementEncryptionCipher.doFinal(innerXML.getBytes("UTF-8"));
        //copy iv and encrypted data into one byte array
        byte[] result = new byte[ IV.getIV().length + encryptedElement.length ];
        // The IV comes first and the ciphertext follows. With 20 bytes of inner XML the result is
        // 16 + 32 = 48 bytes, and a reader takes the first 16 bytes as the IV.
        System.arraycopy(IV.getIV(), 0, result, 0, IV.getIV().length);
        System.arraycopy(encryptedElement, 0, result, IV.getIV().length, encryptedElement.length);

        return result;
    }

    private String writeEncryptedXML(byte[] encryptedKey, byte[] encryptedData) throws IOException {
        StringWriter sw = new StringWriter();

        XMLWriter writer = new XMLWriter(sw);
        // The start and end calls below pair up to build this tree: EncryptedData holds
        // EncryptionMethod, then KeyInfo containing EncryptedKey, then the data's CipherData.
        // EncryptedKey in turn holds its own EncryptionMethod, a KeyInfo with X509Data and
        // X509IssuerSerial, and the key's CipherData.
        writer.writeStartElement("EncryptedData", "http://www.w3.org/2001/04/xmlenc#");
        writer.writeAttributeString("Type", "http://www.w3.org/2001/04/xmlenc#Element");

        writer.writeStartElement("EncryptionMethod");
        writer.writeAttributeString("Algorithm", "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
        writer.writeEndElement();

        writer.writeStartElement("KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
        writer.writeStartElement("EncryptedKey", "http://www.w3.org/2001/04/xmlenc#");

        writer.writeStartElement("EncryptionMethod");
        writer.writeAttributeString("Algorithm", "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
        writer.writeEndElement();

        writer.writeStartElement("KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
        writer.writeStartElement("X509Data");
        writer.writeStartElement("X509IssuerSerial");
        // The serial goes in as uppercase hex from serialNumberToBytes, and the issuer as a name
        // whose parts are separated by comma and space, from formatDistinguishedName.
        writer.writeElementString("X509SerialNumber", serialNumberToBytes(certificate.getSerialNumber()));
        writer.writeElementString("X509IssuerName", formatDistinguishedName(certificate.getIssuerX500Principal().getName()));
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();

        writer.writeStartElement("CipherData");
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside CipherValue.
        writer.writeElementString("CipherValue", Base64.encodeToString(encryptedKey, Base64.NO_WRAP));
        writer.writeEndElement();
        writer.writeEndElement();

        writer.writeEndElement();

        writer.writeStartElement("CipherData");
        writer.writeElementString("CipherValue", Base64.encodeToString(encryptedData, Base64.NO_WRAP));
        writer.writeEndElement();
        writer.writeEndElement();
        writer.close();

        return sw.toString();
    }

    private Document convertEncryptedStringToDoc(String encryptedXml)
            throws CardEaseXmlEncryptionException {
        Document doc;
        // Any failure, including a parser configuration error or malformed writer output, is
        // wrapped with the message below rather than passed on as its own type.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(encryptedXml)));
        }
        catch (Exception e) {
            throw new CardEaseXmlEncryptionException("Failed to build encrypted XML fragment", e);
        }
        return doc;
    }

    private void replaceXMLWithEncryptedNode(Element node, Document cipherData) throws CardEaseXmlEncryptionException {

        // adoptNode moves the EncryptedData root out of the temporary Document into the element's
        // document, because a node owned by another document cannot be appended directly.
        Element cipherDataElement = (Element) node.getOwnerDocument().adoptNode(cipherData.getDocumentElement());
        Node parentNode = node.getParentNode();
        // The shallow clone keeps the element's name and attributes but none of its children, so
        // the encrypted data ends up wrapped in an element with the same name.
        Node placeholder = node.cloneNode(false);
        placeholder.appendChild(cipherDataElement);
        // A detached element has no parent and cannot be replaced. In that case the fragment has
        // already been adopted, but the tree itself is unchanged.
        if (parentNode != null) {
            parentNode.replaceChild(placeholder, node);
        } else {
            throw new CardEaseXmlEncryptionException("XML node replacement error");
        }
    }


    private String getInnerXml(Node node) throws TransformerException {
        NodeList nodeList = node.getChildNodes();
        StreamResult streamResult = new StreamResult(new StringWriter());

        // Every child is written into the same StreamResult, so the fragments are joined in
        // document order. An element with no children yields "", which still encrypts to a single
        // 16-byte padding block.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without this setting each child's output would begin with its own XML declaration,
            // putting declarations into the middle of the inner XML.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(child), streamResult);
        }

        return streamResult.getWriter().toString();
    }

    private String formatDistinguishedName(String distinguishedName) {
        // A null or empty name gives "" rather than throwing. For example, "CN=Test,O=Org,C=GB"
        // becomes "CN=Test, O=Org, C=GB", and an escaped comma as in "CN=A\,B" stays inside its
        // part.
        if(distinguishedName == null || distinguishedName.length() == 0) return "";

        // split on commas that are not escaped by an odd number of backslashes
        return TextUtils.join(", ", distinguishedName.split(
                "(?<!\\\\)(?:\\\\\\\\)*,"));
    }

    private String serialNumberToBytes(final BigInteger serialNumber) {
        // get string without leading 00 bytes
        String serialNumberString = serialNumber.toString(16).toUpperCase(Locale.US);
        // toString(16) never pads, so an odd number of hex digits gets one leading zero to make
        // whole bytes. For example, 255 gives "FF", while 4095 gives "FFF" and then "0FFF".
        if((serialNumberString.length() % 2) != 0) {
            serialNumberString = "0" + serialNumberString;
        }

        return serialNumberString;
    }
}
