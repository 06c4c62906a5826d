/*
 * Reports a device's status changes to a remote service by building a signed parameter map and
 * posting it in the background. Each sync method follows the same steps. It skips null or empty
 * input, strips colons from the stored device address, and adds the value, a formatted timestamp
 * and the app key read from the shared BleConfig. It then signs the map and posts it to the
 * configured base URL. Results reach only logging callbacks, so callers learn no outcome and
 * failures are dropped.
 */
package com.belverio.bl.ble.menggou.net;

import android.content.Context;

import com.belverio.bl.ble.common.utils.BleConfig;
import com.belverio.bl.ble.common.utils.Dbug;
import com.belverio.bl.ble.menggou.utils.DateToStringUtils;
import com.belverio.encrypt.HttpCrypto;

import java.util.HashMap;

/*
*
* 封装的设备状态网络同步操作
*
* */
public class SyncUtils {

    /**
     * The context is handed to HttpCrypto for signing. The address must be non-null before any
     * sync call, since each one calls replaceAll on it.
     */
    public Context mContext;
    public String mDeviceAddress;

    public SyncUtils(Context context, String deviceAddress) {
        mContext = context;
        mDeviceAddress = deviceAddress;
    }

    public void syncLockStatus(String status) {
        // A null or empty status returns before any map is built, so no request goes out for a
        // blank value.
        if (null == status || status.equals("")) return;
        Dbug.d(Dbug.getHeadStr(), "锁状态网络同步");
        HashMap<String, Object> pas = new HashMap<>();
        pas.put("method", "syncLockStatus");
        // The mac parameter is the address without separators, e.g. "AA:BB:CC:11:22:33" becomes
        // "AABBCC112233".
        String mMac = mDeviceAddress.replaceAll(":", "");
        pas.put("mac", mMac);
        Dbug.d(Dbug.getHeadStr(), mDeviceAddress + "===" + mMac);
        pas.put("status", status);
        pas.put("timestamp", DateToStringUtils.timeStamp2Date(System.currentTimeMillis(), null));
        // The app key and the base URL are read from the BleConfig singleton at call time, so they
        // must be set there before syncing. Later changes affect only later requests.
        pas.put("app_key", BleConfig.getInstance().getNetKey());
        // The signature is computed from pas as filled so far, so it must stay the last entry put
        // before posting; a parameter added after this line is left out of what was signed.
        pas.put("sign", HttpCrypto.getInstance(mContext).signTopRequest2(pas));
        HttpUtlis mHttpUtlis = new HttpUtlis();
        // A new HttpUtlis is made per call. Both callbacks only log, so an error is neither
        // retried nor passed back to the caller.
        mHttpUtlis.postRequestAsynTask(BleConfig.getInstance().getNetBaseUrl(), pas, "utf-8", new HttpUtlis.OnResponseListner() {
            @Override
            public void onSucess(String response) {
                Dbug.d(Dbug.getHeadStr(), "锁状态网络同步成功:" + response);
            }

            @Override
            public void onError(String error) {
                Dbug.d(Dbug.getHeadStr(), "锁状态网络同步失败,不管它:" + error);
            }
        });
    }

    public void syncActiveStatus(String status) {
        // Same flow as syncLockStatus, without the opening log line.
        if (null == status || status.equals("")) return;
        HashMap<String, Object> pas = new HashMap<>();
        pas.put("method", "syncActiveStatus");
        String mMac = mDeviceAddress.replaceAll(":", "");
        pas.put("mac", mMac);
        Dbug.d(Dbug.getHeadStr(), mDeviceAddress + "===" + mMac);
        pas.put("status", status);
        pas.put("timestamp", DateToStringUtils.timeStamp2Date(System.currentTimeMillis(), null));
        pas.put("app_key", BleConfig.getInstance().getNetKey());
        pas.put("sign", HttpCrypto.getInstance(mContext).signTopRequest2(pas));
        HttpUtlis mHttpUtlis = new HttpUtlis();
        mHttpUtlis.postRequestAsynTask(BleConfig.getInstance().getNetBaseUrl(), pas, "utf-8", new HttpUtlis.OnResponseListner() {
            @Override
            public void onSucess(String response) {
                Dbug.d(Dbug.getHeadStr(), "手推车充电宝激活状态网络同步成功:" + response);
            }

            @Override
            public void onError(String error) {
                Dbug.d(Dbug.getHeadStr(), "手推车充电宝激活状态网络同步失败,不管它:" + error);
            }
        });
    }

    public void syncTimeStatus(String status) {
        // Same flow as syncLockStatus, sent with method name syncTimeStatus.
        if (null == status || status.equals("")) return;
        Dbug.d(Dbug.getHeadStr(), "手推车充电宝计时状态网络同步");
        HashMap<String, Object> pas = new HashMap<>();
        pas.put("method", "syncTimeStatus");
        String mMac = mDeviceAddress.replaceAll(":", "");
        pas.put("mac", mMac);
        Dbug.d(Dbug.getHeadStr(), mDeviceAddress + "===" + mMac);
        pas.put("status", status);
        pas.put("timestamp", DateToStringUtils.timeStamp2Date(System.currentTimeMillis(), null));
        pas.put("app_key", BleConfig.getInstance().getNetKey());
        pas.put("sign", HttpCrypto.getInstance(mContext).signTopRequest2(pas));
        HttpUtlis mHttpUtlis = new HttpUtlis();
        mHttpUtlis.postRequestAsynTask(BleConfig.getInstance().getNetBaseUrl(), pas, "utf-8", new HttpUtlis.OnResponseListner() {
            @Override
            public void onSucess(String response) {
                Dbug.d(Dbug.getHeadStr(), "手推车充电宝计时状态网络同步成功:" + response);
            }

            @Override
            public void onError(String error) {
                Dbug.d(Dbug.getHeadStr(), "手推车充电宝计时状态网络同步失败,不管它:" + error);
            }
        });
    }

    /**
     * This request sends the status as a model field.
     */
    public void syncModelStatus(String status) {
        if (null == status || status.equals("")) return;
        Dbug.d(Dbug.getHeadStr(), "手推车设备模式设置网络同步");
        HashMap<String, Object> pas = new HashMap<>();
        pas.put("method", "syncModelStatus");
        String mMac = mDeviceAddress.replaceAll(":", "");
        pas.put("mac", mMac);
        Dbug.d(Dbug.getHeadStr(), mDeviceAddress + "===" + mMac);
        // No "status" key is sent here, so the set of signed keys differs from the other three
        // methods.
        pas.put("model", status);
        pas.put("timestamp", DateToStringUtils.timeStamp2Date(System.currentTimeMillis(), null));
        pas.put("app_key", BleConfig.getInstance().getNetKey());
        pas.put("sign", HttpCrypto.getInstance(mContext).signTopRequest2(pas));
        HttpUtlis mHttpUtlis = new HttpUtlis();
        mHttpUtlis.postRequestAsynTask(BleConfig.getInstance().getNetBaseUrl(), pas, "utf-8", new HttpUtlis.OnResponseListner() {
            @Override
            public void onSucess(String response) {
                Dbug.d(Dbug.getHeadStr(), "手推车设备模式设置网络同步成功:" + response);
            }

            @Override
            public void onError(String error) {
                Dbug.d(Dbug.getHeadStr(), "手推车设备模式设置网络同步失败,不管它:" + error);
            }
        });
    }
}
