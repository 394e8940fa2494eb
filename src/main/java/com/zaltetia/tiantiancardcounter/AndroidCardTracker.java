/*
 * Keeps a running card count from screen readings, where each reading of the own hand or a seat's
 * table is a 15-slot array of counts by rank, and turns repeated, consistent frames into accepted
 * moves. A complete starting hand calibrates a round and resets remaining to the tracking deck
 * minus that hand. After that, consumeHand, consumeOwnTablePlay and consumePlay debit own and
 * opponent plays, record text histories and timed plays, and bump a shared move serial. The
 * serial, per-seat pass marks and timed empty-table spans together decide whether an identical
 * table is a fresh play or the same one still showing. Recovery paths fold bottom cards into the
 * hand, a dual-hand mode tracks each owned part's holding, and endRound clears round state until
 * the next complete deal.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every card array here is indexed by rank with 15 slots. Slots 0 and 1 are the jokers, valid
 * allows at most one of each, and isLegalPlay builds sequences only from slot 3 upward.
 */
final class AndroidCardTracker {
    private final GameConfiguration config;
    private final int seatCount;
    /**
     * Cards not yet accounted for: the tracking deck minus the calibrated own hand, minus accepted
     * opponent plays and any bottom cards added later. Own plays never reduce it, because own
     * cards already left it at calibration.
     */
    private final int[] remaining;
    /**
     * The own hand as the tracker believes it now. Own-play paths accept a table only if it is
     * consistent with this.
     */
    private int[] current = new int[15];
    /**
     * Per-seat display text of accepted plays, one entry per move. The paoyao growth path rewrites
     * the last entry in place.
     */
    private final String[][] histories;
    /**
     * The table currently seen for each seat. candidateFrames counts consecutive identical frames,
     * and a table is acted on only once it reaches two.
     */
    private final int[][] playCandidates;
    /**
     * The last play accepted for each seat. A table that stays visible is compared against it so
     * the play is not counted twice.
     */
    private final int[][] lastAcceptedPlays;
    private final int[] candidateFrames;
    /**
     * The value of serial when the seat last moved. A serial greater than this means someone else
     * has moved since.
     */
    private final int[] lastMoveSerial;
    private final long[] candidateSinceMs;
    /**
     * Start and end times of the latest span in which the seat's table was seen empty; zero means
     * there is no span.
     */
    private final long[] emptySinceMs;
    private final long[] emptyThroughMs;
    private final int[] passFrames;
    /**
     * passSerial holds the serial a seat was confirmed passing on, or -1 when there is none.
     * passStartSerial is the serial at which the current run of pass frames began.
     */
    private final int[] passSerial;
    private final int[] passStartSerial;
    private boolean calibrated;
    private String status = "等待完整起始手牌";
    /**
     * Hand debounce state: the last hand frame, how many identical frames followed it, and how
     * many consecutive frames showed a complete deal.
     */
    private int[] handCandidate = new int[15];
    private int handCandidateFrames;
    private int completeDealFrames;
    /**
     * The hand at calibration, which recoverHolding later widens to include the bottom cards and
     * own plays.
     */
    private int[] initialHand = new int[15];
    private final List<HandPrediction.Play> observedPlays = new ArrayList<>();
    /**
     * The total of cards accepted as own plays this round. recoverHolding adds it back to rebuild
     * the full holding.
     */
    private final int[] ownPlayed = new int[15];
    /**
     * The last hand and table pair offered to observePickup, and how many frames repeated it.
     */
    private int[] recoveryHand;
    private int[] recoveryTable;
    private int recoveryFrames;
    /**
     * Set once a non-empty own table is seen while calibrated. It blocks the empty-table branch of
     * observePickup.
     */
    private boolean pickupOwnTableSeen;
    private int[] ownVisibleCandidate;
    private int ownVisibleFrames;
    private int initialHandSize;
    /**
     * Time of the latest confirmed deal-stage evidence. It is Long.MIN_VALUE when there is none or
     * when a play has been accepted since.
     */
    private long dealStageAt = Long.MIN_VALUE;

    private int dealStageFrames;
    /**
     * True between endRound and the next calibration. It lets a new deal calibrate without four
     * complete frames and stops calibrate from counting the round twice.
     */
    private boolean endedWaitingForDeal;
    private int roundId;
    /**
     * Move counter for the round, bumped once per accepted new move and reset to zero by a
     * new-round calibration.
     */
    private int serial;
    private long handCandidateSinceMs;
    /**
     * Dual-hand state, non-null only after calibrateDualHand: the per-seat resync debounce, what
     * each owned part holds now, and what it has not yet played.
     */
    private DualHandObservation[] dualHandObservations;
    private int[][] dualHolding;
    private int[][] dualUnplayed;
    /**
     * Brief rocket candidate: the hand after the jokers left, the confirmations counted, the first
     * and latest frame times, and the serial it started under.
     */
    private int[] briefRocketHand;
    private int briefRocketConfirmations;
    private long briefRocketAt;
    private long briefRocketThrough;
    private int briefRocketSerial;

    AndroidCardTracker() {
        this(new GameConfiguration());
    }

    /**
     * Tracks with a copy of the configuration. A non-empty validation message is thrown as
     * IllegalArgumentException, and passSerial starts at -1 so no seat counts as having passed.
     */
    AndroidCardTracker(GameConfiguration configuration) {
        config = configuration.copy();
        if (!config.validationError().isEmpty()) {
            throw new IllegalArgumentException(config.validationError());
        }
        seatCount = config.seatCount();
        remaining = config.trackingDeck();
        histories = new String[seatCount][];
        for (int seat = 0; seat < seatCount; seat++) histories[seat] = new String[0];
        playCandidates = new int[seatCount][15];
        lastAcceptedPlays = new int[seatCount][15];
        candidateFrames = new int[seatCount];
        lastMoveSerial = new int[seatCount];
        candidateSinceMs = new long[seatCount];
        emptySinceMs = new long[seatCount];
        emptyThroughMs = new long[seatCount];
        passFrames = new int[seatCount];
        passSerial = new int[seatCount];
        passStartSerial = new int[seatCount];
        Arrays.fill(passSerial, -1);
    }

    boolean consumeHand(int[] hand) {
        return consumeHand(hand, System.currentTimeMillis());
    }

    boolean consumeHand(int[] hand, long capturedAtMs) {
        return consumeHand(hand, capturedAtMs, true);
    }

    /**
     * Returns true when a hand frame changed tracker state: first calibration, a recovered
     * holding, bottom cards joining, recalibration on a new deal, or an own play read from cards
     * leaving the hand. A hand is evaluated only on the second identical call in a row, after
     * which the count resets, so a steady hand is re-evaluated every second frame. In dual-hand
     * paoyao mode it returns false at once.
     */
    boolean consumeHand(int[] hand, long capturedAtMs, boolean allowConfirmedPlay) {
        if (config.dualHandPaoyao()) return false;
        if (!config.validTrackingCards(hand)) return false;
        int count = sum(hand);
        // A different hand restarts the debounce, so the first frame of a new hand never changes
        // state.
        if (!Arrays.equals(handCandidate, hand)) {
            handCandidate = hand.clone();
            handCandidateFrames = 1;
            completeDealFrames = isCompleteDeal(hand) ? 1 : 0;
            handCandidateSinceMs = capturedAtMs;
            if (calibrated) status = "已校准 · 正在记牌";
            return false;
        }
        handCandidateFrames++;
        if (isCompleteDeal(hand)) completeDealFrames++; else completeDealFrames = 0;
        if (handCandidateFrames < 2) return false;
        handCandidateFrames = 0;
        if (!calibrated) {
            if (!config.completeTrackingHand(hand)) {
                status = "等待完整起始手牌";
                return false;
            }
            calibrate(hand, true);
            endedWaitingForDeal = false;
            return true;
        }
        // gained and lost are summed per-rank differences from current. For example, current with
        // two of a rank and a hand with three gives gained 1.
        int gained = 0;
        int lost = 0;
        for (int i = 0; i < 15; i++) {
            gained += Math.max(0, hand[i] - current[i]);
            lost += Math.max(0, current[i] - hand[i]);
        }
        // In classic mode the hand may be the holding after the bottom cards were taken;
        // recoverHolding accepts it only when the numbers match exactly.
        if (config.classicLandlord() && recoverHolding(hand)) return true;
        // Bottom cards arriving before any move. For example, with 17-card hands and 3 bottom
        // cards, a 17-card current growing to 20 with three gains and no losses is folded in
        // without starting a new round.
        if (!config.classicLandlord() && config.bottom > 0 && count == config.hand + config.bottom
                && sum(current) == config.hand && gained == config.bottom && lost == 0 && serial == 0) {
            calibrate(hand, false);
            return true;
        }
        // A deal-stage confirmation within the past ten seconds lets a complete hand that both
        // gained and lost cards count as a new deal.
        boolean keepsDealContext = dealStageAt != Long.MIN_VALUE
                && capturedAtMs >= dealStageAt && capturedAtMs - dealStageAt <= 10_000L;
        // A new deal needs a complete hand that either gained at least four cards or changed both
        // ways during a deal stage. The hand must also have held for 800 ms, with either a
        // finished round or four consecutive complete frames.
        if (config.completeTrackingHand(hand) && (gained >= 4
                || keepsDealContext && gained > 0 && lost > 0)
                && capturedAtMs - handCandidateSinceMs >= 800L
                && (endedWaitingForDeal || completeDealFrames >= 4)) {
            calibrate(hand, true);
            endedWaitingForDeal = false;
            return true;
        }
        // An own play read from the hand alone: the hand only shrank, and the missing cards must
        // form an accepted combination. A hand reaching zero is left to the table paths, since
        // count must stay positive. remaining is untouched because own cards left it at
        // calibration.
        if (allowConfirmedPlay && count < sum(current) && lost > 0 && gained == 0) {
            int[] played = new int[15];
            for (int i = 0; i < 15; i++) played[i] = current[i] - hand[i];
            if (sum(played) > 0 && count > 0 && acceptsCombination(played)) {
                int seat = config.ownSeat();
                histories[seat] = append(histories[seat], text(played));
                current = hand.clone();
                observedPlays.add(new HandPrediction.Play(seat, capturedAtMs, text(played)));
                lastMoveSerial[seat] = ++serial;
                lastAcceptedPlays[seat] = played.clone();
                emptySinceMs[seat] = 0;
                emptyThroughMs[seat] = 0;
                dealStageAt = Long.MIN_VALUE;
                for (int i = 0; i < 15; i++) ownPlayed[i] += played[i];
                status = "已校准 · 正在记牌";
                return true;
            }
        }
        status = calibrated ? "已校准 · 正在记牌" : "等待完整起始手牌";
        return false;
    }

    /**
     * Accepts an own play seen on the table, using the visible hand to check that hand and table
     * add up. It returns true only when current was reduced and the play recorded. A null table
     * drops the own seat's table and hand debounce and any pickup recovery.
     */
    boolean consumeOwnTablePlay(int[] table, int[] hand, long capturedAtMs) {
        int seat = config.ownSeat();
        if (table == null) {
            interruptPlayObservation(seat);
            clearRecovery();
            return false;
        }
        if (!calibrated || !config.validTrackingCards(table) || !config.validTrackingCards(hand)) return false;
        observeTable(seat, table, capturedAtMs);
        if (Arrays.equals(ownVisibleCandidate, hand)) ownVisibleFrames++;
        else { ownVisibleCandidate = hand.clone(); ownVisibleFrames = 1; }
        if (candidateFrames[seat] < 2) return false;
        if (sum(table) == 0) { observeEmpty(seat, capturedAtMs); return false; }
        if (!acceptsCombination(table)) return false;
        // An identical table counts again only if an empty span separated it from the last one.
        // Failing that, another move or a full round of passes must have come since, with hand
        // plus table equal to current and the hand held for two frames.
        boolean sameTable = Arrays.equals(lastAcceptedPlays[seat], table);
        boolean reachable = true;
        for (int i = 0; i < 15; i++) reachable &= hand[i] + table[i] == current[i];
        boolean changedByOpponents = hasEmptyInterval(seat, capturedAtMs)
                || (serial > lastMoveSerial[seat] || allOthersPassed(seat))
                && reachable && ownVisibleFrames >= 2;
        if (sameTable && !changedByOpponents) return false;
        int[] next = new int[15];
        // Each played rank must leave exactly the count shown in the hand. For example, with three
        // held and two on the table the hand must show one; other ranks may show fewer, never
        // more.
        for (int i = 0; i < 15; i++) {
            next[i] = current[i] - table[i];
            if (next[i] < 0 || hand[i] > next[i]) return false;
            if (table[i] > 0 && hand[i] != next[i]) return false;
        }
        // A blank hand frame is accepted only when the play really emptied the hand.
        if (sum(hand) == 0 && sum(next) != 0) return false;
        current = next;
        recordOwnPlay(seat, table, capturedAtMs);
        return true;
    }

    /** Confirms a joker rocket that was only briefly visible on the own table before disappearing. */
    boolean confirmBriefOwnRocket(int[] table, int[] hand, boolean ownTurn,
                                  boolean jokerBombRequiresFreshTable, long observedAtMs) {
        // Requires the wrapped three-player table, calibration and the own turn; any failed check
        // drops the candidate. The hand must equal current minus both jokers and still hold cards.
        // A candidate starts on a rocket frame when jokerBombRequiresFreshTable is set. Two later
        // frames confirm it, each strictly later, within 1.5 s of the first, under the same serial
        // and with the same hand. A rocket frame seen while the flag is off cancels it. The play
        // is recorded at the first frame's time.
        if (!ThreePlayerWrappedTable.enabled(config) || !calibrated || !ownTurn
                || !config.validTrackingCards(table) || !config.validTrackingCards(hand)) {
            clearBriefRocket();
            return false;
        }
        boolean acceptableTable = sum(table) == 2 && table[0] == 1 && table[1] == 1
                || sum(table) == 0;
        boolean nextHand = current[0] == 1 && current[1] == 1 && hand[0] == 0 && hand[1] == 0;
        for (int i = 2; i < 15; i++) nextHand &= current[i] == hand[i];
        nextHand &= sum(hand) > 0;
        boolean rocketTable = sum(table) == 2 && table[0] == 1 && table[1] == 1;
        if (!nextHand || !acceptableTable) {
            clearBriefRocket();
            return false;
        }
        if (briefRocketHand != null) {
            if (observedAtMs <= briefRocketThrough || observedAtMs - briefRocketAt > 1_500L
                    || briefRocketSerial != serial || !Arrays.equals(hand, briefRocketHand)
                    || rocketTable && !jokerBombRequiresFreshTable) {
                clearBriefRocket();
                return false;
            }
            // Advancing briefRocketThrough stops a repeated timestamp from confirming twice.
            briefRocketThrough = observedAtMs;
            briefRocketConfirmations++;
            if (briefRocketConfirmations < 2) return false;
            int[] rocket = new int[15];
            rocket[0] = rocket[1] = 1;
            current = hand.clone();
            recordOwnPlay(config.ownSeat(), rocket, briefRocketAt);
            return true;
        }
        if (rocketTable && jokerBombRequiresFreshTable) {
            briefRocketHand = hand.clone();
            briefRocketAt = briefRocketThrough = observedAtMs;
            briefRocketSerial = serial;
            briefRocketConfirmations = 0;
        }
        return false;
    }

    private void clearBriefRocket() {
        briefRocketHand = null;
        briefRocketConfirmations = 0;
    }

    /**
     * Shared bookkeeping for own plays found through the table, rocket or dual paths: history,
     * timed play, serial bump and ownPlayed total. candidateFrames is zeroed so the same table
     * needs two fresh frames, and the empty span and deal context are dropped. remaining is left
     * alone.
     */
    private void recordOwnPlay(int seat, int[] played, long capturedAtMs) {
        clearBriefRocket();
        histories[seat] = append(histories[seat], text(played));
        observedPlays.add(new HandPrediction.Play(seat, capturedAtMs, text(played)));
        lastAcceptedPlays[seat] = played.clone();
        lastMoveSerial[seat] = ++serial;
        for (int i = 0; i < 15; i++) ownPlayed[i] += played[i];
        candidateFrames[seat] = 0;
        emptySinceMs[seat] = 0;
        emptyThroughMs[seat] = 0;
        dealStageAt = Long.MIN_VALUE;
        status = "已校准 · 正在记牌";
    }

    /**
     * Classic landlord recovery for when the bottom cards were taken without consumeHand catching
     * it. Two identical hand and table frames rebuild the holding and pass it to recoverHolding.
     * pickupOwnTableSeen is set before any check, so even a rejected frame showing an own table
     * blocks the empty-table branch until the next calibration or endRound.
     */
    boolean observePickup(int[] hand, int[] table, boolean eventIsRecent) {
        if (calibrated && table != null && sum(table) > 0) pickupOwnTableSeen = true;
        if (!eventIsRecent || !calibrated || !config.classicLandlord()
                || initialHandSize != config.hand
                || !config.validTrackingCards(hand) || !config.validTrackingCards(table)
                || sum(table) > 0 && !acceptsCombination(table)) {
            clearRecovery(); return false;
        }
        if (Arrays.equals(hand, recoveryHand) && Arrays.equals(table, recoveryTable)) recoveryFrames++;
        else { recoveryHand = hand.clone(); recoveryTable = table.clone(); recoveryFrames = 1; }
        if (recoveryFrames < 2) return false;
        // With no table, this applies only before any move and only when the hand is one card
        // short of hand plus bottom. The per-rank maximum with initialHand can restore a missing
        // starting card, and recoverHolding checks the total.
        if (sum(table) == 0) {
            if (pickupOwnTableSeen || serial != 0 || !Arrays.equals(current, initialHand)
                    || sum(hand) != config.hand + config.bottom - 1) return false;
            int[] withBottom = hand.clone();
            for (int i = 0; i < 15; i++) withBottom[i] = Math.max(withBottom[i], initialHand[i]);
            return recoverHolding(withBottom);
        }
        int seat = config.ownSeat();
        // An own play still on the table is already in ownPlayed; adding it to the hand would
        // count it twice.
        if (Arrays.equals(table, lastAcceptedPlays[seat]) && emptySinceMs[seat] == 0) return false;
        int[] recovered = hand.clone();
        for (int i = 0; i < 15; i++) recovered[i] += table[i];
        return recoverHolding(recovered);
    }

    /**
     * Rebuilds the holding after the bottom was taken. recovered plus ownPlayed must total hand
     * plus bottom, and its excess over initialHand, the bottom, must have config.bottom cards,
     * each still in remaining. On success remaining loses the bottom and initialHandSize becomes
     * hand plus bottom, so with a positive bottom the size check blocks a second recovery. For
     * example, initialHand 17 plus recovered 15 after a 5-card own play gives 20, with 3 new cards
     * as the bottom.
     */
    private boolean recoverHolding(int[] recovered) {
        if (!calibrated || !config.classicLandlord() || initialHandSize != config.hand
                || endedWaitingForDeal) return false;
        int[] withPlayed = recovered.clone();
        for (int i = 0; i < 15; i++) withPlayed[i] += ownPlayed[i];
        if (!config.validTrackingCards(withPlayed) || sum(withPlayed) != config.hand + config.bottom) return false;
        int[] bottom = new int[15];
        for (int i = 0; i < 15; i++) {
            bottom[i] = withPlayed[i] - initialHand[i];
            if (bottom[i] < 0 || bottom[i] > remaining[i]) return false;
        }
        if (sum(bottom) != config.bottom) return false;
        for (int i = 0; i < 15; i++) remaining[i] -= bottom[i];
        current = recovered.clone();
        initialHand = withPlayed;
        initialHandSize = sum(withPlayed);
        clearRecovery();
        return true;
    }

    private void clearRecovery() {
        recoveryHand = null;
        recoveryTable = null;
        recoveryFrames = 0;
    }

    /**
     * Confirms a pass after two consecutive evidence frames with no move accepted in between and
     * at least one move made; passSerial then records the move passed on. A frame without evidence
     * restarts the count but keeps an earlier confirmation.
     */
    void observePass(int seat, boolean passEvidence) {
        if (seat < 0 || seat >= seatCount) return;
        if (!passEvidence) { passFrames[seat] = 0; return; }
        if (passFrames[seat]++ == 0) passStartSerial[seat] = serial;
        if (passFrames[seat] >= 2 && passStartSerial[seat] == serial && serial > 0) {
            passSerial[seat] = serial;
        }
    }

    /**
     * True when this seat made the latest move and every other seat is confirmed passing on that
     * serial. The seat then leads again and may lay identical cards.
     */
    private boolean allOthersPassed(int seat) {
        if (serial == 0 || serial != lastMoveSerial[seat]) return false;
        for (int other = 0; other < seatCount; other++) {
            if (other != seat && passSerial[other] != serial) return false;
        }
        return true;
    }

    /**
     * Two consecutive deal-evidence frames after at least one move stamp dealStageAt, opening
     * consumeHand's ten-second window. A frame without evidence restarts the count but leaves the
     * stamp.
     */
    void observeDealStage(boolean dealEvidence, long observedAtMs) {
        if (!dealEvidence || !calibrated || serial == 0) { dealStageFrames = 0; return; }
        if (++dealStageFrames >= 2) dealStageAt = observedAtMs;
    }

    /**
     * Counts identical frames for a seat. A new non-empty table clears the seat's empty span
     * unless that span still qualifies, so a play after a real gap keeps its evidence. An empty
     * table keeps the span for observeEmpty to extend.
     */
    private void observeTable(int seat, int[] table, long observedAtMs) {
        if (Arrays.equals(playCandidates[seat], table)) {
            candidateFrames[seat]++;
            return;
        }
        if (sum(table) > 0 && !hasEmptyInterval(seat, observedAtMs)) {
            emptySinceMs[seat] = 0;
            emptyThroughMs[seat] = 0;
        }
        playCandidates[seat] = table.clone();
        candidateFrames[seat] = 1;
        candidateSinceMs[seat] = observedAtMs;
    }

    private void observeEmpty(int seat, long observedAtMs) {
        // The span starts when the empty table first appeared rather than at this confirming
        // frame, so the debounce frames count toward its length.
        if (emptySinceMs[seat] == 0) emptySinceMs[seat] = candidateSinceMs[seat];
        emptyThroughMs[seat] = observedAtMs;
    }

    /** True when the seat's table stayed empty long enough, and recently enough, to separate two plays. */
    private boolean hasEmptyInterval(int seat, long observedAtMs) {
        // For example, a table empty from 1000 to 1700 ms spans 700 ms, which is enough. At 5000
        // ms it still applies; at 11800 ms it has expired.
        return emptySinceMs[seat] != 0
                && emptyThroughMs[seat] - emptySinceMs[seat] >= 650L
                && observedAtMs >= emptyThroughMs[seat]
                && observedAtMs - emptyThroughMs[seat] <= 10_000L;
    }

    /**
     * Lets a row overlapping the own table go to an opponent when the own hand is non-empty and
     * exactly what the tracker expects, so no own play is pending. The cards must also differ from
     * the own last play, unless an empty span separated them.
     */
    boolean canAssignOverlappingRowToOpponent(int[] table, int[] hand, long observedAtMs) {
        int own = config.ownSeat();
        return calibrated && sum(hand) > 0 && Arrays.equals(hand, current)
                && (!Arrays.equals(table, lastAcceptedPlays[own])
                || hasEmptyInterval(own, observedAtMs));
    }

    boolean consumePlay(int seat, int[] played) {
        return consumePlay(seat, played, System.currentTimeMillis());
    }

    /**
     * Repeated calls while waiting for a deal do nothing. roundId is bumped here, so the following
     * calibrate does not bump it again. remaining and serial are left as they are; the next
     * new-round calibrate resets them.
     */
    void endRound() {
        clearBriefRocket();
        if (!calibrated && endedWaitingForDeal) return;
        calibrated = false;
        dualHolding = null;
        dualUnplayed = null;
        dualHandObservations = null;
        current = new int[15];
        initialHandSize = 0;
        initialHand = new int[15];
        observedPlays.clear();
        Arrays.fill(ownPlayed, 0);
        clearRecovery();
        pickupOwnTableSeen = false;
        status = "等待下一局完整手牌";
        endedWaitingForDeal = true;
        roundId++;
        handCandidate = new int[15];
        handCandidateFrames = 0;
        completeDealFrames = 0;
        handCandidateSinceMs = 0;
        for (int seat = 0; seat < seatCount; seat++) {
            Arrays.fill(playCandidates[seat], 0);
            Arrays.fill(lastAcceptedPlays[seat], 0);
            candidateFrames[seat] = 0;
            candidateSinceMs[seat] = 0;
            emptySinceMs[seat] = 0;
            lastMoveSerial[seat] = 0;
        }

        for (int seat = 0; seat < seatCount; seat++) histories[seat] = new String[0];
        Arrays.fill(emptyThroughMs, 0);
        Arrays.fill(passFrames, 0);
        Arrays.fill(passSerial, -1);
        ownVisibleCandidate = null;
        ownVisibleFrames = 0;
        dealStageFrames = 0;
        dealStageAt = Long.MIN_VALUE;
    }

    private boolean isCompleteDeal(int[] hand) {
        return config.completeTrackingHand(hand);
    }

    /**
     * Drops every pending debounce, pass mark and empty span while keeping accepted plays,
     * histories, remaining and serial.
     */
    void interruptObservations() {
        if (dualHandObservations != null) {
            for (DualHandObservation observation : dualHandObservations) observation.clear();
        }
        interruptHandObservation();
        dealStageFrames = 0;
        Arrays.fill(passFrames, 0);
        Arrays.fill(passSerial, -1);
        for (int seat = 0; seat < seatCount; seat++) {
            candidateFrames[seat] = 0;
            candidateSinceMs[seat] = 0;
            emptySinceMs[seat] = 0;
            emptyThroughMs[seat] = 0;
            Arrays.fill(playCandidates[seat], 0);
        }
    }

    /**
     * Drops the hand debounce, pickup recovery and any brief rocket candidate; accepted hand state
     * stays.
     */
    void interruptHandObservation() {
        clearBriefRocket();
        clearRecovery();
        handCandidate = new int[15];
        handCandidateFrames = 0;
        completeDealFrames = 0;
        handCandidateSinceMs = 0;
    }

    /**
     * Restarts only the seat's table debounce; unlike interruptPlayObservation it keeps the empty
     * span.
     */
    void restartPlayCandidate(int seat) {
        if (seat < 0 || seat >= seatCount) return;
        candidateFrames[seat] = 0;
        candidateSinceMs[seat] = 0;
        Arrays.fill(playCandidates[seat], 0);
    }

    /**
     * Besides the debounce, this clears the empty span, the dual resync candidate and, for the own
     * seat, the hand debounce.
     */
    private void interruptPlayObservation(int seat) {
        if (seat < 0 || seat >= seatCount) return;
        if (dualHandObservations != null) dualHandObservations[seat].clear();
        candidateFrames[seat] = 0;
        candidateSinceMs[seat] = 0;
        emptySinceMs[seat] = 0;
        emptyThroughMs[seat] = 0;
        if (seat == config.ownSeat()) { ownVisibleCandidate = null; ownVisibleFrames = 0; }
        Arrays.fill(playCandidates[seat], 0);
    }

    /**
     * Single-deck shape check: valid counts, consecutive bombs per DouDizhuRecordRules, any number
     * of one rank, the joker rocket, straights, trio or four with extra cards, and consecutive
     * triples with extra cards.
     */
    static boolean isLegalPlay(int[] cards) {
        if (!valid(cards)) return false;
        if (DouDizhuRecordRules.isConsecutiveBomb(cards)) return true;
        int total = sum(cards);
        int kinds = 0;
        for (int v : cards) if (v > 0) kinds++;
        if (total == 0) return false;
        if (kinds == 1) return true;
        if (total == 2 && cards[0] == 1 && cards[1] == 1) return true;
        // Straights with width cards per rank: at least five singles, three pairs or two triples,
        // over slots 3 to 14. For example, width 2 from 5 to 8 needs exactly two each of slots 5,
        // 6 and 7, six cards in all.
        for (int width = 1; width <= 3; width++) {
            int length = width == 1 ? 5 : width == 2 ? 3 : 2;
            for (int start = 3; start < 15; start++) for (int end = start + length; end <= 15; end++) {
                if (total != width * (end - start)) continue;
                boolean same = true;
                for (int rank = 0; rank < 15; rank++) {
                    same &= cards[rank] == (rank >= start && rank < end ? width : 0);
                }
                if (same) return true;
            }
        }
        // Three of a rank with one other card or one pair, or four with any two cards or two
        // pairs. Single-rank plays have already returned above.
        for (int rank = 2; rank < 15; rank++) {
            if (cards[rank] == 3) {
                if (total == 4) return true;
                if (total == 5 && pairWings(cards, rank, 1)) return true;
            }
            if (cards[rank] == 4) {
                if (total == 6) return true;
                if (total == 8 && pairWings(cards, rank, 2)) return true;
            }
        }
        // Runs of at least two consecutive triples from slot 3, with as many extra cards (4 per
        // triple) or as many pairs (5 per triple). For example, triples at 6 and 7 plus two pairs
        // make ten cards.
        for (int start = 3; start < 14; start++) {
            for (int end = start + 2; end <= 15; end++) {
                int width = end - start;
                if (total != width * 4 && total != width * 5) continue;
                int[] tripleSet = cards.clone();
                boolean exactTriples = true;
                for (int rank = start; rank < end; rank++) {
                    if (tripleSet[rank] != 3) { exactTriples = false; break; }
                    tripleSet[rank] = 0;
                }
                if (!exactTriples) continue;
                if (total == width * 4 && sum(tripleSet) == width) return true;
                int pairs = 0;
                boolean onlyPairs = true;
                for (int value : tripleSet) {
                    if (value == 2) pairs++; else if (value != 0) onlyPairs = false;
                }
                if (total == width * 5 && onlyPairs && pairs == width) return true;
            }
        }
        return false;
    }

    /**
     * True when every rank except main is empty or a pair and there are exactly expected pairs.
     * Joker slots, limited to one each, can never be pairs.
     */
    private static boolean pairWings(int[] cards, int main, int expected) {
        int pairs = 0;
        for (int rank = 0; rank < 15; rank++) if (rank != main) {
            if (cards[rank] == 2) pairs++;
            else if (cards[rank] != 0) return false;
        }
        return pairs == expected;
    }

    /**
     * Accepts an opponent play after two identical frames. An empty table extends the seat's empty
     * span, and a combination that is not accepted or exceeds remaining restarts the count. An
     * accepted play debits remaining, is recorded and bumps serial. Own seats are refused, and a
     * null table drops the seat's observation.
     */
    boolean consumePlay(int seat, int[] played, long capturedAtMs) {
        if (played == null) {
            interruptPlayObservation(seat);
            return false;
        }
        if (!calibrated || seat < 0 || seat >= seatCount || config.ownsSeat(seat)
                || !config.validTrackingCards(played)) return false;
        observeTable(seat, played, capturedAtMs);
        if (candidateFrames[seat] < 2) return false;
        if (sum(played) == 0) { observeEmpty(seat, capturedAtMs); return false; }
        if (!acceptsCombination(played)) { candidateFrames[seat] = 0; return false; }
        // A table equal to the last accepted play counts anew only after an empty span, with
        // another move or a full round of passes since.
        boolean sameCards = Arrays.equals(lastAcceptedPlays[seat], played);
        boolean samePlayerReplay = hasEmptyInterval(seat, capturedAtMs)
                && (serial > lastMoveSerial[seat] || allOthersPassed(seat));
        if (sameCards && !samePlayerReplay) return false;
        // Paoyao growth: while the seat's large play is still the latest move, a different reading
        // of six or more cards is treated as the same play seen partly. A subset is ignored, while
        // a superset replaces the last history and timed entry, keeping its time, and only the
        // extra cards leave remaining. For example, six cards accepted and eight now shown lowers
        // remaining by two with serial unchanged.
        if (config.dualHandPaoyao() && serial == lastMoveSerial[seat]
                && !hasEmptyInterval(seat, capturedAtMs) && !allOthersPassed(seat)
                && sum(lastAcceptedPlays[seat]) >= 6 && sum(played) >= 6) {
            int lessOrEqual = 1;
            int greaterOrEqual = 1;
            for (int rank = 0; rank < 15; rank++) {
                lessOrEqual &= played[rank] <= lastAcceptedPlays[seat][rank] ? 1 : 0;
                greaterOrEqual &= played[rank] >= lastAcceptedPlays[seat][rank] ? 1 : 0;
            }
            if (lessOrEqual != 0) return false;
            if (greaterOrEqual != 0) {
                for (int rank = 0; rank < 15; rank++) if (played[rank] - lastAcceptedPlays[seat][rank] > remaining[rank]) return false;
                for (int rank = 0; rank < 15; rank++) remaining[rank] -= played[rank] - lastAcceptedPlays[seat][rank];
                String[] seatHistory = histories[seat];
                seatHistory[seatHistory.length - 1] = text(played);
                // serial still equals this seat's last move, and every serial bump adds a timed
                // play, so the last entry belongs to this seat.
                int lastObserved = observedPlays.size() - 1;
                HandPrediction.Play previous = observedPlays.get(lastObserved);
                observedPlays.set(lastObserved, new HandPrediction.Play(seat, previous.epoch, text(played)));
                lastAcceptedPlays[seat] = played.clone();
                candidateFrames[seat] = 0;
                return true;
            }
        }
        // A play needing more of a rank than remains is refused, and the frame count restarts.
        for (int rank = 0; rank < 15; rank++) if (played[rank] > remaining[rank]) {
            candidateFrames[seat] = 0;
            return false;
        }
        for (int rank = 0; rank < 15; rank++) remaining[rank] -= played[rank];
        histories[seat] = append(histories[seat], text(played));
        observedPlays.add(new HandPrediction.Play(seat, capturedAtMs, text(played)));
        lastAcceptedPlays[seat] = played.clone();
        candidateFrames[seat] = 0;
        emptySinceMs[seat] = 0;
        emptyThroughMs[seat] = 0;
        dealStageAt = Long.MIN_VALUE;
        lastMoveSerial[seat] = ++serial;
        status = "已校准 · 正在记牌";
        return true;
    }

    /**
     * Calibrates from both visible parts as one hand, then starts per-part tracking with partA at
     * seat 0 and partB at the own seat, each as holding and unplayed. Other seats stay null.
     */
    void calibrateDualHand(int[] partA, int[] partB) {
        int[] visible = new int[15];
        for (int rank = 0; rank < 15; rank++) visible[rank] = partA[rank] + partB[rank];
        calibrate(visible, true);
        dualHolding = new int[seatCount][];
        dualHolding[0] = partA.clone();
        dualHolding[config.ownSeat()] = partB.clone();
        dualUnplayed = new int[seatCount][];
        dualUnplayed[0] = partA.clone();
        dualUnplayed[config.ownSeat()] = partB.clone();
        dualHandObservations = new DualHandObservation[seatCount];
        for (int seat = 0; seat < seatCount; seat++) dualHandObservations[seat] = new DualHandObservation();
        endedWaitingForDeal = false;
    }

    /**
     * An empty table lets the visible hand resync the part's holding. A non-empty table must fit
     * the holding with the same rank rule as consumeOwnTablePlay, or the seat's observation is
     * dropped. After two identical frames the play leaves holding, current and unplayed.
     */
    void consumeDualOwnPlay(int seat, int[] played, int[] hand, long capturedAtMs) {
        if (played == null || !config.validTrackingCards(played) || !config.validTrackingCards(hand)) {
            interruptPlayObservation(seat); return;
        }
        if (dualHolding == null || !config.ownsSeat(seat)) return;
        if (sum(played) == 0) { observeTable(seat, played, capturedAtMs); resyncDualHolding(seat, hand, capturedAtMs); return; }
        dualHandObservations[seat].clear();
        int[] holding = dualHolding[seat];
        int[] next = new int[15];
        for (int rank = 0; rank < 15; rank++) {
            next[rank] = holding[rank] - played[rank];
            if (next[rank] < 0 || hand[rank] > next[rank] || played[rank] > 0 && hand[rank] != next[rank]) {
                interruptPlayObservation(seat); return;
            }
        }
        observeTable(seat, played, capturedAtMs);
        if (sum(played) == 0 || candidateFrames[seat] < 2) return;
        dualHolding[seat] = next;
        for (int rank = 0; rank < 15; rank++) {
            current[rank] -= played[rank];
            dualUnplayed[seat][rank] -= played[rank];
        }
        recordOwnPlay(seat, played, capturedAtMs);
    }

    /**
     * Replaces the part's holding with the visible hand after at least three identical frames
     * spanning a second, provided no rank exceeds that part's unplayed cards; current shifts by
     * the same difference. For example, holding two of a rank but showing one lowers current by
     * one there.
     */
    private void resyncDualHolding(int seat, int[] visible, long capturedAtMs) {
        DualHandObservation observation = dualHandObservations[seat];
        if (sum(visible) == 0) { observation.clear(); return; }
        for (int rank = 0; rank < 15; rank++) if (visible[rank] > dualUnplayed[seat][rank]) {
            observation.clear(); return;
        }
        if (!Arrays.equals(observation.hand, visible)) {
            observation.hand = visible.clone();
            observation.frames = 0;
            observation.since = capturedAtMs;
        }
        if (++observation.frames < 3 || capturedAtMs - observation.since < 1_000L) return;
        for (int rank = 0; rank < 15; rank++) current[rank] += visible[rank] - dualHolding[seat][rank];
        dualHolding[seat] = visible.clone();
    }

    /**
     * True when the hand and a non-empty play add up exactly to the part's tracked holding.
     */
    boolean exactDualOwnPlay(int seat, int[] played, int[] hand) {
        if (dualHolding == null || !config.ownsSeat(seat) || !config.validTrackingCards(played)
                || !config.validTrackingCards(hand) || sum(played) == 0) return false;
        for (int rank = 0; rank < 15; rank++) if (hand[rank] + played[rank] != dualHolding[seat][rank]) return false;
        return true;
    }

    boolean hasPlayed() { return serial > 0; }
    boolean hasConfirmedOwnPlay() { return sum(ownPlayed) > 0; }

    /**
     * With newRound false on a calibrated tracker, only the cards that hand gained over current
     * leave remaining, and history and serial stay. Otherwise remaining restarts from the tracking
     * deck minus hand and the round history clears. Both cases zero all per-seat debounce,
     * last-play and pass state.
     */
    private void calibrate(int[] hand, boolean newRound) {
        clearBriefRocket();
        if (!newRound && calibrated) {
            for (int i = 0; i < 15; i++) remaining[i] -= hand[i] - current[i];
        } else {
            int[] deck = config.trackingDeck();
            for (int i = 0; i < 15; i++) remaining[i] = deck[i] - hand[i];
            for (int seat = 0; seat < seatCount; seat++) histories[seat] = new String[0];
            serial = 0;
            observedPlays.clear();
            Arrays.fill(ownPlayed, 0);
            clearRecovery();
            pickupOwnTableSeen = false;
        }
        current = hand.clone();
        calibrated = true;
        initialHandSize = sum(hand);
        initialHand = hand.clone();
        // When waiting for a deal, endRound has already bumped roundId.
        if (newRound && !endedWaitingForDeal) roundId++;
        status = "已校准 · 正在记牌";
        for (int seat = 0; seat < seatCount; seat++) {
            Arrays.fill(playCandidates[seat], 0);
            Arrays.fill(lastAcceptedPlays[seat], 0);
            candidateFrames[seat] = 0;
            candidateSinceMs[seat] = 0;
            emptySinceMs[seat] = 0;
            lastMoveSerial[seat] = 0;
        }
        handCandidate = new int[15];
        handCandidateFrames = 0;
        completeDealFrames = 0;
        handCandidateSinceMs = 0;
        Arrays.fill(emptyThroughMs, 0);
        Arrays.fill(passFrames, 0);
        Arrays.fill(passSerial, -1);
        ownVisibleCandidate = null;
        ownVisibleFrames = 0;
        dealStageFrames = 0;
        dealStageAt = Long.MIN_VALUE;
    }

    /**
     * Dou Dizhu with one deck requires a legal shape; other games and multi-deck games need only
     * valid, non-empty cards.
     */
    private boolean acceptsCombination(int[] cards) {
        return config.validTrackingCards(cards) && sum(cards) != 0
                && (!config.game.equals("斗地主") || config.decks > 1 || isLegalPlay(cards));
    }

    /**
     * Single-deck limits: length 15, at most one in each joker slot and four of any other rank.
     */
    private static boolean valid(int[] hand) {
        if (hand == null || hand.length != 15) return false;
        for (int rank = 0; rank < 15; rank++) {
            if (hand[rank] < 0 || hand[rank] > (rank < 2 ? 1 : 4)) return false;
        }
        return true;
    }

    private static int sum(int[] hand) { int total = 0; for (int value : hand) total += value; return total; }
    private static String[] append(String[] values, String value) { String[] next = Arrays.copyOf(values, values.length + 1); next[values.length] = value; return next; }
    /**
     * With pooled jokers, both joker slots print as a generic joker after the other ranks. For
     * example, one of each joker yields the rest of the text followed by two joker marks.
     */
    private String text(int[] cards) {
        if (!config.pooledJokers()) return DouDizhuDisplay.text(cards);
        int[] original = cards.clone();
        original[0] = original[1] = 0;
        String text = DouDizhuDisplay.text(original);
        for (int joker = 0; joker < cards[0] + cards[1]; joker++) {
            text += (text.isEmpty() ? "" : " ") + "王";
        }
        return text;
    }
    boolean isCalibrated() { return calibrated; }
    /**
     * Accessors return copies of arrays and lists; expectedHandSize is the card count of current.
     */
    int[] remaining() { return remaining.clone(); }
    String status() { return status; }
    int[] initialHand() { return initialHand.clone(); }
    List<HandPrediction.Play> observedPlays() { return new ArrayList<>(observedPlays); }
    int expectedHandSize() { return sum(current); }
    int initialHandSize() { return initialHandSize; }
    int roundId() { return roundId; }
    String[][] histories() { String[][] copy = new String[seatCount][]; for (int seat = 0; seat < seatCount; seat++) copy[seat] = histories[seat].clone(); return copy; }

    /**
     * Resync candidate for one owned part: the visible hand, how many identical frames it has been
     * seen, and when it first appeared. clear leaves since, which the next new hand overwrites.
     */
    private static final class DualHandObservation {
        int[] hand;
        int frames;
        long since;
        void clear() { hand = null; frames = 0; }
    }
}
