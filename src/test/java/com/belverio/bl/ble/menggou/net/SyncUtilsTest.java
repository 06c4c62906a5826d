package com.belverio.bl.ble.menggou.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belverio.bl.ble.common.utils.BleConfig;
import com.belverio.server.SyncServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SyncUtilsTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** The server's answers, as SyncUtils logs them, once count have come. */
    private static List<JSONObject> answers(int count) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            answers.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                int json = item.msg.indexOf("成功:{");
                if (json >= 0) answers.add(new JSONObject(item.msg.substring(json + 3, item.msg.lastIndexOf('}') + 1)));
            }
            if (answers.size() >= count) break;
        }
        return answers;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void eachSyncPostsTheSignedFieldsAndEmptyStatusSendsNothing() throws Exception {
        server = SyncServer.start(0);
        BleConfig.getInstance().setNetBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/sync")
                .setNetKey("app-1").setNetSecret("s3cret");
        SyncUtils sync = new SyncUtils(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:FF");
        sync.syncLockStatus("");
        sync.syncLockStatus("1");
        sync.syncActiveStatus("2");
        sync.syncTimeStatus("3");
        sync.syncModelStatus("4");
        List<JSONObject> answers = answers(4);
        Thread.sleep(200);
        assertEquals(4, answers(0).size());

        TreeMap<String, String> methods = new TreeMap<>();
        for (JSONObject fields : answers) {
            TreeMap<String, String> signed = new TreeMap<>();
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("sign")) signed.put(key, fields.getString(key));
            }
            StringBuilder text = new StringBuilder("s3cret");
            for (String key : signed.keySet()) text.append(key).append(signed.get(key));
            assertEquals(md5(text.append("s3cret").toString()), fields.getString("sign"));
            assertEquals("AABBCCDDEEFF", fields.getString("mac"));
            assertEquals("app-1", fields.getString("app_key"));
            assertTrue(fields.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            String method = fields.getString("method");
            methods.put(method, method.equals("syncModelStatus") ? fields.getString("model") : fields.getString("status"));
        }
        assertEquals("{syncActiveStatus=2, syncLockStatus=1, syncModelStatus=4, syncTimeStatus=3}", methods.toString());
    }

    @Test
    public void noUrlOrNoServerReachesOnError() throws Exception {
        final List<String> results = new ArrayList<>();
        HttpUtlis.OnResponseListner listener = new HttpUtlis.OnResponseListner() {
            public void onSucess(String response) { results.add("ok"); }
            public void onError(String error) { results.add("error"); }
        };
        new HttpUtlis().postRequestAsynTask(null, new java.util.HashMap<String, Object>(), "utf-8", listener);
        server = SyncServer.start(0);
        int port = server.getAddress().getPort();
        server.stop(0);
        new HttpUtlis().postRequestAsynTask("http://127.0.0.1:" + port + "/", new java.util.HashMap<String, Object>(), "utf-8", listener);
        for (int i = 0; i < 200 && results.size() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[error, error]", results.toString());
    }
}
