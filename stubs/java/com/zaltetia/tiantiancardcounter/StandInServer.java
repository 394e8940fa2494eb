/*
 * Stand-in for the app's servers, which cannot be reached here (host side, never part of the app).
 * One HTTPS server on loopback port 443 answers service.example (accounts, sessions, membership,
 * checkouts, referrals), checkout.example (the checkout page and its two assets) and updates.example
 * (the newest release held in the folder named by -Drelease, with its package served with Range).
 * Every answer is computed from the state it keeps. Payment is a billing service and is not
 * rebuilt: checkouts and their orders stay "pending". HostDevice starts it; the app reaches it
 * through -Djdk.net.hosts.file and the truststore that stubs/build.sh makes.
 */
package com.zaltetia.tiantiancardcounter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInServer {
    static final long DAY = 86_400_000L;
    static final JSONObject RULES = new JSONObject(Map.of("enabled", true, "registrationReward", 5,
            "inviteeReward", 3, "paymentReward", 10, "bindingHours", 72, "paymentWaitDays", 7, "version", "r1"));

    static final class Account {
        String phone, password, uid, code, boundCode;
        long registeredAt, membershipExpiresAt;
        int balance, invited;
        final List<JSONObject> ledger = new ArrayList<>();
        final List<String> rounds = new ArrayList<>();
    }

    static final class Checkout {
        String id, orderId, uid, status = "pending";
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final Map<String, Long> sessionExpiry = new HashMap<>();
    final Map<String, Checkout> checkouts = new HashMap<>();
    final File release;
    volatile String lastRange;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    StandInServer(File release) {
        this.release = release;
    }

    /** Stops a server left by an earlier sandbox of this process, then listens. */
    void start() throws Exception {
        Object previous = System.getProperties().get("standin.server");
        if (previous instanceof HttpServer) ((HttpServer) previous).stop(0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(System.getProperty("javax.net.ssl.trustStore"))
                .getParentFile() + "/server.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        server = https;
        System.getProperties().put("standin.server", https);
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    private void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (host.equals("updates.example")) updates(exchange, path);
                else if (host.equals("checkout.example")) page(exchange, path);
                else api(exchange, path.replaceFirst("^/tiantian-cardcounter/api", ""));
            }
        } catch (Throwable error) {
            error.printStackTrace();
            try { send(exchange, 500, error("server_error", "服务暂不可用，请稍后重试")); } catch (Exception ignored) { }
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("error", code).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private void api(HttpExchange exchange, String path) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject body = exchange.getRequestMethod().equals("POST")
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        if (path.equals("/auth/register") || path.equals("/auth/login")) {
            String phone = body.optString("phone"), password = body.optString("password");
            if (!phone.matches("1[3-9][0-9]{9}")) {
                send(exchange, 400, error("invalid_phone", "请输入11位中国大陆手机号（+86）")); return;
            }
            Account account = accounts.get(phone);
            if (path.equals("/auth/register")) {
                if (account != null) { send(exchange, 409, error("phone_registered", "该手机号已注册，请直接登录")); return; }
                if (password.length() < 6) { send(exchange, 400, error("weak_password", "密码至少6位")); return; }
                account = new Account();
                account.phone = phone; account.password = password; account.registeredAt = now;
                account.uid = String.valueOf(10_000_000 + accounts.size() * 7919 % 90_000_000);
                account.code = String.format("%06d", (accounts.size() * 104_729 + 100_003) % 1_000_000);
                accounts.put(phone, account);
            } else if (account == null || !account.password.equals(password)) {
                send(exchange, 401, error("invalid_credentials", "手机号或密码错误")); return;
            }
            String token = hex(24);
            sessions.put(token, account);
            sessionExpiry.put(token, now + 30 * DAY);
            send(exchange, 200, new JSONObject().put("session", new JSONObject().put("token", token)
                    .put("expiresAt", now + 30 * DAY).put("uid", account.uid).put("publicUid", account.uid)
                    .put("user", new JSONObject().put("uid", account.uid).put("phone", phone))));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        Account account = sessions.get(token);
        if (account == null || sessionExpiry.get(token) <= now) {
            send(exchange, 401, error("unauthorized", "登录已失效，请重新登录")); return;
        }
        // A session within a week of its end is renewed for 30 days when the client asks.
        if ("1".equals(exchange.getRequestHeaders().getFirst("X-Session-Renewal"))) {
            if (sessionExpiry.get(token) - now < 7 * DAY) sessionExpiry.put(token, now + 30 * DAY);
            exchange.getResponseHeaders().set("X-Session-Expires-At", String.valueOf(sessionExpiry.get(token)));
        }
        JSONObject membership = new JSONObject().put("active", account.membershipExpiresAt > now)
                .put("expiresAt", account.membershipExpiresAt).put("serverTime", now);
        if (path.equals("/membership")) {
            send(exchange, 200, new JSONObject().put("membership", membership));
        } else if (path.equals("/payments/checkouts") && body != null) {
            Checkout checkout = new Checkout();
            checkout.id = hex(16); checkout.orderId = "TT" + hex(15); checkout.uid = account.uid;
            checkouts.put(checkout.id, checkout);
            send(exchange, 200, new JSONObject().put("checkoutId", checkout.id).put("product", "wechat_membership")
                    .put("url", "https://checkout.example/tiantian-cardcounter/pay/?checkout=" + checkout.id));
        } else if (path.startsWith("/payments/checkouts/") || path.startsWith("/payments/orders/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            Checkout found = null;
            for (Checkout checkout : checkouts.values())
                if ((checkout.id.equals(id) || checkout.orderId.equals(id)) && checkout.uid.equals(account.uid)) found = checkout;
            if (found == null) { send(exchange, 404, error("checkout_expired", "订单已失效，请重新购买")); return; }
            send(exchange, 200, new JSONObject().put("membership", membership).put("order",
                    new JSONObject().put("id", found.orderId).put("status", found.status)));
        } else if (path.equals("/referrals")) {
            send(exchange, 200, referrals(account, now));
        } else if (path.equals("/referrals/bind") && body != null) {
            Account inviter = null;
            for (Account other : accounts.values()) if (other.code.equals(body.optString("code"))) inviter = other;
            JSONObject refused = !RULES.getString("version").equals(body.optString("rulesVersion"))
                    ? error("rules_changed", "活动细则已更新，请确认后再绑定")
                    : account.boundCode != null ? error("already_bound", "已绑定过邀请码，不可更换")
                    : now - account.registeredAt > RULES.getInt("bindingHours") * 3_600_000L
                    ? error("binding_closed", "已超过绑定时限") : inviter == null ? error("invalid_code", "邀请码不存在")
                    : inviter == account ? error("self_invite", "不能填写自己的邀请码")
                    : account.code.equals(inviter.boundCode) ? error("mutual_invite", "不能相互邀请") : null;
            if (refused != null) { send(exchange, refused.getString("error").equals("rules_changed") ? 409 : 400, refused); return; }
            account.boundCode = inviter.code;
            inviter.invited++;
            credit(inviter, "registration", RULES.getInt("registrationReward"), now);
            credit(account, "welcome", RULES.getInt("inviteeReward"), now);
            send(exchange, 200, referrals(account, now));
        } else if (path.equals("/referrals/consume") && body != null) {
            String round = body.optString("round");
            boolean admitted = account.rounds.contains(round);
            if (!admitted && account.balance > 0) {
                account.rounds.add(round);
                credit(account, "use", -1, now);
                admitted = true;
            }
            send(exchange, 200, new JSONObject().put("admitted", admitted).put("balance", account.balance));
        } else {
            send(exchange, 404, error("not_found", "接口不存在"));
        }
    }

    private static void credit(Account account, String kind, int delta, long now) throws Exception {
        account.balance += delta;
        account.ledger.add(0, new JSONObject().put("kind", kind).put("delta", delta).put("at", now));
    }

    private JSONObject referrals(Account account, long now) throws Exception {
        boolean open = now - account.registeredAt <= RULES.getInt("bindingHours") * 3_600_000L;
        return new JSONObject().put("code", account.code).put("balance", account.balance)
                .put("invited", account.invited).put("pending", 0).put("rules", RULES)
                .put("shareText", "来用通用记牌器，注册后填写我的邀请码 " + account.code + "，双方得免费次数")
                .put("canBind", account.boundCode == null && open)
                .put("boundCode", account.boundCode == null ? JSONObject.NULL : account.boundCode)
                .put("bindingReason", open ? "" : "注册已超过" + RULES.getInt("bindingHours") + "小时，不能再绑定")
                .put("ledger", new JSONArray(account.ledger));
    }

    private void page(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/tiantian-cardcounter/pay/checkout.css")) {
            send(exchange, 200, "text/css", "body{font-family:sans-serif;background:#f8f5ec;color:#102f32}#pay{background:#116064;color:#fff}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/tiantian-cardcounter/pay/checkout.js")) {
            send(exchange, 200, "text/javascript", ("document.addEventListener('DOMContentLoaded',function(){document.getElementById('pay')"
                    + ".onclick=function(){document.getElementById('message').textContent='微信支付暂不可用，订单保持待付款';};});").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/tiantian-cardcounter/pay/")) {
            String id = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery().replaceFirst("^checkout=", "");
            Checkout checkout = checkouts.get(id);
            send(exchange, checkout == null ? 404 : 200, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=utf-8>"
                    + "<link rel=stylesheet href=checkout.css><script src=checkout.js></script></head><body>"
                    + "<div id=plans><label><input type=radio name=plan checked>月卡</label><label><input type=radio name=plan>年卡</label></div>"
                    + "<button id=pay>确认付款</button><p id=message>" + (checkout == null ? "订单已失效" : "订单状态：" + checkout.status)
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** release.json (versionCode, minSdk, channel, versionName, notes) beside the package update.apk. */
    private void updates(HttpExchange exchange, String path) throws Exception {
        File apk = new File(release, "update.apk");
        if (path.equals("/tiantian-cardcounter/files/update.apk") && apk.isFile()) {
            byte[] content = Files.readAllBytes(apk.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            lastRange = range;
            // Only the start of a bytes=N- range is read, so any end position is ignored and the
            // answer always runs from N to the last byte, whereas HTTP servers that honour Range
            // send just the span asked for; with a 1000-byte package, bytes=200-299 still gets
            // bytes 200-999 here.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=([0-9]+)-.*", "$1"));
            if (from >= content.length) { send(exchange, 416, "text/plain", new byte[0]); return; }
            if (range != null) exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            byte[] part = java.util.Arrays.copyOfRange(content, from, content.length);
            send(exchange, range == null ? 200 : 206, "application/vnd.android.package-archive", part);
            return;
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
            if (pair.contains("=")) query.put(pair.substring(0, pair.indexOf('=')),
                    URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        File info = new File(release, "release.json");
        JSONObject held = info.isFile() && apk.isFile()
                ? new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)) : null;
        boolean newer = held != null && held.getLong("versionCode") > Long.parseLong(query.getOrDefault("versionCode", "0"))
                && held.getInt("minSdk") <= Integer.parseInt(query.getOrDefault("sdk", "0"))
                && held.getString("channel").equals(query.get("channel"));
        if (!newer) { send(exchange, 200, new JSONObject().put("update", JSONObject.NULL)); return; }
        byte[] content = Files.readAllBytes(apk.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) sha.append(String.format("%02x", b & 255));
        send(exchange, 200, new JSONObject().put("update", new JSONObject(held.toString()).put("size", content.length)
                .put("sha256", sha.toString()).put("url", "https://updates.example/tiantian-cardcounter/files/update.apk")));
    }
}
