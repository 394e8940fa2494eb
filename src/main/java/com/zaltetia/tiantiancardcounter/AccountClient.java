/*
 * Keeps a login session as JSON, encrypted with AES-GCM under a key held in the Android keystore
 * and stored in private SharedPreferences, and sends JSON requests to the backend with that
 * session's bearer token. Reads, saves and clears all lock on MembershipAccess.class, and each
 * save or clear invalidates MembershipAccess and passes the new token, or an empty one, to
 * RewardAccess. A request first checks that the stored token still matches the caller's, then caps
 * the response at 16 KiB. It clears the session on a 401 for that token, and on success hands the
 * X-Session-Expires-At header to SessionRenewal to extend the stored expiry.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AccountClient {
/**
 * Carries the HTTP status and the server's error code. Requests also throw it locally, with status
 * 401 and code account_changed, when the stored token no longer matches.
 */
static final class ApiException extends Exception {

final int status;

final String code;

ApiException(int status, String code, String message) {
super(message);
this.status = status;
this.code = code;
}
}

private static final String BASE = "https://service.example/tiantian-cardcounter/api";

private static final String ALIAS = "tiantian-account-session";

private final Context context;

AccountClient(Context context) {
this.context = context.getApplicationContext();
}

/**
 * Prefers publicUid, falls back to uid, and gives an empty string when neither is present or the
 * session is null.
 */
static String displayUid(JSONObject session) {
if (session == null) return "";
return session.optString("publicUid", session.optString("uid"));
}

/**
 * Creates the AES/GCM key under ALIAS on first use and reuses it after that, so every stored
 * session depends on this one keystore entry.
 */
private SecretKey key() throws Exception {
KeyStore store = KeyStore.getInstance("AndroidKeyStore");
store.load(null);
if (!store.containsAlias(ALIAS)) {
KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
generator.init(new KeyGenParameterSpec.Builder(
ALIAS,
KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
.build());
generator.generateKey();
}
return (SecretKey) store.getKey(ALIAS, null);
}

JSONObject session() {
synchronized (MembershipAccess.class) {
return readSession(true);
}
}

/**
 * Any failure, such as bad Base64, a missing key, a failed tag check or a missing expiresAt,
 * clears the stored session and returns null. Passing clearInvalid as false lets callers already
 * holding the lock read an expired session without deleting it.
 */
private JSONObject readSession(boolean clearInvalid) {
try {
SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
String stored = preferences.getString("session", "");
if (stored.isEmpty()) return null;
byte[] buffer = Base64.decode(stored, Base64.NO_WRAP);
Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
// The first 12 bytes are the IV that persist prepends, and the rest is ciphertext with a 128-bit
// tag.
cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, buffer, 0, 12));
JSONObject session = new JSONObject(new String(
cipher.doFinal(buffer, 12, buffer.length - 12),
StandardCharsets.UTF_8));
// expiresAt is in epoch milliseconds, and a value equal to the current time already counts as
// expired.
if (clearInvalid && session.getLong("expiresAt") <= System.currentTimeMillis()) {
clear();
return null;
}
return session;
} catch (Exception error) {
clear();
return null;
}
}

void save(JSONObject session) throws Exception {
synchronized (MembershipAccess.class) {
// When the token is unchanged, the later expiry wins. For example, stored 2000 and new 1500 saves
// 2000, so a stale login response cannot shorten a renewed session.
JSONObject current = readSession(false);
if (current != null && current.optString("token").equals(session.optString("token"))) {
session.put("expiresAt", Math.max(current.optLong("expiresAt"), session.optLong("expiresAt")));
}
persist(session);
MembershipAccess.invalidate();
RewardAccess.accountChanged(session.optString("token"));
}
}

private void persist(JSONObject session) throws Exception {
Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
cipher.init(Cipher.ENCRYPT_MODE, key());
byte[] encrypted = cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8));
byte[] iv = cipher.getIV();
byte[] stored = new byte[iv.length + encrypted.length];
System.arraycopy(iv, 0, stored, 0, iv.length);
System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
// commit writes synchronously and returns false on failure, which is turned into an exception so
// callers know the session was not saved.
if (!context.getSharedPreferences("account", Context.MODE_PRIVATE)
.edit()
.putString("session", Base64.encodeToString(stored, Base64.NO_WRAP))
.commit()) {
throw new Exception("登录状态保存失败，请重试");
}
}

void clear() {
synchronized (MembershipAccess.class) {
context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("session").commit();
MembershipAccess.invalidate();
RewardAccess.accountChanged("");
}
}

/**
 * Clears only when the rejected token is still the stored one, so a login made while the request
 * was in flight survives. An empty token never clears anything.
 */
private void clearIfCurrent(String token) {
synchronized (MembershipAccess.class) {
JSONObject session = readSession(false);
if (session != null && !token.isEmpty() && token.equals(session.optString("token"))) clear();
}
}

/**
 * Does nothing for anonymous requests or a missing header, and swallows persist failures so the
 * successful response is still returned.
 */
private void acceptRenewal(String requestToken, String renewed) {
synchronized (MembershipAccess.class) {
if (requestToken.isEmpty() || renewed == null) return;
try {
JSONObject session = readSession(false);
if (session == null) return;
long expiresAt = SessionRenewal.extendedExpiry(
requestToken,
session.optString("token"),
session.optLong("expiresAt"),
renewed);
// A zero from extendedExpiry means no extension applies.
if (expiresAt == 0L) return;
session.put("expiresAt", expiresAt);
persist(session);
MembershipAccess.sessionRenewed(requestToken, expiresAt);
} catch (Exception ignored) {}
}
}

JSONObject request(String path, JSONObject body) throws Exception {
JSONObject current = session();
return request(path, body, current == null ? "" : current.optString("token"));
}

JSONObject request(String path, JSONObject body, String requestToken) throws Exception {
JSONObject current = session();
// Rejects the call if the account changed since the caller captured requestToken, before anything
// is sent.
if (!(current == null ? "" : current.optString("token")).equals(requestToken)) {
throw new ApiException(401, "account_changed", "登录账号已改变，请重新打开页面");
}
HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
connection.setConnectTimeout(10000);
connection.setReadTimeout(15000);
// A 3xx is not followed; its status falls outside 2xx, so it goes down the error path.
connection.setInstanceFollowRedirects(false);
if (!requestToken.isEmpty()) {
connection.setRequestProperty("Authorization", "Bearer " + requestToken);
connection.setRequestProperty("X-Session-Renewal", "1");
}
try {
if (body != null) {
connection.setRequestMethod("POST");
connection.setDoOutput(true);
connection.setRequestProperty("Content-Type", "application/json");
try (OutputStream output = connection.getOutputStream()) {
output.write(body.toString().getBytes(StandardCharsets.UTF_8));
}
}
int status = connection.getResponseCode();
// Non-2xx bodies come from the error stream, which can be null, and that case gives the generic
// error.
InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
if (stream == null) throw new Exception("服务暂不可用，请稍后重试");
ByteArrayOutputStream output = new ByteArrayOutputStream();
try (InputStream input = stream) {
byte[] buffer = new byte[1024];
int count;
while ((count = input.read(buffer)) != -1) {
// Aborts once the body would pass 16384 bytes. For example, 16000 bytes already read plus a
// 1024-byte chunk makes 17024, which throws.
if (output.size() + count > 16 * 1024) throw new Exception("服务响应异常");
output.write(buffer, 0, count);
}
}
// Error bodies must be JSON too; a non-JSON body throws a JSONException rather than an
// ApiException.
JSONObject data = new JSONObject(output.toString("UTF-8"));
if (status < 200 || status >= 300) {
if (status == 401) clearIfCurrent(requestToken);
throw new ApiException(status, data.optString("error"), data.optString("message", "服务暂不可用，请稍后重试"));
}
acceptRenewal(requestToken, connection.getHeaderField("X-Session-Expires-At"));
return data;
} finally {
// Runs on every path, including exceptions thrown while writing or reading.
connection.disconnect();
}
}
}
