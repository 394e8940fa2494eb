package com.zaltetia.tiantiancardcounter;

/** Pure transition rules for a Google Play subscription replacement. */
final class PlayPlanChange {
    /** Replacement is valid only for a different supported plan while not busy and membership is active. */
    static boolean allowed(String currentPlan, String selectedPlan,
                            boolean membershipActive, boolean busy) {
        // A null or unsupported plan is rejected by valid before equals is reached, so the
        // comparison never sees null.
        return !busy && membershipActive && valid(currentPlan) && valid(selectedPlan)
                && !currentPlan.equals(selectedPlan);
    }

    static String confirmation(String selectedPlan, String nextBillingDate) {
        // Any plan other than "monthly" is described as yearly. The date is inserted exactly as
        // given.
        return "切换为" + ("monthly".equals(selectedPlan) ? "连续包月" : "连续包年")
                + "（" + nextBillingDate + "）。当前会员不中断，下一扣费日按新套餐收费，"
                + "具体日期及金额以 Google Play 确认页为准。";
    }

    private static boolean valid(String plan) {
        return "monthly".equals(plan) || "yearly".equals(plan);
    }
}
