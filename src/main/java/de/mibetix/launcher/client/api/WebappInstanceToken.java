/*
 * Adds a customer code to a WebappInstance and prints as the instance name in parentheses followed
 * by the instance description.
 */
package de.mibetix.launcher.client.api;

public class WebappInstanceToken extends WebappInstance {

    private String customerCd;

    public WebappInstanceToken(final String aCustomerCd, String aWebappNm, String aWebappInstanceNm, String aWebappClientNm,
        String aWebappInstanceDesc, String aWebappClientDesc) {
        super(aWebappNm, aWebappInstanceNm, aWebappClientNm, aWebappInstanceDesc, aWebappClientDesc);
        this.customerCd = aCustomerCd;
    }

    public String getCustomerCd() {
        return this.customerCd;
    }

    @Override
    public String toString() {
        // Example: instance name "prod" and description "Live system" print as "(prod) Live
        // system".
        return "(" + this.webappInstanceNm + ") " + this.webappInstanceDesc;
    }

}
