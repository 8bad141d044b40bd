// Stand-in for the AgentWeb library (not served by any registry): only the members this app calls.
package com.just.agentweb;

/** Holds the choices for links that leave the web (other schemes than http and https). */
public final class DefaultWebClient {

    /** What to do with a link to another app: open it, ask the user first, or block it. */
    public enum OpenOtherPageWays {
        DERECT,
        ASK,
        DISALLOW
    }

    private DefaultWebClient() {
    }
}
