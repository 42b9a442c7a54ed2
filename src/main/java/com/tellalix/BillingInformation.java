package com.tellalix;

/**
 * The cardholder's billing details a request may carry. No caller reads a field yet.
 */
public class BillingInformation {
}
