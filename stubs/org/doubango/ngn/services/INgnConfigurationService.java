/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn.services;

/**
 * This stub has setters only, whereas the real interface also has getters.
 */
public interface INgnConfigurationService {
    boolean putString(String entry, String value);

    boolean putInt(String entry, int value);

    boolean putBoolean(String entry, boolean value);

    boolean commit();
}
