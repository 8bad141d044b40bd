package com.evsatro.log;

public final class R {
    private R() {}
}
