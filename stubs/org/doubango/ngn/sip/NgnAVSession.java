/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn.sip;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.doubango.ngn.media.NgnMediaType;

public class NgnAVSession {
    private static final AtomicLong lastId = new AtomicLong();
    private static final Map<Long, NgnAVSession> sessions = new ConcurrentHashMap<>();

    private final long id = lastId.incrementAndGet();
    private final NgnSipStack stack;
    private String uri;

    private NgnAVSession(NgnSipStack stack) {
        this.stack = stack;
    }

    /**
     * This stub ignores the media type, whereas the real factory builds the session for the type
     * it is given.
     */
    public static NgnAVSession createOutgoingSession(NgnSipStack stack, NgnMediaType mediaType) {
        NgnAVSession session = new NgnAVSession(stack);
        sessions.put(session.id, session);
        return session;
    }

    public static NgnAVSession getSession(long id) {
        return sessions.get(id);
    }

    public long getId() {
        return id;
    }

    /** Sends INVITE; true when the server answers 200. */
    public boolean makeCall(String uri) {
        this.uri = uri;
        return stack.request("INVITE", uri) == 200;
    }

    /** Sends BYE and forgets the session. */
    public boolean hangUpCall() {
        sessions.remove(id);
        return stack.request("BYE", uri) == 200;
    }
}
