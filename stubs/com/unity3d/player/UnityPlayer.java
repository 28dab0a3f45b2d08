package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player, which the game's own build brings: not Unity. UnitySendMessage
 * prints each message on one line and keeps them in order, where the example and the tests read
 * them as gameObject, method, message.
 */
public class UnityPlayer {

    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
        messages.add(new String[]{gameObject, method, message});
    }
}
