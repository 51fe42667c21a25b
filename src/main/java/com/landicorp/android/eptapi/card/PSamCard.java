/*
 * Caches one PSamCard per key, built from a package name plus either a port number or a device
 * name, so repeated getCard calls with the same pair return the same driver object. The short
 * overloads fill in the default app name from MasterController and delegate to the two-argument
 * forms, which look up or create the instance under a lock on the shared map. A card built from a
 * port reaches the service under the device name "SAM" + port + "CARD"; for example, port 1
 * becomes "SAM1CARD".
 */
package com.landicorp.android.eptapi.card;

import android.annotation.SuppressLint;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.DeviceKeys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PSam卡驱动 <br/>
 * 每个包名与端口号（或设备名称）对应一个实例。
 */
public class PSamCard extends InsertCpuCardDriver {

    // 卡槽序号
    private int mPort = -1;

    /**
     * Shared by all callers in the process; removeInstance drops every key that DeviceKeys matches
     * to a given package.
     */
    private static Map<String, PSamCard> sInstances = new ConcurrentHashMap<String, PSamCard>();

    /**
     * 构造函数。
     *
     * @param packageName 包名称
     * @param port        PSam卡端口号
     */
    private PSamCard(String packageName, int port) {
        super(packageName, "SAM" + port + "CARD");
        // Only this constructor sets the port; cards made from a device name keep -1, which
        // getPort then returns.
        this.mPort = port;
    }

    private PSamCard(String packageName, String deviceName) {
        super(packageName, deviceName);
    }

    /**
     * 获取当前APK对应的PSam卡实例，不存在时创建。
     *
     * @param port PSam卡号
     * @return 指定端口号的PSam卡实例
     */
    public static PSamCard getCard(int port) {
        return getCard(MasterController.getInstance().getDefaultAppName(),
                port);
    }

    /**
     * 获取当前APK对应的PSam卡实例，不存在时创建。
     *
     * @param deviceName
     * @return 指定设备名称的PSam卡实例
     */
    public static PSamCard getCard(String deviceName) {
        return getCard(MasterController.getInstance().getDefaultAppName(),
                deviceName
        );
    }

    /**
     * @param packageName
     * @param port
     * @return 指定端口号的PSam卡实例
     */
    @SuppressLint("UseSparseArrays")
    public static PSamCard getCard(String packageName, int port) {
        // Holding the lock makes check, create and put one step, so two threads asking for the
        // same key cannot each build an instance.
        synchronized (sInstances) {
            // The key is built from the bare port text, such as "1", not from the derived
            // "SAM1CARD" name, so getCard(1) and getCard("SAM1CARD") look up different keys.
            String key = DeviceKeys.createKey(packageName, Integer.toString(port));
            if (sInstances.containsKey(key))
                return sInstances.get(key);
            PSamCard instance = new PSamCard(packageName, port);
            sInstances.put(key, instance);
            return instance;
        }
    }

    /**
     * @param packageName
     * @param deviceName
     * @return 指定设备名称的PSam卡实例
     */
    public static PSamCard getCard(String packageName, String deviceName) {
        synchronized (sInstances) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            if (sInstances.containsKey(key))
                return sInstances.get(key);
            PSamCard instance = new PSamCard(packageName, deviceName);
            sInstances.put(key, instance);
            return instance;
        }
    }

    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName))
                    sInstances.remove(key);
            }
        }
    }

    /**
     * 获取PSam卡端口号
     *
     * @return PSam卡端口
     */
    public int getPort() {
        return mPort;
    }

}
