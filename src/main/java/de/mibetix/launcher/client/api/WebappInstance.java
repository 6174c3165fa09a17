/*
 * Extends Webapp with client and instance names and descriptions, all fixed at construction;
 * toString still prints only the webapp name.
 */
package de.mibetix.launcher.client.api;

public class WebappInstance extends Webapp {

    protected String webappClientNm;

    protected String webappClientDesc;

    protected String webappInstanceNm;

    protected String webappInstanceDesc;

    /**
     * The parameter order is instance name, client name, instance description, client description,
     * which differs from the field order, so the arguments are easy to swap.
     */
    public WebappInstance(String aWebappNm, String aWebappInstanceNm, String aWebappClientNm,
        String aWebappInstanceDesc, String aWebappClientDesc) {
        super(aWebappNm);
        this.webappInstanceNm = aWebappInstanceNm;
        this.webappClientNm = aWebappClientNm;
        this.webappClientDesc = aWebappClientDesc;
        this.webappInstanceDesc = aWebappInstanceDesc;
    }

    public String getWebappInstanceNm() {
        return this.webappInstanceNm;
    }

    public String getWebappClientNm() {
        return this.webappClientNm;
    }

    public String getWebappClientDesc() {
        return this.webappClientDesc;
    }

    public String getWebappInstanceDesc() {
        return this.webappInstanceDesc;
    }

    @Override
    public String toString() {
        return this.webappNm;
    }

}
