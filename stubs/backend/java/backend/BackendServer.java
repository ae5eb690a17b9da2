// Stand-in for the app's PHP backend, which can't be had here: see the class comment below.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's PHP backend (the server behind
 * {@code http://<host>/php/<script>.php?action=<action>&name=value}, see common/ApiClient and
 * api/ApiCallback). It keeps a store loaded from a JSON data file (stubs/backend/data.json) in
 * memory and does the real work of each call on it: sessions by cookie after login, SMS codes
 * (written to System.out instead of an SMS gateway), tasks, chats, reports, measurements, money,
 * invitations. Answers use the app's envelope {success, reason, message}; reason -1 means "not
 * logged in". It also serves the pictures the app loads by address (/img/..), the app update
 * (/files/app.apk) and plain stand-in web pages (/php/pages/..). Changes are not written back.
 */
public class BackendServer {
    /** Calls that need no session: the ones the app makes before it has logged in. */
    private static final Set<String> PUBLIC = set("city/ login/login login/register"
            + " login/send_register_confirmation_number login/send_confirmation_number login/reset_password");
    private static final Set<String> CALLS = set("login/change_password login/change_login_id login/agreement"
            + " login/invite_assistant login/delete_assistant login/invite_doctor doctor/update_doctor doctor/getDetail"
            + " doctor/change_working_state doctor/get_patient_list doctor/get_services doctor/get_members"
            + " doctor/get_earnings doctor/get_income_members doctor/get_financial_detail doctor/get_service_prices"
            + " doctor/set_service_prices finance/get_doctor_monthly finance/get_transaction_detail"
            + " withdrawal/submit_application wechatInfo/wechat_bind task/doctor_todo_list task/doctor_done_list"
            + " task/task_state task/start_doctor_session report/get_task_report report/get_user_report report/doctor_add"
            + " message/doctor_get message/doctor_add message/get_image member/doctor_get member/create_customer_invite"
            + " member/get_customer_invites userData/getSummary userData/getEkgData userData/getBpData"
            + " userData/getDynBpData userData/getScreenData service/get_trial_list service/grant_trial"
            + " service/reject_trial service/terminate_trial service/getType service/start_call service/answer_call"
            + " service/reject_call service/hangup_call promotion/get_promotional_url");
    private static final long CODE_LIFE = 10 * 60 * 1000L;
    private static final Pattern REL_TIME = Pattern.compile("([@#])([+-]\\d+)([mhd])");

    private final JSONObject db;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, JSONObject> templates = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String> validCodes = new HashMap<>();
    private final Map<String, Long> smsSent = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String host = "http://127.0.0.1";
    private String cookieOut;
    private int uploads;

    /** A failed call: answered as {success:false, reason[, message]}. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int reason;

        Fail(int reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    interface Out {
        JSONObject of(JSONObject row) throws JSONException;
    }

    public BackendServer(File dataFile) throws IOException {
        try {
            db = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            long t0 = System.currentTimeMillis() / 60000 * 60000;
            for (Iterator<String> it = db.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject spec = db.optJSONObject(name);
                if (spec != null && spec.has("cols")) loadTable(name, spec, t0);
            }
            for (JSONObject u : tab("users")) {
                String photo = u.optString("photo");
                if (!photo.isEmpty() && photo.indexOf('.') < 0) u.put("photo", photo += ".png");
                if (!photo.isEmpty()) images.put(photo, png(0xff000000 | photo.hashCode() & 0x7f7f7f, 96, 96, null));
            }
            for (JSONObject m : tab("messages")) {
                String media = m.optString("media");
                m.put("audio", "").put("photo", "").put("thumbnail", "");
                if (media.startsWith("photo:")) {
                    byte[] full = png(Integer.parseInt(media.substring(7), 16), 320, 240, null);
                    m.put("photo", b64(full)).put("thumbnail", b64(thumbnail(full)));
                } else if (media.equals("audio")) {
                    m.put("audio", b64("#!AMR\n stand-in voice message".getBytes(StandardCharsets.UTF_8)));
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /** Expands {cols, rows} into row objects; short rows take 0 / "" / [] by the first row's types. */
    private void loadTable(String name, JSONObject spec, long t0) throws JSONException {
        JSONArray cols = spec.getJSONArray("cols"), rows = spec.getJSONArray("rows");
        JSONArray first = rows.length() > 0 ? rows.getJSONArray(0) : new JSONArray();
        JSONObject template = new JSONObject();
        for (int c = 0; c < cols.length(); c++) {
            Object v = first.opt(c);
            template.put(cols.getString(c), v instanceof Number ? (Object) 0 : v instanceof JSONArray ? new JSONArray() : "");
        }
        templates.put(name, template);
        List<JSONObject> list = tab(name);
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.getJSONArray(r);
            JSONObject o = copy(template);
            for (int c = 0; c < row.length(); c++) o.put(cols.getString(c), relTime(row.get(c), t0));
            list.add(o);
        }
    }

    /** "@-90m" / "@+2h" / "@-3d" is a time relative to the start, "#+30d" a date. */
    private Object relTime(Object v, long t0) {
        Matcher m = v instanceof String ? REL_TIME.matcher((String) v) : null;
        if (m == null || !m.matches()) return v;
        long unit = m.group(3).equals("m") ? 60000L : m.group(3).equals("h") ? 3600000L : 86400000L;
        Date d = new Date(t0 + Long.parseLong(m.group(2)) * unit);
        return m.group(1).equals("@") ? timeFmt.format(d) : dateFmt.format(d);
    }

    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        return host + "/php/";
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** The last SMS code the server sent to this phone (null if none). */
    public synchronized String lastSmsCode(String phone) {
        return lastCodes.get(phone);
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/backend/data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        System.out.println(new BackendServer(data).start(port));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] file;
            if (path.startsWith("/img/") && (file = image(path.substring(5))) != null) {
                send(ex, path.endsWith(".jpg") ? "image/jpeg" : "image/png", file);
            } else if (path.equals("/files/" + db.optJSONObject("version").optString("apk", "app.apk"))) {
                // Only a short fixed byte string is sent here, not an installable package, so an
                // update started from the version check downloads but cannot install. A real
                // update server would send the actual release APK.
                send(ex, "application/vnd.android.package-archive", "PK\3\4 stand-in apk".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/php/pages/")) {
                send(ex, "text/html; charset=utf-8", ("<html><body><h2>我好了</h2><p>" + path.substring(11)
                        + "</p><p>" + ex.getRequestURI().getQuery() + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/php/") && path.endsWith(".php")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                String answer;
                synchronized (this) {
                    cookieOut = null;
                    answer = api(path.substring(5, path.length() - 4), q, body, sessionId(ex)).toString();
                    if (cookieOut != null) ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + cookieOut + "; Path=/");
                }
                send(ex, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] image(String name) {
        return images.get(name);
    }

    private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!q.containsKey(k)) q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String sessionId(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) for (String h : headers) for (String c : h.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID")) return kv[1];
        }
        return null;
    }

    // ---------------------------------------------------------------- dispatcher

    private JSONObject api(String script, Map<String, String> q, JSONObject body, String sid) throws JSONException {
        if (script.equals("version")) return version(q);
        String key = script + "/" + (q.containsKey("action") ? q.get("action") : "");
        if (!PUBLIC.contains(key) && !CALLS.contains(key)) return error(1, null);
        Integer uid = sid == null ? null : sessions.get(sid);
        JSONObject me = uid == null ? null : row("users", uid);
        if (me == null && !PUBLIC.contains(key)) return error(-1, null);
        try {
            JSONObject r = call(key, q, body, me);
            return r.put("success", true);
        } catch (Fail f) {
            return error(f.reason, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            return error(1, null);
        }
    }

    private JSONObject call(String key, Map<String, String> q, JSONObject b, JSONObject me) throws JSONException {
        switch (key) {
            case "city/": return cities(q);
            case "login/login": return login(q);
            case "login/register": return register(q);
            case "login/send_register_confirmation_number": return sendCode(q, me, true);
            case "login/send_confirmation_number": return sendCode(q, me, false);
            case "login/reset_password": return resetPassword(q);
            case "login/change_password": return changePassword(q, me);
            case "login/change_login_id": return changeLogin(q, me);
            case "login/agreement": me.put("need_agreement", 0); return ok();
            case "login/invite_assistant": return inviteAssistant(q, me);
            case "login/delete_assistant": return deleteAssistant(q, me);
            case "login/invite_doctor": return inviteDoctor(q, me);
            case "doctor/update_doctor": return updateDoctor(b, me);
            case "doctor/getDetail": return detail(me);
            case "doctor/change_working_state":
                me.put("working", flag(q.get("state")) ? 1 : 0);
                return ok("state", me.getInt("working"));
            case "doctor/get_patient_list":
                return page(rows("members", m -> m.optInt("doctor_id") == owner(me)), q, "start",
                        m -> pick(m, "id", "name", "age", "is_male", "has_plan", "icon_idx"));
            case "doctor/get_services":
                return page(rows("services", s -> s.optInt("doctor_id") == owner(me)), q, "start",
                        s -> pick(s, "id", "name", "level", "date"));
            case "doctor/get_members": return members(me);
            case "doctor/get_earnings": return ok("earnings", me.optDouble("earnings", 0));
            case "doctor/get_income_members":
                return page(desc(rows("users", u -> u.optInt("inviter") == me.optInt("id"))), q, "start",
                        u -> obj("doctor_id", u.get("id"), "name", u.get("name"), "status", registered(u) ? 1 : 0));
            case "doctor/get_financial_detail": return financialDetail(q, me);
            case "doctor/get_service_prices": return prices(me);
            case "doctor/set_service_prices": return setPrices(b, me);
            case "finance/get_doctor_monthly": return monthly(q, me);
            case "finance/get_transaction_detail": {
                JSONObject t = mine(row("transactions", num(q, "transaction_id")), "doctor_id", me.optInt("id"));
                return ok("id", t.get("id"), "time", t.get("time"), "amount", t.get("amount"),
                        "description", t.get("description"), "detail_text", t.get("detail_text"));
            }
            case "withdrawal/submit_application": return withdraw(q, me);
            case "wechatInfo/wechat_bind": return wechatBind(q, me);
            case "task/doctor_todo_list": return todoList(q, me);
            case "task/doctor_done_list": return doneList(q, me);
            case "task/task_state": return taskState(q, me);
            case "task/start_doctor_session": return startSession(q, me);
            case "report/get_task_report": {
                JSONObject r = first("reports", x -> x.optInt("task_id") == num(q, "taskId"));
                if (r == null) throw fail(14);
                return report(r, me, true);
            }
            case "report/get_user_report": {
                int id = num(q, "id", 0), task = num(q, "taskId", 0);
                JSONObject r = first("reports", x -> id > 0 ? x.optInt("id") == id : x.optInt("task_id") == task);
                if (r == null) throw fail(4);
                return report(r, me, false);
            }
            case "report/doctor_add": return addReport(b, me);
            case "message/doctor_get": return messages(q, me);
            case "message/doctor_add": return addMessage(b, me);
            case "message/get_image": {
                JSONObject m = row("messages", num(q, "id"));
                if (m == null || m.optString("photo").isEmpty()) throw fail(4);
                member(m.optInt("member_id"), me);
                return ok("data", m.get("photo"));
            }
            case "member/doctor_get":
                return pick(member(num(q, "memberId"), me), "id", "login_id", "name", "area", "age", "is_male",
                        "height", "weight", "icon_idx", "has_plan");
            case "member/create_customer_invite": return createInvite(q, me);
            case "member/get_customer_invites":
                return page(desc(rows("customer_invites", c -> c.optInt("doctor_id") == owner(me))), q, "start",
                        c -> pick(c, "id", "name", "login_id", "age", "is_male", "icon_idx"));
            case "userData/getSummary": return summary(q, me);
            case "userData/getEkgData": {
                JSONObject e = measurement("ekg", num(q, "id"), me);
                return ok("id", e.get("id"), "data", b64(ekgSamples(e)), "measure_time", e.get("measure_time"),
                        "heart_rate", e.get("heart_rate"), "status", e.get("status"));
            }
            case "userData/getBpData": return bpData(q, me);
            case "userData/getDynBpData": {
                JSONObject d = measurement("dynbp", num(q, "id"), me);
                return ok("id", d.get("id"), "data", b64(dynRecords(d)), "measure_time", d.get("start_time"));
            }
            case "userData/getScreenData":
                return pick(measurement("screen", num(q, "id"), me), "id", "type", "side", "systotic_1", "systotic_2",
                        "diastotic_1", "diastotic_2", "measure_time");
            case "service/get_trial_list": {
                JSONObject p = page(rows("trials", t -> t.optInt("doctor_id") == owner(me) && t.optInt("is_active") >= 0),
                        q, "lastId", t -> pick(t, "id", "name", "phone", "startDate", "createDate", "is_active"));
                return ok("total", p.get("total"), "trial", p.get("data"));
            }
            case "service/grant_trial": return trialState(q, me, 0, 1);
            case "service/reject_trial": return trialState(q, me, 0, -1);
            case "service/terminate_trial": return trialState(q, me, 1, -2);
            case "service/getType": {
                JSONArray types = db.optJSONObject("service_types").optJSONArray(q.get("id")), out = new JSONArray();
                for (int i = 0; types != null && i < types.length(); i++) {
                    JSONArray t = types.getJSONArray(i);
                    out.put(obj("id", t.get(0), "name", t.get(1), "value", t.get(2)));
                }
                return ok("types", out);
            }
            case "service/start_call": {
                JSONObject m = member(num(q, "memberId"), me);
                JSONObject c = add("calls", obj("member_id", m.get("id"), "doctor_id", me.get("id"), "state", "calling"));
                return ok("callId", c.get("id"), "channel_name", "icare_" + c.get("id"), "uid", me.get("id"),
                        "access_token", token(16));
            }
            case "service/answer_call": return callState(q, me, "ringing", "talking", "对方已挂断");
            case "service/reject_call": return callState(q, me, "ringing", "rejected", "通话已结束");
            case "service/hangup_call": return callState(q, me, null, "ended", "通话已结束");
            case "promotion/get_promotional_url": {
                JSONObject p = db.optJSONObject("promotion");
                return ok("mall_url", host + "/php/pages/mall.php?doctor_id=" + me.get("id"),
                        "info_url", host + "/php/pages/clinic_doctor/doctor_info.php?doctor_id=" + me.get("id"),
                        "description", p.optString("description"), "title", p.optString("title"));
            }
            default: throw fail(1);
        }
    }

    // ---------------------------------------------------------------- account

    private JSONObject version(Map<String, String> q) throws JSONException {
        JSONObject v = db.optJSONObject("version");
        int mine = num(q, "version", 0);
        int upgrade = mine < v.optInt("lowest") ? 2 : mine < v.optInt("latest") ? 1 : 0;
        return obj("upgrade", upgrade, "url", host + "/files/" + v.optString("apk", "app.apk"),
                "latest", v.optInt("latest"));
    }

    private JSONObject cities(Map<String, String> q) throws JSONException {
        String pid = str(q, "provinceId");
        JSONArray list = db.optJSONObject("cities").optJSONArray(pid), out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray c = list.getJSONArray(i);
            out.put(obj("id", c.get(0), "name", c.get(1), "province_id", toInt(pid, 0), "price_factor", c.get(2)));
        }
        return ok("cities", out);
    }

    private JSONObject login(Map<String, String> q) throws JSONException {
        String phone = str(q, "userId");
        if (!q.getOrDefault("type", "10").equals("10")) throw fail(24);
        JSONObject u = userByPhone(phone);
        if (u == null && first("members", m -> m.optString("login_id").equals(phone)) != null) throw fail(24);
        if (u == null || !registered(u)) throw fail(6);
        if (!u.optString("password").equals(q.get("password"))) throw fail(23);
        cookieOut = token(16);
        // Sessions stay in memory for as long as this server runs and are never dropped. With a
        // PHPSESSID cookie, the real backend relies on PHP sessions, which PHP garbage-collects
        // once they sit idle past their configured lifetime. A stale cookie therefore never turns
        // into reason -1 here.
        sessions.put(cookieOut, u.getInt("id"));
        JSONObject r = ok("type", u.get("type"), "profile_url", profileUrl(u), "doctor_id", u.get("id"),
                "wx_binding", u.optInt("wx_binding"), "name", u.optString("name"));
        if (u.optInt("need_agreement") != 0) r.put("need_agreement", 1);
        return r;
    }

    private JSONObject register(Map<String, String> q) throws JSONException {
        String phone = phone(q, "userId"), password = str(q, "password");
        JSONObject u = userByPhone(phone);
        if (u != null && registered(u)) throw fail(3);
        if (password.length() < 6) throw fail(4);
        useCode(phone, q.get("confirmationNumber"), 2);
        if (u == null) u = add("users", obj("phone", phone, "type", num(q, "type", 10)));
        u.put("password", password).put("need_agreement", 1);
        return ok("id", u.get("id"));
    }

    /** Register: the phone must be new. Otherwise: an account's phone (reset), or any phone when logged in (new login). */
    private JSONObject sendCode(Map<String, String> q, JSONObject me, boolean forRegister) throws JSONException {
        String phone = phone(q, "userId");
        JSONObject u = userByPhone(phone);
        boolean known = u != null && registered(u);
        if (forRegister && known) throw fail(3);
        if (!forRegister && !known && me == null) throw fail(6);
        Long last = smsSent.get(phone);
        if (last != null && System.currentTimeMillis() - last < db.optInt("sms_interval", 60) * 1000L) throw fail(20);
        String code = String.format("%06d", random.nextInt(1000000));
        sms(phone, code);
        lastCodes.put(phone, code);
        validCodes.put(phone, code);
        smsSent.put(phone, System.currentTimeMillis());
        return ok();
    }

    private void useCode(String phone, String code, int reason) {
        String valid = validCodes.get(phone);
        if (valid == null || !valid.equals(code) || System.currentTimeMillis() - smsSent.get(phone) > CODE_LIFE) {
            throw fail(reason);
        }
        validCodes.remove(phone);
    }

    private JSONObject resetPassword(Map<String, String> q) throws JSONException {
        String phone = phone(q, "userId"), password = str(q, "password");
        JSONObject u = userByPhone(phone);
        if (u == null || !registered(u)) throw fail(6);
        if (password.length() < 6) throw fail(4);
        useCode(phone, q.get("confirmationNumber"), 22);
        u.put("password", password);
        return ok();
    }

    private JSONObject changePassword(Map<String, String> q, JSONObject me) throws JSONException {
        if (!me.optString("password").equals(q.get("oldPassword"))) throw fail(23);
        String password = str(q, "newPassword");
        if (password.length() < 6) throw fail(4);
        me.put("password", password);
        return ok();
    }

    private JSONObject changeLogin(Map<String, String> q, JSONObject me) throws JSONException {
        String phone = phone(q, "userId");
        JSONObject u = userByPhone(phone);
        if (u != null && u != me) throw fail(5);
        useCode(phone, q.containsKey("confirmationBumber") ? q.get("confirmationBumber") : q.get("confirmationNumber"), 22);
        me.put("phone", phone);
        return ok();
    }

    private JSONObject inviteAssistant(Map<String, String> q, JSONObject me) throws JSONException {
        if (q.containsKey("id")) {
            JSONObject u = mine(row("users", num(q, "id")), "boss", me.optInt("id"));
            if (registered(u)) throw fail(5);
            sms(u.optString("phone"), me.optString("name") + "医生邀请您加入医生团队，请下载我好了医生版用本手机号注册。");
            return ok("id", u.get("id"));
        }
        if (me.optInt("type") != 10) throw fail(19);
        JSONObject u = invite(q, me, "boss", 11);
        return ok("id", u.get("id"));
    }

    private JSONObject deleteAssistant(Map<String, String> q, JSONObject me) throws JSONException {
        JSONObject u = mine(row("users", num(q, "id")), "boss", me.optInt("id"));
        if (registered(u)) u.put("boss", 0);
        else tab("users").remove(u);
        return ok();
    }

    private JSONObject inviteDoctor(Map<String, String> q, JSONObject me) throws JSONException {
        if (q.containsKey("doctorId")) {
            JSONObject u = mine(row("users", num(q, "doctorId")), "inviter", me.optInt("id"));
            if (registered(u)) throw fail(5);
            sms(u.optString("phone"), me.optString("name") + "邀请您加入我好了医生平台，请下载我好了医生版用本手机号注册。");
            return ok("doctorId", u.get("id"));
        }
        JSONObject u = invite(q, me, "inviter", 10);
        return ok("doctorId", u.get("id"), "id", u.get("id"));
    }

    /** A new, not yet registered user linked to me by boss (assistant) or inviter (doctor). */
    private JSONObject invite(Map<String, String> q, JSONObject me, String link, int type) throws JSONException {
        String phone = phone(q, "userId"), name = str(q, "name");
        if (name.trim().isEmpty()) throw fail(4);
        JSONObject u = userByPhone(phone);
        if (u != null) throw fail(!registered(u) && u.optInt(link) == me.optInt("id") ? 25 : 5);
        u = add("users", obj("phone", phone, "name", name, "type", type, link, me.get("id")));
        sms(phone, name + "您好，" + me.optString("name") + "邀请您加入我好了医生平台，请下载我好了医生版用本手机号注册。");
        return u;
    }

    private JSONObject updateDoctor(JSONObject b, JSONObject me) throws JSONException {
        String name = b.optString("name").trim();
        if (name.isEmpty()) throw fail(4);
        me.put("name", name).put("icon_idx", toInt(b.opt("iconIdx"), 0)).put("sex", flag(b.optString("isMale")) ? 1 : 0)
                .put("level", toInt(b.opt("level"), 0)).put("city", toInt(b.opt("city"), 0))
                .put("hospital", b.optString("hospital")).put("department", b.optString("department"))
                .put("specialty", b.optString("specialty")).put("honors", b.optString("honors"))
                .put("allow_call", flag(b.optString("allowCall", "1")) ? 1 : 0);
        if (!b.optString("profileImg").isEmpty()) {
            byte[] img = unb64(b.optString("profileImg"));
            String file = "doctor" + me.get("id") + "-" + (++uploads) + (isJpeg(img) ? ".jpg" : ".png");
            images.put(file, img);
            me.put("photo", file);
        }
        return ok("profile_url", profileUrl(me));
    }

    private JSONObject detail(JSONObject me) throws JSONException {
        String cityName = "";
        int provinceId = 0, city = me.optInt("city");
        JSONObject all = db.optJSONObject("cities");
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String p = it.next();
            JSONArray list = all.getJSONArray(p);
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONArray(i).getInt(0) == city) {
                    cityName = list.getJSONArray(i).getString(1);
                    provinceId = Integer.parseInt(p);
                }
            }
        }
        return ok("name", me.optString("name"), "profile_url", profileUrl(me), "level", me.optInt("level"),
                "city_name", cityName, "city_id", city, "province_id", provinceId, "hospital", me.optString("hospital"),
                "sex", me.optInt("sex"), "department", me.optString("department"), "specialty", me.optString("specialty"),
                "honors", me.optString("honors"), "allow_call", me.optInt("allow_call"), "icon_idx", me.optInt("icon_idx"),
                "login_id", me.optString("phone"));
    }

    private JSONObject members(JSONObject me) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject u : rows("users", u -> u.optInt("boss") == owner(me) && u != me)) {
            data.put(obj("id", u.get("id"), "name", u.get("name"), "status", registered(u) ? u.optInt("working") : 2));
        }
        return ok("data", data);
    }

    // ---------------------------------------------------------------- money

    private JSONObject financialDetail(Map<String, String> q, JSONObject me) throws JSONException {
        List<JSONObject> list = sorted(rows("transactions", t -> t.optInt("doctor_id") == me.optInt("id")), "time", true);
        String month = q.get("month");
        if (month == null || month.isEmpty()) {
            return page(list, q, "start", t -> obj("id", t.get("id"), "amount", t.get("amount"), "name", t.get("name"),
                    "date", t.get("time")));
        }
        JSONArray data = new JSONArray();
        for (JSONObject t : list) {
            if (t.optString("time").startsWith(month)) data.put(pick(t, "id", "description", "time", "amount"));
        }
        return ok("total", data.length(), "data", data);
    }

    private JSONObject monthly(Map<String, String> q, JSONObject me) throws JSONException {
        TreeMap<String, Double> months = new TreeMap<>(Collections.reverseOrder());
        for (JSONObject t : rows("transactions", t -> t.optInt("doctor_id") == me.optInt("id"))) {
            String m = t.optString("time").substring(0, 7);
            months.put(m, round2(months.getOrDefault(m, 0.0) + t.optDouble("amount", 0)));
        }
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, Double> e : months.entrySet()) list.add(obj("date", e.getKey(), "amount", e.getValue()));
        return page(list, q, "start", m -> m);
    }

    private JSONObject prices(JSONObject me) throws JSONException {
        JSONObject p = myPrices(me);
        return ok("one_time_services", priceList(p.getJSONArray("one_time")), "plans", priceList(p.getJSONArray("plans")));
    }

    private JSONArray priceList(JSONArray pairs) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < pairs.length(); i++) out.put(obj("id", pairs.getJSONArray(i).get(0), "price", pairs.getJSONArray(i).get(1)));
        return out;
    }

    private JSONObject myPrices(JSONObject me) throws JSONException {
        JSONObject all = db.optJSONObject("prices"), p = all.optJSONObject(me.optString("id"));
        if (p == null) all.put(me.optString("id"), p = new JSONObject(all.getJSONObject("default").toString()));
        return p;
    }

    private JSONObject setPrices(JSONObject b, JSONObject me) throws JSONException {
        JSONObject p = myPrices(me);
        String[][] kinds = {{"one_time_services", "one_time"}, {"plans", "plans"}};
        for (String[] kind : kinds) {
            JSONArray in = b.optJSONArray(kind[0]), pairs = p.getJSONArray(kind[1]);
            for (int i = 0; in != null && i < in.length(); i++) {
                int id = toInt(in.getJSONObject(i).opt("id"), -1), price = toInt(in.getJSONObject(i).opt("price"), -1);
                if (id < 0 || price < 0) throw fail(4);
                int k = 0;
                while (k < pairs.length() && pairs.getJSONArray(k).getInt(0) != id) k++;
                pairs.put(k, new JSONArray().put(id).put(price));
            }
        }
        return prices(me);
    }

    private JSONObject withdraw(Map<String, String> q, JSONObject me) throws JSONException {
        double amount, earnings = me.optDouble("earnings", 0);
        try {
            amount = Double.parseDouble(str(q, "amount"));
        } catch (NumberFormatException e) {
            throw fail(12);
        }
        if (me.optInt("wx_binding") == 0) throw new Fail(19, "请先绑定微信");
        if (amount <= 0 || amount > earnings + 0.005) throw fail(12);
        me.put("earnings", round2(earnings - amount));
        add("withdrawals", obj("doctor_id", me.get("id"), "amount", amount, "time", now()));
        return ok("msg", "提现申请已提交，金额" + amount + "元，预计1-3个工作日到账。");
    }

    private JSONObject wechatBind(Map<String, String> q, JSONObject me) throws JSONException {
        // Any non-empty code is accepted and is never exchanged with WeChat, so binding here
        // cannot fail because the code is wrong, expired or already used. In a real WeChat
        // authorisation flow, the server redeems the code with WeChat before binding, and that
        // step can fail.
        if (str(q, "code").isEmpty() || str(q, "real_name").trim().isEmpty()) throw fail(4);
        me.put("wx_binding", 1).put("wx_name", q.get("real_name")).put("wx_phone", q.getOrDefault("phone", ""));
        return ok();
    }

    // ---------------------------------------------------------------- tasks and reports

    private boolean todo(JSONObject t, JSONObject me) {
        JSONObject m = row("members", t.optInt("member_id"));
        int st = t.optInt("status"), by = t.optInt("doctor_id");
        return (st == 0 || st == 2) && m != null && m.optInt("doctor_id") == owner(me) && (by == 0 || by == me.optInt("id"));
    }

    private JSONObject taskOut(JSONObject t) throws JSONException {
        JSONObject m = row("members", t.optInt("member_id"));
        return pick(t, "id", "member_id", "type", "status", "due_time", "message", "end_time")
                .put("member_name", m == null ? "" : m.optString("name")).put("icon_idx", m == null ? 0 : m.optInt("icon_idx"));
    }

    private JSONObject todoList(Map<String, String> q, JSONObject me) throws JSONException {
        List<JSONObject> list = sorted(rows("tasks", t -> todo(t, me)), "due_time", false);
        int from = q.containsKey("lastDueTime") ? after(list, "due_time", q.get("lastDueTime"), num(q, "lastMemberId", 0), false) : 0;
        return page(list, from, num(q, "limit", 20), this::taskOut);
    }

    private JSONObject doneList(Map<String, String> q, JSONObject me) throws JSONException {
        List<JSONObject> list = sorted(rows("tasks", t -> t.optInt("status") == 3 && t.optInt("doctor_id") == me.optInt("id")), "end_time", true);
        String end = q.get("endTime");
        int limit = num(q, "limit", 20);
        if (end == null || end.isEmpty()) return page(list, 0, limit, this::taskOut);
        if (!"0".equals(q.get("isOld"))) return page(list, after(list, "end_time", end, num(q, "lastMemberId", 0), true), limit, this::taskOut);
        List<JSONObject> newer = new ArrayList<>();
        for (JSONObject t : list) if (t.optString("end_time").compareTo(end) > 0) newer.add(t);
        return page(newer, 0, limit, this::taskOut);
    }

    /** Index of the first row after the paging key (time, member id). */
    private int after(List<JSONObject> list, String field, String time, int memberId, boolean desc) {
        int found = -1, before = 0;
        for (int k = 0; k < list.size(); k++) {
            JSONObject r = list.get(k);
            if (r.optInt("member_id") == memberId && time.equals(r.optString(field))) found = k;
            int c = r.optString(field).compareTo(time);
            if (c == 0) c = Integer.compare(r.optInt("member_id"), memberId);
            if (desc ? c >= 0 : c <= 0) before++;
        }
        return found >= 0 ? found + 1 : before;
    }

    private JSONObject taskState(Map<String, String> q, JSONObject me) throws JSONException {
        JSONObject t = row("tasks", num(q, "id"));
        if (t == null) throw fail(14);
        member(t.optInt("member_id"), me);
        int status = num(q, "status"), by = t.optInt("doctor_id");
        if (t.optInt("status") == 3) throw fail(16);
        if (by != 0 && by != me.optInt("id")) throw fail(15);
        if (status == 1) t.put("status", 0).put("doctor_id", 0);
        else if (status == 2) t.put("status", 2).put("doctor_id", me.get("id"));
        else if (status == 3) t.put("status", 3).put("doctor_id", me.get("id")).put("end_time", now());
        else throw fail(4);
        return ok("id", t.get("id"), "status", t.get("status"));
    }

    private JSONObject startSession(Map<String, String> q, JSONObject me) throws JSONException {
        JSONObject m = member(num(q, "memberId"), me);
        int taskId = num(q, "taskId", 0);
        JSONObject t = first("tasks", x -> x.optInt("member_id") == m.optInt("id") && (taskId > 0 ? x.optInt("id") == taskId
                : x.optInt("type") == 3 && x.optInt("status") == 2 && x.optInt("doctor_id") == me.optInt("id")));
        if (t == null) {
            t = add("tasks", obj("member_id", m.get("id"), "doctor_id", me.get("id"), "type", 3, "status", 2,
                    "due_time", timeFmt.format(new Date(System.currentTimeMillis() + 86400000L)), "message", "医生发起的会话"));
        }
        return ok("taskId", t.get("id"));
    }

    private JSONObject report(JSONObject r, JSONObject me, boolean codes) throws JSONException {
        member(r.optInt("member_id"), me);
        JSONArray problems = r.optJSONArray("problems"), out = new JSONArray();
        JSONObject labels = db.optJSONObject("conditions");
        for (int i = 0; problems != null && i < problems.length(); i++) {
            Object p = problems.get(i);
            out.put(codes && r.optInt("source_type") == 1 ? p : p instanceof Number ? labels.optString(p.toString(), "问题" + p) : p);
        }
        return pick(r, "id", "member_id", "task_id", "source_type", "reference_id", "health_level", "time", "suggestion")
                .put("problems", out);
    }

    private JSONObject addReport(JSONObject b, JSONObject me) throws JSONException {
        JSONObject m = member(toInt(b.opt("memberId"), 0), me);
        int id = toInt(b.opt("id"), 0), taskId = toInt(b.opt("taskId"), 0);
        JSONObject r = id > 0 ? row("reports", id) : null;
        if (id > 0 && r == null) throw fail(4);
        if (r == null) {
            JSONObject old = first("reports", x -> x.optInt("task_id") == taskId && taskId > 0);
            List<JSONObject> ekgs = sorted(rows("ekg", e -> e.optInt("member_id") == m.optInt("id")), "measure_time", true);
            int ref = old != null ? old.optInt("reference_id") : ekgs.isEmpty() ? 0 : ekgs.get(0).optInt("id");
            r = add("reports", obj("member_id", m.get("id"), "task_id", taskId, "source_type", 1, "reference_id", ref, "time", now()));
            add("summary", obj("member_id", m.get("id"), "type", 3, "reference_id", r.get("id"), "create_time", now()));
        }
        JSONArray problems = b.optJSONArray("problems");
        final JSONObject rep = r;
        r.put("problems", problems == null ? new JSONArray() : problems).put("health_level", toInt(b.opt("healthLevel"), 1))
                .put("suggestion", b.optString("suggestion")).put("doctor_id", me.get("id"));
        for (JSONObject s : rows("summary", s -> s.optInt("type") == 3 && s.optInt("reference_id") == rep.optInt("id"))) {
            s.put("quality", r.get("health_level"));
        }
        return ok("id", r.get("id"));
    }

    // ---------------------------------------------------------------- chat

    private JSONObject messages(Map<String, String> q, JSONObject me) throws JSONException {
        JSONObject m = member(num(q, "memberId"), me);
        int last = num(q, "lastMsgId", 0);
        boolean old = !"0".equals(q.get("isOld"));
        List<JSONObject> list = rows("messages", x -> x.optInt("member_id") == m.optInt("id")
                && (old ? last <= 0 || x.optInt("id") < last : x.optInt("id") > last));
        return page(old ? desc(list) : list, 0, num(q, "limit", 20),
                x -> pick(x, "id", "session_id", "isOut", "time", "msgText", "audio", "seconds", "thumbnail"));
    }

    private JSONObject addMessage(JSONObject b, JSONObject me) throws JSONException {
        JSONObject m = member(toInt(b.opt("memberId"), 0), me);
        JSONObject msg = obj("member_id", m.get("id"), "session_id", toInt(b.opt("sessionId"), 0), "isOut", 1, "time", now(),
                "msgText", "", "seconds", 0, "audio", "", "photo", "", "thumbnail", "", "media", "");
        if (!b.optString("photo").isEmpty()) {
            byte[] photo = unb64(b.optString("photo"));
            msg.put("photo", b64(photo)).put("thumbnail", b64(thumbnail(photo))).put("media", "photo");
        } else if (!b.optString("audio").isEmpty()) {
            msg.put("audio", b64(unb64(b.optString("audio")))).put("seconds", toInt(b.opt("length"), 0)).put("media", "audio");
        } else if (b.has("text") && !b.optString("text").isEmpty()) {
            msg.put("msgText", b.optString("text"));
        } else {
            throw fail(4);
        }
        msg = add("messages", msg);
        return ok("id", msg.get("id"), "thumbnail", msg.get("thumbnail"));
    }

    private JSONObject createInvite(Map<String, String> q, JSONObject me) throws JSONException {
        String phone = phone(q, "userId"), name = str(q, "name");
        if (name.trim().isEmpty()) throw fail(4);
        if (first("customer_invites", c -> c.optInt("doctor_id") == owner(me) && c.optString("login_id").equals(phone)) != null) throw fail(25);
        if (first("members", c -> c.optInt("doctor_id") == owner(me) && c.optString("login_id").equals(phone)) != null) throw fail(5);
        JSONObject c = add("customer_invites", obj("doctor_id", owner(me), "name", name, "login_id", phone,
                "age", num(q, "age", 0), "is_male", num(q, "is_male", 0), "height", num(q, "height", 0),
                "weight", num(q, "weight", 0), "icon_idx", num(q, "iconIdx", 0)));
        sms(phone, name + "您好，" + me.optString("name") + "医生邀请您使用我好了健康服务，请下载我好了App注册。");
        return ok("id", c.get("id"));
    }

    // ---------------------------------------------------------------- measurements

    private JSONObject summary(Map<String, String> q, JSONObject me) throws JSONException {
        JSONObject m = member(num(q, "member_id"), me);
        List<JSONObject> list = desc(rows("summary", s -> s.optInt("member_id") == m.optInt("id")));
        // A report (type 3) carries its health level, any other record its quality.
        Out out = s -> s.optInt("type") == 3 ? pick(s, "id", "type", "reference_id", "create_time").put("health_level", s.get("quality"))
                : pick(s, "id", "type", "reference_id", "create_time", "quality");
        if (q.containsKey("start") || !q.containsKey("lastId")) return page(list, q, "start", out);
        int last = num(q, "lastId");
        List<JSONObject> newer = rows("summary", s -> s.optInt("member_id") == m.optInt("id") && s.optInt("id") > last);
        return page(newer, 0, num(q, "limit", 10), out);
    }

    private JSONObject measurement(String table, int id, JSONObject me) {
        JSONObject r = row(table, id);
        if (r == null) throw fail(4);
        member(r.optInt("member_id"), me);
        return r;
    }

    private JSONObject bpData(Map<String, String> q, JSONObject me) throws JSONException {
        int memberId;
        String from, to;
        if (num(q, "id", 0) > 0) {
            JSONObject r = measurement("bp", num(q, "id"), me);
            memberId = r.optInt("member_id");
            from = to = r.optString("measure_time").substring(0, 10);
        } else {
            memberId = member(num(q, "member_id"), me).optInt("id");
            from = str(q, "start_date");
            to = str(q, "end_date");
        }
        JSONArray data = new JSONArray();
        for (JSONObject r : sorted(rows("bp", x -> x.optInt("member_id") == memberId), "measure_time", false)) {
            String day = r.optString("measure_time").substring(0, 10);
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                data.put(pick(r, "id", "systolic", "diastolic", "heart_rate", "mean_arterial_pressure", "o2_rate_index", "measure_time"));
            }
        }
        return ok("data", data);
    }

    /** One unsigned byte a sample (128 = 0), 250 samples a second, a PQRST beat at the row's heart rate. */
    private static byte[] ekgSamples(JSONObject e) {
        Random rnd = new Random(e.optInt("id"));
        double period = 60.0 / Math.max(30, e.optInt("heart_rate", 70));
        byte[] out = new byte[1510];
        for (int k = 0; k < out.length; k++) {
            double t = (k / 250.0) % period / period;
            double v = 8 * bump(t, 0.18, 0.025) - 6 * bump(t, 0.285, 0.008) + 70 * bump(t, 0.3, 0.01)
                    - 18 * bump(t, 0.315, 0.01) + 16 * bump(t, 0.55, 0.04) + rnd.nextGaussian();
            out[k] = (byte) Math.max(0, Math.min(255, Math.round(128 + v)));
        }
        return out;
    }

    private static double bump(double t, double mu, double s) {
        return Math.exp(-(t - mu) * (t - mu) / (2 * s * s));
    }

    /** 8 bytes a reading, every 30 minutes: systolic (2 bytes, big-endian), diastolic, tag, month, day, hour, minute. */
    private byte[] dynRecords(JSONObject d) throws JSONException {
        JSONArray readings = d.getJSONArray("readings");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(timeFmt.parse(d.optString("start_time")));
        } catch (java.text.ParseException e) {
            throw fail(1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < readings.length(); i++, c.add(Calendar.MINUTE, 30)) {
            int sys = readings.getJSONArray(i).getInt(0), dia = readings.getJSONArray(i).getInt(1);
            out.write(sys >> 8);
            out.write(sys);
            out.write(dia);
            out.write(0);
            out.write(c.get(Calendar.MONTH) + 1);
            out.write(c.get(Calendar.DAY_OF_MONTH));
            out.write(c.get(Calendar.HOUR_OF_DAY));
            out.write(c.get(Calendar.MINUTE));
        }
        return out.toByteArray();
    }

    private JSONObject trialState(Map<String, String> q, JSONObject me, int from, int to) throws JSONException {
        JSONObject t = mine(row("trials", num(q, "serviceId")), "doctor_id", owner(me));
        if (t.optInt("is_active") != from) throw fail(4);
        t.put("is_active", to);
        if (to == 1) t.put("startDate", dateFmt.format(new Date()));
        return ok();
    }

    private JSONObject callState(Map<String, String> q, JSONObject me, String from, String to, String gone) throws JSONException {
        JSONObject c = row("calls", num(q, "callId"));
        if (c == null || (from != null && !from.equals(c.optString("state"))) || c.optString("state").equals("ended")) {
            throw new Fail(71, gone);
        }
        if (c.optInt("doctor_id") != me.optInt("id")) throw fail(19);
        c.put("state", to);
        return ok();
    }

    // ---------------------------------------------------------------- store helpers

    private List<JSONObject> tab(String name) {
        List<JSONObject> t = tables.get(name);
        if (t == null) tables.put(name, t = new ArrayList<>());
        return t;
    }

    private List<JSONObject> rows(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : tab(table)) if (p.test(r)) out.add(r);
        return out;
    }

    private JSONObject first(String table, Predicate<JSONObject> p) {
        for (JSONObject r : tab(table)) if (p.test(r)) return r;
        return null;
    }

    private JSONObject row(String table, int id) {
        return first(table, r -> r.optInt("id") == id);
    }

    /** Adds a row with the next id; fields not given take the table's defaults. */
    private JSONObject add(String table, JSONObject fields) throws JSONException {
        int id = 0;
        for (JSONObject r : tab(table)) id = Math.max(id, r.optInt("id"));
        JSONObject row = templates.containsKey(table) ? copy(templates.get(table)) : new JSONObject();
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String k = it.next();
            row.put(k, fields.get(k));
        }
        tab(table).add(row.put("id", id + 1));
        return row;
    }

    private JSONObject mine(JSONObject r, String field, int id) {
        if (r == null) throw fail(4);
        if (r.optInt(field) != id) throw fail(19);
        return r;
    }

    private JSONObject member(int id, JSONObject me) {
        return mine(row("members", id), "doctor_id", owner(me));
    }

    /** The doctor whose patients a user works on: an assistant's boss, else the user. */
    private static int owner(JSONObject me) {
        return me.optInt("boss") > 0 ? me.optInt("boss") : me.optInt("id");
    }

    private JSONObject userByPhone(String phone) {
        return first("users", u -> u.optString("phone").equals(phone));
    }

    private static boolean registered(JSONObject u) {
        return !u.optString("password").isEmpty();
    }

    private String profileUrl(JSONObject u) {
        return u.optString("photo").isEmpty() ? "" : host + "/img/" + u.optString("photo");
    }

    private static List<JSONObject> sorted(List<JSONObject> list, final String field, boolean desc) {
        Comparator<JSONObject> c = Comparator.comparing((JSONObject r) -> r.optString(field))
                .thenComparingInt(r -> r.optInt("member_id")).thenComparingInt(r -> r.optInt("id"));
        Collections.sort(list, desc ? c.reversed() : c);
        return list;
    }

    private static List<JSONObject> desc(List<JSONObject> list) {
        Collections.sort(list, Comparator.comparingInt((JSONObject r) -> r.optInt("id")).reversed());
        return list;
    }

    private JSONObject page(List<JSONObject> list, Map<String, String> q, String startParam, Out out) throws JSONException {
        return page(list, Math.max(0, num(q, startParam, 0)), num(q, "limit", 20), out);
    }

    private static JSONObject page(List<JSONObject> list, int start, int limit, Out out) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = start; i < list.size() && i < start + limit; i++) data.put(out.of(list.get(i)));
        return ok("total", list.size(), "data", data);
    }

    // ---------------------------------------------------------------- small helpers

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject ok(Object... kv) throws JSONException {
        return obj(kv).put("success", true);
    }

    private static JSONObject error(int reason, String message) throws JSONException {
        JSONObject o = obj("success", false, "reason", reason);
        return message == null ? o : o.put("message", message);
    }

    private static JSONObject pick(JSONObject r, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, r.opt(k) == null ? "" : r.opt(k));
        return o;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static Fail fail(int reason) {
        return new Fail(reason, null);
    }

    private static String str(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) throw fail(4);
        return v;
    }

    private static String phone(Map<String, String> q, String name) {
        String v = str(q, name).trim();
        if (!v.matches("1\\d{10}")) throw fail(4);
        return v;
    }

    private static int num(Map<String, String> q, String name) {
        int v = toInt(str(q, name), Integer.MIN_VALUE);
        if (v == Integer.MIN_VALUE) throw fail(4);
        return v;
    }

    private static int num(Map<String, String> q, String name, int def) {
        return q.containsKey(name) ? toInt(q.get(name), def) : def;
    }

    private static int toInt(Object v, int def) {
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? def : (int) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean flag(String v) {
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private String now() {
        return timeFmt.format(new Date());
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static void sms(String phone, String text) {
        // No SMS gateway is called, so sending never fails here for an unreachable number or a
        // gateway error. The six-digit code from sendCode can be read back through lastSmsCode.
        System.out.println("SMS to " + phone + ": " + text);
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] unb64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw fail(4);
        }
    }

    private static boolean isJpeg(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    private static Set<String> set(String words) {
        return new HashSet<>(Arrays.asList(words.split(" ")));
    }

    /** A PNG: a solid colour square, or the given picture scaled (nearest pixel; no AWT drawing needed). */
    private static byte[] png(int rgb, int w, int h, BufferedImage from) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, from == null ? rgb : from.getRGB(x * from.getWidth() / w, y * from.getHeight() / h));
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** At most 120 pixels on the long side; a picture that can't be read is its own thumbnail. */
    private static byte[] thumbnail(byte[] picture) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(picture));
            if (img == null) return picture;
            double f = Math.min(1.0, 120.0 / Math.max(img.getWidth(), img.getHeight()));
            return png(0, Math.max(1, (int) (img.getWidth() * f)), Math.max(1, (int) (img.getHeight() * f)), img);
        } catch (IOException e) {
            return picture;
        }
    }
}
