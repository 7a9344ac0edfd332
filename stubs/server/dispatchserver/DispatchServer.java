// Stand-in for the dispatch server, which can't be had here, and for the Communications Center
// that commands it: see README. Keeps its data in memory while it runs.
//   java stubs/server/dispatchserver/DispatchServer.java [port]
// then type the Communications Center's acts:
//   verify MOBILE_NO VEHICLE_ID TYPE_CODE PLATE_NO MOBILE_FIX MOBILE_CARRYON STATUS
//   alert VEHICLE_ID | clear VEHICLE_ID | show
package dispatchserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {

    /** Registered accounts by mobile number; each holds the posted fields and, once verified, the vehicle's. */
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    /** Each vehicle's last position report, every posted field. */
    public final Map<String, Map<String, String>> reports = new ConcurrentHashMap<>();
    /** Follow-up texts that the SMS gateway would have sent, as "number: text". */
    public final List<String> texts = new CopyOnWriteArrayList<>();
    private final Set<String> alerted = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String reply = handle(exchange.getRequestURI().getPath().substring(1), params);
            byte[] bytes = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String handle(String page, Map<String, String> params) {
        switch (page) {
            case "resp_registration.php":
                if (accounts.containsKey(params.get("mobileno"))) {
                    return "existing";
                }
                params.put("user_id", String.valueOf(accounts.size() + 1));
                accounts.put(params.get("mobileno"), params);
                return "1";
            case "resp_login.php":
                for (Map<String, String> account : accounts.values()) {
                    if (account.get("username").equals(params.get("username")) && account.get("password").equals(params.get("password"))) {
                        return account.containsKey("vehicle_id") ? loginReply(account) : "unverified";
                    }
                }
                return "invalid";
            case "resp_updateLocation.php":
                reports.put(params.get("vehicleid"), params);
                return "1";
            case "resp_getAlertedDispatch.php":
                return alerted.contains(params.get("vehicle_id")) ? "alert" : "none";
            case "resp_sendFollowUpTxt.php":
                for (String number : new String[]{params.get("personal_no"), params.get("carryOn_no")}) {
                    String text = number + ": You have been alerted by the Communications Center. Please respond.";
                    System.out.println("SMS " + text);
                    texts.add(text);
                }
                return "sent";
            default:
                return null;
        }
    }

    private static String loginReply(Map<String, String> account) {
        StringBuilder json = new StringBuilder("{");
        for (String key : new String[]{"user_id", "name", "personal_phone", "vehicle_id", "vehicle_type", "plate_no", "mobile_fix", "mobile_carryOn", "status"}) {
            String value = key.equals("name") ? account.get("firstname") + " " + account.get("lastname")
                    : key.equals("personal_phone") ? account.get("mobileno") : account.get(key);
            json.append(json.length() > 1 ? "," : "").append('"').append(key).append("\":\"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    /** The Communications Center verifies a registered account and assigns it a vehicle. */
    public synchronized String verify(String mobileno, String vehicleId, String vehicleType, String plateNo,
                                      String mobileFix, String mobileCarryOn, String status) {
        Map<String, String> account = accounts.get(mobileno);
        if (account == null) {
            return "no account with mobile number " + mobileno;
        }
        account.put("vehicle_id", vehicleId);
        account.put("vehicle_type", vehicleType);
        account.put("plate_no", plateNo);
        account.put("mobile_fix", mobileFix);
        account.put("mobile_carryOn", mobileCarryOn);
        account.put("status", status);
        return "verified " + account.get("username") + " with vehicle " + vehicleId;
    }

    public void alert(String vehicleId) {
        alerted.add(vehicleId);
    }

    public void clear(String vehicleId) {
        alerted.remove(vehicleId);
    }

    public synchronized String show() {
        return "accounts: " + accounts.values() + "\nalerted: " + alerted + "\nreports: " + reports.values() + "\ntexts: " + texts;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        DispatchServer dispatch = new DispatchServer();
        dispatch.start(port);
        System.out.println("Dispatch server stand-in on http://127.0.0.1:" + port + "/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("verify") && w.length == 8) {
                System.out.println(dispatch.verify(w[1], w[2], w[3], w[4], w[5], w[6], w[7]));
            } else if (w[0].equals("alert") && w.length == 2) {
                dispatch.alert(w[1]);
            } else if (w[0].equals("clear") && w.length == 2) {
                dispatch.clear(w[1]);
            } else if (w[0].equals("show")) {
                System.out.println(dispatch.show());
            } else if (!w[0].isEmpty()) {
                System.out.println("acts: verify MOBILE_NO VEHICLE_ID TYPE_CODE PLATE_NO MOBILE_FIX MOBILE_CARRYON STATUS | alert VEHICLE_ID | clear VEHICLE_ID | show");
            }
        }
    }
}
