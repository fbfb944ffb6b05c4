// Stand-in for PayPal MEP's PayPalInvoiceData (not served).
package com.paypal.android.MEP;

public class PayPalInvoiceData { }
