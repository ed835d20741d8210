/*
 * Describes one service a user holds: its id, the span between activeFrom and activeTo, billing,
 * login and provisioning flags, a type code, and the OTT plan both as an id and as a loaded
 * object. It is filled once through its single constructor and then read or changed through public
 * fields.
 */
package com.zalvomex.domain.user;

import com.zalvomex.domain.content.OTTPackagesPlan;

/**
 * This class represents a service entity.
 */
public class Service {
    
    public String serviceId;
    public long activeFrom;
    public long activeTo;
    public boolean billingRecord;
    public boolean loggedIn;
    public boolean provision;
    public int typeService;
    public String ottPlanId;
    public OTTPackagesPlan ottPackagesPlan;
    public boolean hasLauncherAccessPackage;

    /**
     * No no-arg constructor exists, so every value must be supplied; ottPlanId and ottPackagesPlan
     * are stored separately and nothing here checks that they match.
     */
    public Service(String serviceId, long activeFrom, long activeTo, boolean billingRecord, boolean loggedIn, boolean provision, int typeService, String ottPlanId, OTTPackagesPlan ottPackagesPlan, boolean hasLauncherAccessPackage) {
        this.serviceId = serviceId;
        this.activeFrom = activeFrom;
        this.activeTo = activeTo;
        this.billingRecord = billingRecord;
        this.loggedIn = loggedIn;
        this.provision = provision;
        this.typeService = typeService;
        this.ottPlanId = ottPlanId;
        this.ottPackagesPlan = ottPackagesPlan;
        this.hasLauncherAccessPackage = hasLauncherAccessPackage;
    }

    @Override
    public String toString() {
        return "Service [serviceId=" + serviceId + ", activeFrom=" + activeFrom + ", activeTo=" + activeTo
                + ", billingRecord=" + billingRecord + ", loggedIn=" + loggedIn + ", provision=" + provision
                + ", typeService=" + typeService + ", ottPlanId=" + ottPlanId + ", ottPackagesPlan=" + ottPackagesPlan
                + ", hasLauncherAccessPackage=" + hasLauncherAccessPackage + "]";
    }
}
