package com.rentetia.api.debug;

/**
 * The library's log: each line goes to standard output.
 */
public class ZAYKLog {

    /**
     * level is ignored: errors and traces print the same way.
     */
    public static void JCE_LOG(String msg, int level) {
        System.out.println(msg);
    }
}
