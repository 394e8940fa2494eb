package com.zaltetia.tiantiancardcounter;

/**
 * Reconciles several screen-share switch values. A single enabled value wins;
 * any unrecognized value prevents readiness.
 */
enum ScreenShareProtectionState {
    READY,
    ENABLED,
    UNKNOWN;

    boolean needsSettings() {
        return this == ENABLED;
    }

    /**
     * Any "1" returns ENABLED at once, and nulls are skipped. READY needs at least one "0" and no
     * other non-null value: ("0", null) is READY, ("0", "x") and no values are UNKNOWN.
     */
    static ScreenShareProtectionState fromValues(String... values) {
        boolean disabled = false;
        boolean unknown = false;
        for (String value : values) {
            if ("1".equals(value)) return ENABLED;
            if ("0".equals(value)) disabled = true;
            else if (value != null) unknown = true;
        }
        return disabled && !unknown ? READY : UNKNOWN;
    }
}
