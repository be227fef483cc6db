/*
 * Hands out one lazily created shared instance, and only while registration holds; it has no other
 * behaviour. The registration check runs on every getInstance call, so a later loss of
 * registration makes the call throw.
 */
package factory;

import exceptions.TapLinxException;
import license.LicenseCheck;

public class ProviderFactory {
    private static ProviderFactory providerFactory;

    protected ProviderFactory() {
    }

    public static ProviderFactory getInstance() {
        // Ensure that the basic registration is checked before returning the singleton instance

        if (!LicenseCheck.isRegistered()) {
            throw new TapLinxException("TapLinX registration failed after Free Trail. Provide Valid License Key");
        }

        if (providerFactory == null) {
            providerFactory = new ProviderFactory();
        }
        return providerFactory;
    }

}
