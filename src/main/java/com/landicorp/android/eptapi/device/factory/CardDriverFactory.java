package com.landicorp.android.eptapi.device.factory;

import com.landicorp.android.eptapi.card.At1604Driver;
import com.landicorp.android.eptapi.card.At1608Driver;
import com.landicorp.android.eptapi.card.At24CxxDriver;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.PSamCard;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.card.Sim4428Driver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the card drivers of one package by driver name.
 */
public class CardDriverFactory {
    private static Map<String, CardDriverFactory> sInstances = new ConcurrentHashMap<String, CardDriverFactory>();
    private final String packageName;

    private CardDriverFactory(String packageName) {
        this.packageName = packageName;
    }

    public static CardDriverFactory getInstance(String packageName) {
        // The lock makes the get and put one step, so two threads never make two factories for one
        // package. packageName must not be null, since ConcurrentHashMap rejects null keys.
        synchronized (sInstances) {
            CardDriverFactory factory = sInstances.get(packageName);
            if (factory == null) {
                factory = new CardDriverFactory(packageName);
                sInstances.put(packageName, factory);
            }
            return factory;
        }
    }

    /**
     * @param deviceName the reader's slot; a SAM slot's CPU driver is its PSamCard
     * @param driverName a name that an insert driver's getDriverName() returns
     * @return the driver, or null for an unknown name
     */
    public InsertDriver createInsertCardDriver(String deviceName, String driverName) {
        // The name is matched exactly, case included; a null driverName falls through to null.
        if ("INSERT_CPU".equals(driverName)) {
            // deviceName must not be null for this name, since startsWith is called on it.
            if (deviceName.startsWith("SAM")) return PSamCard.getCard(packageName, deviceName);
            return new InsertCpuCardDriver(packageName, deviceName);
        } else if ("INSERT_SIM4428".equals(driverName)) {
            return new Sim4428Driver(packageName, deviceName);
        } else if ("INSERT_AT1604".equals(driverName)) {
            // The card type is fixed here; the driver name alone picks the class.
            return new At1604Driver(packageName, At1604Driver.CARDTYPE_UNAVERAGE1604_CARD, deviceName);
        } else if ("INSERT_AT1608".equals(driverName)) {
            return new At1608Driver(packageName, deviceName);
        } else if ("INSERT_AT24CXX".equals(driverName)) {
            return new At24CxxDriver(packageName, At24CxxDriver.CARDTYPE_CARDTYPE_AT24C01, deviceName);
        }
        return null;
    }

    /**
     * @param deviceName the reader's name
     * @param driverName "S50", "S70" or "RF_M1" for Mifare, "CPU", "PRO" or "RF_CPU" for a CPU card
     * @return the driver, or null for an unknown name
     */
    public RFDriver createRFCardDriver(String deviceName, String driverName) {
        // Three names map to one driver each way; a null or unmatched name gives null.
        if ("S50".equals(driverName) || "S70".equals(driverName) || "RF_M1".equals(driverName)) {
            return new MifareDriver(packageName, deviceName);
        } else if ("CPU".equals(driverName) || "PRO".equals(driverName) || "RF_CPU".equals(driverName)) {
            return new RFCpuCardDriver(packageName, deviceName);
        }
        return null;
    }
}
