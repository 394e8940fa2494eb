/*
 * Holds one card-counting game setup: the chosen game, variant, screen direction, player and deck
 * counts, hand and bottom sizes, and per-deck counts for 15 card slots. Choosing a game, player
 * count or deck count rewrites the dependent fields, through applyPreset for built-in games or
 * normalizeCustomDeal for the custom game. normalizeCustomDeal clamps bottom and hand to what the
 * deck allows and remembers any clamped request. deck() and total() derive the full supply, either
 * from customTotalCounts or from counts times decks, and the validators, seat helpers and summary
 * all build on that. storageError and validationError vet a loaded or edited setup.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.Arrays;

final class GameConfiguration {
    /**
     * applyPreset has a case for every name here and throws for any other built-in name; CUSTOM is
     * kept apart and is accepted alongside these by storageError.
     */
    static final String[] GAMES = {"斗地主", "跑得快", "掼蛋", "510K", "双扣", "A3纸牌", "刨幺", "三代", "三打一", "挖坑", "锄大地"};
    static final String CUSTOM = "自定义";
    static final String FIVE_TEN_K_NO_JOKERS = "2副牌无王";
    static final String FIVE_TEN_K_EXTRA_JOKERS = "2副牌加4王";
    /**
     * Upper bound for decks in selectDecks and storageError, and the value migrateTrialCustomDeck
     * forces larger custom deck counts down to.
     */
    static final int MAX_DECKS = 2;
    /**
     * Only checked for membership in storageError; rotationDegrees gives a non-zero angle for just
     * two of these entries.
     */
    static final String[] DIRECTIONS = {"横向", "竖屏", "反向", "立屏", "自动"};

    String game = "斗地主", variant = "默认", direction = "横向";
    int players = 3, decks = 1, hand = 17, bottom = 3;
    /**
     * counts is per deck and is multiplied by decks in deck(); once setCustomRank fills
     * customTotalCounts, it replaces that product as the supply for the custom game.
     */
    int[] counts = AndroidGameProfile.newDeck(), customTotalCounts;
    /**
     * A value the user asked for that normalizeCustomDeal had to clamp, restored when room
     * returns; 0 means nothing is pending.
     */
    int customHandBeforeClamp, customBottomBeforeClamp;
    /**
     * While true, normalizeCustomDeal keeps hand pinned to customHandLimit instead of a
     * user-chosen size.
     */
    boolean customHandAutomatic;
    boolean starJokerEnabled;
    boolean laiJokerEnabled;

    /**
     * Every other direction, including 横向, 立屏 and 自动, maps to 0 degrees.
     */
    static int rotationDegrees(String direction) {
        if (direction.equals("反向")) return 270;
        if (direction.equals("竖屏")) return 90;
        return 0;
    }

    /**
     * Only 自动 is rewritten; any other value, null included, is returned as is.
     */
    static String migrateDefaultDirection(String direction) {
        return "自动".equals(direction) ? "横向" : direction;
    }

    /**
     * Accepts only a four-player, two-deck 510K with no bottom and no custom totals, using preset
     * counts. The plain two-deck variant needs one card in slots 0 and 1 and 27-card hands:
     * 2×(1+1+13×4)=108, and 108/4=27. The extra variant needs two in each and 28-card hands:
     * 2×(2+2+52)=112, and 112/4=28.
     */
    boolean laiJokerEligible() {
        if (!"510K".equals(game) || players != 4 || decks != 2 || bottom != 0 ||
                customTotalCounts != null || counts == null || counts.length != 15 ||
                !((FIVE_TEN_K_EXTRA_JOKERS.equals(variant) && hand == 28) ||
                        ("2副牌".equals(variant) && hand == 27))) return false;
        boolean extraJokerDeck = FIVE_TEN_K_EXTRA_JOKERS.equals(variant);
        if (counts[0] != (extraJokerDeck ? 2 : 1) || counts[1] != (extraJokerDeck ? 2 : 1)) return false;
        for (int i = 2; i < 15; i++) if (counts[i] != 4) return false;
        return true;
    }
    boolean laiJokers() { return laiJokerEnabled && laiJokerEligible(); }
    /**
     * Either joker mode makes tracking treat slots 0 and 1 as one shared pool.
     */
    boolean pooledJokers() { return starJokers() || laiJokers(); }

    /**
     * A custom two-deck, four-player deal of 27 cards each from 108 with no bottom; the enable
     * flag is ignored unless this holds.
     */
    boolean starJokerEligible() {
        return CUSTOM.equals(game) && players == 4 && decks == MAX_DECKS && hand == 27 &&
                bottom == 0 && total() == 108;
    }
    boolean starJokers() { return starJokerEnabled && starJokerEligible(); }

    /**
     * deck() hands back a fresh array, so folding slot 1 into slot 0 leaves counts untouched; for
     * example a supply of 2 and 2 becomes 4 and 0.
     */
    int[] trackingDeck() {
        int[] supply = deck();
        if (pooledJokers()) { supply[0] += supply[1]; supply[1] = 0; }
        return supply;
    }

    /**
     * Same bounds as validCards, but against the pooled supply, so slot 0 may hold either joker
     * kind and slot 1 must stay 0.
     */
    boolean validTrackingCards(int[] instances) {
        if (!pooledJokers()) return validCards(instances);
        if (instances == null || instances.length != 15) return false;
        int[] supply = trackingDeck();
        for (int i = 0; i < 15; i++) if (instances[i] < 0 || instances[i] > supply[i]) return false;
        return true;
    }

    /**
     * A hand counts as complete at exactly hand cards, or at hand plus bottom when the game has a
     * bottom.
     */
    boolean completeTrackingHand(int[] instances) {
        if (!validTrackingCards(instances)) return false;
        int total = 0; for (int count : instances) total += count;
        return total == hand || (bottom > 0 && total == hand + bottom);
    }

    /**
     * Both arrays are cloned, so edits to the copy never reach this configuration.
     */
    GameConfiguration copy() {
        GameConfiguration copy = new GameConfiguration();
        copy.game = game; copy.variant = variant; copy.direction = direction;
        copy.players = players; copy.decks = decks; copy.hand = hand; copy.bottom = bottom;
        copy.counts = counts.clone();
        copy.customTotalCounts = customTotalCounts == null ? null : customTotalCounts.clone();
        copy.customHandBeforeClamp = customHandBeforeClamp;
        copy.customHandAutomatic = customHandAutomatic;
        copy.customBottomBeforeClamp = customBottomBeforeClamp;
        copy.starJokerEnabled = starJokerEnabled;
        copy.laiJokerEnabled = laiJokerEnabled;
        return copy;
    }

    /**
     * Players and variant must be set before applyPreset reads them; for CUSTOM, applyPreset
     * returns at once, so the previous deck, hand and bottom carry over.
     */
    void selectGame(String selectedGame) {
        game = selectedGame;
        players = Arrays.asList("斗地主", "跑得快", "三代", "挖坑", CUSTOM)
                .contains(game) ? 3 : 4;
        variant = game.equals("跑得快") ? "16张" : game.equals("510K") ? "2副牌" : "默认";
        applyPreset();
    }

    /**
     * A count not offered by playerChoices is ignored and nothing changes.
     */
    void selectPlayers(int count) {
        boolean valid = false;
        for (int players : playerChoices()) valid |= players == count;
        if (!valid) return;
        players = count;
        if (game.equals("510K")) {
            migrateFiveTenKVariant();
            // Falls back to the plain deck-count variant when the old one is not offered, e.g.
            // going from 4 to 3 players with 2副牌无王 gives 2副牌.
            if (!Arrays.asList(variantChoices()).contains(variant)) variant = decks + "副牌";
        }
        else variant = game.equals("跑得快") ? "16张" : "默认";
        applyPreset();
        // Passing true resets hand to the new maximum and turns automatic hand sizing on.
        if (game.equals(CUSTOM)) normalizeCustomDeal(true);
    }

    void selectDecks(int count) {
        // For 510K the deck count lives in the variant. A four-player special variant survives
        // only when two decks are kept, and applyPreset then derives decks from it.
        if (game.equals("510K")) {
            if (count < 1 || count > MAX_DECKS) return;
            variant = count == 2 && players == 4 &&
                    ("2副牌无王".equals(variant) || FIVE_TEN_K_EXTRA_JOKERS.equals(variant)) ?
                    variant : count + "副牌";
            applyPreset();
            return;
        }
        // Other built-in games ignore deck changes; for the custom game, rank edits are discarded
        // along with the old deck size.
        if (!game.equals(CUSTOM) || count < 1 || count > MAX_DECKS) return;
        decks = count;
        counts = AndroidGameProfile.newDeck();
        customTotalCounts = null;
        normalizeCustomDeal(true);
    }

    /**
     * Slots 0 and 1 may go up to 3 whatever the deck count; others allow 4 per deck, e.g. 8 with
     * two decks.
     */
    int customRankLimit(int rank) { return rank < 2 ? 3 : decks * 4; }

    int customHandLimit() {
        // Integer share of the cards left after the bottom, kept between 1 and 54, e.g. (108−8)/4
        // = 25.
        return Math.max(1, Math.min(54, (total() - bottom) / Math.max(2, players)));
    }

    void setCustomHand(int value) {
        if (game.equals(CUSTOM) && value >= 1 && value <= customHandLimit()) {
            hand = value; customHandBeforeClamp = 0; customHandAutomatic = false;
        }
    }

    void setCustomBottom(int value) {
        if (game.equals(CUSTOM) && value >= 0 && value <= customBottomLimit()) {
            bottom = value; customBottomBeforeClamp = 0; normalizeCustomDeal(false);
        }
    }

    void setCustomRank(int rank, int value) {
        if (!game.equals(CUSTOM) || rank < 0 || rank >= 15 || value < 0 ||
                value > customRankLimit(rank)) return;
        // Snapshots the current supply before changing one slot, so later deck() calls return
        // these totals rather than counts times decks.
        customTotalCounts = deck(); customTotalCounts[rank] = value;
        normalizeCustomDeal(false);
    }

    /**
     * The bottom is capped by customBottomLimit and by total − players, so every player can still
     * get a card. For example, a wanted bottom of 10 with 11 cards and 3 players gives bottom 8
     * and remembers 10.
     */
    void normalizeCustomDeal(boolean playersChanged) {
        if (!game.equals(CUSTOM)) return;
        int desiredBottom = customBottomBeforeClamp > 0 ?
                customBottomBeforeClamp : bottom;
        bottom = Math.max(0, Math.min(desiredBottom,
                Math.min(customBottomLimit(), Math.max(0, total() - players))));
        customBottomBeforeClamp =
                desiredBottom > bottom ? desiredBottom : 0;
        int maximumHand = customHandLimit();
        // Three hand modes: a player change resets to the maximum in automatic mode; automatic
        // mode follows the maximum and remembers a larger request; manual mode clamps the request
        // and remembers the excess. For example, manual 20 with a maximum of 15 gives 15 and keeps
        // 20, and a later maximum of 25 restores 20.
        if (playersChanged) {
            hand = maximumHand; customHandBeforeClamp = 0; customHandAutomatic = true;
        } else if (customHandAutomatic) {
            int requested = Math.max(customHandBeforeClamp, hand);
            hand = maximumHand; customHandBeforeClamp =
                    requested > maximumHand ? requested : 0;
        } else {
            int requested = customHandBeforeClamp > 0 ? customHandBeforeClamp : hand;
            hand = Math.max(1, Math.min(requested, maximumHand));
            customHandBeforeClamp = requested > hand ? requested : 0;
        }
    }

    int[] playerChoices() {
        if (game.equals("斗地主") || game.equals(CUSTOM)) return new int[]{2, 3, 4};
        if (game.equals("跑得快")) return new int[]{2, 3};
        if (game.equals("510K")) return new int[]{3, 4};
        if (game.equals("刨幺") || game.equals("双扣")) return new int[]{2, 4};
        if (game.equals("三代") || game.equals("挖坑")) return new int[]{3};
        return new int[]{4};
    }
    String[] variantChoices() {
        if (game.equals("510K")) return players == 4
                ? new String[]{"1副牌", "2副牌", FIVE_TEN_K_NO_JOKERS, FIVE_TEN_K_EXTRA_JOKERS}
                : new String[]{"1副牌", "2副牌"};
        if (game.equals("斗地主") && players == 2) return new String[]{"默认", "无34"};
        if (game.equals("斗地主") && players == 3) return new String[]{"默认", "无345", "临汾玩法"};
        return game.equals("跑得快") ? new String[]{"16张", "15张"} : new String[]{"默认"};
    }
    /**
     * For 510K the choices shown depend on the current deck count, unlike variantChoices.
     */
    String[] visibleVariantChoices() {
        if (!game.equals("510K")) return variantChoices();
        if (decks == 1) return new String[]{"1副牌"};
        if (players == 4) return new String[]{
                "2副牌", FIVE_TEN_K_NO_JOKERS, FIVE_TEN_K_EXTRA_JOKERS};
        return new String[]{"2副牌"};
    }
    String variantTitle(String internalVariant) {
        if (!game.equals("510K")) return internalVariant;
        if (FIVE_TEN_K_EXTRA_JOKERS.equals(internalVariant)) return "加4张王";
        if (FIVE_TEN_K_NO_JOKERS.equals(internalVariant) ||
                (players == 4 && "1副牌".equals(internalVariant))) return "去掉大小王";
        return "标准含王";
    }

    /**
     * Resets all custom clamp memory and starts from one fresh deck with no bottom, then applies
     * the game's adjustments; the custom game is left alone.
     */
    void applyPreset() {
        if (game.equals(CUSTOM)) return;
        customTotalCounts = null; customHandBeforeClamp = 0; customHandAutomatic = false;
        customBottomBeforeClamp = 0; decks = 1;
        counts = AndroidGameProfile.newDeck(); bottom = 0;
        switch (game) {
            // The 15-card variant also drops slot 3 to 1 and slot 4 to 3; the 16-card variant sets
            // slot 3 to 3.
            case "跑得快" -> { counts[1] = counts[0] = 0; counts[2] = 1; hand = variant.equals("15张") ? 15 : 16; counts[3] = hand == 15 ? 1 : 3; if (hand == 15) counts[4] = 3; }
            case "斗地主" -> {
                bottom = 3; hand = players == 2 ? 21 : 17;
                if (players == 4) { decks = 2; hand = 25; bottom = 8; }
                else if (variant.equals("无34")) { counts[14] = counts[13] = 0; hand = 17; }
                else if (variant.equals("无345")) { counts[14] = counts[13] = counts[12] = 0; hand = 13; }
                else if (variant.equals("临汾玩法")) { counts[2] = 2; hand = 16; bottom = 4; }
            }
            case "掼蛋", "双扣", "刨幺" -> { decks = 2; hand = 27; }
            // hand is total / players with integer division, so any remainder is left unassigned,
            // e.g. 104 cards among 3 players gives 34 each with 2 over.
            case "510K" -> { decks = variant.equals("1副牌") ? 1 : MAX_DECKS; if (players == 4 && (decks == 1 || FIVE_TEN_K_NO_JOKERS.equals(variant))) counts[1] = counts[0] = 0; if (players == 4 && FIVE_TEN_K_EXTRA_JOKERS.equals(variant)) counts[1] = counts[0] = 2; hand = total() / players; }
            case "挖坑" -> { counts[1] = counts[0] = 0; hand = 16; bottom = 4; }
            case "A3纸牌", "锄大地" -> { counts[1] = counts[0] = 0; hand = 13; }
            case "三代" -> { counts[1] = counts[0] = 0; counts[14] = 3; hand = 17; }
            case "三打一" -> { hand = 12; bottom = 6; }
            default -> throw new IllegalArgumentException("Unknown game: " + game);
        }
    }

    /**
     * Returns a fresh array in both branches, so callers may change it freely.
     */
    int[] deck() {
        if (game.equals(CUSTOM) && customTotalCounts != null) return customTotalCounts.clone();
        int[] s = counts.clone(); for (int i = 0; i < 15; i++) s[i] *= decks; return s;
    }
    void migrateFiveTenKVariant() {
        if (game.equals("510K") && variant.equals("默认") &&
                (decks == 1 || decks == 2)) variant = decks + "副牌";
    }
    /**
     * Caps each custom total at 1 per deck for slots 0 and 1 and 4 for the rest, which is 2 and 8
     * at two decks, then renormalizes. Clearing customHandBeforeClamp on both sides of
     * normalizeCustomDeal leaves no hand request pending afterwards.
     */
    void migrateTrialCustomDeck() {
        if (!game.equals(CUSTOM) || (decks != 3 && decks != 4)) return;
        decks = MAX_DECKS;
        if (customTotalCounts != null) for (int i = 0; i < customTotalCounts.length; i++) {
            int jokers = i < 2 ? 1 : 4;
            customTotalCounts[i] = Math.min(customTotalCounts[i], jokers * decks);
        }
        customHandBeforeClamp = 0; normalizeCustomDeal(false);
        customHandBeforeClamp = 0;
    }
    void migrateLegacyPreset() {
        // Stored settings that match this preset but without jokers are
        // replaced by the current built-in preset.
        if (game.equals("斗地主") && players == 3 && variant.equals("临汾玩法") &&
                decks == 1 && hand == 16 && bottom == 4) {
            // Only an exact match of this jokerless deck is reset; any other edited counts are
            // kept.
            int[] expected = AndroidGameProfile.newDeck(); expected[1] = expected[0] = 0;
            if (Arrays.equals(counts, expected)) applyPreset();
        }
    }
    int total() { int t = 0; for (int c : deck()) t += c; return t; }
    /**
     * Two-player 刨幺 runs as four seats, and the user owns both seat 0 and seat 2.
     */
    boolean dualHandPaoyao() { return players == 2 && game.equals("刨幺"); }
    int seatCount() { return dualHandPaoyao() ? 4 : players; }
    /**
     * Matches the index of 我 in seatLabels: 2 with four seats, 1 otherwise.
     */
    int ownSeat() { return seatCount() == 4 ? 2 : 1; }
    boolean ownsSeat(int seat) { return seat == ownSeat() || (dualHandPaoyao() && seat == 0); }
    String[] seatLabels() {
        if (dualHandPaoyao()) return new String[]{"我上", "左", "我下", "右"};
        if (players == 2) return new String[]{"对", "我"};
        return players == 4 ? new String[]{"对", "上", "我", "下"} : new String[]{"上", "我", "下"};
    }
    boolean classicLandlord() { return game.equals("斗地主") && players == 3 && variant.equals("默认"); }
    boolean validCards(int[] instances) {
        if (instances == null || instances.length != 15) return false;
        int[] supply = deck();
        for (int i = 0; i < 15; i++) if (instances[i] < 0 || instances[i] > supply[i]) return false;
        return true;
    }
    boolean completeHand(int[] instances) {
        if (!validCards(instances)) return false;
        int total = 0; for (int count : instances) total += count;
        return total == hand || (bottom > 0 && total == hand + bottom);
    }
    /**
     * Returns the first failing message, or an empty string when the setup passes. A remembered
     * clamp value must be larger than the current size, since smaller ones are never stored.
     */
    String storageError() {
        if (!Arrays.asList(GAMES).contains(game) && !CUSTOM.equals(game)) return "请选择游戏玩法";
        boolean validPlayerChoice = false;
        for (int playerChoice : playerChoices()) validPlayerChoice |= playerChoice == players;
        if (!validPlayerChoice ||
                !Arrays.asList(variantChoices()).contains(variant)) return "人数或特殊玩法不匹配";
        if (!Arrays.asList(DIRECTIONS).contains(direction)) return "请选择屏幕方向";
        boolean custom = game.equals(CUSTOM);
        if (custom && (customBottomBeforeClamp < 0 || customBottomBeforeClamp > 54 ||
                (customBottomBeforeClamp > 0 && customBottomBeforeClamp <= bottom)))
            return "底牌恢复配置超出范围";
        if (custom && (customHandBeforeClamp < 0 || customHandBeforeClamp > 54 ||
                (customHandBeforeClamp > 0 && customHandBeforeClamp <= hand)))
            return "手牌恢复配置超出范围";
        if (decks < 1 || decks > MAX_DECKS || hand < 1 || hand > 54 || bottom < 0 || bottom > 54)
            return "牌数超出范围";
        if (counts == null || counts.length != 15) return "牌组不完整";
        // With this variant each deck holds two cards in slots 0 and 1, so the per-deck bound
        // below rises from 1 to 2.
        boolean extraJokers = game.equals("510K") && players == 4 && decks == 2 &&
                FIVE_TEN_K_EXTRA_JOKERS.equals(variant);
        if (FIVE_TEN_K_EXTRA_JOKERS.equals(variant) && !extraJokers)
            return "加王玩法仅支持四人两副";
        if (extraJokers) {
            if (hand != 28 || bottom != 0 || counts[0] != 2 || counts[1] != 2)
                return "加王玩法需112张、每人28张";
        }
        if (extraJokers) for (int i = 2; i < 15; i++) if (counts[i] != 4)
            return "加王玩法需完整普通牌";
        for (int i = 0; i < 15; i++) if (counts[i] < 0 || counts[i] > (i < 2 ? (extraJokers ? 2 : 1)
                : 4)) return "每副牌的牌数超出范围";
        if (custom && customTotalCounts != null) {
            if (customTotalCounts.length != 15) return "牌组不完整";
            for (int i = 0; i < 15; i++) if (customTotalCounts[i] < 0 ||
                    customTotalCounts[i] > customRankLimit(i)) return "牌数超出范围";
        }
        // The preset fit check below divides by seatCount, so dual-hand 刨幺 is measured as four
        // 27-card hands from 108.
        if (dualHandPaoyao() && (decks != MAX_DECKS || hand != 27 || bottom != 0 ||
                total() != 108)) return "双手刨幺需使用两副完整牌";
        // Preset play must fit the hand and bottom cards into the deck.
        if (!custom && hand > (total() - bottom) / seatCount()) {
            return "手牌与底牌之和超过牌组总数";
        }
        return "";
    }
    /**
     * Adds custom-only checks that the deal fits, e.g. hand 25, 4 players and bottom 8 need 108
     * cards.
     */
    String validationError() {
        String fundamental = storageError();
        if (!fundamental.isEmpty()) return fundamental;
        if (CUSTOM.equals(game)) {
            if (total() == 0) return "请至少保留一些牌";
            if (total() < players) return "总牌不足，每人至少需要1张";
            if (hand * players + bottom > total()) return "手牌和底牌超过总牌数，请调整";
        }
        return "";
    }
    String summary() {
        // Dual-hand 刨幺 gets a fixed text, since storageError pins its deck, hand and bottom.
        if (dualHandPaoyao()) return "2人2副，共108张，每人2手，每手27张";
        String special = game.equals("510K") && bottom == 0 ? "，无底牌" : "，底牌" + bottom + "张";
        String kingInfo = game.equals("510K") && counts[0] == 0 && counts[1] == 0 ? "（不含大小王）" : "";
        return players + "人" + decks + "副，共" + total() + "张，每人" + hand + "张手牌" + special + kingInfo;
    }
    /**
     * Fixed cap used by setCustomBottom and normalizeCustomDeal.
     */
    int customBottomLimit() { return 10; }
}
