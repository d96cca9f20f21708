package co.th.solar.pos.ws;

import java.io.InputStream;
import java.util.Date;

/**
 * Define API interface to communicate with the host server.
 */
public interface TsbApi {

    /**
     * Connection test.
     *
     * @return "IamTPS"
     */
    String hello();

    /**
     * Transfer black list files.
     *
     * @param fileName
     * @param data
     * @return
     */
    boolean transferBlackList(String fileName, InputStream data);

    /**
     * Transfer OBU Data files.
     *
     * @param fileName
     * @param data
     * @return
     */
    boolean transferObu(String fileName, InputStream data);
    
    /**
     * Transfer FULL List of OBU
     * 
     * @param fileName
     * @param data
     * @return 
     */
    boolean transferObuFull(String fileName, InputStream data);
    
    /**
     * Transfer OBU Data for TPS files.
     *
     * @param fileName
     * @param data
     * @return
     */
    boolean transferObuForTps(String fileName, InputStream data);
    
    /**
     * Transfer FULL List of OBU
     * 
     * @param fileName
     * @param data
     * @return 
     */
    boolean transferObuFullForTps(String fileName, InputStream data);
    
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
     * Transfer data file.
     *
     * @param fileName
     * @param data
     * @return
     */
    boolean transferData(String fileName, InputStream data);

    /**
     * Transfer OBU Load File File.
     *
     * @param fileName
     * @param data
     * @return
     */
    boolean transferLoadObu(String fileName, InputStream data);

    /**
     * Load the specified OBU ID with the given amount if the transaction is not
     * duplicated, else, return the result of the previous transaction of the
     * given trxId, or return NOT_FOUND if there has not been any. You can only
     * use one and must use this method per transaction.
     *
     * @param obuId The OBU ID to be loaded.
     * @param amount Amount to load.
     * @param trxId Unique transaction ID to detect duplication.
     *
     * @return TXN_FAIL if something's wrong. LOAD_SUCCESS if the loading is
     * successful or is a duplicated trxId but the previous trx's status was
     * LOAD_SUCCESS. NOT_FOUND if this is a duplicated trxId, but no previous
     * trx with such trxId was found. Most likely data error. Not suppose to
     * occur if everything goes smoothly. LOADED_ALREADY if the OBU ID was
     * previously successfully loaded with another trxId with the given amount.
     * Maybe an operator error.
     */
    String loadObu(String obuId, Integer amount, long trxId);

    // Load OBU, optionally by passing some error checks.
    String loadObu(String obuId, Integer amount, long trxId, boolean forced);

    /**
     * Confirm a previously loaded obu's if the previous was loaded, and the OBU
     * was loaded with the given trxId. This call should only be used once.
     *
     * @param obuId The OBU ID to confirm.
     * @param trxId The trxId which was previously used to load the amount.
     * @return NOT_FOUND if OBU ID or trxId or anything goes wrong. IS_CONFIRMED
     * if the OBU was previously confirmed with the given trxId, and with no
     * error. IS_LOADED if the OBU had not yet been loaded with the given trxId.
     * Maybe an operator error CONFIRMED if confirm was successful and had not
     * been confirmed previously.
     */
    String confirmObu(String obuId, long trxId);

    /**
     * Confirm all un-confirmed OBU loadings with the given trxId.
     *
     * @param trxId
     * @return 
     */
    String confirmAll(long trxId);


    /**
     * Smart card counterpart of transferLoadObu. Like every transfer method here it takes a file
     * name and a data stream and returns only a boolean, so a caller learns success or failure but
     * no reason.
     */
    public boolean transferLoadSmartCard(String fileName, InputStream data);

    /**
     * Load the specified Transit smart card ID with the given amount if the
     * transaction is not duplicated, else, return the result of the previous
     * transaction of the given trxId, or return NOT_FOUND if there has not been
     * any. You can only use one and must use this method per transaction.
     *
     * @param cardId The Transit smart card ID to be loaded.
     * @param amount Amount to load.
     * @param trxId Unique transaction ID to detect duplication.
     * @return TXN_FAIL if something's wrong. LOAD_SUCCESS if the loading is
     * successful or is a duplicated trxId but the previous trx's status was
     * LOAD_SUCCESS. NOT_FOUND if this is a duplicated trxId, but no previous
     * trx with such trxId was found. Most likely data error. Not suppose to
     * occur if everything goes smoothly. LOADED_ALREADY if the Transit smart
     * card ID was previously successfully loaded with another trxId with the
     * given amount. Maybe an operator error.
     */
    String loadSmartCard(String cardId, Integer amount, long trxId);

    /**
     * Works like the three-argument form, but forced allows some error checks to be skipped, as in
     * the forced overload of loadObu. trxId still identifies the transaction: if it is reused, the
     * result of the earlier transaction with that trxId is returned and no new load happens. Use a
     * new trxId for each new load and the same trxId only to retry it. Pass that same trxId to
     * confirmSmartCard afterwards, because confirmation matches on it and reports IS_LOADED when
     * the card was not loaded under that trxId. Callers should check the returned status string
     * rather than assume a load happened. LOADED_ALREADY means the same card was already loaded
     * with this amount under a different trxId.
     */
    String loadSmartCard(String cardId, Integer amount, long trxId, boolean forced);

    /**
     * Confirm a previously loaded Transit smart card if the previous was
     * loaded, and it was loaded with the given trxId. This call should only be
     * used once.
     *
     * @param cardId The Transit smart card ID to confirm.
     * @param trxId The trxId which was previously used to load the amount.
     * @return NOT FOUND if ID or trxId or anything goes wrong. IS_CONFIRMED if
     * the ID was previously confirmed with the given trxId, and with no error.
     * IS_LOADED if the ID had not yet been loaded with the given trxId. Maybe
     * an operator error CONFIRMED if confirm was successful and had not been
     * confirmed previously.
     */
    String confirmSmartCard(String cardId, long trxId);

    /**
     * Confirm all un-confirmed smart card loadings with the given trxId.
     *
     * @param trxId
     * @return
     */
    String confirmSmartcardAll(long trxId);

    /**
     * TSB request TPS for persist a file
     *
     * @param fileType
     * @param version
     * @param fileDate
     * @return
     */
    public boolean tsbPersistFile(short fileType, String version, Date fileDate);

    /**
     * TSB Send LC file to TPS
     *
     * @param fileType
     * @param fileName
     * @param fileDate
     * @return
     */
    public boolean tsbSendLcFile(short fileType, String fileName, Date fileDate);

    /**
     * Same shape as the other transfer methods, taking a file name and a data stream. false means
     * the transfer did not succeed, and no further detail is returned.
     */
    boolean transferExchangeFile(String fileName, InputStream data);
    
    /**
     * Commit (confirm) matching EasyPass tag and Plate.
     * @param plateNo
     * @param province
     * @param tag
     * @param customerConfirmation
     * @param partialMatch
     * @param trxId
     * @return 
     */
    public String[] commitEasypassMatching(String plateNo, String province, String tag, boolean customerConfirmation, boolean partialMatch, long trxId);
    
    /**
     * Check (don't commit) the matching of EasyPass tag and Plate. Return the OBU ID.
     * @param plateNo
     * @param province
     * @param tag
     * @param customerConfirmation
     * @param partialMatch
     * @param trxId
     * @return 
     */
    public String[] checkEasypassMatching(String plateNo, String province, String tag, boolean customerConfirmation, boolean partialMatch, long trxId);
    
}
