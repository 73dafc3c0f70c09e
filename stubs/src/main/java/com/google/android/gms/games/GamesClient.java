// Stand-in for Play Games' GamesClient: no popups are shown, so the view needs nothing more.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    GamesClient() {
    }

    public void setViewForPopups(View view) {
    }
}
