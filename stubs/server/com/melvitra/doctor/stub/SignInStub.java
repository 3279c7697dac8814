/*
 * Stand-in for the WeChat QR sign-in service (socket.io on port 8081, reached as socket.example
 * and app.example). A test simulates a WeChat scan of the QR that a connected socket last asked
 * the backend for; the service then emits the event the app listens for.
 */
package com.melvitra.doctor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignInStub {
    private static SocketIOServer server;
    /** userId -> push registration id, from the app's registerClient event. */
    static final Map<String, String> registrations = new HashMap<>();

    static void start() {
        Configuration c = new Configuration();
        c.setHostname("localhost");
        c.setPort(8081);
        c.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(c);
        server.addEventListener("registerClient", String.class, (client, data, ack) -> {
            JSONObject o = JSON.parseObject(data);
            synchronized (BackendStub.class) { registrations.put(o.getString("userId"), o.getString("registrationId")); }
        });
        server.start();
    }

    static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** The registration id the app sent for a user with registerClient, or null. */
    public static String registration(String userId) {
        synchronized (BackendStub.class) { return registrations.get(userId); }
    }

    public static String simulateScan(String socketId, String wechatId) {
        return simulateScan(socketId, wechatId, "微信用户" + wechatId);
    }

    /**
     * WeChat user wechatId (nickname) scans the QR image that socket socketId (the app's
     * mSocket.id()) last fetched from the backend. App sign-in QR:
     * emits sign-in with the user bound to wechatId (fresh token), else sign-up. Guest bind QR:
     * emits guest-login with that user's guest bound to wechatId, else makes the guest and emits
     * guest-register with its JSON (with a token for completing it). Returns the event name.
     */
    public static String simulateScan(String socketId, String wechatId, String nickname) {
        SocketIOClient client = server.getClient(UUID.fromString(socketId));
        String event;
        Object data;
        synchronized (BackendStub.class) {
            String[] qr = BackendStub.qrRequests.get(socketId);
            if (client == null || qr == null) throw new IllegalStateException("no connected socket showing a QR: " + socketId);
            if (qr[0].equals("app-sign-in")) {
                JSONObject u = BackendStub.users.values().stream().filter(x -> wechatId.equals(x.getString("openId"))
                        && !BackendStub.isGuest(x.getString("id"))).findFirst().orElse(null);
                event = u == null ? "sign-up" : "sign-in";
                data = u == null ? wechatId : BackendStub.signIn(u.getString("id"));
            } else {
                JSONObject g = BackendStub.guests(qr[1]).stream().filter(x -> wechatId.equals(x.getString("openId"))).findFirst().orElse(null);
                event = g == null ? "guest-register" : "guest-login";
                if (g == null) {
                    g = BackendStub.addGuest(qr[1], nickname, null, 1).fluentPut("openId", wechatId).fluentPut("weChatNickname", nickname);
                    data = BackendStub.signIn(g.getString("id")).toJSONString();
                } else data = g;
            }
        }
        client.sendEvent(event, new HashMap<>(BackendStub.answer(200, "success", data)));
        return event;
    }
}
