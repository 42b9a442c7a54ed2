package com.tellalix;

/**
 * XmlEncryptor could not encrypt the request's elements.
 */
class CardEaseXmlEncryptionException extends Exception {
    CardEaseXmlEncryptionException(String message) {
        super(message);
    }

    CardEaseXmlEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
