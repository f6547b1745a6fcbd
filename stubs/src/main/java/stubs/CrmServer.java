/*
 * Stand-in for the CRM server that SendPayEmail asks for a payer's caller, call time, VIP level
 * and service. Answers GET /customer/getCustomerContant.do?type=2&uid=U with {"data":{...}} from
 * the customer file (a JSON object keyed by uid, read again on every request), and {"data":null}
 * for an unknown uid. Arguments: port, customer file.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CrmServer {
	public static HttpServer start(int port, final String customerFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/customer/getCustomerContant.do", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String uid = null;
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : (query == null ? "" : query).split("&")) {
					if (pair.startsWith("uid=")) {
						uid = URLDecoder.decode(pair.substring(4), "UTF-8");
					}
				}
				JsonObject customers = JsonParser.parseString(
						new String(Files.readAllBytes(Paths.get(customerFile)), StandardCharsets.UTF_8)).getAsJsonObject();
				JsonElement data = uid == null ? null : customers.get(uid);
				JsonObject answer = new JsonObject();
				answer.add("data", data == null ? JsonNull.INSTANCE : data);
				byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("CRM stand-in on port " + args[0]);
	}
}
