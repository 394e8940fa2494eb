package com.zaltetia.tiantiancardcounter;

/** Maps a Play billing result and region code to the client route and user-facing error text. */
final class PlayBillingRegionPolicy {
    enum Route { UNKNOWN, PLAY, WECHAT }

    static Route route(int billingResult, String regionCode) {
        // 0: billing response OK
        if (billingResult != 0
                || regionCode == null || !regionCode.matches("[A-Z]{2}")) {
            return Route.UNKNOWN;
        }
        return "CN".equals(regionCode) ? Route.WECHAT : Route.PLAY;
    }

    static String error(int billingResult) {
        // 3: billing unavailable
        if (billingResult == 3) {
            return "当前 Google Play 账号暂不支持结算，请检查商店账号及所在地区。已购会员仍可使用。";
        }
        // Every code other than 3, including 0, gets the generic connection message.
        return "暂时无法连接 Google Play，请检查商店登录和网络后重试。";
    }
}
