// Stand-in OpenStack controller (not OpenStack): HTTP server on 127.0.0.1, routing, token check and entry point.
package openstack.standin;

import static openstack.standin.Store.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

/** Endpoints: /v2.0 (identity), /compute/v2/{tenant}, /network/v2.0, /image/v1, /orchestration/v1/{tenant}, /metering/v2. */
public final class StandInController {
	interface Handler {
		Res handle(Req r) throws Exception;
	}

	private static final class Route {
		final String method;
		final String[] parts;
		final Handler handler;
		final boolean token;

		Route(String method, String pattern, Handler handler, boolean token) {
			this.method = method;
			this.parts = pattern.split("/");
			this.handler = handler;
			this.token = token;
		}
	}

	private final int port;
	private final String adminPassword;
	private final List<Route> routes = new ArrayList<>();
	private HttpServer server;
	private ExecutorService pool;
	Store store;
	Keystone keystone;
	Neutron neutron;
	Nova nova;
	GlanceCeilometer glance;

	public StandInController(int port, String adminPassword) {
		this.port = port;
		this.adminPassword = adminPassword;
	}

	public synchronized StandInController start() {
		if (server != null) return this;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		store = new Store("http://127.0.0.1:" + server.getAddress().getPort());
		neutron = new Neutron(this);
		keystone = new Keystone(this, adminPassword);
		neutron.seed(keystone.adminUser, keystone.adminTenant);
		nova = new Nova(this);
		glance = new GlanceCeilometer(this);
		new Heat(this);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-openstack");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::serve);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		pool.shutdownNow();
		server = null;
		routes.clear();
	}

	public int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	public String getAuthUrl() {
		return "http://127.0.0.1:" + getPort() + "/v2.0";
	}

	/** A route needing a token: "*" captures a path segment, "-" matches one without capturing. */
	void on(String method, String pattern, Handler h) {
		routes.add(new Route(method, pattern, h, true));
	}

	void open(String method, String pattern, Handler h) {
		routes.add(new Route(method, pattern, h, false));
	}

	private void serve(HttpExchange x) throws IOException {
		Res res;
		try {
			res = dispatch(new Req(x));
		} catch (Fail f) {
			res = f.res;
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.json(500, o("error", o("message", String.valueOf(e), "code", 500)));
		}
		res.send(x);
	}

	private Res dispatch(Req r) throws Exception {
		String[] segs = r.path.replaceAll("/+$", "").split("/+");
		boolean known = false;
		for (Route rt : routes) {
			String[] parts = rt.parts;
			List<String> caps = new ArrayList<>();
			boolean match = parts.length == segs.length;
			for (int i = 0; match && i < parts.length; i++) {
				if (parts[i].equals("*")) caps.add(segs[i]);
				else match = parts[i].equals("-") || parts[i].equals(segs[i]);
			}
			known |= match;
			if (!match || !rt.method.equals(r.method)) continue;
			r.p = caps;
			// Every matched request, token check included, runs under one lock on the store, so
			// requests are served one at a time, unlike a real OpenStack controller, which handles
			// them concurrently.
			synchronized (store) {
				if (rt.token) keystone.check(r);
				return rt.handler.handle(r);
			}
		}
		throw r.err(known ? 405 : 404, known ? "MethodNotAllowed" : "NotFound", (known ? "Method not allowed: " : "Resource not found: ") + r.method + " " + r.path);
	}

	public static void main(String[] args) throws InterruptedException {
		StandInController c = new StandInController(args.length > 0 ? Integer.parseInt(args[0]) : 8774, args.length > 1 ? args[1] : "secret").start();
		System.out.println(c.getAuthUrl());
		Thread.currentThread().join();
	}
}
