/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn.events;

public enum NgnRegistrationEventTypes {
    REGISTRATION_INPROGRESS, REGISTRATION_OK, REGISTRATION_NOK, UNREGISTRATION_OK
}
