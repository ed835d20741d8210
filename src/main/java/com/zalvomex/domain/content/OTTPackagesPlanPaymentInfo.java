/*
 * Localized short and long description for one payment option, keyed by languageCode, with
 * planPayment referring back to that option. The single constructor sets all five fields.
 */
package com.zalvomex.domain.content;

public class OTTPackagesPlanPaymentInfo {

    public Long ottPaymentInfoId;
    public String shortDescription;
    public String description;
    public String languageCode;
    public OTTPackagesPlanPayment planPayment;

    public OTTPackagesPlanPaymentInfo(Long ottPaymentInfoId, String shortDescription, String description, String languageCode, OTTPackagesPlanPayment planPayment) {
        this.ottPaymentInfoId = ottPaymentInfoId;
        this.shortDescription = shortDescription;
        this.description = description;
        this.languageCode = languageCode;
        this.planPayment = planPayment;
    }
}
