package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

/**
 * What the app's offline PIN handler answers the kernel: the result of the VERIFY command and
 * the card's status word.
 */
public class VerifyOfflinePinResult {
    private int result;
    private int sw1Sw2;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getSw1Sw2() {
        return sw1Sw2;
    }

    /**
     * @param sw1Sw2 SW1 in the high byte and SW2 in the low byte, e.g. 0x9000
     */
    public void setSw1Sw2(int sw1Sw2) {
        // 0x9000 holds SW1 0x90 and SW2 0x00.
        this.sw1Sw2 = sw1Sw2;
    }

    /**
     * Writes the result, then SW1SW2, each as an int.
     */
    public void writeToParcel(Parcel data) {
        // The reader expects two ints in this order; swapping the lines would swap result and
        // status word.
        data.writeInt(result);
        data.writeInt(sw1Sw2);
    }
}
