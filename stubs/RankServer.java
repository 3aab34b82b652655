/*
 * Stand-in for the game's ranking server, which is not rebuilt. It answers RankForm's four pages
 * with key=value lines from the accounts and scores it keeps in memory, on 127.0.0.1 only.
 * Start it with: java -cp target/classes RankServer PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer implements HttpHandler {

    private final Map<String, String> passwords = new HashMap<>();
    // AppID -> user name -> best score
    private final Map<String, Map<String, Long>> scores = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
	HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	server.createContext("/", new RankServer());
	server.start();
	return server;
    }

    public static void main(String[] args) throws IOException {
	start(Integer.parseInt(args[0]));
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
	String path = exchange.getRequestURI().getPath();
	Map<String, String> query = new HashMap<>();
	String raw = exchange.getRequestURI().getQuery();
	if (raw != null) {
	    for (String pair : raw.split("&")) {
		int eq = pair.indexOf('=');
		if (eq > 0) {
		    query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
	    }
	}
	byte[] body = answer(path.substring(path.lastIndexOf('/') + 1), query).getBytes("UTF-8");
	exchange.sendResponseHeaders(200, body.length);
	OutputStream out = exchange.getResponseBody();
	out.write(body);
	out.close();
    }

    String answer(String page, Map<String, String> query) {
	String user = query.getOrDefault("UserName", "");
	boolean known = query.getOrDefault("Password", "").equals(passwords.get(user));
	switch (page) {
	case "Register.php":
	    if (user.isEmpty() || passwords.containsKey(user)) {
		return "result=false\n";
	    }
	    passwords.put(user, query.getOrDefault("Password", ""));
	    return "result=true\n";
	case "login_backend.php":
	    return "result=" + known + "\n";
	case "AddScore.php":
	    if (!known) {
		return "result=false\n";
	    }
	    scores.computeIfAbsent(query.get("AppID"), k -> new HashMap<>())
		.merge(user, Long.parseLong(query.get("Score")), Math::max);
	    return "result=true\n";
	case "AppSort.php":
	    if (!known) {
		return "result=false\n";
	    }
	    List<Map.Entry<String, Long>> ranked = new ArrayList<>(
		scores.getOrDefault(query.get("AppID"), new HashMap<>()).entrySet());
	    ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
	    int count = Math.min(ranked.size(), Integer.parseInt(query.get("TopNum")));
	    StringBuilder sb = new StringBuilder("result=true\nRankCount=" + count + "\n");
	    for (int i = 0; i < ranked.size(); i++) {
		if (ranked.get(i).getKey().equals(user)) {
		    sb.append("PlayerRank=").append(i + 1).append('\n');
		}
		if (i < count) {
		    sb.append(i + 1).append("_UserName=").append(ranked.get(i).getKey()).append('\n');
		    sb.append(i + 1).append("_Score=").append(ranked.get(i).getValue()).append('\n');
		}
	    }
	    return sb.toString();
	default:
	    return "result=false\n";
	}
    }
}
