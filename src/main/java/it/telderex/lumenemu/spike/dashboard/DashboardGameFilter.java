/*
 * Builds a new list for the dashboard that keeps the input order, optionally drops bundled
 * benchmarks, and keeps only the chosen console system. The input list is left unchanged.
 */
package it.telderex.lumenemu.spike.dashboard;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.util.ArrayList;
import java.util.List;

/** Pure presentation rules for the PS4/PS5 dashboard filters. */
public final class DashboardGameFilter {
    public enum ConsoleFilter {
        ALL,
        PS4,
        PS5
    }

    private DashboardGameFilter() {
    }

    /**
     * ALL keeps every system. PS4 and PS5 keep exact matches only, so records with any other
     * system show up only under ALL. A null filter behaves like ALL, because neither comparison
     * applies.
     */
    public static List<GameRecord> apply(
            List<GameRecord> games,
            ConsoleFilter consoleFilter,
            boolean hideBundledBenchmarks
    ) {
        List<GameRecord> result = new ArrayList<>();
        for (GameRecord game : games) {
            if (hideBundledBenchmarks && game.isBundledBenchmark()) {
                continue;
            }
            if (consoleFilter == ConsoleFilter.PS4
                    && game.getConsoleSystem() != GameRecord.ConsoleSystem.PS4) {
                continue;
            }
            if (consoleFilter == ConsoleFilter.PS5
                    && game.getConsoleSystem() != GameRecord.ConsoleSystem.PS5) {
                continue;
            }
            result.add(game);
        }
        return result;
    }
}
