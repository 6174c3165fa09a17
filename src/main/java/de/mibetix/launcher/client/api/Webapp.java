/*
 * Wraps a webapp name, which toString also returns, so the object prints as that name.
 */
package de.mibetix.launcher.client.api;

public class Webapp {

    protected String webappNm;

    public Webapp(final String aWebappNm) {
        this.webappNm = aWebappNm;
    }

    public String getWebappNm() {
        return this.webappNm;
    }

    @Override
    public String toString() {
        return this.webappNm;
    }

}
