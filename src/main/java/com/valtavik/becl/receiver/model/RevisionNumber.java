/*
 * Holds five int revision numbers, one each for lane, network, plaza constant, tariff and user
 * data, as returned by the receiver API's compareRevision call. Getters and setters store and
 * return values unchecked, with no range or ordering rule between fields.
 */
package com.valtavik.becl.receiver.model;

import java.io.Serializable;

/**
 * Container for RevisionNumber
 * 
 */
public class RevisionNumber implements Serializable {
    /**
     * These are primitive ints, so any revision never set reads as 0 rather than null.
     */
    private int laneRev;
    private int networkRev;
    private int plazaConstantRev;
    private int tariffRev;
    private int userRev;

    public int getLaneRev() {
        return laneRev;
    }

    public void setLaneRev(int laneRev) {
        this.laneRev = laneRev;
    }

    public int getNetworkRev() {
        return networkRev;
    }

    public void setNetworkRev(int networkRev) {
        this.networkRev = networkRev;
    }

    public int getPlazaConstantRev() {
        return plazaConstantRev;
    }

    public void setPlazaConstantRev(int plazaConstantRev) {
        this.plazaConstantRev = plazaConstantRev;
    }

    public int getTariffRev() {
        return tariffRev;
    }

    public void setTariffRev(int tariffRev) {
        this.tariffRev = tariffRev;
    }

    public int getUserRev() {
        return userRev;
    }

    public void setUserRev(int userRev) {
        this.userRev = userRev;
    }
}
