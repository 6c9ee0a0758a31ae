/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn.events;

import android.os.Parcel;

public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.ACTION_REGISTRATION_EVENT";

    private final NgnRegistrationEventTypes type;

    public NgnRegistrationEventArgs(NgnRegistrationEventTypes type) {
        this.type = type;
    }

    public NgnRegistrationEventTypes getEventType() {
        return type;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
    }
}
