package com.tellalix;

/**
 * Level 2 purchase data a request may carry. No caller reads a field yet.
 */
public class PurchaseLevel2Data {
}
