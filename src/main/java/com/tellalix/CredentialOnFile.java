package com.tellalix;

/**
 * Credential-on-file data a request may carry. No caller reads a field yet.
 */
public class CredentialOnFile {
}
