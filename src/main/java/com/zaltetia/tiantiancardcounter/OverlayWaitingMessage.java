/*
 * Holds two pure decisions for the HUD: whether the status should be centred across the history
 * band, and what waiting text to show.
 */
package com.zaltetia.tiantiancardcounter;

/** Pure rendering decisions for dynamic HUD rows. */
final class OverlayWaitingMessage {
    /** A non-empty status becomes the center copy only when every visible history line is empty. */
    static boolean centerInHistory(int[] seats, String[][] histories, String status) {
        // An empty or null status is never centred.
        if (status == null || status.isEmpty()) return false;
        for (int seat : seats)
            if (seat < histories.length && histories[seat] != null && histories[seat].length > 0)
                return false;
        return true;
    }

    /** Replaces a setup-wait status with a per-game waiting line, optionally followed by the allowance caption. */
    static String format(boolean knownDeal, String status, String gameName,
                         String allowanceCaption, boolean showAllowance) {
        boolean setupWait = "等待游戏开始".equals(status) || "等待游戏画面".equals(status)
                || "等待完整手牌".equals(status) || "等待完整起始手牌".equals(status)
                || "已连接录屏 · 等待牌面".equals(status);
        // A known deal or any status outside the fixed setup-wait list passes through unchanged.
        if (knownDeal || !setupWait) return status;
        // The caption is appended only when allowance display is on and the caption is non-empty.
        String suffix = showAllowance && !allowanceCaption.isEmpty() ? " · " + allowanceCaption : "";
        return "等待「" + gameName + "」开始" + suffix;
    }
}
