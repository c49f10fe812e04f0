/*
 * Bound service through which the screens reach the server. Each IComService call builds a form
 * with send and starts an HttpHandler thread. The answer comes back through downloadEnd, is
 * reposted to the main thread and decoded in answer. That turns it into a one-byte code for
 * showResult, a text for showResultName, or both, broadcast to every registered ICallback. Results
 * that do not fit in one byte (a device rc, a tdata array) are left in reMsg for getReMsg. Login
 * also writes the user id to caijiao_cfg and keeps the session id in CaijiaoTags, where every
 * later form reads it.
 */
package com.zalvetra.toeflwords.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.privelor.wekings.R;

/**
 * Talks to the app's server (R.string.server_url): each smSvr* call posts one form
 * (sid=session&name=value...) to server_url + command, and the JSON answer reaches the
 * registered callbacks on the main thread; an answer holding "err" is a refusal.
 */
public class HttpService extends Service implements HttpConnectionListener {
    private static final String Tag = "HttpService";

    private RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>();
    /**
     * Answers are handled on the main looper, so answer, the broadcasts and the writes to
     * CaijiaoTags never run on a request thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One slot, overwritten by each devreg, devunreg or tdata answer before its code is broadcast;
     * callers read it with getReMsg(0).
     */
    private String[] reMsg = {""};

    private IComService.Stub mBinder = new IComService.Stub() {
        @Override
        public void unregisterCallback(ICallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }

        @Override
        public void registerCallback(ICallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        public void smSvrSetLogin(String user, String psd) {
            send("login", "user", user, "psd", psd);
        }

        public void smSvrSignup(String user, String psd1, String psd2) {
            send("signup", "user", user, "psd", psd1);
        }

        public void smSvrSetLogout() {
            send("logout");
        }

        public void smSvrComSend(String to, String title, String msg) {
            send("comsend", "to", to, "title", title, "msg", msg);
        }

        public void smSvrDevReg(String sn, String no) {
            send("devreg", "sn", sn, "no", no);
        }

        public void smSvrDevUnreg(String sn, String phone) {
            send("devunreg", "sn", sn);
        }

        public void smSvrTDataUpdate(String devId) {
            send("tdata", "dev_id", devId);
        }

        // Sends the reading that MainDevice left in caiTs1 (values 1..6).
        public void smSvrTAddData() {
            TsRecord ts = CaijiaoTags.caiTs1;
            // Values go at the odd indexes 5, 7, ..., 15; for example i = 0 fills kv[5] (v1) and i
            // = 5 fills kv[15] (v6). Only tsVal[0..5] are sent, so a longer array's extra values
            // are ignored.
            String[] kv = {"dev_id", "" + ts.devUid, "time", "" + ts.tsTime, "v1", "", "v2", "", "v3", "", "v4", "", "v5", "", "v6", ""};
            for (int i = 0; i < 6; i++) {
                kv[5 + 2 * i] = "" + ts.tsVal[i];
            }
            send("tadd", kv);
        }

        public String getReMsg(int index) {
            // Only index 0 exists; any other index throws ArrayIndexOutOfBoundsException.
            return reMsg[index];
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(Tag, "onBind");
        return mBinder;
    }

    public void onDestroy() {
        mCallbacks.kill();
        super.onDestroy();
    }

    /**
     * kv holds name and value pairs, and only the values are URL-encoded. For example,
     * send("login", "user", "a b", "psd", "x") gives sid=S&user=a+b&psd=x. An odd number of kv
     * entries throws on kv[i + 1]. After logout has set sessionid to null, string concatenation
     * writes sid=null.
     */
    private void send(String cmd, String... kv) {
        StringBuilder form = new StringBuilder("sid=" + CaijiaoTags.sessionid);
        try {
            for (int i = 0; i < kv.length; i += 2) {
                form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // If the encoding fails, the form is sent with only the pairs appended so far.
            Log.e(Tag, "", e);
        }
        // Each request runs on its own thread, so answers to several requests can arrive in any
        // order.
        new HttpHandler(this, getString(R.string.server_url), cmd, form.toString()).start();
    }

    /**
     * Called on the HttpHandler thread; obj is the answer text, or null when the request failed.
     */
    public void downloadEnd(final HttpHandler handler, final Object obj) {
        mHandler.post(new Runnable() {
            public void run() {
                answer(handler.cmd, (String) obj);
            }
        });
    }

    private void answer(String cmd, String text) {
        // Login sends nothing while sm_server_com is 61010; the answer ends that wait.
        if ("login".equals(cmd)) {
            // Runs before the null check, so a failed login request also ends the wait.
            CaijiaoTags.sm_server_com = -500;
        }
        if (text == null) {
            // A failed request reaches callbacks only as text; a failed login then gets no 46
            // code, only this message.
            callBackName("网络连接失败，请检查网络");
            return;
        }
        try {
            JSONObject ans = new JSONObject(text);
            // Any answer with an err key is a refusal: its text goes to every callback, and only
            // login also broadcasts code 46.
            if (ans.has("err")) {
                callBackName(ans.getString("err"));
                if ("login".equals(cmd)) {
                    callBack(new byte[]{46});
                }
                return;
            }
            if ("signup".equals(cmd)) {
                // Codes per successful command: signup 40, login 44, logout 38, comsend 36 or 34,
                // devreg and devunreg 42, tdata 0x30. Any other command, such as tadd, gets only a
                // text.
                callBack(new byte[]{40});
            } else if ("login".equals(cmd)) {
                // MainMenu reads useruid as a string holding a long; Appstart skips the login for 11..19.
                SharedPreferences.Editor ed = getSharedPreferences("caijiao_cfg", MODE_PRIVATE).edit();
                // The preferences are committed before code 44 goes out, so a screen reacting to
                // 44 already finds useruid stored.
                ed.putString("useruid", ans.getString("useruid"));
                ed.putInt("userlogin", 11);
                ed.commit();
                // Every form sent after this carries the new session id.
                CaijiaoTags.sessionid = ans.getString("sessionid");
                callBack(new byte[]{44});
            } else if ("logout".equals(cmd)) {
                CaijiaoTags.sessionid = null;
                callBack(new byte[]{38});
            } else if ("comsend".equals(cmd)) {
                // keep picks 36 when true and 34 when false; a missing keep key throws and reports
                // an answer error instead.
                callBack(new byte[]{(byte) (ans.getBoolean("keep") ? 36 : 34)});
            } else if ("devreg".equals(cmd) || "devunreg".equals(cmd)) {
                // Stored before the broadcast so that a callback can read it at once with
                // getReMsg(0).
                reMsg[0] = "" + ans.getInt("rc");
                callBack(new byte[]{42});
            } else if ("tdata".equals(cmd)) {
                reMsg[0] = ans.getJSONArray("data").toString();
                callBack(new byte[]{0x30});
            } else {
                callBackName("数据已上传");
            }
        } catch (JSONException e) {
            // Reached when the text is not JSON or an expected key is missing; earlier side
            // effects, such as the saved preferences, stay.
            Log.e(Tag, "", e);
            callBackName("服务器应答错误");
        }
    }

    private void callBack(byte[] result) {
        // Every beginBroadcast must be followed by finishBroadcast. Both broadcasts run only on
        // the main thread from answer, so one always ends before the next begins.
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).showResult(result);
            } catch (RemoteException e) {
                // A dead or failing callback is logged and skipped, and the rest still receive the
                // result.
                Log.e(Tag, "", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void callBackName(String name) {
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).showResultName(name);
            } catch (RemoteException e) {
                Log.e(Tag, "", e);
            }
        }
        mCallbacks.finishBroadcast();
    }
}
