/*
 * One localized plan name with its language code, which OTTPackagesPlanModel.getInfo matches
 * against the selected language; ottPlan refers back to a plan.
 */
package com.zalvomex.domain.content;

public class OTTPackagesPlanInfo {

    public Long ottPlanInfoId;
    public String name;
    public String languageCode;
    public OTTPackagesPlan ottPlan;

    public OTTPackagesPlanInfo(Long ottPlanInfoId, String name, String languageCode, OTTPackagesPlan ottPlan) {
        this.ottPlanInfoId = ottPlanInfoId;
        this.name = name;
        this.languageCode = languageCode;
        this.ottPlan = ottPlan;
    }
}
