/*
 * Sends XML text to a service through MasterController over Android Parcels, encoding every string
 * as GBK. pack sends a request and collects the packet it returns, while unpack sends a response
 * template, a raw packet and optional extras and appends the decoded XML result. Both return the
 * service's status code and read a payload only when that code is 0, and both recycle their
 * Parcels in finally.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class PacketUtil {
	protected static final int TRANS_PACK = RequestCode.PACKET_MAKE_PACK;
	protected static final int TRANS_UNPACK = RequestCode.PACKET_UNPACK;

	public static int pack(String xmlReq, List<byte[]> packet) throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(xmlReq.getBytes("GBK"));
			MasterController.getInstance().request(TRANS_PACK, data, reply);
			int retCode = reply.readInt();
			if (retCode == 0) {
				// A null payload with code 0 leaves the list unchanged, so callers cannot rely on
				// a packet being added.
				byte[] deviceRespPacket = reply.createByteArray();
				if (deviceRespPacket != null)
					packet.add(deviceRespPacket);
			}
			return retCode;
		} catch (UnsupportedEncodingException e) {
			// Returns -1 without contacting the service when GBK encoding fails.
			return -1;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
	
	public static int unpack(byte[] packetIn, String xmlResp, List<String> extraList, StringBuilder xmlResult) throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// Stays -2 when GBK encoding throws before the reply code is read.
		int retCode = -2;
		try {
			data.writeByteArray(xmlResp.getBytes("GBK"));
			data.writeByteArray(packetIn);
			if (extraList != null) {
				// Extras follow the template and packet, one byte array each in list order. A null
				// list writes nothing more.
				for (String extra : extraList) data.writeByteArray(extra.getBytes("GBK"));	
			}
			MasterController.getInstance().request(TRANS_UNPACK, data, reply);
			retCode = reply.readInt();
			if (retCode == 0) {
				byte[] xmlResponseResult = reply.createByteArray();
				if (xmlResponseResult != null) {
					xmlResult.append(new String(xmlResponseResult, "GBK"));
				}
			}
		} catch (UnsupportedEncodingException e) {
		} finally {
			data.recycle();
			reply.recycle();
		}
		return retCode;
	}
}
