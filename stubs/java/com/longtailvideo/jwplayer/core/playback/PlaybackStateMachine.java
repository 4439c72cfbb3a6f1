// Stand-in for JW Player core's PlaybackStateMachine (not served here): the player's state and its script name.
package com.longtailvideo.jwplayer.core.playback;

public class PlaybackStateMachine {
    public static class State {
        public final String jsName;

        State(String jsName) {
            this.jsName = jsName;
        }
    }

    public final State[] states = {new State("states.IDLE"), new State("states.BUFFERING"), new State("states.PLAYING"),
            new State("states.PAUSED"), new State("states.COMPLETE")};
    public int currentState;
}
