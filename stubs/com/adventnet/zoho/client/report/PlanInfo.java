// Stand-in for the reports server's client library: the plan of an account, as the reports server reports it.
package com.adventnet.zoho.client.report;

import org.json.JSONObject;

public class PlanInfo {

    private final JSONObject plan;

    PlanInfo(JSONObject plan) {
        this.plan = plan;
    }

    public String getPlan() {
        return plan.optString("plan", null);
    }

    public String getBillingDate() {
        return plan.optString("billingDate", null);
    }

    public boolean getTrailStatus() {
        return plan.optBoolean("trialAvailed");
    }

    public String getTrialEndDate() {
        return plan.optString("trialEndDate", null);
    }

    public long getRowsUsed() {
        return plan.optLong("rowsUsed");
    }

    public long getRowsAllowed() {
        return plan.optLong("rowsAllowed");
    }
}
