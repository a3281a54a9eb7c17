/*
 * Stand-in for the game's order server (what Constants.mRequestURL names), which can't be had
 * here: an HTTP server on loopback keeping orders in memory. model=1 issues a payId, model=2
 * answers each payId's status (0 until paid, 3 for an id it never issued). setStatus stands for
 * the pay platform's notice to the order's cburl. Each request is printed on System.out.
 */
package com.zennobex.android.duoku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class OrderServer {
    private static final AtomicInteger sNextPayId = new AtomicInteger(10001);

    private final Map<String, Integer> mStatus = new ConcurrentHashMap<>();

    private final HttpServer mServer;

    /** Starts on a free loopback port. */
    public OrderServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/order";
    }

    /** 1 paid, 2 failed, 4 removed */
    public void setStatus(String payId, int status) {
        mStatus.put(payId, status);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        System.out.println("order server: " + body);

        String answer;
        String model = params.getOrDefault("model", "");
        if (model.equals("1")) {
            String itemid = params.getOrDefault("itemid", "");
            String price = params.getOrDefault("price", "");
            if (itemid.isEmpty() || !price.matches("0*[1-9][0-9]*")) {
                answer = "{\"error\":\"bad itemid or price\"}";
            } else {
                String payId = Integer.toString(sNextPayId.getAndIncrement());
                mStatus.put(payId, 0);
                answer = "{\"payId\":" + JSONObject.quote(payId) + "}";
            }
        } else if (model.equals("2")) {
            StringBuilder orders = new StringBuilder();
            for (String payId : params.getOrDefault("payIds", "").split(",")) {
                orders.append(orders.length() == 0 ? "[" : ",");
                orders.append("{\"payId\":" + JSONObject.quote(payId) + ",\"status\":" + mStatus.getOrDefault(payId, 3) + "}");
            }
            answer = orders.append("]").toString();
        } else {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
