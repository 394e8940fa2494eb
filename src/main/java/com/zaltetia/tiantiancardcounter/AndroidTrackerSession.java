/*
 * Turns each frame of detector output into updates for an AndroidCardTracker, which holds round,
 * hand, history and remaining-card state. consumeFrame first splits card boxes into the player's
 * hand, taken from the lower screen band, and table detections. It clusters the table detections
 * into rows and assigns each row to a seat by screen position and by layout rules chosen from the
 * configuration. It then feeds hand counts, the own table play, passes, pickups and opponent plays
 * to the tracker. crossGroups and previousCrossGroups carry the per-seat row between frames, and
 * per-round fields reset whenever the tracker's round id changes.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

final class AndroidTrackerSession {
    /**
     * WAITING_FOR_DEAL holds until the tracker is calibrated. DEAL_CONFIRMED means calibrated with
     * every seat history still empty, and PLAYING means at least one history entry exists. PAUSED
     * is set only by pause(), or is returned by the dual-hand session.
     */
    enum Phase { WAITING_FOR_DEAL, DEAL_CONFIRMED, PLAYING, PAUSED }

    /**
     * Read on every frame by the layout predicates, so the set of rules applied depends entirely
     * on this value.
     */
    private final GameConfiguration config;
    private final AndroidCardTracker tracker;
    /**
     * The snapshot reports the landlord seat from this resolver, or from wakengIdentity when badge
     * recognition is enabled; each is fed only in its own mode.
     */
    private final AndroidLandlordResolver landlord = new AndroidLandlordResolver();
    private final WakengIdentity wakengIdentity = new WakengIdentity();
    private final LandlordBottomDisplay bottomDisplay = new LandlordBottomDisplay();
    /**
     * Tracks partial sightings of the three-player wrapped rows for seats 0 and 2, and is cleared
     * at each new round.
     */
    private final ThreePlayerWrappedTable.Visibility wrappedVisibility =
            new ThreePlayerWrappedTable.Visibility();
    /**
     * One entry per seat index 0..3, so seat numbers can index it directly even when fewer players
     * are configured.
     */
    private final ShuangkouWrappedTable.Visibility[] shuangkouWrappedVisibility =
            {new ShuangkouWrappedTable.Visibility(),
                    new ShuangkouWrappedTable.Visibility(),
                    new ShuangkouWrappedTable.Visibility(),
                    new ShuangkouWrappedTable.Visibility()};
    /**
     * Null unless dual-hand mode is configured; when it is present, consumeFrame hands the whole
     * frame to it and skips the single-hand pipeline.
     */
    private final PaoyaoDualHandSession dualHand;
    private Phase phase = Phase.WAITING_FOR_DEAL;
    /**
     * Long.MIN_VALUE marks that no frame has been accepted yet, which keeps the first frame out of
     * the gap diagnostics and the gap interruption.
     */
    private long lastFrameTime = Long.MIN_VALUE;
    /**
     * Starts at -1, so the first frame that reaches the round check resets the per-round fields
     * unless the tracker also reports -1.
     */
    private int activeRound = -1;
    /**
     * An empty string means not paused, and then snapshot() shows status() instead.
     */
    private String pauseReason = "";
    /**
     * Locked bottom cards, set only after the same three cards are seen on two frames in a row;
     * bottomCandidate and bottomFrames hold that streak.
     */
    private int[] bottom;
    private int[] bottomCandidate;
    private int bottomFrames;
    /**
     * Per-seat row of detections chosen in the current frame, or null. opponentTables rebuilds it,
     * and the layout passes in consumeFrame overwrite entries. It always has four slots, whatever
     * the player count.
     */
    private final java.util.List<java.util.List<AndroidDetection>> crossGroups =
            new ArrayList<>(Arrays.<java.util.List<AndroidDetection>>asList(null, null, null, null));
    /**
     * The previous frame's crossGroups, compared through sameLayout so that the tracker restarts a
     * seat's play candidate when its row changes shape.
     */
    private final java.util.List<java.util.List<AndroidDetection>> previousCrossGroups =
            new ArrayList<>(Arrays.<java.util.List<AndroidDetection>>asList(null, null, null, null));
    /**
     * Consecutive frames that satisfied the own-pickup heuristic; two in a row count as a pickup.
     */
    private int pickupMarkerFrames;
    /**
     * Once set for a round it stays set. It moves the hand band up to centerY 0.70 and routes
     * table plays through PortraitLandlordTable.
     */
    private boolean portraitLandlord;
    /**
     * Set when the dealt hand is seen with a card above centerY 0.58, which makes handObservation
     * treat later hands as stacked.
     */
    private boolean stackedHandConfirmed;
    /**
     * The hand scale captured on a frame whose hand equals the dealt hand; it stands in for the
     * frame's own scale when that scale is unavailable.
     */
    private float[] confirmedHandScale;
    /**
     * These two counts are kept only for observationSummary and diagnostics; -1 for the own table
     * means the table could not be read.
     */
    private int observedHandCount;
    private int observedOwnTableCount;

    AndroidTrackerSession(GameConfiguration configuration) {
        // The tracker shares the same configuration instance that this session uses.
        config = configuration.copy();
        tracker = new AndroidCardTracker(config);
        dualHand = config.dualHandPaoyao()
                ? new PaoyaoDualHandSession(config, tracker)
                : null;
    }

    /**
     * Returns null outside dual-hand mode.
     */
    PaoyaoDealDiagnostics dualHandDiagnostics() {
        return dualHand == null ? null : dualHand.diagnostics;
    }

    /**
     * Returns -1 in dual-hand mode, because the single-hand pipeline, which updates
     * observedHandCount, does not run there.
     */
    int diagnosticObservedHandCount() { return dualHand == null ? observedHandCount : -1; }
    int confirmedInitialHandSize() { return tracker.initialHandSize(); }
    /**
     * Dual-hand mode takes its prefix from the dual session's own summary and appends the same
     * initial-hand size.
     */
    String observationSummary() {
        return dualHand == null
                ? " observedHand=" + observedHandCount
                + " ownTable=" + observedOwnTableCount
                + " initialHand=" + tracker.initialHandSize()
                : dualHand.summary() + " initialHand=" + tracker.initialHandSize();
    }

    /**
     * Uses a default GameConfiguration.
     */
    AndroidTrackerSession() {
        this(new GameConfiguration());
    }

    /**
     * The main per-frame entry. Frames must arrive in strictly increasing time: a null result, a
     * repeated timestamp or an older timestamp is ignored outright. Apart from the bottom-card
     * lock at the end, state changes happen only through the tracker and the session fields
     * described at their declarations.
     */
    void consumeFrame(AndroidInferenceResult rawResult, long frameTime) {
        if (rawResult == null) return;
        if (frameTime <= lastFrameTime) return;
        // The gap is recorded before the interruption check, so long gaps appear in the
        // diagnostics as well.
        if (dualHand != null && lastFrameTime != Long.MIN_VALUE)
            dualHand.diagnostics.gap(frameTime - lastFrameTime);
        // A gap of more than 1500 counts as an interruption. For example, frames at 1000 and 2600
        // give 1600 and interrupt, while 1000 and 2500 give exactly 1500 and do not. Observations
        // in progress, the pickup streak and last frame's rows are dropped, so the next frame is
        // not treated as a continuation.
        if (lastFrameTime != Long.MIN_VALUE && frameTime - lastFrameTime > 1500) {
            tracker.interruptObservations();
            wakengIdentity.interrupt();
            pickupMarkerFrames = 0;
            bottomDisplay.reset();
            if (dualHand != null) dualHand.interrupt("frame_gap");
            Collections.fill(previousCrossGroups, null);
        }
        lastFrameTime = frameTime;
        // In pooled-joker mode the joker detections are rewritten first, so every later step sees
        // the pooled result.
        AndroidInferenceResult result = config.pooledJokers()
                ? StarJokerRecognition.poolKnownJokers(rawResult) : rawResult;
        // Dual-hand mode ends here. A paused phase from the dual session goes through pause(),
        // which also resets this session's own observers.
        if (dualHand != null) {
            phase = dualHand.consume(result, frameTime);
            if (phase == Phase.PAUSED) {
                pause("等待游戏画面");
            } else pauseReason = "";
            return;
        }
        // The hand is read first, and its boxes and fragments are removed so that they can never
        // be counted again as table plays.
        HandObservation handObservation = handObservation(result.cards);
        int[] handCounts = handObservation.counts;
        List<AndroidDetection> tableDetections = distinctBoxes(result.cards);
        tableDetections.removeAll(handObservation.boxes);
        tableDetections.removeAll(handObservation.fragments);
        // Any object of class 18..22 with confidence at least 0.85 whose centre lies between 0.35
        // and 0.85 vertically sets this flag. Several later steps then decline to assign table
        // rows.
        boolean displaysCenterJoker = false;
        for (AndroidDetection detection : result.objects) {
            if (detection.classId >= 18 && detection.classId <= 22
                    && detection.confidence >= 0.85f
                    && detection.centerY >= 0.35f
                    && detection.centerY <= 0.85f) displaysCenterJoker = true;
        }
        // A per-frame hand scale is measured only in layouts that rely on scaled row checks, and
        // only when the hand is valid. tableScale falls back to the scale confirmed earlier in the
        // round.
        float[] calibratedHandScale = (config.classicLandlord()
                || usesHighOppositeLayout()
                || usesGenericHighOppositeLayout()
                || usesRunFastHighTableLayout()
                || usesFourPlayerLandlordLayout()
                || ShuangkouCenteredTable.enabled(config))
                && handObservation.valid
                ? FourPlayerTableLayout.handScale(handObservation.boxes) : null;
        float[] tableScale = calibratedHandScale != null
                ? calibratedHandScale : confirmedHandScale;
        // In the four-player landlord layout, after calibration, a row that overlaps the opposite
        // seat is taken out before normal seat assignment so that opponentTables cannot claim it
        // as well.
        List<AndroidDetection> halingOppositeRow =
                usesFourPlayerLandlordLayout() && tracker.isCalibrated()
                        && handObservation.valid && !displaysCenterJoker
                ? halingOppositeRow(tableDetections, tableScale, handCounts,
                frameTime) : null;
        if (halingOppositeRow != null) tableDetections.removeAll(halingOppositeRow);
        // In portrait mode PortraitLandlordTable assigns all seats, including the own seat, in one
        // step.
        int[][] portraitTables = portraitLandlord
                ? PortraitLandlordTable.plays(tableDetections, result, displaysCenterJoker)
                : null;
        int[] ownTable = portraitTables != null
                ? portraitTables[config.ownSeat()]
                : ownTableCards(tableDetections);
        int[][] tables = portraitTables != null ? portraitTables : opponentTables(
                tableDetections, tableScale,
                usesFourPlayerLandlordLayout() && tracker.isCalibrated()
                        && calibratedHandScale != null && !displaysCenterJoker);
        // The extracted row fills seat 0 only when the normal pass saw seat 0 visible but empty.
        // Otherwise both sources compete for seat 0, so it becomes unknown (null) and its cross
        // group is cleared.
        if (halingOppositeRow != null) {
            boolean absent = tables[0] != null && sum(tables[0]) == 0;
            tables[0] = absent
                    ? cardsIn(halingOppositeRow, 0f, 1f, 0f, 1f) : null;
            crossGroups.set(0, absent ? halingOppositeRow : null);
        }
        // A hand fragment lying in a seat's anchor region may cover that seat's play, so the seat
        // becomes unknown for this frame.
        for (AndroidDetection fragment : handObservation.fragments) {
            int seat = opponentAnchor(fragment);
            if (seat >= 0) tables[seat] = null;
        }
        boolean opponentTableVisible = false;
        for (int seat = 0; seat < tables.length; seat++) {
            opponentTableVisible |= sum(tables[seat]) > 0;
        }
        // sum() treats null as zero, so a frame where every region is unknown or empty pauses the
        // session here.
        observedHandCount = sum(handCounts);
        observedOwnTableCount = ownTable == null ? -1 : sum(ownTable);
        if (sum(handCounts) == 0 && sum(ownTable) == 0 && !opponentTableVisible) {
            pause("等待游戏画面");
            return;
        }
        pauseReason = "";

        // The deal stage is recorded before the hand is consumed, on every frame that is not
        // paused.
        tracker.observeDealStage(displaysCenterJoker, frameTime);
        // Only a valid, non-empty hand is consumed. Anything else interrupts the hand observation
        // so that partial reads are not merged together.
        if (handObservation.valid && sum(handCounts) > 0)
            tracker.consumeHand(handCounts, frameTime, !config.classicLandlord());
        else tracker.interruptHandObservation();
        // A new tracker round clears every per-round field and notifies the landlord and wakeng
        // observers. This runs after the hand is consumed, so the round change that consumeHand
        // causes is seen on the same frame.
        if (activeRound != tracker.roundId()) {
            activeRound = tracker.roundId();
            wrappedVisibility.reset();
            for (ShuangkouWrappedTable.Visibility visibility
                    : shuangkouWrappedVisibility) visibility.reset();
            stackedHandConfirmed = false;
            portraitLandlord = false;
            confirmedHandScale = null;
            bottom = null;
            bottomCandidate = null;
            bottomFrames = 0;
            bottomDisplay.reset();
            pickupMarkerFrames = 0;
            Collections.fill(previousCrossGroups, null);
            landlord.endRound(activeRound);
            wakengIdentity.reset();
        }
        // Layout calibration is taken only from frames whose hand exactly matches the tracker's
        // dealt hand, so portrait detection, stacking and the hand scale are measured on the full
        // dealt hand.
        if (handObservation.valid && tracker.isCalibrated()
                && Arrays.equals(handCounts, tracker.initialHand())) {
            portraitLandlord |= PortraitLandlordTable.matchesDeal(
                    config, handObservation.boxes);
            for (AndroidDetection foregroundCard : handObservation.boxes) {
                if (foregroundCard.centerY < 0.58f) stackedHandConfirmed = true;
            }
            if (calibratedHandScale != null) confirmedHandScale = calibratedHandScale;
        }
        // Nothing after this point runs until the tracker is calibrated, so no pass, pickup or
        // play is recorded before the deal is known.
        if (!tracker.isCalibrated()) {
            phase = Phase.WAITING_FOR_DEAL;
            return;
        }
        // portraitLandlord may have changed above during this frame, so the tables are rebuilt
        // with the matching method. The portrait path also clears the cross groups that
        // opponentTables had set.
        if (portraitLandlord && portraitTables == null) {
            tables = PortraitLandlordTable.plays(tableDetections, result, displaysCenterJoker);
            ownTable = tables[config.ownSeat()];
            Collections.fill(crossGroups, null);
        } else if (!portraitLandlord && portraitTables != null) {
            ownTable = ownTableCards(tableDetections);
            tables = opponentTables(tableDetections, tableScale);
        }
        observedOwnTableCount = ownTable == null ? -1 : sum(ownTable);
        // Only in the one-deck, 17-card, 3-bottom classic layout. Any displayed bottom cards are
        // removed and the own and opponent tables are recomputed without them.
        if (!portraitLandlord && config.classicLandlord() && config.decks == 1
                && config.hand == 17 && config.bottom == 3) {
            boolean noPlayHistory = true;
            for (String[] seatHistory : tracker.histories())
                noPlayHistory &= seatHistory.length == 0;
            List<AndroidDetection> displayedBottom =
                    bottomDisplay.observe(tableDetections, frameTime, noPlayHistory);
            if (!displayedBottom.isEmpty()) {
                tableDetections.removeAll(displayedBottom);
                ownTable = ownTableCards(tableDetections);
                observedOwnTableCount = ownTable == null ? -1 : sum(ownTable);
                tables = opponentTables(tableDetections, tableScale);
                // A seat that reads as visible but empty next to a displayed bottom card becomes
                // unknown, because that card may be hiding its play.
                for (AndroidDetection card : displayedBottom) {
                    int seat = opponentAnchor(card);
                    if (seat >= 0 && tables[seat] != null
                            && sum(tables[seat]) == 0) tables[seat] = null;
                }
            }
        }
        // Wrapped three-player rows for seats 0 and 2 override the generic assignment. Each branch
        // either keeps, replaces or nulls the seat's table, and updates the visibility record.
        if (!portraitLandlord && ThreePlayerWrappedTable.enabled(config)
                && tracker.isCalibrated()) {
            float[] handScale = handObservation.valid
                    ? FourPlayerTableLayout.handScale(handObservation.boxes) : null;
            for (int seat : new int[] {0, 2}) {
                ThreePlayerWrappedTable.Candidate lowRow = ThreePlayerWrappedTable
                        .inspectWithWeakFirst(tableDetections, handScale, seat);
                // A top-only row that is standalone and equals the table already assigned keeps
                // that assignment, unless the visibility tracker reports a partial sighting, in
                // which case the seat becomes unknown.
                if (lowRow != null && lowRow.lower.isEmpty()
                        && standaloneHighSideRow(lowRow.top, tableDetections)
                        && Arrays.equals(tables[seat], cardsIn(
                                lowRow.top, 0f, 1f, 0f, 1f))) {
                    if (wrappedVisibility.partial(seat, null, tableDetections))
                        tables[seat] = null;
                    continue;
                } else if (lowRow == null) {
                    WrappedGroupRecovery.Group continuous =
                            WrappedGroupRecovery.inspect(
                                    tableDetections, handScale, seat);
                    if (continuous != null) {
                        wrappedVisibility.partial(
                                seat, continuous.layout, tableDetections);
                        tables[seat] = null;
                        continue;
                    }
                    if (wrappedVisibility.partial(seat, null, tableDetections))
                        tables[seat] = null;
                    continue;
                }
                ThreePlayerWrappedTable.Candidate candidate = lowRow;
                wrappedVisibility.partial(seat, candidate, tableDetections);
                // The replay counts only if no card box falls inside an area that result.excludes
                // reports.
                boolean visibleReplay = true;
                for (AndroidDetection card : candidate.all) {
                    visibleReplay &= !result.excludes(
                            card.centerX - card.width / 2.0f,
                            card.centerY - card.height / 2.0f,
                            card.centerX + card.width / 2.0f,
                            card.centerY + card.height / 2.0f);
                }
                // A wrapped candidate is used only when it is complete, visible, not an
                // independent legacy row and not covered by a centre display. Any failure clears
                // both the table and the cross group for that seat.
                if (displaysCenterJoker || !visibleReplay
                        || !candidate.complete
                        || ThreePlayerWrappedTable.independentLegacyRow(
                        candidate, tableDetections)) {
                    tables[seat] = null;
                    crossGroups.set(seat, null);
                } else {
                    tables[seat] = cardsIn(candidate.all, 0f, 1f, 0f, 1f);
                    crossGroups.set(seat, candidate.all);
                }
            }
        }
        // Bit mask of seats whose centred wrapped row was accepted; for example, seats 0 and 3
        // give 0b1001, which is 9.
        int shuangkouWrapped = 0;
        if (ShuangkouCenteredTable.enabled(config)) {
            List<java.util.List<AndroidDetection>> groups =
                    tableGroups(tableDetections);
            List<AndroidDetection> cardsToRemoveFromOwnTable = new ArrayList<>();
            // With two players only seat 0 is checked; otherwise seats 0, 1 and 3 are checked, and
            // seat 2 is never checked.
            int[] wrappedSeats = config.players == 2
                    ? new int[] {0} : new int[] {0, 1, 3};
            for (int seat : wrappedSeats) {
                ShuangkouWrappedTable.Candidate head =
                        ShuangkouWrappedTable.inspect(groups, tableScale, seat);
                boolean independent = this.shuangkouWrappedVisibility[seat]
                        .partial(head, tableDetections);
                if (head != null) {
                    boolean valid = !displaysCenterJoker
                            && head.complete && head.visible(result);
                    if (valid) shuangkouWrapped |= 1 << seat;
                    // Accepted side-seat rows may reach into the own-table band, so their cards
                    // are removed before the own table is recomputed. The seat-0 row is not
                    // removed.
                    if (valid && seat != 0)
                        cardsToRemoveFromOwnTable.addAll(head.all);
                    tables[seat] = valid
                            ? cardsIn(head.all, 0f, 1f, 0f, 1f) : null;
                    crossGroups.set(seat, valid ? head.all : null);
                } else if (independent) {
                    tables[seat] = null;
                    crossGroups.set(seat, null);
                }
            }
            if (!cardsToRemoveFromOwnTable.isEmpty()) {
                List<AndroidDetection> sideTableDetections =
                        new ArrayList<>(tableDetections);
                sideTableDetections.removeAll(cardsToRemoveFromOwnTable);
                ownTable = ownTableCards(sideTableDetections);
                observedOwnTableCount = ownTable == null ? -1
                        : sum(ownTable);
            }
        }
        // Class 15 detections with confidence at least 0.75 mark a visible pass. Every seat is
        // reported each frame, with false where no pass was seen.
        boolean[] passVisible = new boolean[config.players];
        for (AndroidDetection detection : result.cards) {
            if (detection.classId == 15 && detection.confidence >= 0.75f) {
                int seat = portraitLandlord
                        ? PortraitLandlordTable.passSeat(detection)
                        : passSeat(detection);
                if (seat >= 0) passVisible[seat] = true;
            }
        }
        for (int seat = 0; seat < config.players; seat++)
            tracker.observePass(seat, passVisible[seat]);

        // The classic pickup logic needs a valid hand. A pickup is definite when the only marker
        // seat found is the own seat. Otherwise the candidate test needs a dealt size equal to
        // config.hand, 19 observed cards, an empty own table and markers only at the own avatar,
        // and it must hold for two frames in a row.
        if (handObservation.valid) {
            if (config.classicLandlord()) {
                int[] pickupSeats = landlordMarkerSeats(result);
                boolean definitePickup = pickupSeats.length == 1
                        && pickupSeats[0] == config.ownSeat();
                boolean ownPickupCandidate = tracker.initialHandSize() == config.hand
                        && sum(handCounts) == 19
                        && ownTable != null && sum(ownTable) == 0
                        && ownPickupAvatar(result);
                pickupMarkerFrames = ownPickupCandidate ? pickupMarkerFrames + 1 : 0;
                boolean ownPickup = definitePickup || pickupMarkerFrames >= 2;
                tracker.observePickup(handCounts, ownTable, ownPickup);
            }
            // An invalid hand still reports the frame, but with a null own table, and the pickup
            // streak is cleared.
            tracker.consumeOwnTablePlay(ownTable, handCounts, frameTime);
        } else {
            pickupMarkerFrames = 0;
            tracker.consumeOwnTablePlay(null, handCounts, frameTime);
        }
        if (!portraitLandlord && ThreePlayerWrappedTable.enabled(config)) {
            // This flag stays true only if the hand is valid, there is no centre display, the
            // fixed own-table rectangle is not excluded, no own-table card is excluded, and every
            // hand card has confidence at least 0.80 and is not excluded.
            boolean noMatchingJoker = handObservation.valid && !displaysCenterJoker
                    && !result.excludes(0.08f, 0.34f, 0.93f, 0.575f);
            for (AndroidDetection card : ownTableDetections(tableDetections))
                noMatchingJoker &= !result.excludes(
                        card.centerX - card.width / 2f,
                        card.centerY - card.height / 2f,
                        card.centerX + card.width / 2f,
                        card.centerY + card.height / 2f);
            for (AndroidDetection card : handObservation.boxes) {
                noMatchingJoker &= card.confidence >= 0.80f
                        && !result.excludes(card.centerX - card.width / 2f,
                        card.centerY - card.height / 2f,
                        card.centerX + card.width / 2f,
                        card.centerY + card.height / 2f);
            }
            // The extra argument is true only when the own table holds exactly two cards, one in
            // each of the first two count slots, and strongOwnRocket accepts the detections.
            tracker.confirmBriefOwnRocket(ownTable, handCounts,
                    noMatchingJoker, ownTable != null && sum(ownTable) == 2
                            && ownTable[0] == 1
                            && ownTable[1] == 1
                            && strongOwnRocket(tableDetections), frameTime);
        }
        // A single enlarged card shown at seat 0 at the start is not recorded as a play.
        if (isGuanOpeningDisplay(tableDetections, handObservation,
                ownTable, tables)) tables[0] = null;
        if (displaysCenterJoker && usesFourPlayerLandlordLayout()
                && crossGroups.get(0) != null
                && FourPlayerTableLayout.highLandlordRow(
                crossGroups.get(0), tableScale)) tables[0] = null;
        // For each opponent seat, a row whose layout differs from last frame restarts the
        // tracker's candidate for that seat before the play is consumed. The sameLayout used
        // depends on the mode, and previousCrossGroups is updated even when the row is null.
        for (int seat = 0; seat < config.players; seat++) {
            if (seat == config.ownSeat()) continue;
            List<AndroidDetection> group = crossGroups.get(seat);
            boolean continuous = (shuangkouWrapped & (1 << seat)) != 0
                    ? ShuangkouWrappedTable.sameLayout(
                            previousCrossGroups.get(seat), group)
                    : ThreePlayerWrappedTable.enabled(config)
                    ? ThreePlayerWrappedTable.sameLayout(
                            previousCrossGroups.get(seat), group)
                    : FourPlayerGroupResolver.sameLayout(
                            previousCrossGroups.get(seat), group);
            if (group != null && !continuous)
                tracker.restartPlayCandidate(seat);
            if (tracker.consumePlay(seat, tables[seat], frameTime)
                    && group != null
                    && ThreePlayerWrappedTable.enabled(config))
                wrappedVisibility.accepted(seat, group);
            previousCrossGroups.set(seat, group);
        }
        // The phase comes only from the tracker's histories: any non-empty seat history means
        // PLAYING.
        boolean hasPublicPlayHistory = false;
        for (String[] seatHistory : tracker.histories())
            hasPublicPlayHistory |= seatHistory.length > 0;
        phase = hasPublicPlayHistory
                ? Phase.PLAYING : Phase.DEAL_CONFIRMED;

        if (WakengBadgeRecognition.enabled(config)) {
            wakengIdentity.update(activeRound, tracker.initialHandSize(),
                    result.wakengBadges, frameTime);
        }
        if (config.classicLandlord()) {
            landlord.update(activeRound, tracker.initialHandSize(),
                    null, landlordMarkerSeats(result), frameTime);
        }
        // The bottom locks once. The rectangle must hold exactly three cards, and the same counts
        // must appear on two frames in a row. For example, frame one sees three cards, so
        // bottomFrames is 1; frame two sees the same three, so it is 2 and they lock. A different
        // set restarts the count at 1.
        if (config.classicLandlord() && !hasPublicPlayHistory && bottom == null) {
            int[] visibleBottom = bottomCards(result);
            if (sum(visibleBottom) != 3) {
                bottomCandidate = null;
                bottomFrames = 0;
                return;
            }
            bottomFrames = Arrays.equals(visibleBottom, bottomCandidate) ? bottomFrames + 1 : 1;
            bottomCandidate = visibleBottom;
            if (bottomFrames >= 2) bottom = visibleBottom.clone();
        }
    }

    /**
     * True only for a four-player, two-deck, no-bottom game configured with that game name, with
     * no play history, the hand equal to the dealt hand, the own table empty, seats 1 and 3
     * visible and empty, and seat 0 showing exactly one card.
     */
    private boolean isGuanOpeningDisplay(List<AndroidDetection> tableDetections,
                                         HandObservation observation, int[] ownTable,
                                         int[][] tables) {
        int[] hand = observation.counts;
        if (!"掼蛋".equals(config.game) || config.players != 4 || config.decks != 2
                || config.bottom != 0 || sum(hand) != config.hand
                || !Arrays.equals(hand, tracker.initialHand())
                || ownTable == null || sum(ownTable) != 0
                || tables[0] == null || sum(tables[0]) != 1) return false;
        for (String[] history : tracker.histories()) if (history.length > 0) return false;
        for (int seat : new int[] {1, 3}) if (tables[seat] == null || sum(tables[seat]) != 0)
            return false;
        // The seat-0 card must be wider than 1.05 times the average hand card width; with an
        // average of 0.030 it must exceed 0.0315.
        int handCardCount = observation.boxes.size();
        double averageHandWidth = 0;
        for (AndroidDetection card : observation.boxes) averageHandWidth += card.width;
        averageHandWidth /= handCardCount;
        AndroidDetection topCard = null;
        List<java.util.List<AndroidDetection>> groups = crossGroups;
        // A one-card seat-0 cross group from this frame is used first. Otherwise exactly one
        // distinct box must anchor to seat 0, and a second such box means false.
        if (groups.get(0) != null && groups.get(0).size() == 1) topCard = groups.get(0).get(0);
        else for (AndroidDetection card : distinctBoxes(tableDetections)) {
            if (opponentAnchor(card) == 0) {
                if (topCard != null) return false;
                topCard = card;
            }
        }
        return topCard != null && handCardCount == config.hand
                && topCard.width > averageHandWidth * 1.05;
    }

    /**
     * Looks only at the own-table detections. Each one must have confidence at least 0.85 and be
     * class 13 or 14, with exactly one of each. Any other class, or an empty list, gives false.
     */
    private boolean strongOwnRocket(List<AndroidDetection> ownTableDetections) {
        int black = 0, red = 0;
        for (AndroidDetection card : ownTableDetections(ownTableDetections)) {
            if (card.confidence < 0.85f) return false;
            if (card.classId == 13) black++;
            else if (card.classId == 14) red++;
            else return false;
        }
        return black == 1 && red == 1;
    }

    /**
     * Accepts class 13 or 14 boxes in the three-player, one-deck layout that sit just below the
     * own-table band: centerY in (0.56, 0.575], top edge at least 0.44, with a bounded size.
     */
    private boolean lowerOwnJoker(AndroidDetection card) {
        return config.players == 3 && config.decks == 1
                && (card.classId == 13
                || card.classId == 14)
                && card.confidence >= 0.85f && !card.unknownSuit
                && card.centerX >= 0.35f && card.centerX <= 0.65f
                && card.centerY > 0.56f && card.centerY <= 0.575f
                && card.width >= 0.006f && card.width <= 0.040f
                && card.height >= 0.10f && card.height <= 0.18f
                && card.centerY - card.height / 2.0f >= 0.44f;
    }

    /**
     * Keeps the boxes inside the own-table rectangle (x 0.08 to 0.93, y 0.34 to 0.56) plus any
     * lower own jokers. When such jokers exist, it also drops weak, tiny, known-suit boxes below
     * class 13 whose bottom edge is more than 0.040 above the highest joker top. For example, with
     * a joker top of 0.45, such a box is dropped if its bottom edge is below 0.41.
     */
    private List<AndroidDetection> ownTableDetections(List<AndroidDetection> upperFrame) {
        List<AndroidDetection> cards = new ArrayList<>();
        List<AndroidDetection> lowerJokers = new ArrayList<>();
        for (AndroidDetection card : distinctBoxes(upperFrame)) {
            boolean lowerJoker = lowerOwnJoker(card);
            if (lowerJoker) lowerJokers.add(card);
            if (lowerJoker || (card.centerX >= 0.08f && card.centerX <= 0.93f
                    && card.centerY >= 0.34f && card.centerY <= 0.56f))
                cards.add(card);
        }
        if (!lowerJokers.isEmpty()) {
            float top = 1f;
            for (AndroidDetection joker : lowerJokers) {
                top = Math.min(top, joker.centerY - joker.height / 2f);
            }
            final float lowerJokerTop = top;
            cards.removeIf(card -> !card.unknownSuit
                    && card.classId < 13
                    && card.confidence < 0.50f && card.width < 0.015f
                    && card.height < 0.040f
                    && card.centerY + card.height / 2f
                    < lowerJokerTop - 0.040f);
        }
        return cards;
    }

    /**
     * Returns null (unknown) rather than counts when a box has an unknown suit, or when the row
     * does not look like a single centred play. An empty band gives an all-zero array, which means
     * visible and empty.
     */
    private int[] ownTableCards(List<AndroidDetection> upperFrame) {
        List<AndroidDetection> cards = new ArrayList<>();
        for (AndroidDetection card : ownTableDetections(upperFrame)) {
            if (card.unknownSuit) return null;
            cards.add(card);
        }
        if (cards.isEmpty()) return new int[15];
        cards.sort(Comparator.comparingDouble(card -> card.centerX));
        float centerXTotal = 0f;
        float top = 1f;
        float bottom = 0f;
        for (int i = 0; i < cards.size(); i++) {
            AndroidDetection card = cards.get(i);
            centerXTotal += card.centerX;
            top = Math.min(top, card.centerY);
            bottom = Math.max(bottom, card.centerY);
            // Cards are sorted by x, so any gap above 0.14 between neighbours splits the row. For
            // example, centres at 0.40, 0.48 and 0.64 fail on the 0.16 gap.
            if (i > 0 && card.centerX - cards.get(i - 1).centerX > 0.14f)
                return null;
        }
        float averageCenterX = centerXTotal / cards.size();
        if (averageCenterX < 0.35f || averageCenterX > 0.65f || (bottom - top) > 0.11f)
            return null;
        // The y limit of 0.575 here, above the band's 0.56, lets lower jokers be counted.
        return cardsIn(cards, 0.08f, 0.93f, 0.34f, 0.575f);
    }

    /**
     * Uses the round's confirmed hand scale, not a per-frame one.
     */
    private int[][] opponentTables(List<AndroidDetection> detections) {
        return opponentTables(detections, confirmedHandScale);
    }

    /**
     * The same game-name test used by isGuanOpeningDisplay, limited to four players, two decks and
     * no bottom.
     */
    private boolean usesHighTableLayout() {
        return "掼蛋".equals(config.game)
                && config.players == 4 && config.decks == 2 && config.bottom == 0;
    }

    private boolean usesHighOppositeLayout() {
        return usesHighTableLayout() || usesCustomHighTableLayout();
    }

    /**
     * Any other four-player game without a bottom that none of the more specific high-table
     * layouts cover.
     */
    private boolean usesGenericHighOppositeLayout() {
        return config.players == 4 && config.bottom == 0
                && !usesHighOppositeLayout() && !usesFourPlayerLandlordLayout();
    }

    /**
     * Requires 27-card hands and a total of 108 cards, in addition to four players, two decks and
     * no bottom.
     */
    private boolean usesCustomHighTableLayout() {
        return "自定义".equals(config.game)
                && config.players == 4 && config.decks == 2
                && config.hand == 27 && config.bottom == 0
                && config.total() == 108;
    }

    private boolean usesRunFastHighTableLayout() {
        return "跑得快".equals(config.game)
                && config.players == 2 && config.decks == 1
                && config.bottom == 0
                && (config.hand == 15 || config.hand == 16);
    }

    private boolean usesFourPlayerLandlordLayout() {
        return "斗地主".equals(config.game)
                && config.players == 4 && config.decks == 2
                && config.hand == 25
                && config.bottom == 8;
    }

    /**
     * Exactly one table group may match the opposite-row test; a second match gives null. The
     * tracker must also accept assigning that row's counts to an opponent, given the current hand.
     */
    private List<AndroidDetection> halingOppositeRow(
            List<AndroidDetection> detections, float[] handScale,
            int[] initialHand, long frameTime) {
        List<AndroidDetection> match = null;
        for (List<AndroidDetection> group : tableGroups(detections)) {
            if (!FourPlayerTableLayout.halingLandlordOppositeRow(
                    group, handScale)) continue;
            if (match != null) return null;
            match = group;
        }
        if (match == null) return null;
        return tracker.canAssignOverlappingRowToOpponent(
                cardsIn(match, 0f, 1f, 0f, 1f), initialHand, frameTime)
                ? match : null;
    }

    /**
     * Applies no fresh-hand assumption, so lower side-joker rows in the four-player landlord
     * layout are always rejected.
     */
    private int[][] opponentTables(List<AndroidDetection> detections,
                                   float[] confirmedHandScale) {
        return opponentTables(detections, confirmedHandScale, false);
    }

    /**
     * Returns per-seat counts in which null means unknown and a zero array means visible and
     * empty. Groups are handled one at a time. Each layout rule may narrow a group to one seat, or
     * mark the seats involved unknown and skip the group. A seat reached by a second group becomes
     * unknown because handled[seat] is already set. crossGroups is cleared first and refilled with
     * the accepted groups.
     */
    private int[][] opponentTables(List<AndroidDetection> detections,
                                   float[] confirmedHandScale,
                                   boolean freshHandIsAbsent) {
        Collections.fill(crossGroups, null);
        int[][] tables = new int[config.players][15];
        boolean[] handled = new boolean[config.players];
        List<List<AndroidDetection>> upperGroups = new ArrayList<>();
        List<AndroidDetection> firstUnderHandRow = null;
        for (List<AndroidDetection> group : tableGroups(detections)) {
            boolean[] groupAssigned = new boolean[config.players];
            float groupTop = 1f;
            float groupBottom = 0f;
            float centerX = 0f;
            for (AndroidDetection card : group) {
                centerX += card.centerX;
                groupTop = Math.min(groupTop, card.centerY);
                groupBottom = Math.max(groupBottom, card.centerY);
            }
            // A group whose mean x lies in 0.35..0.65 and whose rows all fall in 0.34..0.56 sits
            // where the own play appears, so it is never assigned to an opponent.
            boolean centralOwnRow = centerX / group.size() >= 0.35f
                    && centerX / group.size() <= 0.65f
                    && groupTop >= 0.34f && groupBottom <= 0.56f;
            // Central rows in the high-opposite layouts are set aside and decide seat 0 after the
            // loop.
            if (usesHighOppositeLayout() && centralOwnRow
                    && FourPlayerTableLayout.centralOwnRow(group)) {
                upperGroups.add(group);
                continue;
            }
            // Counts distinct anchored seats, so a row whose cards fall in two seat regions gives
            // 2.
            int rowAssignments = 0;
            for (AndroidDetection card : group) {
                int seat = opponentAnchor(card);
                if (seat >= 0 && !groupAssigned[seat]) {
                    groupAssigned[seat] = true;
                    rowAssignments++;
                }
            }
            // An inset row is used only when no card anchored to any seat. An uncalibrated
            // tracker, a central row or a failed scale check makes that seat unknown.
            int insetSeat = ThreePlayerInsetRow.candidate(config, group);
            if (rowAssignments == 0 && insetSeat >= 0) {
                if (!tracker.isCalibrated() || centralOwnRow
                        || !ThreePlayerInsetRow.valid(group, confirmedHandScale)) {
                    tables[insetSeat] = null;
                    handled[insetSeat] = true;
                    continue;
                }
                groupAssigned[insetSeat] = true;
                rowAssignments++;
                crossGroups.set(insetSeat, group);
            }
            // Lower side jokers are accepted only when they point to a single seat, the row is not
            // central, no other seat is anchored and validLowerSideJokers passes. Otherwise every
            // joker seat and every anchored seat becomes unknown.
            int lowerJokerSeats = 0;
            int lowerJokerSeatMask = 0;
            int lowerJokerSeat = -1;
            for (AndroidDetection card : group) {
                int seat = lowerSideJokerCandidate(card);
                if (seat >= 0 && (lowerJokerSeatMask & (1 << seat)) == 0) {
                    lowerJokerSeatMask |= 1 << seat;
                    lowerJokerSeats++;
                    lowerJokerSeat = seat;
                }
            }
            if (lowerJokerSeats > 0 && !(lowerJokerSeats == 1
                    && !centralOwnRow
                    && (rowAssignments == 0
                    || (rowAssignments == 1 && groupAssigned[lowerJokerSeat]))
                    && validLowerSideJokers(group, lowerJokerSeat))) {
                for (int seat = 0; seat < config.players; seat++) {
                    if ((lowerJokerSeatMask & (1 << seat)) != 0
                            || groupAssigned[seat]) {
                        tables[seat] = null;
                        handled[seat] = true;
                    }
                }
                continue;
            }
            if (lowerJokerSeats == 1) {
                groupAssigned[lowerJokerSeat] = true;
                crossGroups.set(lowerJokerSeat, group);
                rowAssignments = 1;
            }
            // A star-bomb match replaces any earlier anchoring with its single resolved seat.
            int starBombSeat = centralOwnRow ? -1
                    : CustomStarBombRegion.resolve(
                    config, group, confirmedHandScale);
            if (starBombSeat >= 0) {
                java.util.Arrays.fill(groupAssigned, false);
                groupAssigned[starBombSeat] = true;
                rowAssignments = 1;
                crossGroups.set(starBombSeat, group);
            }
            // Checked only for low groups in the four-player landlord layout. Acceptance also
            // needs freshHandIsAbsent, no conflicting anchor and the scaled check; otherwise that
            // seat and every anchored seat become unknown.
            int halingSideJokerSeat = usesFourPlayerLandlordLayout()
                    && groupBottom > 0.48f
                    ? FourPlayerTableLayout.halingSideJokerCandidate(group)
                    : -1;
            if (halingSideJokerSeat >= 0) {
                if (!freshHandIsAbsent
                        || !(rowAssignments == 0
                        || (rowAssignments == 1
                        && groupAssigned[halingSideJokerSeat]))
                        || !FourPlayerTableLayout.halingSideJokers(
                        group, confirmedHandScale, halingSideJokerSeat)) {
                    tables[halingSideJokerSeat] = null;
                    handled[halingSideJokerSeat] = true;
                    for (int seat = 0; seat < config.players; seat++) {
                        if (groupAssigned[seat]) {
                            tables[seat] = null;
                            handled[seat] = true;
                        }
                    }
                    continue;
                }
                groupAssigned[halingSideJokerSeat] = true;
                rowAssignments = 1;
                crossGroups.set(halingSideJokerSeat, group);
            }
            // In the two-player run-fast layout, a high candidate that is central or fails the
            // opposite check makes seat 0 unknown.
            if (usesRunFastHighTableLayout()
                    && TwoPlayerRunFastTableLayout.highCandidate(group)) {
                if (centralOwnRow || !TwoPlayerRunFastTableLayout
                        .highOpposite(group, confirmedHandScale, config.hand)) {
                    tables[0] = null;
                    handled[0] = true;
                    continue;
                }
                groupAssigned[0] = true;
                rowAssignments = 1;
                crossGroups.set(0, group);
            }
            boolean oppositeHand = ShuangkouTableLayout.enabled(config)
                    && ShuangkouTableLayout.highCandidate(group);
            boolean shuangkouCentered = ShuangkouCenteredTable.enabled(config)
                    && ShuangkouCenteredTable.candidate(group);
            boolean shuangkouCenteredValid = shuangkouCentered
                    && tracker.isCalibrated()
                    && ShuangkouCenteredTable.valid(group, confirmedHandScale);
            // A shuangkou row with vertically mixed jokers that passes neither row check
            // invalidates its anchored seats, plus seat 0 when the row was an opposite or centred
            // candidate.
            if (ShuangkouTableLayout.enabled(config)
                    && ShuangkouTableLayout.mixedVerticalJokers(group)
                    && !ShuangkouTableLayout.validRow(group, confirmedHandScale)
                    && !shuangkouCenteredValid) {
                for (int seat = 0; seat < config.players; seat++) {
                    if (groupAssigned[seat] || (seat == 0
                            && (oppositeHand || shuangkouCentered))) {
                        tables[seat] = null;
                        handled[seat] = true;
                    }
                }
                continue;
            }
            boolean fiveTenKRow = FiveTenKHighTable.enabled(config)
                    && FiveTenKHighTable.candidate(group);
            // A star-bomb seat takes precedence over the generic high-row tests, but not over the
            // five-ten-K or shuangkou opposite rows.
            boolean highRow = fiveTenKRow || oppositeHand
                    || (starBombSeat < 0
                    && (usesCustomHighTableLayout()
                    ? FourPlayerTableLayout.customHighCandidate(group)
                    : (usesHighTableLayout() || usesGenericHighOppositeLayout()) && FourPlayerTableLayout.highCandidate(group)));
            if (highRow || shuangkouCentered) {
                boolean oppositeVisible = (highRow
                        && (fiveTenKRow
                        ? FiveTenKHighTable.valid(group, confirmedHandScale)
                        : oppositeHand
                        ? ShuangkouTableLayout.highRow(group, confirmedHandScale)
                        : usesCustomHighTableLayout()
                        ? FourPlayerTableLayout.customHighOpposite(group, confirmedHandScale)
                        : usesHighTableLayout()
                        ? FourPlayerTableLayout.guandanHighOpposite(group, confirmedHandScale)
                        : FourPlayerTableLayout.highOpposite(group, confirmedHandScale)))
                        || shuangkouCenteredValid;
                // A high row is kept for seat 0 only when it anchors to no seat or to seat 0
                // alone, and passes the layout's visibility check. Otherwise seat 0 and every
                // anchored seat become unknown.
                if ((rowAssignments != 0
                        && (rowAssignments != 1 || !groupAssigned[0]))
                        || !oppositeVisible) {
                    tables[0] = null;
                    handled[0] = true;
                    for (int seat = 0; seat < config.players; seat++) {
                        if (groupAssigned[seat]) {
                            tables[seat] = null;
                            handled[seat] = true;
                        }
                    }
                    continue;
                }
                groupAssigned[0] = true;
                rowAssignments = 1;
                crossGroups.set(0, group);
            }
            // With four players, a row that spans several seat regions is settled by the
            // detection-union resolver, or failing that by the five-card rule. If both fail, the
            // row stays multi-seat and the final step nulls its seats.
            if (config.players == 4 && rowAssignments > 1 && !centralOwnRow) {
                int[] anchors = new int[group.size()];
                for (int i = 0; i < group.size(); i++)
                    anchors[i] = opponentAnchor(group.get(i));
                int detectionUnionSeat = FourPlayerGroupResolver.resolve(
                        group, anchors);
                if (detectionUnionSeat < 0)
                    detectionUnionSeat = ChudiFiveCardRow.resolve(config,
                            group, anchors, confirmedHandScale);
                if (detectionUnionSeat >= 0) {
                    java.util.Arrays.fill(groupAssigned, false);
                    groupAssigned[detectionUnionSeat] = true;
                    rowAssignments = 1;
                    crossGroups.set(detectionUnionSeat, group);
                }
            }
            // A seat receives the counts only when the group names exactly one seat, the seat was
            // not already handled, the row is not central, every suit is known and no three-player
            // edge conflict applies.
            for (int seat = 0; seat < config.players; seat++) {
                if (!groupAssigned[seat]) continue;
                boolean containsUnknownRank = false;
                for (AndroidDetection card : group)
                    containsUnknownRank |= card.unknownSuit;
                boolean highRowEdgeConflict = false;
                // In three-player games, a group whose bottom is above 0.20 with a card anchored
                // elsewhere is rejected, unless it is a standalone high side row.
                if (config.players == 3 && groupBottom < 0.20f) {
                    for (AndroidDetection card : group)
                        highRowEdgeConflict |= opponentAnchor(card) != seat;
                }
                boolean sideRowBelongsElsewhere = highRowEdgeConflict
                        && !standaloneHighSideRow(group, detections);
                tables[seat] = rowAssignments == 1
                        && !handled[seat] && !centralOwnRow && !containsUnknownRank
                        && !sideRowBelongsElsewhere
                        ? cardsIn(group, 0f, 1f, 0f, 1f) : null;
                // Only the first seat-0 row that was actually assigned is recorded, because a
                // later one would find handled[0] already set.
                if (seat == 0 && tables[seat] != null)
                    firstUnderHandRow = group;
                handled[seat] = true;
            }
        }
        // The condition reads as: a split is kept; with no split, the high-table layout keeps seat
        // 0 only if the row is separated from the central stack; any other layout nulls seat 0. A
        // split requires exactly one upper group separated from the seat-0 row.
        if (!upperGroups.isEmpty()) {
            boolean split = firstUnderHandRow != null
                    && upperGroups.size() == 1
                    && FourPlayerTableLayout.separated(
                    firstUnderHandRow, upperGroups.get(0));
            if (!split && usesHighTableLayout()
                    ? !FourPlayerTableLayout.separatedFromCentralStack(
                    firstUnderHandRow, upperGroups)
                    : !split) tables[0] = null;
            else if (tables[0] != null)
                crossGroups.set(0, firstUnderHandRow);
        }
        // If seat 0 is still unhandled in the four-player landlord layout, groups are rebuilt in
        // the wider y band 0.045..0.20. One high landlord row assigns seat 0; two make it unknown,
        // and the method returns at once.
        if (usesFourPlayerLandlordLayout() && !handled[0]
                && confirmedHandScale != null) {
            List<AndroidDetection> liberalHigh = null;
            for (List<AndroidDetection> group : tableGroups(
                    detections, 0.045f, 0.20f)) {
                if (!FourPlayerTableLayout.highLandlordRow(
                        group, confirmedHandScale)) continue;
                if (liberalHigh != null) {
                    tables[0] = null;
                    return tables;
                }
                liberalHigh = group;
            }
            if (liberalHigh != null) {
                tables[0] = cardsIn(liberalHigh, 0f, 1f, 0f, 1f);
                crossGroups.set(0, liberalHigh);
            }
        }
        return tables;
    }

    /**
     * A row is standalone only if every card is confident, lies in y [0.18, 0.20) and has valid x,
     * the row is flat (spread at most 20% of the minimum height) and heights differ by at most
     * 30%. No card in its x span may sit between 0.5 times minHeight and 1.8 times maxHeight below
     * it. For example, with heights 0.10 to 0.12 and a bottom of 0.19, any card centred in (0.24,
     * 0.406] rejects the row.
     */
    private static boolean standaloneHighSideRow(
            List<AndroidDetection> row, List<AndroidDetection> all) {
        float left = 1f, right = 0f, top = 1f, bottom = 0f;
        float minHeight = 1f, maxHeight = 0f, maxWidth = 0f;
        for (AndroidDetection card : row) {
            if (!card.isCard() || card.confidence < 0.85f
                    || card.centerY < 0.18f || card.centerY >= 0.20f
                    || card.centerX < 0.04f || card.centerX > 0.97f)
                return false;
            left = Math.min(left, card.centerX);
            right = Math.max(right, card.centerX);
            top = Math.min(top, card.centerY);
            bottom = Math.max(bottom, card.centerY);
            minHeight = Math.min(minHeight, card.height);
            maxHeight = Math.max(maxHeight, card.height);
            maxWidth = Math.max(maxWidth, card.width);
        }
        if (minHeight <= 0 || bottom - top > minHeight * 0.20f
                || maxHeight > minHeight * 1.30f) return false;
        for (AndroidDetection card : all) {
            if (!card.isCard() || card.centerX < left - maxWidth
                    || card.centerX > right + maxWidth) continue;
            if (card.centerY > bottom + minHeight * 0.50f
                    && card.centerY <= bottom + maxHeight * 1.80f) return false;
        }
        return true;
    }

    /**
     * Matches class 13 or 14 just below the three-player anchor band, at y (0.36, 0.38]. Left of
     * 0.41 maps to seat 0, right of 0.68 maps to seat 2, and the middle maps to none.
     */
    private int lowerSideJokerCandidate(AndroidDetection card) {
        if (config.players != 3 || config.decks != 1
                || (card.classId != 13
                && card.classId != 14)
                || card.centerY <= 0.36f || card.centerY > 0.38f
                || card.centerX < 0.04f || card.centerX > 0.97f) return -1;
        if (card.centerX <= 0.41f) return 0;
        if (card.centerX >= 0.68f) return 2;
        return -1;
    }

    /**
     * Cards below class 13 must have a known suit and anchor to the seat. Jokers need tight
     * geometry on the seat's side. Each of classes 13 and 14 may appear at most once, so two
     * class-13 boxes set the same bit and fail. Any other class fails, and so does an empty group.
     */
    private boolean validLowerSideJokers(
            List<AndroidDetection> group, int seat) {
        if (group.isEmpty()) return false;
        int seen = 0;
        for (AndroidDetection card : group) {
            if (card.classId < 13) {
                if (card.unknownSuit || opponentAnchor(card) != seat)
                    return false;
                continue;
            }
            if ((card.classId != 13
                    && card.classId != 14)
                    || card.unknownSuit || card.confidence < 0.85f
                    || card.centerY < 0.18f || card.centerY > 0.38f
                    || card.centerY - card.height / 2.0f < 0.24f
                    || card.width < 0.006f || card.width > 0.040f
                    || card.height < 0.10f || card.height > 0.18f
                    || card.centerX < 0.04f || card.centerX > 0.97f
                    || (seat == 0 ? card.centerX > 0.41f
                    : card.centerX < 0.68f)) return false;
            // Class 13 maps to bit 1 and class 14 to bit 2.
            int bit = 1 << (card.classId - 13);
            if ((seen & bit) != 0) return false;
            seen |= bit;
        }
        return true;
    }

    /**
     * Maps a box centre to an opponent seat, or -1. Two players: seat 0 only, for y in 0.20..0.40.
     * Three players: y in 0.18..0.36, left for seat 0, right for seat 2. Four players: top centre
     * for seat 0, left for seat 1, right for seat 3. For example, four players at (0.25, 0.30)
     * give seat 1.
     */
    private int opponentAnchor(AndroidDetection card) {
        float x = card.centerX;
        float y = card.centerY;
        if (x < 0.04f || x > 0.97f) return -1;
        if (config.players == 2) return y >= 0.20f && y <= 0.40f ? 0 : -1;
        if (config.players == 3) {
            if (y < 0.18f || y > 0.36f) return -1;
            return x <= 0.41f ? 0 : x >= 0.68f ? 2 : -1;
        }
        if (x >= 0.32f && x <= 0.68f && y >= 0.20f && y <= 0.40f) return 0;
        if (y >= 0.23f && y <= 0.48f) {
            if (x <= 0.31f) return 1;
            if (x >= 0.69f) return 3;
        }
        return -1;
    }

    /**
     * A pass in the centre box belongs to the own seat. In three-player games a pass above y 0.20
     * is ignored, which leaves only the 0.20..0.36 part of that layout's anchor band.
     */
    private int passSeat(AndroidDetection detection) {
        if (detection.centerX >= 0.35f && detection.centerX <= 0.65f
                && detection.centerY >= 0.41f && detection.centerY <= 0.57f) {
            return config.ownSeat();
        }
        if (config.players == 3 && detection.centerY < 0.20f) return -1;
        return opponentAnchor(detection);
    }

    /**
     * The default band runs from y 0.08, or from 0.035 in the shuangkou and five-ten-K layouts,
     * down to 0.57.
     */
    private List<List<AndroidDetection>> tableGroups(List<AndroidDetection> detections) {
        return tableGroups(detections,
                (ShuangkouTableLayout.enabled(config)
                        || FiveTenKHighTable.enabled(config)) ? 0.035f : 0.08f,
                0.57f);
    }

    /**
     * The side is taken from whichever box is a lower-side joker. Both boxes must then map to that
     * side, each by joker position or by anchor, and their top edges must lie within 0.035 of each
     * other.
     */
    private boolean sameLowerJokerRow(AndroidDetection first,
                                      AndroidDetection second) {
        int firstSide = lowerSideJokerCandidate(first);
        if (firstSide < 0) firstSide = lowerSideJokerCandidate(second);
        if (firstSide < 0) return false;
        int firstSeat = lowerSideJokerCandidate(first);
        if (firstSeat < 0) firstSeat = opponentAnchor(first);
        int secondSeat = lowerSideJokerCandidate(second);
        if (secondSeat < 0) secondSeat = opponentAnchor(second);
        return firstSeat == firstSide && secondSeat == firstSide
                && Math.abs(first.centerY - first.height / 2.0f
                - (second.centerY - second.height / 2.0f)) <= 0.035f;
    }

    /**
     * Clusters by flood fill. A seed is taken from the end of the remaining list, and each added
     * member becomes a base for further links. Two boxes link when their centres are at most 0.100
     * apart in x and their y gap is within min(0.045, 0.45 times the smaller height), or when one
     * of the joker-neighbour rules matches. For example, heights 0.08 and 0.12 give a limit of
     * 0.036.
     */
    private List<List<AndroidDetection>> tableGroups(List<AndroidDetection> detections,
                                                     float minCenterY, float maxCenterY) {
        List<AndroidDetection> remaining = new ArrayList<>();
        for (AndroidDetection detection : distinctBoxes(detections)) {
            if (detection.centerY >= minCenterY && detection.centerY <= maxCenterY)
                remaining.add(detection);
        }
        List<List<AndroidDetection>> groups = new ArrayList<>();
        while (!remaining.isEmpty()) {
            List<AndroidDetection> group = new ArrayList<>();
            group.add(remaining.remove(remaining.size() - 1));
            for (int i = 0; i < group.size(); i++) {
                AndroidDetection base = group.get(i);
                for (int j = remaining.size() - 1; j >= 0; j--) {
                    AndroidDetection candidate = remaining.get(j);
                    float rowDistance = Math.min(0.045f, Math.min(
                            base.height, candidate.height) * 0.45f);
                    if (Math.abs(base.centerX - candidate.centerX) <= 0.100f
                            && (Math.abs(base.centerY - candidate.centerY) <= rowDistance
                            || sameLowerJokerRow(base, candidate)
                            || (FiveTenKHighTable.enabled(config)
                            && FiveTenKHighTable.jokerNeighbours(
                            base, candidate))
                            || ((ShuangkouTableLayout.enabled(config)
                            || ShuangkouCenteredTable.enabled(config))
                            && ShuangkouTableLayout.jokerNeighbours(
                            base, candidate)))) {
                        group.add(remaining.remove(j));
                    }
                }
            }
            groups.add(group);
        }
        return groups;
    }

    /**
     * Returns the first retry in group order, or null when there is none.
     */
    ShuangkouJokerRecovery.Candidate shuangkouJokerRetry(
            AndroidInferenceResult result) {
        List<ShuangkouJokerRecovery.Candidate> candidates =
                shuangkouJokerRetries(result);
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    List<ShuangkouJokerRecovery.Candidate> shuangkouJokerRetries(
            AndroidInferenceResult result) {
        List<ShuangkouJokerRecovery.Candidate> retries =
                new ArrayList<>();
        // Returns an empty list outside the centred shuangkou layout, before calibration or while
        // paused.
        if (result == null || !ShuangkouCenteredTable.enabled(config)
                || !tracker.isCalibrated() || phase == Phase.PAUSED) {
            return retries;
        }
        // Unlike consumeFrame, any confident class 18..22 object blocks retries, wherever it is on
        // screen.
        for (AndroidDetection card : result.objects) {
            if (card.classId >= 18
                    && card.classId <= 22
                    && card.confidence >= 0.85f) return retries;
        }
        HandObservation handObservation = handObservation(result.cards);
        // This frame's hand scale is preferred; the round's confirmed scale is used only when the
        // hand is invalid.
        float[] frameScale = handObservation.valid
                ? FourPlayerTableLayout.handScale(handObservation.boxes) : null;
        if (frameScale == null) frameScale = confirmedHandScale;
        List<AndroidDetection> cards = new ArrayList<>(result.cards);
        cards.removeAll(handObservation.boxes);
        cards.removeAll(handObservation.fragments);
        for (List<AndroidDetection> group : tableGroups(cards)) {
            ShuangkouJokerRecovery.Candidate candidate =
                    ShuangkouJokerRecovery.inspect(
                            group, frameScale, tracker.roundId(),
                            config.players);
            if (candidate != null && candidate.visible(result)) retries.add(candidate);
        }
        // Keep only seats that produced exactly one candidate.
        int[] counts = new int[4];
        for (ShuangkouJokerRecovery.Candidate candidate : retries) counts[candidate.seat]++;
        retries.removeIf(candidate -> counts[candidate.seat] != 1);
        return retries;
    }

    /**
     * Seats 0 and 2 are tried in order, and the first visible candidate that lacks its first card
     * and is not yet recorded or a legacy row is returned. The whole card list, hand included, is
     * searched.
     */
    ThreePlayerWrappedTable.Candidate wrappedRetry(
            AndroidInferenceResult result) {
        if (portraitLandlord || !ThreePlayerWrappedTable.enabled(config)
                || !tracker.isCalibrated()) return null;
        for (AndroidDetection card : result.objects) {
            if (card.classId >= 18
                    && card.classId <= 22
                    && card.confidence >= 0.85f && card.centerY >= 0.35f
                    && card.centerY <= 0.85f) return null;
        }
        HandObservation observation = handObservation(result.cards);
        if (!observation.valid) return null;
        float[] frameScale = FourPlayerTableLayout.handScale(observation.boxes);
        List<AndroidDetection> table = result.cards;
        for (int seat : new int[] {0, 2}) {
            ThreePlayerWrappedTable.Candidate candidate =
                    ThreePlayerWrappedTable.inspectWithWeakFirst(
                            table, frameScale, seat);
            if (candidate == null || !candidate.missingFirst
                    || wrappedVisibility.alreadyRecorded(candidate)
                    || ThreePlayerWrappedTable.independentLegacyRow(
                    candidate, distinctBoxes(table))) continue;
            if (candidate.visible(result)) return candidate;
        }
        return null;
    }

    /**
     * Returns the first recovered group, seat 0 before seat 2, whose layout and slot count the
     * visibility record does not already hold.
     */
    WrappedGroupRecovery.Group wrappedGroupRetry(
            AndroidInferenceResult result) {
        if (portraitLandlord || !ThreePlayerWrappedTable.enabled(config)
                || !tracker.isCalibrated()) return null;
        for (AndroidDetection card : result.objects) {
            if (card.classId >= 18
                    && card.classId <= 22
                    && card.confidence >= 0.85f && card.centerY >= 0.35f
                    && card.centerY <= 0.85f) return null;
        }
        HandObservation observation = handObservation(result.cards);
        if (!observation.valid) return null;
        float[] frameScale = FourPlayerTableLayout.handScale(observation.boxes);
        List<AndroidDetection> table = result.cards;
        for (int seat : new int[] {0, 2}) {
            WrappedGroupRecovery.Group group = WrappedGroupRecovery.inspect(
                    table, frameScale, seat);
            if (group != null && !wrappedVisibility.alreadyRecorded(
                    group.layout, group.slots.size())) return group;
        }
        return null;
    }

    /**
     * Interrupts the observations in progress and the streak counters, but keeps round state such
     * as the locked bottom, portrait mode and the confirmed hand scale.
     */
    void pause(String reason) {
        wakengIdentity.interrupt();
        phase = Phase.PAUSED;
        pauseReason = reason;
        bottomDisplay.reset();
        tracker.interruptObservations();
        if (dualHand != null) {
            dualHand.interrupt("pause");
            dualHand.diagnostics.paused(reason);
        }
        Collections.fill(previousCrossGroups, null);
        pickupMarkerFrames = 0;
        bottomCandidate = null;
        bottomFrames = 0;
    }

    Phase phase() { return phase; }

    /**
     * The pause reason, when set, replaces the tracker status text in the snapshot.
     */
    AndroidGameSnapshot snapshot() {
        return new AndroidGameSnapshot(
                tracker.remaining(), tracker.histories(), bottom,
                WakengBadgeRecognition.enabled(config)
                        ? wakengIdentity.seat() : landlord.seat(),
                WakengBadgeRecognition.enabled(config)
                        ? wakengIdentity.conflict()
                        : landlord.conflict(),
                tracker.roundId(), pauseReason.isEmpty() ? status() : pauseReason, config,
                tracker.initialHand(), tracker.isCalibrated(), tracker.observedPlays());
    }

    /**
     * Null counts as zero, so callers can treat an unknown region the same as an empty one when
     * testing for any cards.
     */
    private static int sum(int[] values) {
        int total = 0;
        if (values != null)
            for (int value : values) total += value;
        return total;
    }

    /**
     * A fixed centre-top rectangle: x 0.30..0.70, y 0.12..0.45.
     */
    int[] bottomCards(AndroidInferenceResult result) {
        return cardsIn(result == null ? null : result.cards, 0.30f, 0.70f, 0.12f, 0.45f);
    }

    /**
     * Because && binds tighter than ||, the hand must be non-empty and valid, and then either
     * complete or, once calibrated, no larger than the expected size.
     */
    boolean strongHandObservation(AndroidInferenceResult result) {
        if (dualHand != null) return dualHand.strongHandObservation(result);
        int[] hand = observedHandCards(result);
        int observedCardCount = sum(hand);
        return observedCardCount > 0 && config.validTrackingCards(hand)
                && (config.completeTrackingHand(hand)
                || tracker.isCalibrated()
                && observedCardCount <= tracker.expectedHandSize());
    }

    /**
     * An invalid hand reads as all zeros.
     */
    int[] observedHandCards(AndroidInferenceResult result) {
        HandObservation observation = handObservation(result == null ? null : result.cards);
        return observation.valid ? observation.counts
                : new int[15];
    }

    int[] landlordMarkerSeats(AndroidInferenceResult result) {
        LinkedHashSet<Integer> seats = new LinkedHashSet<>();
        if (result == null) return new int[0];
        // Marker seats are mapped by the classic rule only in the one-deck, 17-card, 3-bottom
        // layout.
        boolean classic = config.classicLandlord()
                && config.decks == 1 && config.hand == 17 && config.bottom == 3;
        for (AndroidDetection detection : result.objects) {
            if (detection.classId != 16) continue;
            Integer seat = classic
                    ? AndroidLandlordResolver.classicMarkerSeat(
                    detection.centerX, detection.centerY, detection.confidence)
                    : AndroidLandlordResolver.markerSeat(detection.centerX,
                    detection.centerY, detection.confidence);
            // The LinkedHashSet drops repeats and keeps first-seen order; markers mapping to seats
            // 2, 2 and 0 give [2, 0].
            if (seat != null) seats.add(seat);
        }
        int[] markerSeats = new int[seats.size()];
        int index = 0;
        for (int seat : seats) markerSeats[index++] = seat;
        return markerSeats;
    }

    /** True when every confident marker sits in the lower-left own-avatar area. */
    private static boolean ownPickupAvatar(AndroidInferenceResult result) {
        // Markers below 0.50 confidence are ignored. One confident marker outside x 0.04..0.30 and
        // y 0.75..0.95 gives false, and finding no marker also gives false.
        boolean found = false;
        for (AndroidDetection detection : result.objects) {
            if (detection.classId != 16 || detection.confidence < 0.50f)
                continue;
            if (detection.centerX < 0.04f || detection.centerX > 0.30f
                    || detection.centerY < 0.75f || detection.centerY > 0.95f) return false;
            found = true;
        }
        return found;
    }

    /**
     * Hand candidates are cards in the band from y 0.58 (0.70 in portrait mode) to 0.90. One-deck
     * games keep the dominant row; two-deck games let StackedHandLayout extend the set from all
     * frame cards.
     */
    private HandObservation handObservation(List<AndroidDetection> detections) {
        List<AndroidDetection> frameCards = distinctBoxes(detections);
        List<AndroidDetection> foreground = new ArrayList<>();
        for (AndroidDetection detection : frameCards) {
            if (!detection.isCard()) continue;
            if (detection.centerX < 0f || detection.centerX > 1f) continue;
            if (detection.centerY < (portraitLandlord ? 0.70f : 0.58f)
                    || detection.centerY > 0.90f) continue;
            foreground.add(detection);
        }
        List<AndroidDetection> boxes = config.decks == 1
                ? dominantRow(foreground)
                : StackedHandLayout.extend(frameCards, foreground,
                stackedHandConfirmed && tracker.isCalibrated(),
                ShuangkouTableLayout.enabled(config));
        // The boxes list is sorted by descending confidence, and callers later rely on it through
        // removeAll and handScale.
        boxes.sort(Comparator.comparingDouble((AndroidDetection card) -> card.confidence)
                .reversed());
        int[] classCounts = new int[15];
        for (AndroidDetection detection : boxes) classCounts[detection.classId]++;
        int[] counts = ModelCardRanks.toGameCounts(classCounts);
        // Fragments are looked for only in two-deck games when stacking is confirmed or some box
        // sits above 0.58. Any fragment makes the observation invalid.
        boolean stacked = stackedHandConfirmed;
        for (AndroidDetection card : boxes) stacked |= card.centerY < 0.58f;
        List<AndroidDetection> fragments = config.decks == 2 && stacked
                ? StackedHandLayout.fragments(frameCards, boxes,
                ShuangkouTableLayout.enabled(config))
                : new ArrayList<>();
        boolean valid = fragments.isEmpty() && config.validTrackingCards(counts)
                && (config.decks == 1 || !StackedHandLayout.conflictingGlyphs(boxes));
        return new HandObservation(boxes, fragments, counts, valid);
    }

    /**
     * For each card, counts cards within 0.105 vertically and scores them as the sum of their
     * confidences plus twice the count; the centre with the highest count wins, ties broken by
     * score. For example, five cards near 0.80 and two near 0.62 give a row of five. Rows under
     * three cards fall back to the whole input.
     */
    private static List<AndroidDetection> dominantRow(List<AndroidDetection> hand) {
        if (hand.size() <= 1) return hand;
        float bestRank = -1f;
        float bestY = 0f;
        int bestCount = 0;
        for (AndroidDetection a : hand) {
            float rank = 0f;
            int count = 0;
            for (AndroidDetection b : hand) {
                if (Math.abs(b.centerY - a.centerY) <= 0.105f) {
                    count++;
                    rank += b.confidence;
                }
            }
            rank += count * 2f;
            if (count > bestCount || (count == bestCount && rank > bestRank)) {
                bestCount = count;
                bestY = a.centerY;
                bestRank = rank;
            }
        }
        if (bestCount == hand.size()) return hand;
        List<AndroidDetection> rowOnly = new ArrayList<>();
        for (AndroidDetection detection : hand)
            if (Math.abs(detection.centerY - bestY) <= 0.105f) rowOnly.add(detection);
        return rowOnly.size() >= 3 ? rowOnly : hand;
    }

    /**
     * Bounds are inclusive, and duplicates are removed before counting. A null list returns a zero
     * array without rank conversion.
     */
    static int[] cardsIn(List<AndroidDetection> detections, float minX, float maxX,
                         float minY, float maxY) {
        int[] counts = new int[15];
        if (detections == null) return counts;
        for (AndroidDetection detection : distinctBoxes(detections)) {
            if (!detection.isCard()) continue;
            if (detection.centerX < minX || detection.centerX > maxX
                    || detection.centerY < minY || detection.centerY > maxY) continue;
            counts[detection.classId]++;
        }
        return ModelCardRanks.toGameCounts(counts);
    }

    /** Keeps valid card boxes, dropping same-class boxes that overlap a more confident one. */
    static List<AndroidDetection> distinctBoxes(List<AndroidDetection> source) {
        // Greedy per-class suppression, most confident first. For example, two 0.1 by 0.1 boxes
        // 0.01 apart in x overlap 0.009 over a union of 0.011, an IoU of about 0.82, so the weaker
        // one is dropped; 0.03 apart gives about 0.54, and both are kept.
        if (source == null) return new ArrayList<>();
        List<AndroidDetection> sorted = new ArrayList<>(source);
        sorted.sort(Comparator.comparingDouble((AndroidDetection card) -> card.confidence)
                .reversed());
        List<AndroidDetection> kept = new ArrayList<>();
        outer:
        for (AndroidDetection candidate : sorted) {
            if (!candidate.isCard()) continue;
            if (!Float.isFinite(candidate.centerX) || !Float.isFinite(candidate.centerY)
                    || !Float.isFinite(candidate.width) || !Float.isFinite(candidate.height)
                    || candidate.width <= 0f || candidate.height <= 0f) continue;
            for (AndroidDetection previous : kept) {
                if (previous.classId != candidate.classId) continue;
                float left = Math.max(previous.centerX - previous.width / 2f,
                        candidate.centerX - candidate.width / 2f);
                float right = Math.min(previous.centerX + previous.width / 2f,
                        candidate.centerX + candidate.width / 2f);
                float top = Math.max(previous.centerY - previous.height / 2f,
                        candidate.centerY - candidate.height / 2f);
                float bottom = Math.min(previous.centerY + previous.height / 2f,
                        candidate.centerY + candidate.height / 2f);
                float intersection = Math.max(0f, right - left) * Math.max(0f, bottom - top);
                float union = previous.width * previous.height + candidate.width * candidate.height
                        - intersection;
                if (union > 0f && intersection / union > 0.65f) continue outer;
            }
            kept.add(candidate);
        }
        return kept;
    }

    /**
     * These overloads pass straight to the tracker and bypass frame processing.
     */
    boolean consumeHand(int[] counts) { return tracker.consumeHand(counts); }

    boolean consumeHand(int[] counts, long frameTime) {
        return tracker.consumeHand(counts, frameTime);
    }

    boolean consumePlay(int seat, int[] counts) {
        return tracker.consumePlay(seat, counts);
    }

    boolean consumePlay(int seat, int[] counts, long frameTime) {
        return tracker.consumePlay(seat, counts, frameTime);
    }

    /**
     * Clears the per-round layout state here and ends the tracker's round. bottom and
     * bottomCandidate are left as they are.
     */
    void endRound() {
        portraitLandlord = false;
        wakengIdentity.reset();
        wrappedVisibility.reset();
        bottomDisplay.reset();
        stackedHandConfirmed = false;
        confirmedHandScale = null;
        if (dualHand != null) dualHand.interrupt();
        tracker.endRound();
    }

    int[] remaining() { return tracker.remaining(); }

    boolean isCalibrated() { return tracker.isCalibrated(); }

    /**
     * In dual-hand mode before calibration, a fixed waiting message replaces the tracker status.
     */
    String status() {
        return dualHand != null && !tracker.isCalibrated()
                ? "等待上下两手各27张"
                : tracker.status();
    }

    int expectedHandSize() { return tracker.expectedHandSize(); }

    int initialHandSize() { return tracker.initialHandSize(); }

    int roundId() { return tracker.roundId(); }

    String[][] histories() { return tracker.histories(); }

    /**
     * The result of reading one frame's hand. fragments lists the boxes that break a stacked-hand
     * read, and valid combines the fragment, count and glyph checks.
     */
    private static final class HandObservation {
        final List<AndroidDetection> boxes;
        final List<AndroidDetection> fragments;
        final int[] counts;
        final boolean valid;

        HandObservation(List<AndroidDetection> boxes,
                        List<AndroidDetection> fragments,
                        int[] counts,
                        boolean valid) {
            this.boxes = boxes;
            this.fragments = fragments;
            this.counts = counts;
            this.valid = valid;
        }
    }

}
