/*
 * Mutable session id and text body of one frame; toString gives "session:body", e.g. "5:ok".
 */
package com.xiaomi.cameramind.intentaware;

public final class Cookie {
    public int session;
    public String body;

    public Cookie() {
        session = 0;
        body = "";
    }

    @Override
    public String toString() {
        return "" + session + ":" + body;
    }
}
