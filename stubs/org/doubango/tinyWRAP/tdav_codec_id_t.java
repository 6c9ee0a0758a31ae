/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.tinyWRAP;

public enum tdav_codec_id_t {
    /**
     * Only PCMA is defined and swigToEnum is absent, unlike the SWIG-built tinyWRAP enum, which
     * lists every codec.
     */
    tdav_codec_id_pcma(1 << 3);

    private final int value;

    tdav_codec_id_t(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
