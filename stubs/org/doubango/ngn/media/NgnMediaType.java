/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn.media;

public enum NgnMediaType {
    /**
     * This stub has only Audio, whereas the real enum also has Video and AudioVideo.
     */
    Audio
}
