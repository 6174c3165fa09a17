/*
 * Holds a customer's email and a map of WebappInstanceToken entries; getTokens returns the live
 * map, so callers fill it directly.
 */
package de.mibetix.launcher.client.api;

import java.util.HashMap;
import java.util.Map;

public class Customer {
    private String                         email;

    private Map<String, WebappInstanceToken> tokens = new HashMap<>();

    public Customer(final String aEmail) {
        this.email = aEmail;
    }

    public String getEmail() {
        return this.email;
    }

    public Map<String, WebappInstanceToken> getTokens() {
        return this.tokens;
    }

}
