// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: there is no Unity scene here, so every message
// the SDK would send to a GameObject is printed on one line to System.out
// (e.g. `UnitySendMessage MeldeVo.onMessageReceived {"code":1,"type":1003}`) and kept in SENT for runs and tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** One message as Unity would receive it. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return "UnitySendMessage " + gameObject + "." + method + " " + message;
        }
    }

    /** Every message sent so far, oldest first (thread-safe; tests may clear it). */
    public static final List<Message> SENT = Collections.synchronizedList(new ArrayList<Message>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        Message m = new Message(obj, method, msg);
        SENT.add(m);
        System.out.println(m);
    }
}
