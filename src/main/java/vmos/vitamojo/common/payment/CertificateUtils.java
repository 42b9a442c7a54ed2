/*
 * Parses one X.509 certificate from the given stream. Any failure is printed and returns null
 * instead of throwing, so callers must check the result for null.
 */
package vmos.vitamojo.common.payment;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Utility methods to interact with certificates.
 */
public class CertificateUtils {
    public static X509Certificate loadCertificateFromAsset(InputStream inputStream) {
        X509Certificate certificate = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) cf.generateCertificate(inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return certificate;
    }
}
