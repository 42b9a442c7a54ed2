package com.tellalix.chipdnamobile;

/**
 * How a customer pays: the merchant accounts are chosen by it.
 */
enum PaymentMethod {
    Card,
    Cash,
    Cheque
}
