/*
 * Holds a profile name, set after construction, and a map of Customer entries; getCustomers
 * returns the live map for callers to fill.
 */
package de.mibetix.launcher.client.api;

import java.util.HashMap;
import java.util.Map;

public class Profile {
    private String profile;

    private Map<String, Customer> customers = new HashMap<>();

    public void setProfile(final String aProfile) {
        this.profile = aProfile;
    }

    public String getProfile() {
        return this.profile;
    }

    public Map<String, Customer> getCustomers() {
        return this.customers;
    }

}
