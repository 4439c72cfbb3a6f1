// Stand-in for the ELNOTEC beacon SDK's EngineOptions (not served here): the options map with defaults.
package com.elnotec.system.classes;

import java.util.HashMap;

public class EngineOptions {
    private final HashMap<String, Object> options;

    public EngineOptions(HashMap<String, Object> options) {
        this.options = options;
    }

    public Object getOption(String name, Object defaultValue) {
        return options.containsKey(name) ? options.get(name) : defaultValue;
    }
}
