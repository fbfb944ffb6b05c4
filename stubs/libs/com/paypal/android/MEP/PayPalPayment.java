// Stand-in for PayPal MEP's PayPalPayment (not served); the stand-in checkout reads none of it.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
    public void setCurrencyType(String currency) { }
    public void setRecipient(String recipient) { }
    public void setSubtotal(BigDecimal subtotal) { }
    public void setPaymentType(int type) { }
    public void setInvoiceData(PayPalInvoiceData data) { }
    public void setMerchantName(String name) { }
    public void setCustomID(String id) { }
    public void setIpnUrl(String url) { }
    public void setMemo(String memo) { }
}
