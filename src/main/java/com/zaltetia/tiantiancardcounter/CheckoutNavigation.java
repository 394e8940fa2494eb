/*
 * Classifies checkout URLs for a web view: which pages may load, which two script and style assets
 * are required, and which links hand off to a payment app scheme. Each check parses the string
 * with java.net.URI and returns false on any parse error, including a null string.
 */
package com.zaltetia.tiantiancardcounter;

import java.net.URI;

final class CheckoutNavigation {
    static boolean allowedWeb(String raw) {
        try {
            URI uri = new URI(raw);
            // An explicit port, even 443, or any user info rejects the URL. Host matching is exact
            // and case-sensitive.
            if (!"https".equals(uri.getScheme()) || uri.getPort() != -1 || uri.getUserInfo() != null) return false;
            return "wx.tenpay.com".equals(uri.getHost()) || own(raw);
        } catch (Exception ignored) { return false; }
    }
    static boolean own(String raw) {
        try {
            URI uri = new URI(raw);
            // Only this exact page path passes. A query or fragment is not part of getPath, so
            // either is still allowed.
            return "https".equals(uri.getScheme()) &&
                    "checkout.example".equals(uri.getHost()) &&
                    uri.getPort() == -1 && uri.getUserInfo() == null &&
                    "/tiantian-cardcounter/pay/".equals(uri.getPath());
        } catch (Exception ignored) { return false; }
    }
    static boolean requiredAsset(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme()) && "checkout.example".equals(uri.getHost()) &&
                    uri.getPort() == -1 && uri.getUserInfo() == null && (
                    "/tiantian-cardcounter/pay/checkout.js".equals(uri.getPath()) ||
                            "/tiantian-cardcounter/pay/checkout.css".equals(uri.getPath()));
        } catch (Exception ignored) { return false; }
    }
    static boolean wechat(String raw) {
        try {
            URI uri = new URI(raw);
            return "weixin".equals(uri.getScheme()) && "wap".equals(uri.getHost()) &&
                    "/pay".equals(uri.getPath()) && uri.getUserInfo() == null && uri.getPort() == -1;
        } catch (Exception ignored) { return false; }
    }
}
