package com.valtavik.becl.receiver.ws;

import com.valtavik.becl.receiver.model.RevisionNumber;

import java.io.InputStream;

/**
 * Define the Java API interface to communicate with the ePASS Host Server. It
 * is also used by the ePASS Host Server to communicate with the ePASS Receiver (RCV).
 */
public interface TsbApi {

    /**
     * Connection test.
     *
     * @return true
     */
    boolean hello();

    boolean checkConcurrentLogin(short plaza, short lane, long loginTime);

    /**
     * Transfer parameter files.
     *
     * @param fileName
     * @param data
     * @return
     */
    boolean transferParameter(String fileName, InputStream data);

    /**
     * Transfer transaction file.
     *
     * @param fileName
     * @param data
     * @return
     */
    boolean transferTrx(String fileName, InputStream data);

    /**
     * Transfer Data File
     *
     * @param fileName
     * @param data
     * @return
     */
    boolean transferData(String fileName, InputStream data);

    /**
     * Pairs with parameterUpdateSuccess, which reports back after the new parameters for the same
     * plaza and lane have been applied.
     */
    boolean haveNewParameter(short plazaID, short laneID);
    
    boolean parameterUpdateSuccess(short plazaID, short laneID);
    
    /**
     * Pairs with downloadApplication and downloadSuccess for the same plaza and lane.
     */
    boolean haveNewVersion(short plazaID, short laneID);
    
    InputStream downloadApplication(short plazaID, short laneID);
    
    boolean downloadSuccess(short plazaID, short laneID);
    
    /**
     * Takes no plaza or lane, so the result is the same for every lane.
     */
    RevisionNumber compareRevision();
    
    String downloadPlazaConstant(short plazaID, short laneID);
    
    String downloadTariff(short plazaID, short laneID);
    
    String downloadUser(short plazaID, short laneID);
    
    /**
     * The only download that takes no plaza or lane, matching networkRev in RevisionNumber.
     */
    String downloadNetwork();
    
    String downloadLane(short plazaID, short laneID);
    
    boolean laneRegister(short plazaID, short laneID, String ip);
    
    String checkStaffRegisterCard(long staffId);
    
    String canWriteSmartCardBySttaff(String mfgnoDecimal);
    
    boolean insertCard(long userId, long staffId, long cardNo, String mfgnoHexa, String mfgnoDecimal);
}
