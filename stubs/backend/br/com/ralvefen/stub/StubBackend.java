// Stand-in for the backend REST API, which cannot be reached here. Everything is kept in memory,
// seeded from stubs/backend/seed.json (resolved against the working directory).
package br.com.ralvefen.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubBackend implements HttpHandler {
    private static final String[] FIELDS = {"email", "password", "first_name", "last_name", "phone",
            "birthday", "nationwide_number", "gender"};
    private static final String[] OUT = {"id", "email", "first_name", "last_name", "full_name", "photo",
            "nationwide_number", "phone", "gender", "birthday"};

    private record Reply(int code, String type, byte[] body) {
    }

    private final JsonObject seed;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> deviceTokens = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private int nextId = 1;

    private StubBackend(int port) throws IOException {
        seed = JsonParser.parseString(Files.readString(Path.of("stubs/backend/seed.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this);
        server.setExecutor(executor);
        server.start();
    }

    public static StubBackend start(int port) throws IOException {
        return new StubBackend(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("StubBackend listening on http://localhost:" + port + "/api/");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex, in);
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | DateTimeParseException | NumberFormatException e) {
            r = error(400, "Requisição inválida.");
        } catch (RuntimeException e) {
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] in) {
        String m = ex.getRequestMethod();
        String p = ex.getRequestURI().getPath().substring(5);
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        // Image loaders fetch the photo URL without the app's headers, so no brand check here.
        if (m.equals("GET") && p.matches("pictures/\\d+\\.png")) {
            byte[] png = pictures.get(p.substring(9, p.length() - 4));
            return png == null ? error(404, "Imagem não encontrada.") : new Reply(200, "image/png", png);
        }
        JsonObject brand = seed.getAsJsonObject("brand");
        if (!brand.get("uuid").getAsString().equals(ex.getRequestHeaders().getFirst("X-BRAND-UUID"))) {
            return error(403, "Marca desconhecida.");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer me = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        switch (m + " " + p) {
            case "PUT device_tokens":
                JsonObject b = body(in);
                if (str(b, "token") == null) {
                    return error(400, "Token ausente.");
                }
                deviceTokens.put(str(b, "token"), me);
                JsonObject t = new JsonObject();
                t.addProperty("token", str(b, "token"));
                t.addProperty("device_type", str(b, "device_type"));
                return json(201, t);
            case "GET users/check_email":
                String email = null;
                String q = ex.getRequestURI().getRawQuery();
                for (String kv : q == null ? new String[0] : q.split("&")) {
                    if (kv.startsWith("email=")) {
                        email = URLDecoder.decode(kv.substring(6), StandardCharsets.UTF_8);
                    }
                }
                if (email == null || email.isBlank()) {
                    return error(400, "E-mail ausente.");
                }
                JsonObject e = new JsonObject();
                e.addProperty("email", email);
                return holder("email", email) != null ? json(200, e) : error(410, "E-mail não cadastrado.");
            case "GET users/me":
                return me == null ? error(401, "Não autenticado.") : json(200, user(users.get(me)));
            case "POST users_create":
                b = body(in);
                if (str(b, "email") == null || str(b, "email").isBlank()) {
                    return error(400, "E-mail ausente.");
                }
                return save(new JsonObject(), b, 201);
            case "POST users_update":
                return me == null ? error(401, "Não autenticado.") : save(users.get(me), body(in), 200);
            case "GET app_config/me":
                JsonObject c = new JsonObject();
                c.add("brand", brand);
                return json(200, c);
            case "GET customer_required_info/me":
                return json(200, seed.get("required_info"));
            case "POST auth/token":
                b = body(in);
                JsonObject u = holder("email", str(b, "email"));
                String pw = u == null ? null : str(u, "password");
                return pw != null && pw.equals(str(b, "password")) ? token(u) : error(401, "E-mail ou senha incorretos.");
            case "POST auth/stampr":
                return external("stampr_accounts", "api_key", str(body(in), "stampr_token"));
            case "POST auth/facebook":
                return external("facebook_accounts", "token", str(body(in), "facebook_token"));
            default:
        }
        if (m.equals("GET") && p.matches("brand/\\d+")) {
            return brand.get("id").getAsString().equals(p.substring(6)) ? json(200, brand) : error(404, "Marca não encontrada.");
        }
        if (m.equals("POST") && p.matches("users/\\d+/picture")) {
            if (me == null) {
                return error(401, "Não autenticado.");
            }
            if (!p.equals("users/" + me + "/picture")) {
                return error(403, "Sem permissão.");
            }
            if (in.length == 0) {
                return error(400, "Imagem ausente.");
            }
            pictures.put(String.valueOf(me), in);
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host != null ? host : "localhost:" + server.getAddress().getPort();
            users.get(me).addProperty("photo", "http://" + host + "/api/pictures/" + me + ".png");
            return json(200, user(users.get(me)));
        }
        return error(404, "Não encontrado.");
    }

    /** Checks every field first, then changes u (adding it when new); 409 when another user holds the e-mail or document. */
    private Reply save(JsonObject u, JsonObject b, int code) {
        for (String f : new String[] {"email", "nationwide_number"}) {
            JsonObject other = holder(f, str(b, f));
            if (other != null && other != u) {
                return error(409, f.equals("email") ? "E-mail já cadastrado." : "CPF já cadastrado.");
            }
        }
        if (str(b, "birthday") != null) {
            LocalDate.parse(str(b, "birthday"));
        }
        if (!u.has("id")) {
            u.addProperty("id", nextId);
            users.put(nextId++, u);
        }
        for (String f : FIELDS) {
            if (str(b, f) != null) {
                u.addProperty(f, str(b, f));
            }
        }
        return json(code, user(u));
    }

    /** Logs in the user named by the seeded account whose key equals given, creating the user if absent. */
    private Reply external(String list, String key, String given) {
        for (JsonElement e : seed.getAsJsonArray(list)) {
            JsonObject a = e.getAsJsonObject();
            if (a.get(key).getAsString().equals(given)) {
                JsonObject u = holder("email", str(a, "email"));
                if (u == null) {
                    save(u = new JsonObject(), a, 201);
                }
                return token(u);
            }
        }
        return error(401, "Conta não reconhecida.");
    }

    private Reply token(JsonObject u) {
        String access = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, u.get("id").getAsInt());
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        t.addProperty("expires_in", 3600);
        t.addProperty("token_type", "Bearer");
        return json(200, t);
    }

    private JsonObject holder(String field, String value) {
        for (JsonObject u : users.values()) {
            if (value != null && !value.isBlank() && value.equalsIgnoreCase(str(u, field))) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject user(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String f : OUT) {
            if (f.equals("full_name")) {
                String full = (u.has("first_name") ? str(u, "first_name") : "") + " "
                        + (u.has("last_name") ? str(u, "last_name") : "");
                if (!full.isBlank()) {
                    o.addProperty(f, full.trim());
                }
            } else if (u.has(f)) {
                o.add(f, u.get(f));
            }
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject body(byte[] in) {
        return in.length == 0 ? new JsonObject() : JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", detail);
        return json(code, o);
    }
}
