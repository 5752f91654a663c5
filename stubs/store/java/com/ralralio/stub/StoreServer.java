package com.ralralio.stub;

import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianFactory;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.server.HessianSkeleton;
import com.ralralio.common.store.api.StoreApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN, not part of the app: the Ralralio store server, stat server and account-notification
 * endpoint, for this machine only (loopback). It serves the app's StoreApi over Hessian at /store
 * from the catalogue in stubs/store/data (catalogue.properties, small book files, covers) and keeps
 * accounts, purchases, code use, pending downloads, bundle copies and notes in memory. It also takes
 * the SOAP posts of the stat server (/stat) and account notifications (/account), recording them,
 * the password-reset GET (/resend_password?lang=..&email=..), the web store page listing the
 * catalogue (/home, /webstore) and an about page (/about).
 * <p>
 * Errors are Hessian faults whose code is the error number: 211 unknown login, 212 account exists,
 * 213 login or password missing, 401 not logged in, 403 not bought, 404 no such item.
 * Run: java com.ralralio.stub.StoreServer [port, default 8080] (data folder: system property
 * store.data, default stubs/store/data); tests: new StoreServer(dataDir).start(0), getUrl(), stop().
 */
public final class StoreServer implements StoreApi {

	static final int CHUNK_SIZE = 1024;

	/** An error answered to the client as a fault with this code. */
	static final class StoreFault extends RuntimeException {
		final int code;

		StoreFault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class Account {
		final Map<String, Object> info = new HashMap<String, Object>();
		final Set<String> paidBooks = new TreeSet<String>();
		final List<Map<String, Object>> purchases = new ArrayList<Map<String, Object>>();
		final Map<String, String> owned = new HashMap<String, String>(); // bundle id -> purchase id
		final Set<String> pending = new LinkedHashSet<String>();
		final Map<String, Notes> notesByBundle = new HashMap<String, Notes>();
		final Map<String, Notes> copies = new HashMap<String, Notes>(); // bundle copy id -> notes
	}

	/** One account's notes on one book, shared by all of its bundle copies. */
	static final class Notes {
		final String id = UUID.randomUUID().toString();
		String lastPage;
		Date lastPageModif = new Date(0);
		Date modified = new Date(0);
		final Map<String, Map<String, Object>> pages = new LinkedHashMap<String, Map<String, Object>>();
		final Map<String, Map<String, Object>> bookmarks = new LinkedHashMap<String, Map<String, Object>>();
		final Map<String, Map<String, Object>> highlights = new LinkedHashMap<String, Map<String, Object>>();
		final Map<String, Map<String, Object>> annots = new LinkedHashMap<String, Map<String, Object>>();
	}

	static final class Download {
		String login, bundleId, token;
		byte[] data;
		boolean completed, removed;
	}

	static final ThreadLocal<String[]> caller = new ThreadLocal<String[]>();

	final File dataDir;
	final Properties data = new Properties();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Download> downloads = new HashMap<String, Download>();
	final Set<String> usedCodes = new TreeSet<String>();
	/** The SOAP posts received: endpoint, message and the message's fields. */
	public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The number of stat sessions given out; each new one takes the next number as its id. */
	int sessions;
	/** The logins or emails whose password reset was asked. */
	public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<String>());

	HttpServer http;
	ExecutorService executor;

	public StoreServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		Reader reader = new InputStreamReader(new FileInputStream(new File(dataDir, "catalogue.properties")), StandardCharsets.UTF_8);
		try {
			data.load(reader);
		} finally {
			reader.close();
		}
		for (String login : ids("account.")) {
			Account a = new Account();
			for (String field : new String[] {"password", "email", "title", "first_name", "last_name"})
				a.info.put(field, prop("account." + login + "." + field));
			a.info.put("login", login);
			accounts.put(login, a);
		}
	}

	public static void main(String[] args) throws IOException {
		StoreServer server = new StoreServer(new File(System.getProperty("store.data", "stubs/store/data")));
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Store stand-in serving " + server.getUrl() + "/store");
	}

	/** Starts serving on 127.0.0.1; port 0 takes a free port. */
	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final HessianSkeleton skeleton = new HessianSkeleton(this, StoreApi.class);
		skeleton.setHessianFactory(new HessianFactory() {
			@Override
			public Hessian2Output createHessian2Output(OutputStream os) {
				return new Hessian2Output(os) {
					@Override
					public void writeFault(String code, String message, Object detail) throws IOException {
						super.writeFault(faultCode(code, detail), message, null);
					}
				};
			}

			@Override
			public HessianOutput createHessianOutput(OutputStream os) {
				return new HessianOutput(os) {
					@Override
					public void writeFault(String code, String message, Object detail) throws IOException {
						super.writeFault(faultCode(code, detail), message, null);
					}
				};
			}
		});
		http.createContext("/store", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String[] credentials = null;
			if (auth != null && auth.startsWith("Basic "))
				credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			caller.set(credentials);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				skeleton.invoke(new ByteArrayInputStream(readAll(exchange.getRequestBody())), out);
			} catch (Exception e) {
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				return;
			} finally {
				caller.remove();
			}
			reply(exchange, 200, "x-application/hessian", out.toByteArray());
		});
		http.createContext("/stat", exchange -> soap(exchange, "stat"));
		http.createContext("/account", exchange -> soap(exchange, "account"));
		http.createContext("/resend_password", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw != null ? raw.split("&") : new String[0]) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String email = query.get("email");
			boolean known;
			synchronized (this) {
				known = email != null && findAccount(email) != null;
			}
			if (known)
				passwordResets.add(email);
			reply(exchange, known ? 200 : 404, "text/plain", (known ? "Password sent" : "Unknown email").getBytes(StandardCharsets.UTF_8));
		});
		http.createContext("/files/", exchange -> {
			Download d;
			synchronized (this) {
				d = downloads.get(exchange.getRequestURI().getPath().substring("/files/".length()));
			}
			if (d == null)
				reply(exchange, 404, "text/plain", "No such download".getBytes(StandardCharsets.UTF_8));
			else
				reply(exchange, 200, "application/octet-stream", d.data);
		});
		HttpHandler home = exchange -> {
			StringBuilder sb = new StringBuilder("<html><body><h1>").append(prop("store.name")).append("</h1><ul>");
			for (String bookId : ids("book."))
				sb.append("<li>").append(prop("book." + bookId + ".title")).append("</li>");
			reply(exchange, 200, "text/html; charset=utf-8", sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
		};
		http.createContext("/home", home);
		http.createContext("/webstore", home);
		http.createContext("/about", exchange -> reply(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>" + prop("store.name")
				+ "</h1><p>Books to buy, download and read.</p></body></html>").getBytes(StandardCharsets.UTF_8)));
		http.createContext("/", exchange -> {
			File file = new File(dataDir, exchange.getRequestURI().getPath().substring(1));
			boolean image = file.getName().endsWith(".png") && file.isFile();
			reply(exchange, image ? 200 : 404, image ? "image/png" : "text/plain",
					image ? Files.readAllBytes(file.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8));
		});
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.start();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Lets the account buy a paid book, as a payment would. */
	public synchronized void setPaid(String login, String bookId) {
		accounts.get(login).paidBooks.add(bookId);
	}

	static String faultCode(String code, Object detail) {
		return detail instanceof StoreFault ? String.valueOf(((StoreFault) detail).code) : code;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/**
	 * A SOAP post (SoapEnvelope's format): the first element of the Body names the message, its
	 * children are the fields. createSessionID answers a new session id (a counter).
	 */
	void soap(HttpExchange exchange, String endpoint) throws IOException {
		Map<String, String> event = new LinkedHashMap<String, String>();
		event.put("endpoint", endpoint);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS("*", "Body").item(0);
			Element message = firstElement(body.getFirstChild());
			event.put("message", message.getLocalName());
			for (Element e = firstElement(message.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
				event.put(e.getLocalName(), e.getTextContent());
		} catch (Exception e) {
			reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		events.add(event);
		String answer = "";
		if ("createSessionID".equals(event.get("message")))
			synchronized (this) {
				answer = "<sessionid>" + ++sessions + "</sessionid>";
			}
		reply(exchange, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><"
				+ event.get("message") + "Response>" + answer + "</" + event.get("message")
				+ "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}

	/* Catalogue */

	String prop(String key) {
		return data.getProperty(key);
	}

	/** The ids of the entries "prefix.ID.field", sorted. */
	List<String> ids(String prefix) {
		Set<String> ids = new TreeSet<String>();
		for (String key : data.stringPropertyNames())
			if (key.startsWith(prefix))
				ids.add(key.substring(prefix.length(), key.lastIndexOf('.')));
		return new ArrayList<String>(ids);
	}

	static Date parseDate(String s) {
		try {
			return s != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s) : null;
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	String[] bundlesOf(String bookId) {
		return prop("book." + bookId + ".bundles").split(" ");
	}

	String bookOf(String bundleId) {
		for (String bookId : ids("book."))
			if (Arrays.asList(bundlesOf(bookId)).contains(bundleId))
				return bookId;
		return null;
	}

	String bundleOfResource(String resourceId) {
		for (String bundleId : ids("bundle."))
			if (resourceId.equals(prop("bundle." + bundleId + ".resource")))
				return bundleId;
		throw new StoreFault(404, "No such resource: " + resourceId);
	}

	File fileOf(String bundleId) {
		return new File(dataDir, prop("bundle." + bundleId + ".file"));
	}

	static String extension(File file) {
		return file.getName().substring(file.getName().lastIndexOf('.') + 1);
	}

	Map<String, Object> bookMap(String bookId) {
		String p = "book." + bookId + ".";
		if (prop(p + "title") == null)
			throw new StoreFault(404, "No such book: " + bookId);
		Map<String, Object> m = new HashMap<String, Object>();
		for (String field : new String[] {"title", "subtitle", "author", "edition", "pubtype", "description", "extrainfo"})
			if (prop(p + field) != null)
				m.put(field, prop(p + field));
		m.put("bookid", bookId);
		m.put("publishedDate", parseDate(prop(p + "published")));
		m.put("coverurl", getUrl() + "/" + prop(p + "cover"));
		String[] bundles = bundlesOf(bookId);
		m.put("bundles", bundles);
		File file = fileOf(bundles[0]);
		m.put("format", extension(file));
		m.put("size", (file.length() + 1023) / 1024 + " KB");
		String price = prop(p + "price");
		ArrayList<String[]> prices = new ArrayList<String[]>();
		prices.add(new String[] {"001", price, "USD", "", ""});
		m.put(price.equals("0") ? "priceZero" : "prices", prices);
		Account a = account();
		if ("Book".equals(m.get("pubtype")))
			m.put("bundleid", bundles[0]);
		else if (a != null && a.owned.containsKey(bundles[0]))
			m.put("periodicSubscribed", "yes");
		if (bundles.length == 1 && a != null && a.owned.containsKey(bundles[0])) {
			m.put("resourceid", prop("bundle." + bundles[0] + ".resource"));
			m.put("puuid", a.owned.get(bundles[0]));
		}
		return m;
	}

	Map<String, Object> bundleMap(String bundleId) {
		String bookId = bookOf(bundleId);
		if (bookId == null)
			throw new StoreFault(404, "No such bundle: " + bundleId);
		Map<String, Object> m = bookMap(bookId);
		String p = "bundle." + bundleId + ".";
		if (prop(p + "title") != null)
			m.put("title", prop(p + "title"));
		m.put("bundleid", bundleId);
		m.put("bundles", new String[] {bundleId});
		m.put("resourceid", prop(p + "resource"));
		m.put("publishedDate", parseDate(prop(p + "date")));
		File file = fileOf(bundleId);
		m.put("format", extension(file));
		m.put("size", (file.length() + 1023) / 1024 + " KB");
		Account a = account();
		if (a != null && a.owned.containsKey(bundleId))
			m.put("puuid", a.owned.get(bundleId));
		else
			m.remove("puuid");
		return m;
	}

	List<Map<String, Object>> categories(String parent) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<String> ids = ids("category.");
		Collections.sort(ids, (x, y) -> Integer.parseInt(x) - Integer.parseInt(y));
		for (String id : ids)
			if (parent == null ? prop("category." + id + ".parent") == null : parent.equals(prop("category." + id + ".parent"))) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("id", Integer.valueOf(id));
				m.put("name", prop("category." + id + ".name"));
				m.put("subcat", categories(id));
				list.add(m);
			}
		return list;
	}

	/* Accounts */

	/** The calling session's account, or null. */
	Account account() {
		String[] credentials = caller.get();
		Account a = credentials != null && credentials.length == 2 ? accounts.get(credentials[0]) : null;
		return a != null && a.info.get("password").equals(credentials[1]) ? a : null;
	}

	Account user() {
		Account a = account();
		if (a == null)
			throw new StoreFault(401, "Not logged in");
		return a;
	}

	Account findAccount(String loginOrEmail) {
		for (Account a : accounts.values())
			if (loginOrEmail.equals(a.info.get("login")) || loginOrEmail.equals(a.info.get("email")))
				return a;
		return null;
	}

	Account existing(String login) {
		Account a = login != null ? accounts.get(login) : null;
		if (a == null)
			throw new StoreFault(211, "Unknown login: " + login);
		return a;
	}

	@Override
	public synchronized String accountExists(String login, String password) {
		return existing(login).info.get("password").equals(password) ? "yes" : "no";
	}

	@Override
	public synchronized Map getAccountParticularInfo(String login, String password, String[] keys) {
		Map<String, Object> m = new HashMap<String, Object>();
		boolean valid = existing(login).info.get("password").equals(password);
		m.put("isValidLogin", valid ? "yes" : "no");
		if (valid && Arrays.asList(keys).contains("StoreID"))
			m.put("StoreID", prop("store.id"));
		return m;
	}

	@Override
	public synchronized void registerUser(Map userInfo) {
		String login = (String) userInfo.get("login");
		if (login == null || login.isEmpty())
			login = (String) userInfo.get("email");
		if (login == null || login.isEmpty() || userInfo.get("password") == null)
			throw new StoreFault(213, "A login and a password are required");
		if (accounts.containsKey(login))
			throw new StoreFault(212, "This account already exists");
		Account a = new Account();
		a.info.putAll(userInfo);
		a.info.put("login", login);
		accounts.put(login, a);
	}

	@Override
	public synchronized void resetPassword(String login, String email) {
		String name = login != null && !login.isEmpty() ? login : email;
		if (name == null || findAccount(name) == null)
			throw new StoreFault(211, "Unknown login: " + name);
		passwordResets.add(name);
	}

	@Override
	public synchronized void setUserInfo(Map userInfo) {
		Account a = user();
		for (String field : new String[] {"password", "email", "title", "first_name", "last_name"})
			if (userInfo.get(field) != null)
				a.info.put(field, userInfo.get(field));
	}

	@Override
	public synchronized Map getUserInfo() {
		Map<String, Object> m = new HashMap<String, Object>();
		for (String field : new String[] {"login", "email", "title", "first_name", "last_name"})
			m.put(field, user().info.get(field));
		return m;
	}

	/* Store and catalogue */

	@Override
	public String getServerIdentity() {
		return prop("store.name");
	}

	String checkStore(String storeId) {
		if (!prop("store.id").equals(storeId))
			throw new StoreFault(404, "No such store: " + storeId);
		return storeId;
	}

	@Override
	public Map getHomePage(String storeId) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("url", getUrl() + "/home?store=" + checkStore(storeId));
		return m;
	}

	@Override
	public Map getStoreDetailedInfo(String storeId) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("name", prop("store.name"));
		m.put("bannerurl", getUrl() + "/banner.png?store=" + checkStore(storeId));
		return m;
	}

	@Override
	public Map[] getEnhancedCategories(String categoryId) {
		return categories(categoryId).toArray(new Map[0]);
	}

	/** Criteria: "text" (in title, subtitle, author or description) or "catId" (or a parent of it). */
	@Override
	public synchronized Map[] getBooksWithCriteria(Map criteria, String sortBy) {
		List<Map> items = new ArrayList<Map>();
		String text = (String) criteria.get("text");
		Object catId = criteria.get("catId");
		for (String bookId : ids("book.")) {
			Map<String, Object> m = bookMap(bookId);
			boolean match = true;
			if (text != null) {
				StringBuilder sb = new StringBuilder();
				for (String field : new String[] {"title", "subtitle", "author", "description"})
					sb.append(m.get(field)).append(' ');
				match = sb.toString().toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US));
			}
			if (catId != null) {
				match = false;
				for (String c : prop("book." + bookId + ".categories").split(" "))
					match |= c.equals(catId.toString()) || catId.toString().equals(prop("category." + c + ".parent"));
			}
			if (match)
				items.add(m);
		}
		if ("title".equals(sortBy))
			Collections.sort(items, (x, y) -> ((String) x.get("title")).compareTo((String) y.get("title")));
		return items.toArray(new Map[0]);
	}

	@Override
	public synchronized Map[] getBundlesInfo(String bookId, Map bundles) {
		bookMap(bookId);
		List<Map> list = new ArrayList<Map>();
		for (String bundleId : bundlesOf(bookId)) {
			Map<String, Object> m = bundleMap(bundleId);
			m.put("pubtype", "Book"); // in the issue list, one issue of a periodical is a single book
			list.add(m);
		}
		return list.toArray(new Map[0]);
	}

	@Override
	public synchronized Map getInfoFromId(Map info) {
		return "bundleid".equals(info.get("type")) ? bundleMap((String) info.get("id")) : bookMap((String) info.get("id"));
	}

	@Override
	public synchronized Map getBundleInfo(String bundleId) {
		return bundleMap(bundleId);
	}

	@Override
	public synchronized Map getBookDetailedInfo(String bookId) {
		return bookMap(bookId);
	}

	/* Purchases, codes and downloads */

	/**
	 * Records the purchase of all the book's bundles, which become pending downloads; a periodical's
	 * (Periodic or Series) is a subscription.
	 */
	Map<String, Object> recordPurchase(Account a, String bookId, String ptype) {
		String[] bundles = bundlesOf(bookId);
		String purchaseId = UUID.randomUUID().toString();
		Map<String, Object> purchase = new HashMap<String, Object>();
		purchase.put("purchaseid", purchaseId);
		purchase.put("ptype", "Book".equals(prop("book." + bookId + ".pubtype")) ? ptype : "subscription");
		purchase.put("bookid", bookId);
		purchase.put("bundles", bundles);
		purchase.put("date", new Date());
		a.purchases.add(0, purchase);
		String[] resids = new String[bundles.length];
		for (int i = 0; i < bundles.length; i++) {
			a.owned.put(bundles[i], purchaseId);
			a.pending.add(bundles[i]);
			resids[i] = prop("bundle." + bundles[i] + ".resource");
		}
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("status", "success");
		m.put("bundles", bundles);
		m.put("resids", resids);
		m.put("puuid", purchaseId);
		return m;
	}

	/** A free price, or a paid one that setPaid allowed, is recorded; otherwise "unpaid". */
	@Override
	public synchronized Map recordFreePurchase(Map purchaseInfo) {
		Account a = user();
		String bookId = (String) purchaseInfo.get("bookid");
		bookMap(bookId);
		if (!"001".equals(purchaseInfo.get("priceType")))
			throw new StoreFault(404, "No such price: " + purchaseInfo.get("priceType"));
		if (prop("book." + bookId + ".price").equals("0") || a.paidBooks.contains(bookId))
			return recordPurchase(a, bookId, (String) purchaseInfo.get("priceType"));
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("status", "unpaid");
		return m;
	}

	/** Null when the code can be used, else the answer that refuses it. */
	Map<String, Object> checkCode(String tokenCode) {
		Map<String, Object> m = new HashMap<String, Object>();
		String bookId = prop("token." + tokenCode + ".book");
		Date expires = parseDate(prop("token." + tokenCode + ".expires"));
		if (bookId == null)
			m.put("tokenInvalid", "yes");
		else if (expires.before(new Date()))
			m.put("tokenExpired", expires);
		else if (usedCodes.contains(tokenCode))
			m.put("tokenNotAvailable", "yes");
		else
			return null;
		return m;
	}

	@Override
	public synchronized Map getBookDetailedInfoFromTokenCode(String tokenCode) {
		Map<String, Object> refused = checkCode(tokenCode);
		return refused != null ? refused : bookMap(prop("token." + tokenCode + ".book"));
	}

	@Override
	public synchronized Map recordDownloadFromTokenCode(String tokenCode, String format) {
		Account a = user();
		Map<String, Object> m = checkCode(tokenCode);
		if (m == null) {
			usedCodes.add(tokenCode);
			m = recordPurchase(a, prop("token." + tokenCode + ".book"), "token");
			m.put("resourceid", ((String[]) m.get("resids"))[0]);
			m.put("bundleid", ((String[]) m.get("bundles"))[0]);
		} else if (m.containsKey("tokenInvalid")) {
			m.put("status", "Invalid code");
		} else if (m.containsKey("tokenNotAvailable")) {
			m.put("status", "success");
		}
		return m;
	}

	@Override
	public synchronized String[] getPendingDownloads(String authenticationToken) {
		return user().pending.toArray(new String[0]);
	}

	@Override
	public synchronized Map[] getPurchaseHistory(String authenticationToken) {
		List<Map> list = new ArrayList<Map>();
		for (Map<String, Object> purchase : user().purchases)
			list.add(new HashMap<String, Object>(purchase));
		return list.toArray(new Map[0]);
	}

	Download download(Map params) {
		Download d = downloads.get(params.get("token"));
		if (d == null || !d.login.equals(user().info.get("login")))
			throw new StoreFault(404, "No such download: " + params.get("token"));
		return d;
	}

	void complete(Download d) {
		d.completed = true;
		accounts.get(d.login).pending.remove(d.bundleId);
	}

	/**
	 * A bought or free resource, as a URL to fetch (delivery "url") or in chunks of data: "chunkNo" of
	 * "chunkCount", the next ones by downloadNextChunk.
	 */
	@Override
	public synchronized Map downloadResource(String resourceId, String puuid) {
		Account a = user();
		String bundleId = bundleOfResource(resourceId);
		if (!a.owned.containsKey(bundleId) && !prop("book." + bookOf(bundleId) + ".price").equals("0"))
			throw new StoreFault(403, "Not bought: " + bundleId);
		Download d = new Download();
		d.login = (String) a.info.get("login");
		d.bundleId = bundleId;
		d.token = UUID.randomUUID().toString();
		try {
			d.data = Files.readAllBytes(fileOf(bundleId).toPath());
		} catch (IOException e) {
			throw new StoreFault(404, "No file for " + bundleId);
		}
		downloads.put(d.token, d);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("format", extension(fileOf(bundleId)));
		m.put("bundleid", bundleId);
		m.put("resourceid", resourceId);
		m.put("puuid", a.owned.get(bundleId));
		m.put("token", d.token);
		if ("url".equals(prop("bundle." + bundleId + ".delivery"))) {
			m.put("url", getUrl() + "/files/" + d.token);
			m.put("length", Long.valueOf(d.data.length));
			return m;
		}
		m.put("chunkCount", Integer.valueOf((d.data.length + CHUNK_SIZE - 1) / CHUNK_SIZE));
		m.put("chunkNo", Integer.valueOf(0));
		return downloadNextChunk(m);
	}

	@Override
	public synchronized Map downloadNextChunk(Map params) {
		Download d = download(params);
		int chunkNo = ((Integer) params.get("chunkNo")).intValue() + 1;
		int chunkCount = ((Integer) params.get("chunkCount")).intValue();
		Map<String, Object> m = new HashMap<String, Object>(params);
		m.put("chunkNo", Integer.valueOf(chunkNo));
		m.put("data", Arrays.copyOfRange(d.data, (chunkNo - 1) * CHUNK_SIZE, Math.min(d.data.length, chunkNo * CHUNK_SIZE)));
		if (chunkNo >= chunkCount)
			complete(d);
		return m;
	}

	@Override
	public synchronized Map completeDownload(Map params) {
		complete(download(params));
		Map<String, Object> m = new HashMap<String, Object>(params);
		m.remove("data");
		return m;
	}

	@Override
	public synchronized void downloadHasBeenRemoved(String downloadToken) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", downloadToken);
		download(params).removed = true;
	}

	@Override
	public synchronized Map[] getBookUpdateInfo(String bundleId) {
		if (bookOf(bundleId) == null)
			throw new StoreFault(404, "No such bundle: " + bundleId);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("version", prop("bundle." + bundleId + ".version"));
		m.put("date", parseDate(prop("bundle." + bundleId + ".date")));
		m.put("resourceid", prop("bundle." + bundleId + ".resource"));
		m.put("description", "First release");
		return new Map[] {m};
	}

	@Override
	public Date tictoc() {
		return new Date();
	}

	/* Cloud sync: the notes of one account on one book are shared by all its bundle copies. */

	Notes notes(String noteColId) {
		for (Notes n : user().notesByBundle.values())
			if (n.id.equals(noteColId))
				return n;
		throw new StoreFault(404, "No such note collection: " + noteColId);
	}

	Notes copy(String bundleCopyId) {
		Notes n = user().copies.get(bundleCopyId);
		if (n == null)
			throw new StoreFault(404, "No such bundle copy: " + bundleCopyId);
		return n;
	}

	static Map<String, Object> found(Map<String, Map<String, Object>> items, Object key) {
		Map<String, Object> m = items.get(key);
		if (m == null)
			throw new StoreFault(404, "No such item: " + key);
		return new HashMap<String, Object>(m);
	}

	/**
	 * The collection's entries, each naming its collection (so details can be asked with it),
	 * without the big values (drawings, bookmarks, highlights).
	 */
	static ArrayList<Map<String, Object>> list(Notes n, Map<String, Map<String, Object>> items, String... without) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : items.values()) {
			Map<String, Object> m = new HashMap<String, Object>(item);
			m.keySet().removeAll(Arrays.asList(without));
			m.put("notecolid", n.id);
			list.add(m);
		}
		return list;
	}

	@Override
	public synchronized Map registerBundleCopy(Map atts) {
		Account a = user();
		String bundleId = (String) atts.get("bundleid");
		Notes n = a.notesByBundle.get(bundleId);
		if (n == null) {
			n = new Notes();
			a.notesByBundle.put(bundleId, n);
		}
		String id = UUID.randomUUID().toString();
		a.copies.put(id, n);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", id);
		m.put("notecolid", n.id);
		return m;
	}

	@Override
	public synchronized Map getBundleCopyDetails(Map atts) {
		Notes n = copy((String) atts.get("id"));
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", atts.get("id"));
		m.put("last_page", n.lastPage);
		m.put("modified", n.lastPageModif);
		return m;
	}

	@Override
	public synchronized void updateBundleCopy(String bundleCopyId, Date modified, Map atts) {
		Notes n = copy(bundleCopyId);
		n.lastPage = (String) atts.get("last_page");
		n.lastPageModif = modified;
	}

	@Override
	public synchronized void unregisterBundleCopy(String bundleCopyId) {
		copy(bundleCopyId);
		user().copies.remove(bundleCopyId);
	}

	@Override
	public synchronized Map getNoteCollectionLastModif(String noteColId) {
		Notes n = notes(noteColId);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("bundle", n.lastPageModif);
		m.put("note", n.modified);
		return m;
	}

	@Override
	public synchronized Map getAnnotations(String noteColId) {
		Notes n = notes(noteColId);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("pages", list(n, n.pages, "overlayVector"));
		m.put("bookmarks", list(n, n.bookmarks, "fragments"));
		m.put("highlights", list(n, n.highlights, "ranges"));
		m.put("annots", list(n, n.annots));
		m.put("dactylos", new ArrayList<Map<String, Object>>());
		m.put("modified", n.modified);
		return m;
	}

	@Override
	public synchronized Map getAnnotationDetails(Map entry) {
		return found(notes((String) entry.get("notecolid")).annots, entry.get("id"));
	}

	@Override
	public synchronized void addAnnotation(String noteColId, Date modified, Map atts) {
		Notes n = notes(noteColId);
		Map<String, Object> m = new HashMap<String, Object>(atts);
		m.put("modified", modified);
		n.annots.put((String) atts.get("id"), m);
		n.modified = new Date();
	}

	@Override
	public synchronized void updateAnnotation(String annotId, String noteColId, Date modified, Map atts) {
		Notes n = notes(noteColId);
		found(n.annots, annotId);
		n.annots.get(annotId).putAll(atts);
		n.annots.get(annotId).put("modified", modified);
		n.modified = new Date();
	}

	@Override
	public synchronized void removeAnnotation(String annotId, String noteColId, Date modified) {
		Notes n = notes(noteColId);
		found(n.annots, annotId);
		n.annots.remove(annotId);
		n.modified = new Date();
	}

	/** "bookmarked" sets the page's bookmark ("modified"), "overlayVector" its drawing ("overlaymodif"). */
	@Override
	public synchronized void updatePageState(String pageId, String noteColId, Date modified, Map atts) {
		Notes n = notes(noteColId);
		Map<String, Object> page = n.pages.get(pageId);
		if (page == null) {
			page = new HashMap<String, Object>();
			page.put("page", pageId);
			page.put("bookmarked", Boolean.FALSE);
			page.put("modified", new Date(0));
			n.pages.put(pageId, page);
		}
		if (atts.containsKey("bookmarked")) {
			page.put("bookmarked", atts.get("bookmarked"));
			page.put("modified", modified);
		}
		if (atts.containsKey("overlayVector")) {
			page.put("overlayVector", atts.get("overlayVector"));
			page.put("overlaymodif", modified);
		}
		n.modified = new Date();
	}

	@Override
	public synchronized Map getPageDetails(Map page) {
		return found(notes((String) page.get("notecolid")).pages, page.get("page"));
	}

	/** Keeps the entry of one EPUB file: its time and its values under the key. */
	static void putPathEntry(Notes n, Map<String, Map<String, Object>> items, String path, String key, String values, Date modified) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("path", path);
		m.put(key, values);
		m.put("modified", modified);
		items.put(path, m);
		n.modified = new Date();
	}

	@Override
	public synchronized Map getEpubBookmarkDetails(Map item) {
		return found(notes((String) item.get("notecolid")).bookmarks, item.get("path"));
	}

	@Override
	public synchronized void updateEpubBookmarksEx(String path, String noteColId, String fragments, Date modified) {
		Notes n = notes(noteColId);
		putPathEntry(n, n.bookmarks, path, "fragments", fragments, modified);
	}

	@Override
	public synchronized Map getEpubHighlightDetails(Map item) {
		return found(notes((String) item.get("notecolid")).highlights, item.get("path"));
	}

	@Override
	public synchronized void updateEpubHighlights(String path, String noteColId, String ranges, Date modified) {
		Notes n = notes(noteColId);
		putPathEntry(n, n.highlights, path, "ranges", ranges, modified);
	}
}
