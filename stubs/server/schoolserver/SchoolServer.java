/*
 * SchoolServer: a small working replacement of the school server, for running and testing the app.
 * It is not the real server (which can't be had): plain JDK HTTP (com.sun.net.httpserver) and org.json,
 * state in memory, seeded from stubs/server/seed.json (one school, its classes, teachers, parents,
 * students, courses, the menu, ads, timeline messages, platforms).
 *
 * The app posts a form field "request" (JSON with "CMD", string or number), urlencoded or multipart
 * with "Data" file parts, to <base>mobile/action.ashx (and login.ashx, getVersion.ashx,
 * ActionWithoutAuth.ashx, ForgetPassword.ashx). Each CMD is one Handler in the map below, registered by
 * one class per area (LoginCommands, PanelCommands, MessageCommands ... VideoCommands). Handlers work on the State:
 * writes are kept and show in later reads, lists page and filter, uploads are served back at
 * <base>files/NAME. Replies are compact JSON: ResultState 1 (and Success on writes), 101 without a valid
 * session (cookie JSESSIONID), 102 with Name for a refused request, 999 for an unknown CMD.
 * Other URLs: the SSO platform list, /pts/ykt/list.json and version.json, generated PNG images, and the
 * seed's few web pages.
 *
 * Start: SchoolServer.start(0) in tests (free port), or run main with the port (default 8080) from the
 * project root.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SchoolServer {
	public static final String SEED = "stubs/server/seed.json";
	static final String[] ENDPOINTS = { "mobile/action.ashx", "mobile/login.ashx", "mobile/getVersion.ashx",
			"mobile/ActionWithoutAuth.ashx", "mobile/ForgetPassword.ashx" };

	/** One command (or URL): the request in, the JSON reply out. */
	public interface Handler {
		JSONObject handle(Req r) throws Exception;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final State state;
	private final Map<String, Handler> commands = new HashMap<>();
	private final Map<String, Handler> routes = new HashMap<>();
	/** Print each command and its reply (main turns it on). */
	public boolean log;

	public static SchoolServer start(int port) {
		return start(port, SEED);
	}

	public static SchoolServer start(int port, String seedFile) {
		try {
			return new SchoolServer(port, seedFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start the school server: " + e, e);
		}
	}

	private SchoolServer(int port, String seedFile) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String seed = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
		state = new State(seed, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
		LoginCommands.register(this);
		PanelCommands.register(this);
		MessageCommands.register(this);
		SmsCommands.register(this);
		WorkCommands.register(this);
		NoticeCommands.register(this);
		CalendarCommands.register(this);
		InformationCommands.register(this);
		BlogCommands.register(this);
		MemberCommands.register(this);
		CardCommands.register(this);
		GradeCommands.register(this);
		AlbumCommands.register(this);
		VideoCommands.register(this);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "school-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		http.start();
	}

	/** Registers the handler of a CMD (as the app sends it, e.g. "10001"). */
	public void on(String cmd, Handler h) {
		commands.put(cmd, h);
	}

	/** Registers the handler of a URL path (e.g. "/pts/ykt/list.json"); its query/form fields are in Req.p. */
	public void route(String path, Handler h) {
		routes.put(path, h);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return state.base;
	}

	public State state() {
		return state;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			for (String e : ENDPOINTS)
				if (path.endsWith("/" + e)) {
					command(ex);
					return;
				}
			if (routes.containsKey(path)) {
				Map<String, List<Req.Part>> parts = Req.newParts();
				Req r = new Req(state, new JSONObject(Http.fields(ex, parts)), parts, Http.sessionCookies(ex));
				JSONObject reply;
				synchronized (state) {
					reply = routes.get(path).handle(r);
				}
				Http.json(ex, reply);
			} else if (path.startsWith("/files/")) {
				file(ex, path.substring(7));
			} else {
				JSONObject pages = state.seed.optJSONObject("Pages");
				String page = pages == null ? null : pages.optString(path.substring(1), null);
				if (page == null)
					Http.send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
				else
					Http.send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body>"
							+ state.expand(page) + "</body></html>").getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Http.send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void command(HttpExchange ex) throws Exception {
		Map<String, List<Req.Part>> parts = Req.newParts();
		Map<String, String> f = Http.fields(ex, parts);
		JSONObject p = f.containsKey("request") ? new JSONObject(f.get("request")) : new JSONObject(f);
		Req r = new Req(state, p, parts, Http.sessionCookies(ex));
		String cmd = p.optString("CMD");
		Handler h = commands.get(cmd);
		JSONObject reply;
		try {
			if (h == null) {
				reply = new JSONObject().put("ResultState", 999);
			} else {
				synchronized (state) {
					reply = h.handle(r);
				}
			}
		} catch (Req.NoSession e) {
			reply = new JSONObject().put("ResultState", 101);
		} catch (Req.Fail e) {
			reply = new JSONObject().put("ResultState", 102).put("Name", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = new JSONObject().put("ResultState", 102).put("Name", "服务器处理出错：" + e);
		}
		if (r.newSession != null)
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.newSession + "; Path=/");
		if (log)
			System.out.println(ex.getRequestURI().getPath() + " " + p + (parts.isEmpty() ? "" : " +files " + parts.keySet())
					+ "\n  -> " + (reply.toString().length() > 400 ? reply.toString().substring(0, 400) + "..." : reply));
		Http.json(ex, reply);
	}

	private void file(HttpExchange ex, String name) throws IOException {
		State.StoredFile f;
		String colour;
		synchronized (state) {
			f = state.files.get(name);
			colour = state.images.get(name);
		}
		if (f != null)
			Http.send(ex, 200, f.type != null ? f.type : Http.contentType(name), f.data);
		else if (colour != null)
			Http.send(ex, 200, "image/png", Http.png(colour, 120, 120));
		else
			Http.send(ex, 404, "text/plain; charset=utf-8", ("no file " + name).getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the server from the project root: java ... schoolserver.SchoolServer [port] (default 8080). */
	public static void main(String[] args) throws InterruptedException {
		SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.log = true;
		System.out.println("School server (stub) running at " + s.baseUrl());
		Thread.currentThread().join();
	}
}
