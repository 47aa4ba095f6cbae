/*
 * Holds one server configuration: its version, the instance maps, the name servers and the update
 * period. Only the version can change after construction, which ServerConfigUpdater uses to reset
 * it to -1; the sets are stored and returned as given.
 */
package cn.org.bjca.framework.socket.client.impl;

import java.util.Set;

public class VersionAbleData {
    private long version;
    private Set instances;
    private Set nameServers;
    private long updatePeriod;


    public VersionAbleData(long version, Set instances, Set nameServers, long updatePeriod) {
        this.version = version;
        this.instances = instances;
        this.nameServers = nameServers;
        this.updatePeriod = updatePeriod;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Set getInstances() {
        return instances;
    }

    public Set getNameServers() {
        return nameServers;
    }

    public long getUpdatePeriod() {
        return updatePeriod;
    }
}
