/*
 * Stand-in for the booking server's REST API, which can't be had here. A small HTTP server (the
 * JDK's com.sun.net.httpserver) on 127.0.0.1 that answers every call the app makes, from data it
 * keeps in memory, loaded from stubs/server/seed.json. It prints each call, and the SMS codes it
 * would send, on stdout.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookingServer {
    private static final int PAGE_SIZE = 10;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private JSONObject seed;
    /** client id -> the hashes of the logins standing for it, the newest last */
    private final Map<String, List<String>> clients = new HashMap<>();
    /** login hash -> the admin's mobile */
    private final Map<String, String> logins = new HashMap<>();
    /** client id -> {mobile, code} of a two-step sign-in waiting for its SMS code */
    private final Map<String, String[]> pendingCodes = new HashMap<>();

    public BookingServer() throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/REST/", this::handle);
        http.start();
    }

    /** The base URL the app takes as its baseUrl setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Reloads the seed: every client, login, check-in and pending code is forgotten. */
    public synchronized void reset() throws IOException {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        clients.clear();
        logins.clear();
        pendingCodes.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String controller = exchange.getRequestURI().getPath().substring("/REST/".length());
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String client = exchange.getRequestHeaders().getFirst("Client");
        System.out.println("[stub] " + controller + "/" + form.get("action") + " " + form);
        String answer;
        try {
            synchronized (this) {
                answer = answer(controller + "/" + form.get("action"), client == null ? "" : client, form).toString();
            }
        } catch (JSONException | RuntimeException e) {
            answer = "{\"stat\":0,\"err\":\"درخواست نادرست است\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String call, String client, Map<String, String> form) throws JSONException {
        switch (call) {
            case "Init/initalClient": {
                String id = token(8);
                clients.put(id, new ArrayList<>());
                return ok().put("client", id);
            }
            case "Init/reNew":
                return form.containsKey("token") ? ok() : fail("توکن فرستاده نشد");
            case "Login/initLogins": {
                if (!clients.containsKey(client)) return fail("این دستگاه ثبت نشده است");
                JSONArray list = new JSONArray();
                for (String hash : loginsOf(client)) {
                    JSONObject admin = admin(logins.get(hash));
                    JSONObject login = user(admin).put("permission", admin.getInt("permission")).put("hash", hash);
                    if (admin.has("fields")) login.put("fields", admin.getJSONObject("fields"));
                    list.put(login);
                }
                return ok().put("logs", new JSONObject().put("count", list.length()).put("logins", list));
            }
            case "Login/checkUser": {
                JSONObject admin = admin(form.get("mobile"));
                if (admin == null) return fail("کاربری با این شماره پیدا نشد");
                return ok().put("result", new JSONObject().put("permission", admin.optBoolean("blocked") ? 0 : 1));
            }
            case "Login/checkPassWord": {
                JSONObject admin = admin(form.get("mobile"));
                if (admin == null || !admin.getString("pass").equals(form.get("pass"))) return fail("رمز عبور نادرست است");
                if (admin.getBoolean("twoStep")) {
                    String code = String.format("%04d", random.nextInt(10000));
                    pendingCodes.put(client, new String[]{admin.getString("mobile"), code});
                    System.out.println("[stub] SMS to " + admin.getString("mobile") + ": " + code);
                    return ok().put("isTwoStep", true);
                }
                return ok().put("isTwoStep", false)
                        .put("user", user(admin).put("permission", admin.getInt("permission")))
                        .put("hash", signIn(client, admin));
            }
            case "Login/checkCode": {
                String[] pending = pendingCodes.get(client);
                if (pending == null || !pending[1].equals(form.get("au"))) return fail("کد وارد شده نادرست است");
                pendingCodes.remove(client);
                JSONObject admin = admin(pending[0]);
                return ok().put("user", user(admin)).put("hash", signIn(client, admin));
            }
            case "Login/removeLog": {
                String hash = form.get("hash");
                if (hash == null || !loginsOf(client).remove(hash)) return fail("این ورود پیدا نشد");
                logins.remove(hash);
                return ok();
            }
            default:
                return manager(call, client, form);
        }
    }

    /** The calls that need a standing login: the admin is the client's newest login. */
    private JSONObject manager(String call, String client, Map<String, String> form) throws JSONException {
        List<String> standing = loginsOf(client);
        JSONObject admin = standing.isEmpty() ? null : admin(logins.get(standing.get(standing.size() - 1)));
        if (admin == null || admin.getInt("permission") < 1) return fail("ابتدا وارد شوید");
        String mobile = admin.getString("mobile");
        if (call.equals("Manager/getEvents")) {
            JSONArray result = new JSONArray();
            JSONArray events = seed.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                JSONArray allowed = event.getJSONObject("permissions").optJSONArray(mobile);
                if (allowed == null) continue;
                JSONObject permission = new JSONObject();
                for (int p = 0; p < allowed.length(); p++) permission.put(allowed.getString(p), 1);
                result.put(new JSONObject().put("id", event.getInt("id")).put("title", event.getString("title"))
                        .put("photo", baseUrl() + "/" + event.getString("photo")).put("catName", event.getString("catName"))
                        .put("salon", event.getString("salon")).put("permission", permission));
            }
            return ok().put("result", result);
        }
        String eventParam = form.containsKey("event_id") ? form.get("event_id") : form.get("id");
        JSONObject event = null;
        JSONArray events = seed.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (String.valueOf(events.getJSONObject(i).getInt("id")).equals(eventParam)) event = events.getJSONObject(i);
        }
        if (event == null || !event.getJSONObject("permissions").has(mobile)) return fail("رویداد پیدا نشد");
        int sansId = form.get("sans_id") == null ? 0 : Integer.parseInt(form.get("sans_id"));
        List<JSONObject> orders = orders(event.getInt("id"), sansId);
        JSONArray sansList = event.getJSONArray("sans");
        switch (call) {
            case "Sans/allSans": {
                JSONArray result = new JSONArray();
                for (int i = 0; i < sansList.length(); i++) {
                    JSONObject sans = sansList.getJSONObject(i);
                    result.put(new JSONObject().put("id", sans.getInt("id")).put("Y", sans.getString("Y")).put("m", sans.getString("m"))
                            .put("d", sans.getString("d")).put("H", sans.getString("H")).put("i", sans.getString("i")));
                }
                return ok().put("count", result.length()).put("result", result);
            }
            case "Sans/barcodeSans": {
                JSONArray result = new JSONArray();
                for (int i = 0; i < sansList.length(); i++) {
                    JSONObject sans = sansList.getJSONObject(i);
                    result.put(new JSONObject().put("id", sans.getInt("id")).put("tsTxt", sans.getString("Y") + "/" + sans.getString("m")
                            + "/" + sans.getString("d") + " " + sans.getString("H") + ":" + sans.getString("i")));
                }
                return ok().put("result", result);
            }
            case "Manager/getOrders": {
                int pages = (orders.size() + PAGE_SIZE - 1) / PAGE_SIZE;
                int page = Integer.parseInt(form.get("page"));
                if (page < 1 || page > pages) return fail("سفارش دیگری نیست").put("pages", pages);
                JSONArray result = new JSONArray();
                for (JSONObject order : orders.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, orders.size()))) {
                    JSONArray tickets = order.getJSONArray("tickets");
                    JSONObject row = new JSONObject().put("price", price(tickets)).put("tickets", tickets.length())
                            .put("user", seed.getJSONArray("buyers").getJSONObject(order.getInt("buyer")));
                    if (order.has("reseller")) row.put("reseller", new JSONObject()
                            .put("name", seller(order.getInt("reseller"))).put("family", "").put("mobile", ""));
                    result.put(row);
                }
                return ok().put("pages", pages).put("result", result);
            }
            case "Manager/getSellsStatistic": {
                JSONObject sellers = seed.getJSONObject("sellers");
                long[] income = new long[sellers.length()];
                long[] count = new long[sellers.length()];
                int checked = 0;
                for (JSONObject order : orders) {
                    int seller = order.optInt("reseller", 0);
                    JSONArray tickets = order.getJSONArray("tickets");
                    income[seller] += price(tickets);
                    count[seller] += tickets.length();
                    checked += checkedCount(tickets);
                }
                JSONArray data = new JSONArray();
                long sold = 0, resellers = 0;
                for (int s = 0; s < income.length; s++) {
                    if (count[s] == 0) continue; // only sellers with sales get a row
                    data.put(new JSONObject().put("name", seller(s)).put("x", income[s]).put("y", count[s]));
                    sold += count[s];
                    if (s > 0) resellers += income[s];
                }
                long canSell = 0;
                for (int i = 0; i < sansList.length(); i++) {
                    JSONObject sans = sansList.getJSONObject(i);
                    if (sansId == 0 || sans.getInt("id") == sansId) canSell += sans.getLong("canSell");
                }
                return ok().put("data", data)
                        .put("result", new JSONObject().put("gatewayP", income[0]).put("resellerP", resellers).put("sells", sold).put("checked_sells", checked))
                        .put("all", new JSONObject().put("canSell", canSell));
            }
            case "Manager/initStatistic": {
                int sold = 0, checked = 0;
                for (JSONObject order : orders) {
                    sold += order.getJSONArray("tickets").length();
                    checked += checkedCount(order.getJSONArray("tickets"));
                }
                return ok().put("sells", sold).put("checked_sells", checked);
            }
            case "Manager/readCode": {
                String code = form.get("code");
                for (JSONObject order : orders) {
                    JSONArray tickets = order.getJSONArray("tickets");
                    JSONArray result = new JSONArray();
                    for (int t = 0; t < tickets.length(); t++) {
                        JSONObject ticket = tickets.getJSONObject(t);
                        if (ticket.getString("barcode").equals(code)) {
                            result.put(ticketRow(order, ticket));
                            ticket.put("checked", 1);
                            return ok().put("count", 1).put("result", result);
                        }
                        if (order.getString("code").equals(code)) result.put(ticketRow(order, ticket));
                    }
                    if (result.length() > 0) return ok().put("count", result.length()).put("result", result);
                }
                return fail("بلیتی با این کد پیدا نشد");
            }
            case "Manager/checkOutTicket": {
                for (JSONObject order : orders) {
                    JSONArray tickets = order.getJSONArray("tickets");
                    for (int t = 0; t < tickets.length(); t++) {
                        if (tickets.getJSONObject(t).getString("barcode").equals(form.get("code"))) {
                            tickets.getJSONObject(t).put("checked", 0);
                            return ok();
                        }
                    }
                }
                return fail("بلیتی با این کد پیدا نشد");
            }
            default:
                return fail("درخواست ناشناخته");
        }
    }

    private List<JSONObject> orders(int eventId, int sansId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray orders = seed.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getInt("event") == eventId && (sansId == 0 || order.getInt("sans") == sansId)) found.add(order);
        }
        return found;
    }

    private JSONObject ticketRow(JSONObject order, JSONObject ticket) throws JSONException {
        JSONObject buyer = seed.getJSONArray("buyers").getJSONObject(order.getInt("buyer"));
        return new JSONObject().put("name", (buyer.getString("name") + " " + buyer.getString("family")).trim())
                .put("barcode", ticket.getString("barcode")).put("placement", ticket.getString("placement"))
                .put("ticket", ticket.getString("ticket")).put("checked", ticket.getInt("checked"));
    }

    private static long price(JSONArray tickets) throws JSONException {
        long sum = 0;
        for (int t = 0; t < tickets.length(); t++) sum += tickets.getJSONObject(t).getLong("price");
        return sum;
    }

    private static int checkedCount(JSONArray tickets) throws JSONException {
        int sum = 0;
        for (int t = 0; t < tickets.length(); t++) sum += tickets.getJSONObject(t).getInt("checked") > 0 ? 1 : 0;
        return sum;
    }

    private String seller(int id) throws JSONException {
        return seed.getJSONObject("sellers").getString(String.valueOf(id));
    }

    private List<String> loginsOf(String client) {
        return clients.computeIfAbsent(client, id -> new ArrayList<>());
    }

    private String signIn(String client, JSONObject admin) throws JSONException {
        String hash = token(16);
        loginsOf(client).add(hash);
        logins.put(hash, admin.getString("mobile"));
        return hash;
    }

    private JSONObject admin(String mobile) throws JSONException {
        JSONArray admins = seed.getJSONArray("admins");
        for (int i = 0; i < admins.length(); i++) {
            if (admins.getJSONObject(i).getString("mobile").equals(mobile)) return admins.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject user(JSONObject admin) throws JSONException {
        return new JSONObject().put("name", admin.getString("name")).put("family", admin.getString("family"))
                .put("mobile", admin.getString("mobile")).put("email", admin.getString("email"));
    }

    private String token(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) hex.append(String.format("%02x", random.nextInt(256)));
        return hex.toString();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("stat", 1);
    }

    private static JSONObject fail(String err) throws JSONException {
        return new JSONObject().put("stat", 0).put("err", err);
    }
}
