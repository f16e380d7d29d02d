/*
 * Holds the whole race's figures in serializable form. getCurrentStage searches stages for the one
 * whose number field equals current_stage, while getLastStage takes the list's final entry.
 */
package com.dalrovel.russiac2c.model;

import java.io.Serializable;
import java.util.List;

/**
 * Race statistics: the race state, the running totals and the stages. The last loaded copy is
 * kept in stat.
 */
public class AllStatistic implements Serializable {
    private static final long serialVersionUID = -5316474211920943874L;

    /**
     * Static, so one copy is shared by every screen; it is null until something assigns it.
     */
    public static AllStatistic stat;

    /**
     * 0 = before, 1 = during, 2 = after the race.
     */
    public int status;
    /**
     * Start of the race, in seconds since the epoch.
     */
    public long start;
    /**
     * Number of the current stage, counted from 1.
     */
    public int current_stage;
    public Statistic statistic;
    public List<Statistic> stages;

    /**
     * The stage whose number is current_stage, or null when there is none.
     */
    public Statistic getCurrentStage() {
        if (stages != null) {
            for (Statistic stage : stages) {
                // Matches on Statistic.number, not list position, skips null entries and returns
                // the first match. Example: with current_stage 2 and stages numbered 3, 2, 1, the
                // second entry is returned.
                if (stage != null && stage.number == current_stage) {
                    return stage;
                }
            }
        }
        return null;
    }

    public Statistic getLastStage() {
        if (stages == null || stages.isEmpty()) {
            return null;
        }
        return stages.get(stages.size() - 1);
    }
}
