/*
 * Holds the session state the service keeps for one client package: login flag, observer binder,
 * package name and IPC flags. The constructor registers this object as the binder's
 * ApplicationController, so the binder can call back into quitApp and the IPC pid methods. quitApp
 * ends a session in a fixed order: it resets the binder, releases every per-package device and EMV
 * instance, then marks the client logged out.
 */
package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.card.PSamCard;
import com.landicorp.android.eptapi.device.Digled;
import com.landicorp.android.eptapi.device.FelicaReader;
import com.landicorp.android.eptapi.device.Fiscal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.device.IDCardReader;
import com.landicorp.android.eptapi.device.InnerScanner;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.device.NFCRFCardReader;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.device.SignPanel;
import com.landicorp.android.eptapi.device.UsbCdcDevice;
import com.landicorp.android.eptapi.device.UsbDevice;
import com.landicorp.android.eptapi.device.UsbHidDevice;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.kernel.EMVKernel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClientInfo implements ApplicationController {
	private boolean mIsLogin = false;
	private ObserverBinder mAppBinder ;
	private String mPackageName ;
	private boolean supportIpcInvoke;
	/**
	 * Per thread, so a pid set while one call is handled is not visible to calls running on other
	 * threads.
	 */
	private ThreadLocal<Integer> ipcInvokePid = new ThreadLocal<Integer>();
	
	public ClientInfo(String packageName, ObserverBinder appBinder) {
		this.mPackageName = packageName ;
		this.mAppBinder = appBinder;
		// The binder must be non-null; this back-reference is how the binder drives this object.
		this.mAppBinder.setApplicationController(this);
	}
	
	public boolean isLogin() {
		return mIsLogin;
	}

	public void setLogin(boolean isLogin) {
		this.mIsLogin = isLogin;
	}
	
	public ObserverBinder getAppBinder() {
		return mAppBinder;
	}

	public void setAppBinder(ObserverBinder appBinder) {
		this.mAppBinder = appBinder;
	}
	
	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}	

	public boolean isSupportIpcInvoke() {
		return supportIpcInvoke;
	}

	public void setSupportIpcInvoke(boolean supportIpcInvoke) {
		this.supportIpcInvoke = supportIpcInvoke;
	}

	/**
	 * Releases state keyed by mPackageName: first the service variables, then each listed class's
	 * instance for this package. A new class that keeps per-package instances has to be added to
	 * this list to be released.
	 */
	public void clear() {
		ServiceVariable.clear(mPackageName);
		removeInstance(PSamCard.class);
		removeInstance(MagCardReader.class);
		removeInstance(InsertCardReader.class);
		removeInstance(RFCardReader.class);
		removeInstance(Printer.class);
		removeInstance(IDCardReader.class);
		removeInstance(InnerScanner.class);
		removeInstance(EMVL2.class);
		removeInstance(EMVKernel.class);
		removeInstance(NFCRFCardReader.class);
		removeInstance(SignPanel.class);
		removeInstance(FelicaReader.class);
		removeInstance(Fiscal.class);
		removeInstance(Digled.class);
		removeInstance(FlashLight.class);
		removeInstance(UsbCdcDevice.class);
		removeInstance(UsbHidDevice.class);
		removeInstance(UsbDevice.class);
	}
	
	public void reset() {
		mAppBinder.reset();
	}
	
	@Override
	public void quitApp() {
		// The binder is reset before the instances are removed, and login is cleared last.
		reset();
		clear();
		setLogin(false);
	}
	
	@Override
	public void setIPCInvokePid(int remotePid){
		// Needs a matching clearIPCInvokePid on the same thread, or the pid stays attached to that
		// thread.
		ipcInvokePid.set(remotePid);
	}
	
	@Override
	public void clearIPCInvokePid(){
		ipcInvokePid.remove();
	}
	
	public boolean isIPCInvokeEnabled(){
		// True only between set and clear on the calling thread; it does not depend on
		// supportIpcInvoke.
		return ipcInvokePid.get()!=null;
	}
	
	/**
	 * Calls a static removeInstance(String) declared directly on clz, made accessible through
	 * reflection. Each failure is printed and swallowed, so clear carries on with the remaining
	 * classes.
	 */
	private void removeInstance(Class<?> clz){
		try {
			Method method = clz.getDeclaredMethod("removeInstance", String.class);
			method.setAccessible(true);
			method.invoke(null, mPackageName);
			method.setAccessible(false);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
}
