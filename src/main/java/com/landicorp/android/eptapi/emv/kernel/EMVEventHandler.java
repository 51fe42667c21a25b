package com.landicorp.android.eptapi.emv.kernel;

import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;

import java.util.List;

/**
 * Callback interface for EMV transaction.
 */
public interface EMVEventHandler
{
    /**
     * Called when the EMV kernel waits for the card.
     * @param transModeFlag transaction mode flag
     */
    void onWaitCard(int transModeFlag);
    
    /**
     * Called when the EMV kernel requires an application to be selected.
     * @param onlyInAppTable True indicates acceptable AID in terminal only;
     *                       False indicates common AID 
     * @param candidateList AID list
     * @param errCode AID selecting status code
     */
    void onAppSelection(boolean onlyInAppTable, List<CandidateAIDInfo> candidateList,
        byte[] errCode);
    
    /**
     * Called after final selection of the application.
     */
    void onFinalSelect(FinalSelectData finalSelectData);
    
    /**
     * Called after the records of the card have been read.
     */
    void onReadRecord(RecordData recordData);
    
    /**
     * Called when cardholder verification is required.
     */
    void onCardHolderVerify(CVMData cvm);
    
    /**
     * Called when the EMV kernel requests online processing of the transaction.
     */
    void onOnlineProcess(TransactionData transactionData);
    
    /**
     * Called when the transaction processing ends.
     */
    void onEndProcess(int resultCode, TransactionData transactionData);

    /**
     * Called when the EMV kernel requests to send out data.
     */
    void onSendOut(int flowID, byte[] data);

    /**
     * Called when the EMV kernel obtains data.
     */
    void onObtain(int flowID, byte[] data);
    
    /**
     * Called when an offline PIN must be verified.
     */
   VerifyOfflinePinResult onVerifyOfflinePin(int tryCount, byte[] rndNumber, CAPKey capk);
}
