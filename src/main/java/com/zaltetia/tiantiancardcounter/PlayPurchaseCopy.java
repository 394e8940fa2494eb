/*
 * Turns a billing route into Chinese purchase text: terms gives a one-line summary and details a
 * longer explanation, each picking WeChat one-time wording, Play auto-renew wording, or a fallback
 * for any other route, including UNKNOWN or null. details always appends one shared paragraph on
 * cross-platform membership, kept one-time time, the daily free quota and +86-only login.
 */
package com.zaltetia.tiantiancardcounter;

/** Purchase copy that explains route-specific renewal and entitlement behavior. */
final class PlayPurchaseCopy {
    static String terms(PlayBillingRegionPolicy.Route route) {
        if (route == PlayBillingRegionPolicy.Route.WECHAT) {
            return "一次性购买，不自动续费；提前续费顺延。";
        }
        if (route == PlayBillingRegionPolicy.Route.PLAY) {
            return "自动续费，可随时取消；取消后可用至本期结束。";
        }
        return "未购买也可使用每日免费额度。";
    }

    static String details(PlayBillingRegionPolicy.Route route) {
        String billing = route == PlayBillingRegionPolicy.Route.WECHAT
                ? "月卡自开通起有效一个月，年卡一年，到期日当天结束（北京时间），不是购买当月月底。"
                + "提前续费时长顺延，不自动扣款。确认页显示预计到期日，点击确认付款时才生成订单。"
                : route == PlayBillingRegionPolicy.Route.PLAY
                ? "按月或按年自动续费，可在 Google Play 随时取消。取消后可使用至已付周期结束；"
                + "价格、税费与有效期以商店为准。"
                : "购买方式确认后会显示套餐，付款前请核对价格及续费规则。";
        return billing
                + "\n\n同一账号会员可跨端使用，无需在 Apple 和 Google 重复订阅。"
                + "已有一次性购买时长保留，在商店订阅结束后接续。\n\n"
                + "未购买也可使用每日免费额度。本版本仅支持中国大陆手机号（+86）登录和购买。";
    }
}
