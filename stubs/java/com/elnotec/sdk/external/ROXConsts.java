// Stand-in for the ELNOTEC beacon SDK's ROXConsts (not served here): engine option names.
package com.elnotec.sdk.external;

public class ROXConsts {
    public static final String ENGINE_OPTIONS_MUTE_LOGGING = "mute_logging";
}
