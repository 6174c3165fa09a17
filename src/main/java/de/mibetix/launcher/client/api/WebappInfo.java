/*
 * Plain data holder for one client file's version, name, byte length, hash and launch parameters,
 * filled through its setters; DownloadClient reads the length to turn the bytes it receives into a
 * percentage.
 */
package de.mibetix.launcher.client.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Client file description from the launcher service, also kept as info.json beside the file.
 */
public class WebappInfo {
    private int          version;

    private String       name;

    private long         length;

    private String       hash;

    /**
     * Starts empty and has no setter, so callers add to the live list that getParameters returns.
     */
    private List<String> parameters = new ArrayList<>();

    public int getVersion() {
        return this.version;
    }

    public void setVersion(final int aVersion) {
        this.version = aVersion;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String aName) {
        this.name = aName;
    }

    public long getLength() {
        return this.length;
    }

    public void setLength(final long aLength) {
        this.length = aLength;
    }

    public String getHash() {
        return this.hash;
    }

    public void setHash(final String aHash) {
        this.hash = aHash;
    }

    public List<String> getParameters() {
        return this.parameters;
    }

}
