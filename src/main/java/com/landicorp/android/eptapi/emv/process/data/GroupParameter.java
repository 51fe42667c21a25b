package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

/**
 * The RID and index that an SM CA key command applies to; without it the key's own RID and index
 * apply.
 */
public class GroupParameter {
    private final byte[] rid;
    private final int index;

    public GroupParameter(byte[] rid, int index) {
        // The array is kept, not copied, so changes the caller makes before writeToParcel are what
        // gets sent.
        this.rid = rid;
        this.index = index;
    }

    /**
     * Writes the RID, then the index as an int.
     */
    public void writeToParcel(Parcel data) {
        // The reader must take the array first, then the int; a null rid is written with length
        // -1.
        data.writeByteArray(rid);
        data.writeInt(index);
    }
}
