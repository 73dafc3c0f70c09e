// Stand-in for Play Games' AchievementsClient: keeps the ids unlocked in this run.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class AchievementsClient {

    /** The action of the achievements screen's intent. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public static final Set<String> unlocked = new HashSet<String>();

    AchievementsClient() {
    }

    /**
     * Returns nothing, unlike Play Games' Task.
     */
    public void unlockImmediate(String id) {
        unlocked.add(id);
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
