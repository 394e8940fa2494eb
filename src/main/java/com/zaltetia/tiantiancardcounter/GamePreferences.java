/*
 * Stores game configurations and display settings in the private "game_configuration"
 * SharedPreferences. Each configuration is saved as JSON in three kinds of slot. "active" holds
 * the current one, "gameConfigV1:" plus the game name holds the last one for that game, and
 * "custom" mirrors the custom game. The constructor runs both migrations before any read. decode
 * is the only way back from JSON and returns its fallback on any parse or validation failure, so
 * broken entries yield defaults instead of exceptions.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GamePreferences {
    static final String SEAT_COUNT_KEY = "seatCountMode";
    static final String DUAL_HAND_HISTORY_KEY = "dualHandHistory";

    private final SharedPreferences prefs;

    GamePreferences(Context context) {
        prefs = context.getSharedPreferences("game_configuration", Context.MODE_PRIVATE);
        // Direction migration runs first; apply updates the in-memory values right away, so the
        // per-game copy already sees migrated directions.
        migrateLandscapeDefault();
        migratePerGame();
    }

    /**
     * Runs once: rewrites the saved direction of the active and custom
     * configurations through {@link GameConfiguration#migrateDefaultDirection}.
     */
    private void migrateLandscapeDefault() {
        if (prefs.getBoolean("landscapeDefaultV1", false)) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new String[]{"active", "custom"}) {
            String raw = prefs.getString(key, null);
            if (raw == null) continue;
            try {
                JSONObject json = new JSONObject(raw);
                String legacy = json.optString("direction", "横向");
                String migrated = GameConfiguration.migrateDefaultDirection(legacy);
                // Only entries whose direction actually changes are rewritten; unparseable entries
                // are skipped.
                if (!migrated.equals(legacy)) editor.putString(key, json.put("direction", migrated).toString());
            } catch (JSONException ignored) {
            }
        }
        // The flag is committed in the same apply as the rewrites, and is set even if some entries
        // could not be parsed, so those are never retried.
        editor.putBoolean("landscapeDefaultV1", true).apply();
    }

    private static String gameKey(String game) {
        return "gameConfigV1:" + game;
    }

    /**
     * Copies the legacy active/custom slots into per-game slots.
     * Existing per-game slots are never overwritten.
     */
    private void migratePerGame() {
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> migratedKeys = new HashSet<>();
        for (String legacyKey : new String[]{"active", "custom"}) {
            // The null fallback makes unreadable or invalid legacy slots skip rather than copy a
            // default.
            GameConfiguration configuration = decode(prefs.getString(legacyKey, null), null);
            if (configuration == null) continue;
            // The legacy "custom" slot is copied only when it really holds the custom game.
            if ("custom".equals(legacyKey) && !"自定义".equals(configuration.game))
                continue;
            String slot = gameKey(configuration.game);
            // "active" is processed first, so when both legacy slots name the same game the active
            // one wins.
            if (prefs.contains(slot) || !migratedKeys.add(slot)) continue;
            editor.putString(slot, encode(configuration));
        }
        editor.apply();
    }

    GameConfiguration forGame(String game) {
        // Unknown game names throw. A saved slot is used only if its own game field matches;
        // otherwise a fresh default is built.
        if (!Arrays.asList(GameConfiguration.GAMES).contains(game)
                && !"自定义".equals(game))
            throw new IllegalArgumentException("Unknown game: " + game);
        GameConfiguration saved = decode(prefs.getString(gameKey(game), null), null);
        if (saved != null && game.equals(saved.game)) return saved;
        GameConfiguration fresh = new GameConfiguration();
        if ("自定义".equals(game)) {
            fresh.game = game;
            fresh.bottom = 0;
            fresh.normalizeCustomDeal(true);
        } else {
            fresh.selectGame(game);
        }
        return fresh;
    }

    int overlayGameCorner() {
        // Missing or invalid stored corners both fall back to 2.
        int corner = prefs.getInt("overlayGameCorner", 2);
        return OverlayPlacement.valid(corner) ? corner : 2;
    }

    void overlayGameCorner(int corner) {
        // Invalid corners are ignored rather than stored.
        if (OverlayPlacement.valid(corner))
            prefs.edit().putInt("overlayGameCorner", corner).apply();
    }

    boolean predictionEnabled() {
        return prefs.getBoolean("showHandPrediction", false);
    }

    void predictionEnabled(boolean enabled) {
        prefs.edit().putBoolean("showHandPrediction", enabled).apply();
    }

    SeatCountPresentation.Mode seatCountMode() {
        return SeatCountPresentation.Mode.fromSaved(prefs.getString(SEAT_COUNT_KEY, null));
    }

    void seatCountMode(SeatCountPresentation.Mode mode) {
        prefs.edit().putString(SEAT_COUNT_KEY, mode.name()).apply();
    }

    /** Defaults to BOTH when unset or unrecognised. */
    HistoryPresentation.DualHandHistory dualHandHistory() {
        String value = prefs.getString(DUAL_HAND_HISTORY_KEY,
                HistoryPresentation.DualHandHistory.BOTH.name());
        try {
            return HistoryPresentation.DualHandHistory.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return HistoryPresentation.DualHandHistory.BOTH;
        }
    }

    void dualHandHistory(HistoryPresentation.DualHandHistory mode) {
        prefs.edit().putString(DUAL_HAND_HISTORY_KEY, mode.name()).apply();
    }

    GameConfiguration load() {
        String raw = prefs.getString("active", null);
        // A missing or invalid "active" entry yields a new default configuration.
        return decode(raw, new GameConfiguration());
    }

    void save(GameConfiguration configuration) {
        // Refuses to store a configuration that fails storageError, throwing with that message.
        if (!configuration.storageError().isEmpty())
            throw new IllegalArgumentException(configuration.storageError());
        String encoded = encode(configuration);
        // Active and per-game slots are written in one apply, so they stay consistent.
        SharedPreferences.Editor editor = prefs.edit().putString("active", encoded)
                .putString(gameKey(configuration.game), encoded);
        if (configuration.game.equals("自定义")) editor.putString("custom", encoded);
        editor.apply();
    }

    Set<String> enabled() {
        // Defaults to three games when unset. The result is a fresh copy, so callers may change it
        // without touching the stored set.
        return new HashSet<>(prefs.getStringSet("enabled", new HashSet<>(Arrays.asList(
                "斗地主", "跑得快", "掼蛋"))));
    }

    void enabled(Set<String> values) {
        prefs.edit().putStringSet("enabled", new HashSet<>(values)).apply();
    }

    List<String> recent(String current) {
        return RecentGames.display(prefs.getString("recentModes", ""), enabled(), current);
    }

    void remember(String previous) {
        // The new list is built from what recent shows for the active game, then stored as a
        // "|"-joined string that recent reads back.
        List<String> modes = recent(load().game);
        prefs.edit().putString("recentModes", String.join("|", RecentGames.select(modes, previous))).apply();
    }

    private static String encode(GameConfiguration value) {
        try {
            // A missing customTotalCounts is written as JSON null, which decode reads back as
            // absent.
            return new JSONObject()
                    .put("game", value.game).put("variant", value.variant)
                    .put("direction", value.direction).put("players", value.players)
                    .put("decks", value.decks).put("hand", value.hand)
                    .put("bottom", value.bottom).put("customHandBeforeClamp", value.customHandBeforeClamp)
                    .put("customHandAutomatic", value.customHandAutomatic)
                    .put("customBottomBeforeClamp", value.customBottomBeforeClamp)
                    .put("starJokerEnabled", value.starJokerEnabled)
                    .put("laiJokerEnabled", value.laiJokerEnabled)
                    .put("counts", new JSONArray(value.counts))
                    .put("customTotalCounts", value.customTotalCounts == null ? JSONObject.NULL
                            : new JSONArray(value.customTotalCounts)).toString();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static GameConfiguration decode(String raw, GameConfiguration fallback) {
        try {
            if (raw == null) return fallback;
            JSONObject json = new JSONObject(raw);
            GameConfiguration value = new GameConfiguration();
            // Required keys use getString and getInt, so a missing one throws and returns the
            // fallback; newer keys use opt with defaults, so older JSON still loads.
            value.game = json.getString("game");
            value.variant = json.getString("variant");
            value.direction = json.getString("direction");
            value.players = json.getInt("players");
            value.decks = json.getInt("decks");
            value.hand = json.getInt("hand");
            value.bottom = json.getInt("bottom");
            value.customHandBeforeClamp = json.optInt("customHandBeforeClamp", 0);
            value.customHandAutomatic = json.optBoolean("customHandAutomatic", false);
            value.customBottomBeforeClamp = json.optInt("customBottomBeforeClamp", 0);
            value.starJokerEnabled = json.optBoolean("starJokerEnabled", false);
            value.laiJokerEnabled = json.optBoolean("laiJokerEnabled", false);
            JSONArray counts = json.getJSONArray("counts");
            // Counts must have exactly 15 entries, as must totals when present.
            if (counts.length() != 15) return fallback;
            for (int index = 0; index < 15; index++)
                value.counts[index] = counts.getInt(index);
            JSONArray totals = json.optJSONArray("customTotalCounts");
            if (totals != null) {
                if (totals.length() != 15) return fallback;
                value.customTotalCounts = new int[15];
                for (int index = 0; index < 15; index++)
                    value.customTotalCounts[index] = totals.getInt(index);
            }
            // Migrations run before storageError validation, so legacy values are upgraded before
            // being judged.
            value.migrateTrialCustomDeck();
            value.migrateLegacyPreset();
            value.migrateFiveTenKVariant();
            return value.storageError().isEmpty() ? value : fallback;
        } catch (JSONException | RuntimeException error) {
            return fallback;
        }
    }
}
