package com.stc.common.collabService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the host's collaboration trace hook that Trace looks up by name. Its trace switch
 * is off; the lines it is given are kept in {@link #lines}.
 */
public class EGate {
    public static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    public static void collabTrace(String line) {
        lines.add(line);
    }

    public static Boolean isTracelnEnabled() {
        return Boolean.FALSE;
    }
}
