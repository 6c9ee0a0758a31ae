/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn.events;

import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "EXTRA_EMBEDDED";

    public int describeContents() {
        return 0;
    }
}
