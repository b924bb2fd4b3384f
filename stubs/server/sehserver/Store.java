// Stands in for the app's backend (the real backend can't be had here): seed data loaded from
// stubs/server/seed/ at start, and all server state kept in memory.
package sehserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Store {

	public static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static class Subject { public int id; public String name, examDates, qqcrowd, qqcrowdkey; }
	public static class Chapter { public int subject, id; public String name; }
	public static class Paper { public int id, subject, topicType, attribute, takenCount; public boolean vip; public String name; public final List<Topic> topics = new ArrayList<>(); }
	public static class Topic { public int id, chapter; public Paper paper; public String questionXml, text; public final List<Opt> opts = new ArrayList<>(); }
	public static class Opt { public int id, type, index, eversion = 1, aversion; public String result, itemsXml, explainXml; public Topic topic; }
	public static class Answer {
		public final String userAnswer, time; public final int result;
		public Answer(String userAnswer, int result, String time) { this.userAnswer = userAnswer; this.result = result; this.time = time; }
	}
	/** Practice progress of one (model, subject, topic type, chapter); progress = 1-based page. */
	public static class Practice { public int version = 1, progress; public final Map<Integer, Answer> answers = new LinkedHashMap<>(); public List<Integer> order; }
	/** Exam record (paperId > 0) or daily practice record (date != null, topicIds = the day's topics). */
	public static class Record { public int id, paperId, model, mark, usedTime; public String examTime, date; public List<Integer> topicIds; public final Map<Integer, Answer> answers = new LinkedHashMap<>(); }
	public static class Analysis { public int id, parentId, optId, userId, version = 1; public String content, nicknameReply = ""; public final Set<Integer> lauds = new HashSet<>(); public final List<Analysis> replies = new ArrayList<>(); }
	public static class Price { public String code, comment; public int months, price; }
	public static class Order { public String id, code, payType, invitationCode; public int userId, points, months, status; public double amount; } // status 0 unpaid, 1 paid, 2 cancelled
	public static class Withdrawal { public int id, userId, money, status; public String account, name, contact, applyTime, virementTime = ""; }
	public static class Catalog { public int id; public String name, file, md5, unpw; public byte[] zip; }
	public static class Book { public int id, subject; public boolean vip; public String name; public final List<Catalog> catalogs = new ArrayList<>(); }

	public static class User {
		public int id, subject, vipTerm, points, inviteCount;
		public String phone, pwMd5, nickname = "", portrait = "", platform = "", openId = "", inviteCode = "";
		public LocalDate vipApply, vipUntil, registered;
		public double cashable, freeze, cumulate;
		public boolean disabled;
		public int recoverProgress = -1;	// 0-99 while the user's data is being recovered, else -1
		public final Set<Integer> favourites = new HashSet<>();		// topic ids
		public final Set<Integer> wrong = new HashSet<>();			// opt ids
		public final Map<Integer, Answer> answered = new HashMap<>();	// opt id -> last answer anywhere
		public final Map<String, Practice> practices = new HashMap<>();
		public final List<Record> records = new ArrayList<>();		// exam records
		public final Map<String, Record> daily = new TreeMap<>();	// date -> daily practice record
		public final List<Withdrawal> withdrawals = new ArrayList<>();
		public final Set<String> signins = new HashSet<>();			// dates
		public final Map<String, Integer> sharePoints = new HashMap<>();	// date -> points got by sharing

		public boolean isVip() { return vipUntil != null && !vipUntil.isBefore(LocalDate.now()); }
		public String userName() { return phone != null ? phone : platform + "_" + openId; }
		public String shownName() { return nickname.isEmpty() ? userName() : nickname; }
		public Practice practice(int model, int topicType, int chapter) {
			return practices.computeIfAbsent(model + "/" + subject + "/" + topicType + "/" + chapter, k -> new Practice());
		}
		public Record record(int id) {
			for (Record r : records) if (r.id == id) return r;
			for (Record r : daily.values()) if (r.id == id) return r;
			return null;
		}
	}

	public final Map<String, String> config = new LinkedHashMap<>();
	public final Map<Integer, String> typeNames = new TreeMap<>();
	public final Map<Integer, Subject> subjects = new LinkedHashMap<>();
	public final List<Chapter> chapters = new ArrayList<>();
	public final Map<Integer, Paper> papers = new LinkedHashMap<>();
	public final Map<Integer, Topic> topics = new LinkedHashMap<>();
	public final Map<Integer, Opt> opts = new HashMap<>();
	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Analysis> analyses = new LinkedHashMap<>();
	public final List<Price> prices = new ArrayList<>();
	public final Map<String, Order> orders = new LinkedHashMap<>();
	public final Map<Integer, Book> books = new LinkedHashMap<>();
	public final List<String> feedbacks = new ArrayList<>();
	public final Map<String, Set<String>> deviceSignins = new HashMap<>();	// date -> device ids
	/** Files for request 9 (flat names). */
	public final Map<String, byte[]> images = new HashMap<>();
	/** Files served over HTTP (flat names). */
	public final Map<String, byte[]> httpFiles = new HashMap<>();
	public final int httpPort;
	int nextUserId, nextRecordId = 1, nextAnalysisId, nextWithdrawalId = 1, nextOrderId = 1;

	public Store(Path seed, int httpPort) throws Exception {
		this.httpPort = httpPort;
		for (String line : Files.readAllLines(seed.resolve("config.txt"), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (!line.startsWith("#") && eq > 0) config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replace("\\n", "\n"));
		}
		for (String kv : cfg("type_names").split(",")) typeNames.put(Integer.parseInt(kv.split(":")[0]), kv.split(":")[1]);
		for (String[] f : rows(seed, "subjects.txt")) {
			Subject s = new Subject();
			s.id = i(f[0]); s.name = f[1]; s.examDates = f[2]; s.qqcrowd = f[3]; s.qqcrowdkey = f[4];
			subjects.put(s.id, s);
		}
		for (String[] f : rows(seed, "chapters.txt")) {
			Chapter c = new Chapter();
			c.subject = i(f[0]); c.id = i(f[1]); c.name = f[2];
			chapters.add(c);
		}
		for (String[] f : rows(seed, "users.txt")) {
			User u = new User();
			u.id = i(f[0]); u.phone = f[1]; u.pwMd5 = f[2].toLowerCase(); u.nickname = f[3]; u.subject = i(f[4]);
			u.vipApply = date(f[5]); u.vipUntil = date(f[6]); u.vipTerm = i(f[7]); u.points = i(f[8]);
			u.inviteCode = f[9].equals("-") ? "" : f[9];
			u.cashable = Double.parseDouble(f[10]); u.freeze = Double.parseDouble(f[11]); u.cumulate = Double.parseDouble(f[12]);
			u.inviteCount = i(f[13]); u.disabled = f[14].equals("1"); u.registered = date(f[15]);
			users.put(u.id, u);
			nextUserId = Math.max(nextUserId, u.id + 1);
		}
		for (String[] f : rows(seed, "papers.txt")) {
			Paper p = new Paper();
			p.id = i(f[0]); p.subject = i(f[1]); p.topicType = i(f[2]); p.vip = f[3].equals("1"); p.attribute = i(f[4]); p.name = f[5];
			papers.put(p.id, p);
		}
		for (Element te : Xml.children(Xml.parseFile(seed.resolve("topics.xml")), "topic")) {
			Topic t = new Topic();
			t.id = Xml.ai(te, "id", 0); t.chapter = Xml.ai(te, "chapter", 0); t.paper = papers.get(Xml.ai(te, "paper", 0));
			StringBuilder text = new StringBuilder();
			Element q = Xml.children(te, "question").get(0);
			t.questionXml = Xml.inner(q);
			collectText(q, text);
			for (Element oe : Xml.children(te, "opt")) {
				Opt o = new Opt();
				o.id = Xml.ai(oe, "id", 0); o.type = Xml.ai(oe, "type", 1); o.result = oe.getAttribute("result");
				o.topic = t; o.index = t.opts.size() + 1;
				StringBuilder items = new StringBuilder();
				for (Element ie : Xml.children(oe, "item")) items.append(Xml.toXml(ie));
				o.itemsXml = items.toString();
				List<Element> ex = Xml.children(oe, "explain");
				o.explainXml = ex.isEmpty() ? null : Xml.inner(ex.get(0));
				collectText(oe, text);
				t.opts.add(o);
				opts.put(o.id, o);
			}
			t.text = text.toString();
			t.paper.topics.add(t);
			topics.put(t.id, t);
		}
		for (String[] f : rows(seed, "analyses.txt")) {
			Analysis a = new Analysis();
			a.id = i(f[0]); a.parentId = i(f[1]); a.optId = i(f[2]); a.userId = i(f[3]); a.content = f[4]; a.nicknameReply = f.length > 5 ? f[5] : "";
			analyses.put(a.id, a);
			if (a.parentId > 0) { analyses.get(a.parentId).replies.add(a); analyses.get(a.parentId).version++; }
			opts.get(a.optId).aversion++;
			nextAnalysisId = Math.max(nextAnalysisId, a.id + 1);
		}
		for (String[] f : rows(seed, "prices.txt")) {
			Price p = new Price();
			p.code = f[0]; p.months = i(f[1]); p.price = i(f[2]); p.comment = f[3];
			prices.add(p);
		}
		for (Element be : Xml.children(Xml.parseFile(seed.resolve("books.xml")), "book")) {
			Book b = new Book();
			b.id = Xml.ai(be, "id", 0); b.subject = Xml.ai(be, "subject", 0); b.vip = be.getAttribute("vip").equals("1"); b.name = be.getAttribute("name");
			for (Element ce : Xml.children(be, "catalog")) {
				Catalog c = new Catalog();
				c.id = Xml.ai(ce, "id", 0); c.name = ce.getAttribute("name"); c.unpw = ce.getAttribute("unpw"); c.file = "bookcatalog_" + c.id + ".zip";
				c.zip = bookZip(c, ce.getTextContent().trim());
				c.md5 = md5Hex(c.zip);
				httpFiles.put(c.file, c.zip);
				b.catalogs.add(c);
			}
			books.put(b.id, b);
		}
		// Pictures named by the topics are drawn once: one solid shape each, own colour, a readable label.
		int n = 0;
		for (Topic t : topics.values()) {
			List<String> names = new ArrayList<>();
			imageNames(t.questionXml, names);
			for (Opt o : t.opts) { imageNames(o.itemsXml, names); imageNames(o.explainXml, names); if (o.result.matches(".*\\.(png|jpg)")) names.add(o.result); }
			for (String name : names) if (!images.containsKey(name)) images.put(name, picture(name, n++));
		}
		httpFiles.put(cfg("appurl_path"), apk());
		httpFiles.put(cfg("tieba_path"), ("<html><head><meta charset=\"utf-8\"><title>交流</title></head><body><h3>软考交流区</h3>"
				+ "<p>交流区为本地替身页面。</p></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- queries

	public String cfg(String key) { return config.getOrDefault(key, ""); }
	public int cfgInt(String key) { return Integer.parseInt(cfg(key)); }
	public String url(String file) { return "http://127.0.0.1:" + httpPort + "/" + file; }
	public String typeName(int type) { return typeNames.getOrDefault(type, "题型" + type); }

	public User userByPhone(String phone) {
		for (User u : users.values()) if (phone.equals(u.phone)) return u;
		return null;
	}

	public User userByInvite(String code) {
		for (User u : users.values()) if (!u.inviteCode.isEmpty() && u.inviteCode.equalsIgnoreCase(code)) return u;
		return null;
	}

	public User thirdPartyUser(String platform, String openId) {
		for (User u : users.values()) if (u.phone == null && u.platform.equals(platform) && u.openId.equals(openId)) return u;
		return null;
	}

	public User newUser(int subject) {
		User u = new User();
		u.id = nextUserId++;
		u.subject = subjects.containsKey(subject) ? subject : subjects.keySet().iterator().next();
		u.registered = LocalDate.now();
		users.put(u.id, u);
		return u;
	}

	public boolean locked(User u, Topic t) { return t.paper.vip && !u.isVip(); }

	/** Topic types that have papers in the subject, ascending. */
	public List<Integer> typesOf(int subject) {
		List<Integer> list = new ArrayList<>();
		for (Paper p : papers.values()) if (p.subject == subject && !list.contains(p.topicType)) list.add(p.topicType);
		Collections.sort(list);
		return list;
	}

	/** Topics of a subject in seed order; type / chapter 0 = any. */
	public List<Topic> topicsOf(int subject, int type, int chapter) {
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.values())
			if (t.paper.subject == subject && (type <= 0 || t.paper.topicType == type) && (chapter <= 0 || t.chapter == chapter)) list.add(t);
		return list;
	}

	/** One slot per opt. */
	public static List<Opt> slots(List<Topic> list) {
		List<Opt> out = new ArrayList<>();
		for (Topic t : list) out.addAll(t.opts);
		return out;
	}

	/** The topics of a day's practice: up to daily_count choice topics of the free papers, drawn by the date. */
	public List<Topic> dailyTopics(int subject, String date) {
		List<Topic> pool = new ArrayList<>();
		for (Topic t : topicsOf(subject, 0, 0))
			if (!t.paper.vip && t.opts.stream().allMatch(o -> o.type != 2)) pool.add(t);
		Collections.shuffle(pool, new Random(date.hashCode() * 31L + subject));
		return new ArrayList<>(pool.subList(0, Math.min(cfgInt("daily_count"), pool.size())));
	}

	/** The next exam day of the subject as yyyy年MM月dd日. */
	public String examinationTime(int subject) {
		Subject s = subjects.get(subject);
		LocalDate today = LocalDate.now(), best = null;
		for (String md : s.examDates.split(",")) {
			LocalDate d = LocalDate.parse(today.getYear() + "-" + md.trim());
			if (d.isBefore(today)) d = d.plusYears(1);
			if (best == null || d.isBefore(best)) best = d;
		}
		return best.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
	}

	public Price price(String code) {
		for (Price p : prices) if (p.code.equals(code)) return p;
		return null;
	}

	public void grantVip(User u, int months) {
		LocalDate today = LocalDate.now();
		LocalDate base = u.isVip() ? u.vipUntil : today;
		u.vipUntil = base.plusMonths(months);
		u.vipApply = today;
		u.vipTerm = months;
	}

	public Order newOrder(User u, Price p, int points, String payType, String invitationCode) {
		Order o = new Order();
		o.id = String.format("SEH%08d", nextOrderId++);
		o.userId = u.id; o.code = p.code; o.months = p.months; o.points = points; o.payType = payType; o.invitationCode = invitationCode;
		o.amount = p.price - points / 100.0;
		orders.put(o.id, o);
		return o;
	}

	/** Payment arrived for an unpaid order: points used are taken, VIP granted, the inviter rewarded. */
	public boolean markOrderPaid(String orderId) {
		Order o = orders.get(orderId);
		if (o == null || o.status != 0) return false;
		o.status = 1;
		User u = users.get(o.userId);
		u.points = Math.max(0, u.points - o.points);
		grantVip(u, o.months);
		User inviter = o.invitationCode.isEmpty() ? null : userByInvite(o.invitationCode);
		if (inviter != null && inviter != u) {
			double reward = Math.round(o.amount * cfgInt("invite_reward_percent")) / 100.0;
			inviter.cashable += reward;
			inviter.cumulate += reward;
			inviter.inviteCount++;
		}
		return true;
	}

	public int newRecordId() { return nextRecordId++; }
	public int newAnalysisId() { return nextAnalysisId++; }
	public int newWithdrawalId() { return nextWithdrawalId++; }

	public static String now() { return LocalDateTime.now().format(TIME); }
	public static String today() { return LocalDate.now().format(DAY); }

	// ---------------------------------------------------------------- seed helpers

	private static List<String[]> rows(Path seed, String file) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(seed.resolve(file), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\t", -1));
		return out;
	}

	private static int i(String s) { return Integer.parseInt(s.trim()); }

	private static LocalDate date(String s) { return s.equals("-") ? null : LocalDate.parse(s); }

	private static void collectText(Element e, StringBuilder sb) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element c = (Element) n;
			for (String a : new String[] {"text", "A", "B", "C", "D"}) if (c.hasAttribute(a)) sb.append(c.getAttribute(a)).append('\n');
			collectText(c, sb);
		}
	}

	private static void imageNames(String xml, List<String> out) {
		if (xml == null) return;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:image|A|B|C|D)=\"([^\"]+\\.(?:png|jpg))\"").matcher(xml);
		while (m.find()) out.add(m.group(1));
	}

	private static final Color[] PALETTE = {new Color(0x2E7D32), new Color(0x1565C0), new Color(0xC62828), new Color(0xEF6C00),
			new Color(0x6A1B9A), new Color(0x00838F), new Color(0x9E9D24), new Color(0x4E342E)};

	/** A placeholder picture: one solid shape in its own colour and the file name as label. */
	static byte[] picture(String name, int n) throws IOException {
		BufferedImage im = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 120);
		g.setColor(PALETTE[n % PALETTE.length]);
		switch (n % 3) {
			case 0: g.fillOval(20, 20, 80, 80); break;
			case 1: g.fillRect(20, 20, 80, 80); break;
			default: g.fillPolygon(new int[] {60, 20, 100}, new int[] {20, 100, 100}, 3); break;
		}
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(2));
		g.drawRect(1, 1, 237, 117);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		g.drawString(name.replaceAll("\\.(png|jpg)$", ""), 110, 66);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, name.endsWith(".jpg") ? "jpg" : "png", out);
		return out.toByteArray();
	}

	/**
	 * ZIP with index.html and fig.png, encrypted (zip4j, standard zip encryption) with the password the client
	 * derives from the catalog's unpw: MD5HEX(unpw). The encryption headers are random, so the MD5 differs per start.
	 */
	private static byte[] bookZip(Catalog c, String text) throws IOException {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + Xml.esc(c.name) + "</title></head><body>"
				+ "<h2>" + Xml.esc(c.name) + "</h2><p>" + Xml.esc(text) + "</p><p><img src=\"fig.png\"/></p></body></html>";
		String password = md5Hex(c.unpw.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		net.lingala.zip4j.io.ZipOutputStream zip = new net.lingala.zip4j.io.ZipOutputStream(out);
		try {
			putEncrypted(zip, "index.html", html.getBytes(StandardCharsets.UTF_8), password);
			putEncrypted(zip, "fig.png", picture("book_" + c.id + ".png", c.id), password);
			zip.finish();
		} catch (ZipException e) {
			throw new IOException(e);
		}
		zip.close();
		return out.toByteArray();
	}

	private static void putEncrypted(net.lingala.zip4j.io.ZipOutputStream zip, String name, byte[] data, String password) throws IOException, ZipException {
		ZipParameters p = new ZipParameters();
		p.setSourceExternalStream(true);
		p.setFileNameInZip(name);
		p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		p.setEncryptFiles(true);
		p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		p.setPassword(password);
		CRC32 crc = new CRC32();	// 标准加密的头里要用 CRC，流式写入时须先给出
		crc.update(data);
		p.setSourceFileCRC((int) crc.getValue());
		zip.putNextEntry(null, p);
		zip.write(data);
		zip.closeEntry();
	}

	private byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			putEntry(zip, "README.txt", ("SEH stand-in package, version " + cfg("version")).getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTime(1546300800000L);
		zip.putNextEntry(e);
		zip.write(data);
		zip.closeEntry();
	}

	public static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
