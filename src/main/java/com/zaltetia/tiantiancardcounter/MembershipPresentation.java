/*
 * Turns membership flags and times into a display State. It also formats expiry dates as
 * year-month-day text in the Asia/Shanghai zone, with fixed texts for a zero or negative expiry.
 */
package com.zaltetia.tiantiancardcounter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class MembershipPresentation {
    enum State {
        GUEST, LOGIN_EXPIRED, INACTIVE, ACTIVE, EXPIRED, CHECKING, UNVERIFIED;

        String notice() {
            switch (this) {
                case LOGIN_EXPIRED:
                    return "登录已失效";
                case UNVERIFIED:
                    return "会员权益暂未核验";
                case CHECKING:
                    return "正在同步会员权益";
                default:
                    return "";
            }
        }

        /**
         * True exactly for LOGIN_EXPIRED, UNVERIFIED and CHECKING, the states with a notice.
         */
        boolean needsAttention() {
            return !notice().isEmpty();
        }
    }

    static State state(boolean active, boolean sessionActive, boolean sessionExpired,
            boolean refreshing, boolean failed, long expiresAt,
            long serverExpiresAt, long checkedAt, long now) {
        // Rules apply in order. Access wins. Without a live session the result is LOGIN_EXPIRED or
        // GUEST. During a refresh it is CHECKING when never checked, an expiry is cached or the
        // last refresh failed. Then it is UNVERIFIED on failure, an unexpired but inactive cache,
        // or a clock over 60 seconds before checkedAt. Otherwise it is EXPIRED if the server ever
        // sent an expiry, else INACTIVE.
        if (active) return State.ACTIVE;
        if (!sessionActive) {
            return sessionExpired ? State.LOGIN_EXPIRED : State.GUEST;
        }
        if (refreshing && (checkedAt == 0 || expiresAt > 0 || failed))
            return State.CHECKING;
        if (failed || expiresAt > now || now < checkedAt - 60_000)
            return State.UNVERIFIED;
        return serverExpiresAt > 0 ? State.EXPIRED : State.INACTIVE;
    }

    static String detail(long expiresAt) {
        return detail(expiresAt, false);
    }

    static String detail(long expiresAt, boolean guestAbstract) {
        if (expiresAt <= 0)
            return guestAbstract ? "查看会员套餐与有效期" : "查看会员套餐 · 不自动续费";
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return "有效期至 " + format.format(new Date(expiresAt));
    }
}
