/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn.utils;

public class NgnUriUtils {
    /** The URI itself when it reads sip:user@host, else null. */
    public static String makeValidSipUri(String uri) {
        return uri != null && uri.matches("sip:[^@\\s]+@[^@\\s]+") ? uri : null;
    }
}
