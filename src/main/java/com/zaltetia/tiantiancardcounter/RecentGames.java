/*
 * Builds the short list of up to three recent games to show, and updates it when a game is picked.
 * display gathers saved, enabled and fallback games in first-seen order, cuts to three, then
 * passes them to select, which puts a newly chosen valid game in front.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class RecentGames {
    /**
     * A game counts only if it is "自定义" or is listed in GameConfiguration.GAMES.
     */
    private static boolean valid(String game) {
        return "自定义".equals(game)
            || Arrays.asList(GameConfiguration.GAMES).contains(game);
    }

    static List<String> display(
        String savedGames,
        Set<String> enabledGames,
        String lastGame
    ) {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        for (String game: savedGames.split("\\|")) {
            if (valid(game)) ordered.add(game);
        }
        if (ordered.isEmpty() && valid(lastGame)) ordered.add(lastGame);
        for (String game: GameConfiguration.GAMES) {
            if (enabledGames.contains(game)) ordered.add(game);
        }
        ordered.add("自定义");
        ordered.addAll(Arrays.asList(GameConfiguration.GAMES));
        List<String> initial = new ArrayList<>(ordered)
            .subList(0, Math.min(3, ordered.size()));
        return select(initial, lastGame);
    }

    static List<String> select(List<String> currentGames, String game) {
        List<String> updated = new ArrayList<>(currentGames);
        // A game already in the list keeps its place; otherwise, for example, [X, Y, Z] with new
        // game W becomes [W, X, Y].
        if (valid(game) && !updated.contains(game)) updated.add(0, game);
        return new ArrayList<>(updated.subList(0, Math.min(3, updated.size())));
    }
}
