/*
 * Flattens a plan into a display model. The plan's scalar fields are copied, a single payment
 * chosen by the caller is attached, and the plan's info list is reduced to the entry for the
 * language stored in shared preferences. The plan's payment list and linked video are not carried
 * over.
 */
package com.zalvomex.domain.content;

import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.List;

public class OTTPackagesPlanModel {

    public String ottPlanId;
    public String name;
    public Boolean billByPlan;
    public long createdTimestamp;
    public long modifiedTimestamp;
    public Boolean createdFromBilling;
    public Boolean isSingleVodPlan;
    public String planType;
    public Boolean isForSale;

    public OTTPackagesPlanPayment ottPlanPayment;
    public OTTPackagesPlanInfo ottPlanInfo;

    /**
     * Stores planPayment as given, without checking it against ottPackagesPlan.ottPlanPayments. A
     * null ottPackagesPlan throws NullPointerException on the first field read.
     */
    public OTTPackagesPlanModel(OTTPackagesPlan ottPackagesPlan, OTTPackagesPlanPayment planPayment) {
        this.ottPlanId = ottPackagesPlan.ottPlanId;
        this.name = ottPackagesPlan.name;
        this.billByPlan = ottPackagesPlan.billByPlan;
        this.createdTimestamp = ottPackagesPlan.createdTimestamp;
        this.modifiedTimestamp = ottPackagesPlan.modifiedTimestamp;
        this.createdFromBilling = ottPackagesPlan.createdFromBilling;
        this.isSingleVodPlan = ottPackagesPlan.isSingleVodPlan;
        this.planType = ottPackagesPlan.planType;
        this.isForSale = ottPackagesPlan.isForSale;
        this.ottPlanPayment = planPayment;
        this.ottPlanInfo = getInfo(ottPackagesPlan.ottPlanInfos);

    }

    // Picks the info matching the selected language, falling back to the first one
    private OTTPackagesPlanInfo getInfo(List<OTTPackagesPlanInfo> ottPlanInfos) {
        if (ottPlanInfos != null && ottPlanInfos.size() > 0) {
            String lang = SharedPreferencesHelper.getSelectedLanguage();
            for (OTTPackagesPlanInfo packagesPlanInfo: ottPlanInfos) {
                // Only the entry's code is upper-cased, so with "EN" selected an entry "en"
                // matches but with "en" selected it does not. The first match in list order is
                // returned.
                if (packagesPlanInfo.languageCode.toUpperCase().equals(lang)) {
                    return packagesPlanInfo;
                }
            }
            return ottPlanInfos.get(0);
        }
        return null;
    }
}
