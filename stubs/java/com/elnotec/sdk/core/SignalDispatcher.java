// Stand-in for the ELNOTEC beacon SDK's SignalDispatcher (not served here): its action tracker logs the results it is given.
package com.elnotec.sdk.core;

import com.elnotec.sdk.actions.ActionSignal;
import com.elnotec.system.logging.RoxLog;

public class SignalDispatcher {
    private static final SignalDispatcher INSTANCE = new SignalDispatcher();
    private final ActionTracker actionTracker = new ActionTracker();

    public static SignalDispatcher getInstance() {
        return INSTANCE;
    }

    public ActionTracker getActionTracker() {
        return actionTracker;
    }

    public static class ActionTracker {
        public void registerActionResult(String type, String actionId, String ruleId, ActionSignal signal, boolean result) {
            RoxLog.info("Action result " + type + ": action " + actionId + ", rule " + ruleId + ", signal " + signal.id + " ("
                    + signal.typeDescription + "), " + result);
        }
    }
}
