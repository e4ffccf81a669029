// Stand-in for the game center's event and log-out service, an outside service that is not part of
// this SDK: there is no game center here, so every event (button clicks, exit, log-out) is only logged.
package com;

import android.util.Log;

public class GamerCenter {

    public void onEvent(String eventName) {
        Log.i("GamerCenter", "event: " + eventName);
    }

    public void ExitEvent() {
        onEvent("exit");
    }

    public void logout() {
        onEvent("logout");
    }
}
