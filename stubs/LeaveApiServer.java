/*
 * Stand-in for the leave API server, which can't be had here. It serves the one call that the app
 * makes, POST /addLeaveDetails with the seven form fields, on this machine only, and keeps the
 * leaves it accepts in memory. Run with the JDK alone: java stubs/LeaveApiServer.java [port]
 * (8080 by default, which the app's default base URL reaches).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaveApiServer {

    private static final String[] FIELDS = {"userId", "strFromDate", "spStartLeaveType", "strTotalLeaveDays",
            "strEndDate", "spEndLeaveType", "reason"};

    /** The accepted leaves, each as its form fields. */
    private static final List<Map<String, String>> leaves = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/addLeaveDetails", LeaveApiServer::addLeaveDetails);
        server.start();
        System.out.println("Leave API stand-in on http://localhost:" + port + "/");
    }

    private static void addLeaveDetails(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, false, "Only POST is served here");
            return;
        }
        Map<String, String> leave = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                leave.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (String field : FIELDS) {
            if (!leave.containsKey(field)) {
                reply(exchange, 200, false, "Field " + field + " is missing");
                return;
            }
        }
        synchronized (leaves) {
            try {
                Date from = parse(leave.get("strFromDate"));
                Date end = parse(leave.get("strEndDate"));
                for (Map<String, String> taken : leaves) {
                    if (taken.get("userId").equals(leave.get("userId"))
                            && !from.after(parse(taken.get("strEndDate")))
                            && !parse(taken.get("strFromDate")).after(end)) {
                        reply(exchange, 200, false, "Leave overlaps the leave from " + taken.get("strFromDate")
                                + " to " + taken.get("strEndDate"));
                        return;
                    }
                }
            } catch (ParseException e) {
                reply(exchange, 200, false, "Dates must be dd-MM-yyyy");
                return;
            }
            leaves.add(leave);
            System.out.println("Leave " + leaves.size() + " recorded: " + leave);
        }
        reply(exchange, 200, true, "Leave from " + leave.get("strFromDate") + " to " + leave.get("strEndDate")
                + " recorded");
    }

    /** The date that the whole text gives as dd-MM-yyyy; trailing text is refused too. */
    private static Date parse(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(date, position);
        if (parsed == null || position.getIndex() != date.length()) {
            throw new ParseException(date, position.getIndex());
        }
        return parsed;
    }

    /** The message holds only field names and dates that parsed, so it needs no JSON escaping. */
    private static void reply(HttpExchange exchange, int code, boolean status, String message) throws IOException {
        byte[] json = ("{\"status\":" + status + ",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
