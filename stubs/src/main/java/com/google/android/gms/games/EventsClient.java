// Stand-in for Play Games' EventsClient: the game records no events.
package com.google.android.gms.games;

public class EventsClient {

    EventsClient() {
    }
}
