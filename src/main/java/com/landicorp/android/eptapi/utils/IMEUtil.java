/*
 * Switches the terminal's input method in two ways. useDefaultIME and useGoogleIME send a
 * USE_DEFAULT_IME request to the master controller, adding an int 1 in a Parcel when Google input
 * keys are wanted. disableIME and enableIME fetch the InputMethodManager and reflectively call its
 * setInputMethodPara, passing 2 to disable and 1 to enable. The reflective helpers swallow every
 * exception, so on a device without that method they silently do nothing.
 */
package com.landicorp.android.eptapi.utils;

import android.content.Context;
import android.os.Parcel;
import android.view.inputmethod.InputMethodManager;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;

import java.lang.reflect.Method;

/**
 * 与IME输入法相关的工具方法
 */
public class IMEUtil {
  /**
   * 使用智能POS内置的IME，不使用Google Input Keys
   * 
   * @throws RequestException
   */
  public static void useDefaultIME() throws RequestException {
    MasterController.getInstance().request(RequestCode.USE_DEFAULT_IME);
  }

  /**
   * 使用智能POS内置的IME和Google Input Keys
   * 
   * @throws RequestException
   */
  public static void useGoogleIME() throws RequestException {
    // The Parcel comes from a pool, so the finally block recycles it even when the request throws.
    Parcel data = Parcel.obtain();
    // This flag is the only thing that sets this call apart from useDefaultIME, which sends the
    // same request code with no data.
    data.writeInt(1);
    try {
      MasterController.getInstance().request(RequestCode.USE_DEFAULT_IME, data);
    } finally {
      data.recycle();
    }
  }

  /**
   * 禁用系统IME服务，通过把系统默认IME服务创建的Session置空 <br>
   * <b>注意：</b>此功能限定在智能POS公司的终端产品上有效，其它设备不支持
   * 
   * @param context
   *            上下文，一般为Activity
   */
  public static void disableIME(Context context) {
    InputMethodManager im = (InputMethodManager) context
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // 将系统所有IME的Session置空
    IM_disable(im);
  }

  /**
   * 启用系统IME服务，即不阻止系统IME服务创建其Session <br>
   * <b>注意：</b>此功能限定在智能POS公司的终端产品上有效，其它设备不支持
   * 
   * @param context
   *            上下文，一般为Activity
   * 
   */
  public static void enableIME(Context context) {
    InputMethodManager im = (InputMethodManager) context
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // 允许系统所有IME的Session创建
    IM_enable(im);
  }

  private static void IM_enable(InputMethodManager imm) {
    try {
      // The lookup needs the exact signature (int, Object); if it doesn't match, the exception
      // lands in the empty catch and nothing changes.
      Class<?>[] PARAM_TYPES = { int.class, Object.class };
      Method setInputMethodPara = imm.getClass().getMethod("setInputMethodPara", PARAM_TYPES);
      if (setInputMethodPara != null) {
        // Mode 1 allows IME sessions to be created again, while IM_disable passes mode 2 to block
        // them.
        setInputMethodPara.invoke(imm, 1, null);
      }
    } catch (Exception e) {
      //不做任何事
    }
  }

  private static void IM_disable(InputMethodManager imm) {
    try {
      Class<?>[] PARAM_TYPES = { int.class, Object.class };
      Method setInputMethodPara = imm.getClass().getMethod("setInputMethodPara", PARAM_TYPES);
      if (setInputMethodPara != null) {
        setInputMethodPara.invoke(imm, 2, null);
      }
    } catch (Exception e) {
    	//不做任何事
    }
  }
}
