// Stands in for the app's backend (the real backend can't be had here): one method per request code,
// each building its reply in the shape the client's parser reads.
package sehserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import sehserver.Json.Raw;
import sehserver.SehServer.Conn;
import sehserver.Store.Analysis;
import sehserver.Store.Answer;
import sehserver.Store.Book;
import sehserver.Store.Catalog;
import sehserver.Store.Chapter;
import sehserver.Store.Opt;
import sehserver.Store.Order;
import sehserver.Store.Paper;
import sehserver.Store.Practice;
import sehserver.Store.Price;
import sehserver.Store.Record;
import sehserver.Store.Topic;
import sehserver.Store.User;
import sehserver.Store.Withdrawal;

final class Handlers {

	/** Reply error code and body (XML or JSON text, or null). */
	static final class Reply {
		final int error;
		final String body;

		Reply(int error, String body) {
			this.error = error;
			this.body = body;
		}
	}

	/** Ends a handler with an error reply. */
	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int error;

		Fail(int error) {
			super(null, null, false, false);
			this.error = error;
		}
	}

	/** One request: the connection, its code and body, read lazily as text or XML. */
	static final class Req {
		final Conn c;
		final int code;
		final byte[] body;
		private List<Element> xml;

		Req(Conn c, int code, byte[] body) {
			this.c = c;
			this.code = code;
			this.body = body;
		}

		String text() { return new String(body, StandardCharsets.UTF_8).trim(); }
		boolean empty() { return text().isEmpty(); }

		List<Element> all() throws Fail {
			if (xml == null) {
				try {
					xml = Xml.fragments(text());
				} catch (Exception e) {
					throw new Fail(15);
				}
			}
			return xml;
		}

		Element xml() throws Fail {
			if (all().isEmpty()) throw new Fail(15);
			return xml.get(0);
		}

		int ai(String name, int def) throws Fail { return Xml.ai(xml(), name, def); }
		String a(String name) throws Fail { return xml().getAttribute(name); }

		User user() throws Fail {
			if (c.user == null) throw new Fail(7);
			return c.user;
		}
	}

	private final SehServer server;
	private final Store store;

	Handlers(SehServer server, Store store) {
		this.server = server;
		this.store = store;
	}

	Reply handle(Conn c, int code, byte[] body) {
		Req q = new Req(c, code, body);
		if (c.user != null && c.user.recoverProgress >= 0 && code != 127) return err(34);
		try {
			switch (code) {
				case 7: return paperList(q);
				case 11: return topicList(q);
				case 13: return nextPage(q);
				case 15: return collect(q);
				case 17: return explain(q);
				case 19: return submitMark(q);
				case 21: return examRecords(q);
				case 23: return recordAnswerSheet(q);
				case 25: return chapterList(q);
				case 27: return clearErrorTopic(q);
				case 29: return clearErrorTopicAll(q);
				case 33: return checkUserExist(q);
				case 37: return userInfo(q);
				case 39: return revisePassword(q);
				case 43: return feedback(q);
				case 45: return practiceProgress(q);
				case 47: return practiceAnswer(q);
				case 49: return getPracticeProgress(q);
				case 51: return practiceAnswerSheet(q);
				case 53: return changeSubject(q);
				case 55: return subjectList(q);
				case 57: return vipPrices(q);
				case 59: return createOrder(q);
				case 61: return cancelOrder(q);
				case 63: return queryOrder(q);
				case 65: return clearCollectAll(q);
				case 67: return clearExamRecords(q);
				case 69: return signin(q);
				case 71: return shareApp(q);
				case 73: return bookList(q);
				case 75: return bookLocks(q);
				case 85: return checkVersion(q);
				case 95: return syncPractice(q);
				case 101: return search(q);
				case 103: return analyseList(q);
				case 105: return publishAnalyse(q);
				case 107: return analyseContent(q);
				case 109: return laud(q);
				case 111: return replyList(q);
				case 113: return practiceInfo(q);
				case 117: return login(q);
				case 119: return resetPassword(q);
				case 121: return register(q);
				case 123: return nickname(q);
				case 125: return dayPracticeCalendar(q);
				case 127: return recoverStatus(q);
				case 129: return rewardInfo(q);
				case 131: return withdraw(q);
				case 133: return withdrawRecords(q);
				case 135: return cancelWithdraw(q);
				default: return err(1);
			}
		} catch (Fail f) {
			return err(f.error);
		} catch (Exception e) {
			e.printStackTrace();
			return err(2);
		}
	}

	/** 127 → while the user's data is being recovered error 34 and {"progress"}, each query a step further; then 0. */
	private Reply recoverStatus(Req q) throws Fail {
		User u = q.user();
		if (u.recoverProgress < 0) return ok(null);
		u.recoverProgress += 50;
		if (u.recoverProgress < 100) return new Reply(34, Json.obj("progress", u.recoverProgress).toString());
		u.recoverProgress = -1;
		return ok(null);
	}

	private static Reply ok(Object body) { return new Reply(0, body == null ? null : body.toString()); }
	private static Reply err(int error) { return new Reply(error, null); }
	private static int flag(boolean b) { return b ? 1 : 0; }
	private static boolean isPractice(int model) { return model == 2 || model == 3 || model == 4 || model == 12; }

	// ---------------------------------------------------------------- papers and topic lists

	/** 7 → <examover userrank><item id name lock attribute totalcount usercount topictype/>…</examover> */
	private Reply paperList(Req q) throws Fail {
		User u = q.user();
		StringBuilder sb = new StringBuilder("<examover userrank=\"" + flag(u.isVip()) + "\">");
		int n = 0;
		for (Paper p : store.papers.values()) {
			if (p.subject != u.subject) continue;
			long mine = u.records.stream().filter(r -> r.paperId == p.id).count();
			sb.append(Xml.el("item", "id", p.id, "name", p.name, "lock", flag(p.vip && !u.isVip()), "attribute", p.attribute,
					"totalcount", p.takenCount, "usercount", mine, "topictype", p.topicType));
			n++;
		}
		if (n == 0) throw new Fail(8);
		return ok(sb.append("</examover>"));
	}

	/** 11 → first page of the model's list (TL); practice models without continue start over. */
	private Reply topicList(Req q) throws Fail {
		User u = q.user();
		Element e = q.xml();
		int model = Xml.ai(e, "model", -1);
		if (isPractice(model) && Xml.ai(e, "continue", 0) != 1) {
			Practice p = u.practice(model, Xml.ai(e, "topictype", 0), model == 4 ? Xml.ai(e, "chapter", 0) : 0);
			if (!p.answers.isEmpty() || p.progress > 0) {
				p.answers.clear();
				p.progress = 0;
				p.version++;
			}
			if (model == 3) p.order = null;
		}
		List<Opt> list = buildList(u, model, e);
		if (list.isEmpty()) throw new Fail(model == 7 ? 13 : 12);
		q.c.lists.put(listKey(e), list);
		List<int[]> first = new ArrayList<>();
		first.add(new int[] {0, store.cfgInt("page_slots") - 1});
		return ok(topicXml(u, model, e, list, first));
	}

	/** 13 → the requested slot ranges of the same list (TL). */
	private Reply nextPage(Req q) throws Fail {
		User u = q.user();
		Element e = q.xml();
		int model = Xml.ai(e, "model", -1);
		List<Opt> list = q.c.lists.get(listKey(e));
		if (list == null) list = buildList(u, model, e);
		List<int[]> ranges = new ArrayList<>();
		for (Element it : Xml.children(e, "item")) ranges.add(new int[] {Xml.ai(it, "begin", 0), Xml.ai(it, "end", -1)});
		if (list.isEmpty()) throw new Fail(12);
		return ok(topicXml(u, model, e, list, ranges));
	}

	private static String listKey(Element e) {
		Map<String, String> attrs = new TreeMap<>();
		NamedNodeMap m = e.getAttributes();
		for (int i = 0; i < m.getLength(); i++)
			if (!m.item(i).getNodeName().equals("continue")) attrs.put(m.item(i).getNodeName(), m.item(i).getNodeValue());
		return attrs.toString();
	}

	/** The ordered slots (one per opt) a model shows. */
	private List<Opt> buildList(User u, int model, Element e) throws Fail {
		int type = Xml.ai(e, "topictype", 0), chapter = Xml.ai(e, "chapter", 0);
		List<Topic> ts;
		Predicate<Opt> keep = o -> true;
		switch (model) {
			case 0: {
				Paper p = store.papers.get(Xml.ai(e, "topicid", 0));
				if (p == null) throw new Fail(8);
				ts = p.topics;
				break;
			}
			case 1: {
				Record r = u.record(Xml.ai(e, "examrecordid", 0));
				if (r == null) throw new Fail(13);
				return recordSlots(r);
			}
			case 2: case 4: case 7:
				ts = store.topicsOf(u.subject, type, model == 4 ? chapter : 0);
				if (model == 7) keep = o -> !u.answered.containsKey(o.id);
				break;
			case 12:
				ts = store.topicsOf(u.subject, type, 0);
				Collections.reverse(ts);
				break;
			case 3: {
				Practice p = u.practice(3, type, 0);
				if (p.order == null) {
					p.order = new ArrayList<>();
					for (Topic t : store.topicsOf(u.subject, type, 0)) p.order.add(t.id);
					Collections.shuffle(p.order, new Random());
				}
				ts = new ArrayList<>();
				for (int id : p.order) ts.add(store.topics.get(id));
				break;
			}
			case 5:
				ts = store.topicsOf(u.subject, type, chapter);
				ts.removeIf(t -> !u.favourites.contains(t.id));
				break;
			case 6:
				ts = store.topicsOf(u.subject, type, chapter);
				keep = o -> u.wrong.contains(o.id);
				break;
			case 8: {
				int paper = Xml.ai(e, "examoverid", 0);
				String key = e.getAttribute("topickey").trim().toLowerCase();
				ts = store.topicsOf(u.subject, 0, 0);
				ts.removeIf(t -> (paper > 0 && t.paper.id != paper) || !t.text.toLowerCase().contains(key));
				break;
			}
			case 9: case 10:
				ts = store.topicsOf(u.subject, type, 0);
				keep = o -> store.analyses.values().stream().anyMatch(a -> a.optId == o.id && (model == 10 || a.userId == u.id));
				break;
			case 11: {
				int rid = Xml.ai(e, "examrecordid", 0);
				Record r = rid > 0 ? u.record(rid) : null;
				if (rid > 0 && r == null) throw new Fail(13);
				return r != null ? recordSlots(r) : Store.slots(store.dailyTopics(u.subject, e.getAttribute("date")));
			}
			default:
				throw new Fail(1);
		}
		List<Opt> out = Store.slots(ts);
		out.removeIf(keep.negate());
		return out;
	}

	private List<Opt> recordSlots(Record r) {
		if (r.paperId > 0) return Store.slots(store.papers.get(r.paperId).topics);
		List<Topic> ts = new ArrayList<>();
		for (int id : r.topicIds) ts.add(store.topics.get(id));
		return Store.slots(ts);
	}

	/**
	 * TL: <topiclist userrank totalcount><topic id index collect lock [examname]><question>ITEM*</question>
	 * <opt id topic_index type result eversion aversion [useranswer]>ITEM*</opt>…</topic>…</topiclist>,
	 * covering the given inclusive slot ranges; consecutive slots of one topic share a <topic>.
	 */
	private String topicXml(User u, int model, Element e, List<Opt> list, List<int[]> ranges) {
		Record rec = model == 11 && Xml.ai(e, "examrecordid", 0) > 0 ? u.record(Xml.ai(e, "examrecordid", 0)) : null;
		StringBuilder sb = new StringBuilder("<topiclist userrank=\"" + flag(u.isVip()) + "\" totalcount=\"" + list.size() + "\">");
		boolean[] sent = new boolean[list.size()];
		for (int[] range : ranges) {
			for (int i = Math.max(0, range[0]); i <= Math.min(range[1], list.size() - 1); i++) {
				if (sent[i]) continue;
				Topic t = list.get(i).topic;
				boolean lock = store.locked(u, t);
				sb.append("<topic").append(attrs("id", t.id, "index", i, "collect", flag(u.favourites.contains(t.id)), "lock", flag(lock)));
				if (model != 0 && model != 1) sb.append(attrs("examname", t.paper.name));
				sb.append("><question>")
						.append(lock ? Xml.el("item", "type", 1, "text", "本题为VIP会员专享，开通会员后即可查看。") : t.questionXml)
						.append("</question>");
				for (int k = i; k <= Math.min(range[1], list.size() - 1) && list.get(k).topic == t && !sent[k]; k++) {
					Opt o = list.get(k);
					sent[k] = true;
					sb.append("<opt").append(attrs("id", o.id, "topic_index", o.index, "type", o.type, "result", lock ? "" : o.result,
							"eversion", o.eversion, "aversion", o.aversion));
					if (rec != null) {
						Answer a = rec.answers.get(o.id);
						sb.append(attrs("useranswer", a == null ? "" : a.userAnswer));
					}
					sb.append('>').append(lock ? "" : o.itemsXml).append("</opt>");
				}
				sb.append("</topic>");
			}
		}
		return sb.append("</topiclist>").toString();
	}

	private static String attrs(Object... kv) {
		String el = Xml.el("x", kv);
		return el.substring(2, el.length() - 2);
	}

	/** AS: <answersheet><item index useranswer result topicoptid topicopttype/>…</answersheet> */
	private String answerSheet(User u, List<Opt> list, Map<Integer, Answer> answers) {
		StringBuilder sb = new StringBuilder("<answersheet>");
		for (int i = 0; i < list.size(); i++) {
			Opt o = list.get(i);
			Answer a = answers.get(o.id);
			if (a == null || store.locked(u, o.topic)) continue;
			sb.append(Xml.el("item", "index", i, "useranswer", a.userAnswer, "result", o.result, "topicoptid", o.id, "topicopttype", o.type));
		}
		return sb.append("</answersheet>").toString();
	}

	/** 15 <Collect id="QID" collect="1|0"/> → error only. */
	private Reply collect(Req q) throws Fail {
		User u = q.user();
		int id = q.ai("id", 0);
		if (!store.topics.containsKey(id)) throw new Fail(1);
		if (q.ai("collect", 0) == 1) u.favourites.add(id);
		else u.favourites.remove(id);
		return ok(null);
	}

	/** 17 <TopicExplain topicoptid topicid/> → <explain>ITEM*</explain>, 14 when there is none. */
	private Reply explain(Req q) throws Fail {
		User u = q.user();
		Opt o = store.opts.get(q.ai("topicoptid", 0));
		if (o == null) throw new Fail(1);
		if (o.explainXml == null || store.locked(u, o.topic)) throw new Fail(14);
		return ok("<explain>" + o.explainXml + "</explain>");
	}

	/** 19 <SubmitMark mark usedtime model examoverid|date [recordid] examtime><item result id [useranswer]/>…</SubmitMark> */
	private Reply submitMark(Req q) throws Fail {
		User u = q.user();
		Element e = q.xml();
		int model = Xml.ai(e, "model", 0);
		String time = e.getAttribute("examtime").isEmpty() ? Store.now() : e.getAttribute("examtime");
		Record r;
		if (model == 11) {
			String date = e.getAttribute("date");
			int rid = Xml.ai(e, "recordid", 0);
			r = rid > 0 ? u.record(rid) : u.daily.get(date);
			if (r == null) {
				r = new Record();
				r.id = store.newRecordId();
				r.date = date;
				r.topicIds = new ArrayList<>();
				for (Topic t : store.dailyTopics(u.subject, date)) r.topicIds.add(t.id);
				u.daily.put(date, r);
			}
			r.answers.clear();
		} else {
			Paper p = store.papers.get(Xml.ai(e, "examoverid", 0));
			if (p == null) throw new Fail(1);
			r = new Record();
			r.id = store.newRecordId();
			r.paperId = p.id;
			u.records.add(r);
			p.takenCount++;
		}
		r.model = model;
		r.mark = Xml.ai(e, "mark", 0);
		r.usedTime = Xml.ai(e, "usedtime", 0);
		r.examTime = time;
		for (Element it : Xml.children(e, "item")) {
			int result = Xml.ai(it, "result", 0);
			for (String id : it.getAttribute("id").split(",")) {
				Opt o = store.opts.get(parse(id));
				if (o == null) continue;
				Answer a = new Answer(result == 2 ? o.result : it.getAttribute("useranswer"), result, time);
				r.answers.put(o.id, a);
				answered(u, o.id, a);
			}
		}
		return ok(null);
	}

	private static Integer parse(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void answered(User u, int optId, Answer a) {
		u.answered.put(optId, a);
		if (a.result == 1) u.wrong.add(optId);
	}

	/**
	 * 21: no body or <GetExamRecordList index count/> → <ExamRecordList count userrank><item id examover_id name
	 * attribute examtime lock mark usedtime/>…</ExamRecordList>; a paper id as text → that paper's records
	 * <records><item id lock attribute usedtime mark examtime/>…</records>. 13 when there are none.
	 */
	private Reply examRecords(Req q) throws Fail {
		User u = q.user();
		List<Record> mine = new ArrayList<>(u.records);
		Collections.reverse(mine);
		if (q.text().matches("\\d+")) {
			int paper = Integer.parseInt(q.text());
			mine.removeIf(r -> r.paperId != paper);
			if (mine.isEmpty()) throw new Fail(13);
			StringBuilder sb = new StringBuilder("<records>");
			for (Record r : mine) {
				Paper p = store.papers.get(r.paperId);
				sb.append(Xml.el("item", "id", r.id, "lock", flag(p.vip && !u.isVip()), "attribute", p.attribute, "usedtime", r.usedTime,
						"mark", r.mark, "examtime", r.examTime));
			}
			return ok(sb.append("</records>"));
		}
		if (mine.isEmpty()) throw new Fail(13);
		int index = q.empty() ? 0 : q.ai("index", 0), count = q.empty() ? store.cfgInt("page_slots") : q.ai("count", store.cfgInt("page_slots"));
		StringBuilder sb = new StringBuilder("<ExamRecordList count=\"" + mine.size() + "\" userrank=\"" + flag(u.isVip()) + "\">");
		for (Record r : mine.subList(Math.min(index, mine.size()), Math.min(index + count, mine.size()))) {
			Paper p = store.papers.get(r.paperId);
			sb.append(Xml.el("item", "id", r.id, "examover_id", p.id, "name", p.name, "attribute", p.attribute, "examtime", r.examTime,
					"lock", flag(p.vip && !u.isVip()), "mark", r.mark, "usedtime", r.usedTime));
		}
		return ok(sb.append("</ExamRecordList>"));
	}

	/** 23 record id as text → AS of that record. */
	private Reply recordAnswerSheet(Req q) throws Fail {
		User u = q.user();
		Record r = u.record(parse(q.text()));
		if (r == null) throw new Fail(19);
		return ok(answerSheet(u, recordSlots(r), r.answers));
	}

	// ---------------------------------------------------------------- chapters, wrong topics, favourites

	/**
	 * 25 <GetChapterList model topictype/> → {"ChapterList":[{TopicType, TopicTypeName, Chapter, ChapterName,
	 * TotalCount, AnswerCount, AnswerCorrectCount, Sequence, Version}]}. model 0|4 chapter practice, 1|5 favourites, 2|6 wrong topics;
	 * topictype 0 = every type. Favourite/wrong chapters with nothing in them are left out.
	 */
	private Reply chapterList(Req q) throws Fail {
		User u = q.user();
		int model = q.ai("model", 0), type = q.ai("topictype", 0);
		int kind = model >= 4 ? model - 4 : model;	// 0 practice, 1 favourites, 2 wrong
		List<Raw> items = new ArrayList<>();
		for (Chapter ch : store.chapters) {
			if (ch.subject != u.subject) continue;
			for (int t : store.typesOf(u.subject)) {
				if (type > 0 && t != type) continue;
				List<Opt> slots = Store.slots(store.topicsOf(u.subject, t, ch.id));
				if (kind == 1) slots.removeIf(o -> !u.favourites.contains(o.topic.id));
				if (kind == 2) slots.removeIf(o -> !u.wrong.contains(o.id));
				if (slots.isEmpty()) continue;
				Practice p = u.practice(kind + 4, t, ch.id);
				long answered = kind == 0 ? p.answers.size() : slots.stream().filter(o -> u.answered.containsKey(o.id)).count();
				long correct = kind == 0 ? p.answers.values().stream().filter(a -> a.result == 2).count()
						: slots.stream().filter(o -> u.answered.containsKey(o.id) && u.answered.get(o.id).result == 2).count();
				items.add(Json.obj("TopicType", t, "TopicTypeName", store.typeName(t), "Chapter", ch.id, "ChapterName", ch.name,
						"TotalCount", slots.size(), "AnswerCount", answered, "AnswerCorrectCount", correct, "Sequence", p.progress, "Version", p.version));
			}
		}
		return ok(Json.obj("ChapterList", items));
	}

	/** 27 <ClearErrorTopic chapter="C" topictype="T"/> → error only: the wrong topics of that chapter go. */
	private Reply clearErrorTopic(Req q) throws Fail {
		User u = q.user();
		for (Opt o : Store.slots(store.topicsOf(u.subject, q.ai("topictype", 0), q.ai("chapter", 0)))) u.wrong.remove(o.id);
		return ok(null);
	}

	/** 29 → error only. */
	private Reply clearErrorTopicAll(Req q) throws Fail {
		q.user().wrong.clear();
		return ok(null);
	}

	/** 65 → error only. */
	private Reply clearCollectAll(Req q) throws Fail {
		q.user().favourites.clear();
		return ok(null);
	}

	// ---------------------------------------------------------------- practice progress

	private Practice practiceOf(User u, Element e) {
		int model = Xml.ai(e, "model", 0);
		return u.practice(model, Xml.ai(e, "topictype", 0), model == 4 || model == 5 || model == 6 ? Xml.ai(e, "chapter", 0) : 0);
	}

	/** 45 <SubmitAnswerWrong id model sequence MI/> → progress = sequence + 1. */
	private Reply practiceProgress(Req q) throws Fail {
		practiceOf(q.user(), q.xml()).progress = q.ai("sequence", -1) + 1;
		return ok(null);
	}

	/** 47 <SubmitPracticeUserAnswer id model MI sequence useranswer result examtime/> */
	private Reply practiceAnswer(Req q) throws Fail {
		User u = q.user();
		Opt o = store.opts.get(q.ai("id", 0));
		if (o == null) throw new Fail(1);
		Answer a = new Answer(q.a("useranswer"), q.ai("result", 3), q.a("examtime"));
		Practice p = practiceOf(u, q.xml());
		p.answers.put(o.id, a);
		p.progress = Math.max(p.progress, q.ai("sequence", -1) + 1);
		answered(u, o.id, a);
		return ok(null);
	}

	/** 49 <GetPracticeProgress model MI/> → {"progress":1-based page,"version":v} */
	private Reply getPracticeProgress(Req q) throws Fail {
		Practice p = practiceOf(q.user(), q.xml());
		return ok(Json.obj("progress", p.progress, "version", p.version));
	}

	/** 51 <PracticeAnswerSheet model MI/> → AS of the practice's answers on the model's list. */
	private Reply practiceAnswerSheet(Req q) throws Fail {
		User u = q.user();
		Element e = q.xml();
		List<Opt> list = q.c.lists.get(listKey(e));
		if (list == null) list = buildList(u, Xml.ai(e, "model", 0), e);
		return ok(answerSheet(u, list, practiceOf(u, e).answers));
	}

	/**
	 * 95 gzip of <SyncClearErrorTopic><topicopt id/>…</SyncClearErrorTopic> and
	 * <SyncPractice SubjectType TopicType Chapter Model Sequence><item TopicOptID Sequence UserAnswer Result AnswerTime/>…</SyncPractice>…
	 */
	private Reply syncPractice(Req q) throws Exception {
		User u = q.user();
		String text = new String(SehServer.gunzip(q.body), StandardCharsets.UTF_8);
		for (Element e : Xml.fragments(text)) {
			if (e.getNodeName().equals("SyncClearErrorTopic")) {
				for (Element it : Xml.children(e, "topicopt")) u.wrong.remove(Xml.ai(it, "id", 0));
			} else if (e.getNodeName().equals("SyncPractice")) {
				int model = Xml.ai(e, "Model", 0);
				Practice p = u.practice(model, Xml.ai(e, "TopicType", 0), Xml.ai(e, "Chapter", 0));
				p.progress = Xml.ai(e, "Sequence", -1) + 1;
				p.version++;	// the client counts its local version up with each upload of a practice
				for (Element it : Xml.children(e, "item")) {
					Opt o = store.opts.get(Xml.ai(it, "TopicOptID", 0));
					int result = Xml.ai(it, "Result", 3);
					if (o == null || result == 3) continue;
					Answer a = new Answer(it.getAttribute("UserAnswer"), result, it.getAttribute("AnswerTime"));
					p.answers.put(o.id, a);
					answered(u, o.id, a);
				}
			}
		}
		return ok(null);
	}

	/**
	 * 113 <GetPracticeInfo model chapter="0"/> → {"PracticeInfo":[{TopicType, TopicTypeName, TotalCount, AnswerCount,
	 * AnswerCorrectCount, Sequence, Version}]}, one entry per topic type of the subject. Models 9/10 count analysed
	 * opts (mine / anyone's), model 7 counts opts answered anywhere.
	 */
	private Reply practiceInfo(Req q) throws Fail {
		User u = q.user();
		int model = q.ai("model", 2);
		List<Raw> items = new ArrayList<>();
		for (int t : store.typesOf(u.subject)) {
			List<Opt> slots = Store.slots(store.topicsOf(u.subject, t, 0));
			Practice p = u.practice(model, t, 0);
			long count, correct;
			if (model == 9 || model == 10) {
				count = slots.stream().filter(o -> store.analyses.values().stream().anyMatch(a -> a.optId == o.id && (model == 10 || a.userId == u.id))).count();
				correct = 0;
			} else if (model == 7) {
				count = slots.stream().filter(o -> u.answered.containsKey(o.id)).count();
				correct = slots.stream().filter(o -> u.answered.containsKey(o.id) && u.answered.get(o.id).result == 2).count();
			} else {
				count = p.answers.size();
				correct = p.answers.values().stream().filter(a -> a.result == 2).count();
			}
			items.add(Json.obj("TopicType", t, "TopicTypeName", store.typeName(t), "TotalCount", slots.size(), "AnswerCount", count,
					"AnswerCorrectCount", correct, "Sequence", p.progress, "Version", p.version));
		}
		return ok(Json.obj("PracticeInfo", items));
	}

	// ---------------------------------------------------------------- daily practice

	/** 125 no body (current month) or "yyyy-MM" → {"beginDate","endDate","recordList":[{date,recordID,mark,usedTime,examTime}]} */
	private Reply dayPracticeCalendar(Req q) throws Fail {
		User u = q.user();
		String month = q.empty() ? YearMonth.now().toString() : q.text();
		List<Raw> list = new ArrayList<>();
		for (Record r : u.daily.values())
			if (r.date.startsWith(month)) list.add(Json.obj("date", r.date, "recordID", r.id, "mark", r.mark, "usedTime", r.usedTime, "examTime", r.examTime));
		if (list.isEmpty()) list.add(Json.obj("date", month + "-01", "recordID", 0, "mark", 0, "usedTime", 0, "examTime", ""));
		LocalDate begin = u.registered == null || u.registered.isAfter(LocalDate.now()) ? LocalDate.now() : u.registered;
		return ok(Json.obj("beginDate", begin.format(Store.DAY), "endDate", Store.today(), "recordList", list));
	}

	// ---------------------------------------------------------------- search and analyses

	/** 101 search key (plain text) → [{"id":paper,"name","count"}], 14 when nothing matches. */
	private Reply search(Req q) throws Fail {
		User u = q.user();
		String key = q.text().toLowerCase();
		if (key.isEmpty()) throw new Fail(1);
		List<Raw> list = new ArrayList<>();
		for (Paper p : store.papers.values()) {
			if (p.subject != u.subject) continue;
			long n = p.topics.stream().filter(t -> t.text.toLowerCase().contains(key)).count();
			if (n > 0) list.add(Json.obj("id", p.id, "name", p.name, "count", n));
		}
		if (list.isEmpty()) throw new Fail(14);
		return ok(Json.arr(list));
	}

	/** 103 <TopicAnalyseList topicoptid/> → {"version":aversion,"list":[{id,reply_count,laud_count,version,laud}]}, newest first. */
	private Reply analyseList(Req q) throws Fail {
		User u = q.user();
		Opt o = store.opts.get(q.ai("topicoptid", 0));
		if (o == null) throw new Fail(1);
		List<Raw> list = new ArrayList<>();
		for (Analysis a : store.analyses.values())
			if (a.optId == o.id && a.parentId == 0)
				list.add(0, Json.obj("id", a.id, "reply_count", a.replies.size(), "laud_count", a.lauds.size(), "version", a.version, "laud", a.lauds.contains(u.id)));
		if (list.isEmpty()) throw new Fail(14);
		return ok(Json.obj("version", o.aversion, "list", list));
	}

	/**
	 * 105 <PublistTopicAnalyse topicoptid analyseid="0|A" [nicknamereply] content/> →
	 * {"topicoptid","id","analyseid","nickname","portrait","content","nicknamereply"}
	 */
	private Reply publishAnalyse(Req q) throws Fail {
		User u = q.user();
		Opt o = store.opts.get(q.ai("topicoptid", 0));
		int parentId = q.ai("analyseid", 0);
		Analysis parent = store.analyses.get(parentId);
		String content = q.a("content").trim();
		if (o == null || content.isEmpty() || (parentId > 0 && parent == null)) throw new Fail(1);
		Analysis a = new Analysis();
		a.id = store.newAnalysisId();
		a.optId = o.id;
		a.parentId = parentId;
		a.userId = u.id;
		a.content = content;
		a.nicknameReply = q.a("nicknamereply");
		store.analyses.put(a.id, a);
		if (parent != null) {
			parent.replies.add(a);
			parent.version++;
		}
		o.aversion++;
		return ok(Json.obj("topicoptid", o.id, "id", a.id, "analyseid", parentId, "nickname", u.shownName(), "portrait", u.portrait,
				"content", a.content, "nicknamereply", a.nicknameReply));
	}

	/**
	 * 107 <TopicAnalyseContent type="0|1" id><item beginid endid/>…</TopicAnalyseContent> → <contents><item id content
	 * nickname portrait nicknamereply/>…</contents>: type 0 = analyses of opt id, 1 = replies of analysis id.
	 */
	private Reply analyseContent(Req q) throws Fail {
		q.user();
		Element e = q.xml();
		int type = Xml.ai(e, "type", 0), id = Xml.ai(e, "id", 0);
		StringBuilder sb = new StringBuilder("<contents>");
		for (Element it : Xml.children(e, "item")) {
			int from = Xml.ai(it, "beginid", 0), to = Xml.ai(it, "endid", 0);
			for (Analysis a : store.analyses.values()) {
				if (a.id < from || a.id > to || (type == 0 ? a.optId != id || a.parentId != 0 : a.parentId != id)) continue;
				User w = store.users.get(a.userId);
				sb.append(Xml.el("item", "id", a.id, "content", a.content, "nickname", w.shownName(), "portrait", w.portrait,
						"nicknamereply", a.nicknameReply));
			}
		}
		return ok(sb.append("</contents>"));
	}

	/** 109 <Laud type="0|1" id laud="1|0"/> → {"type","id","laud"} */
	private Reply laud(Req q) throws Fail {
		User u = q.user();
		int type = q.ai("type", 0);
		Analysis a = store.analyses.get(q.ai("id", 0));
		if (a == null || (type == 0) != (a.parentId == 0)) throw new Fail(1);
		boolean on = q.ai("laud", 0) == 1;
		if (on ? a.lauds.add(u.id) : a.lauds.remove(u.id)) {
			if (a.parentId > 0) store.analyses.get(a.parentId).version++;
			store.opts.get(a.optId).aversion++;
		}
		return ok(Json.obj("type", type, "id", a.id, "laud", on));
	}

	/** 111 <TopicAnalyseReplyList analyseid/> → {"version","list":[{id,laud_count,laud}]}, 14 when there are no replies. */
	private Reply replyList(Req q) throws Fail {
		User u = q.user();
		Analysis a = store.analyses.get(q.ai("analyseid", 0));
		if (a == null) throw new Fail(1);
		if (a.replies.isEmpty()) throw new Fail(14);
		List<Raw> list = new ArrayList<>();
		for (Analysis r : a.replies) list.add(Json.obj("id", r.id, "laud_count", r.lauds.size(), "laud", r.lauds.contains(u.id)));
		return ok(Json.obj("version", a.version, "list", list));
	}

	// ---------------------------------------------------------------- account

	/**
	 * 117 <Login user passwd version deviceid …/> or <ThirdPartyLogin platform id uid nickname portrait subjecttype …/> →
	 * 118 {"UserID","subjecttype","subjectname","qqcrowd","qqcrowdkey","examinationtime","NewVersion","RecoverData"}.
	 */
	private Reply login(Req q) throws Fail {
		Element e = q.xml();
		User u;
		if (e.getNodeName().equals("ThirdPartyLogin")) {
			String platform = e.getAttribute("platform"), id = e.getAttribute("id");
			if (platform.isEmpty() || id.isEmpty()) throw new Fail(1);
			u = store.thirdPartyUser(platform, id);
			if (u == null) {
				int subject = Xml.ai(e, "subjecttype", 0);
				if (subject <= 0) throw new Fail(3);
				u = store.newUser(subject);
				u.phone = null;
				u.platform = platform;
				u.openId = id;
			}
			if (!e.getAttribute("nickname").isEmpty()) u.nickname = e.getAttribute("nickname");
			if (!e.getAttribute("portrait").isEmpty()) u.portrait = e.getAttribute("portrait");
		} else {
			u = store.userByPhone(e.getAttribute("user"));
			if (u == null) throw new Fail(3);
			if (!u.pwMd5.equalsIgnoreCase(e.getAttribute("passwd"))) throw new Fail(4);
		}
		if (u.disabled) throw new Fail(32);
		q.c.user = u;
		server.kickOthers(q.c, u);
		return ok(Json.obj("UserID", u.id, "subjecttype", u.subject, "subjectname", store.subjects.get(u.subject).name,
				"qqcrowd", store.subjects.get(u.subject).qqcrowd, "qqcrowdkey", store.subjects.get(u.subject).qqcrowdkey,
				"examinationtime", store.examinationTime(u.subject), "NewVersion", newer(store.cfg("version"), e.getAttribute("version")), "RecoverData", u.recoverProgress >= 0));
	}

	/** 33 <checkuserexist username version/> → 17 when registered, else 0. */
	private Reply checkUserExist(Req q) throws Fail {
		return err(store.userByPhone(q.a("username")) != null ? 17 : 0);
	}

	/** 121 <userregister username passwd version subjecttype/> → {"qqcrowdkey"}; 17 when registered. */
	private Reply register(Req q) throws Fail {
		String phone = q.a("username"), pw = q.a("passwd");
		if (phone.isEmpty() || pw.isEmpty()) throw new Fail(1);
		if (store.userByPhone(phone) != null) throw new Fail(17);
		User u = store.newUser(q.ai("subjecttype", 0));
		u.phone = phone;
		u.pwMd5 = pw.toLowerCase();
		return ok(Json.obj("qqcrowdkey", store.subjects.get(u.subject).qqcrowdkey));
	}

	/** 119 <userregister username passwd version/> → {"qqcrowdkey"}; 3 when not registered. */
	private Reply resetPassword(Req q) throws Fail {
		User u = store.userByPhone(q.a("username"));
		if (u == null) throw new Fail(3);
		if (q.a("passwd").isEmpty()) throw new Fail(1);
		u.pwMd5 = q.a("passwd").toLowerCase();
		return ok(Json.obj("qqcrowdkey", store.subjects.get(u.subject).qqcrowdkey));
	}

	/** 39 <revisepasswd oldpasswd newpasswd/> → error only; 18 when the old one is wrong. */
	private Reply revisePassword(Req q) throws Fail {
		User u = q.user();
		if (!u.pwMd5.equalsIgnoreCase(q.a("oldpasswd"))) throw new Fail(18);
		if (q.a("newpasswd").isEmpty()) throw new Fail(1);
		u.pwMd5 = q.a("newpasswd").toLowerCase();
		return ok(null);
	}

	/**
	 * 37 → <user><userinfo username nickname portrait subjecttype subjectname qqcrowd qqcrowdkey userrank integral signin
	 * appurl examinationtime invitationcode tiebaurl/>[<associator enable term applytime attermtime/>]</user>
	 */
	private Reply userInfo(Req q) throws Fail {
		User u = q.user();
		StringBuilder sb = new StringBuilder("<user>");
		sb.append(Xml.el("userinfo", "username", u.userName(), "nickname", u.nickname, "portrait", u.portrait, "subjecttype", u.subject,
				"subjectname", store.subjects.get(u.subject).name, "qqcrowd", store.subjects.get(u.subject).qqcrowd,
				"qqcrowdkey", store.subjects.get(u.subject).qqcrowdkey, "userrank", flag(u.isVip()), "integral", u.points,
				"signin", flag(u.signins.contains(Store.today())), "appurl", store.url(store.cfg("appurl_path")),
				"examinationtime", store.examinationTime(u.subject), "invitationcode", u.inviteCode, "tiebaurl", store.url(store.cfg("tieba_path"))));
		if (u.vipUntil != null)
			sb.append(Xml.el("associator", "enable", flag(u.isVip()), "term", u.vipTerm, "applytime", u.vipApply == null ? "" : u.vipApply.format(Store.DAY),
					"attermtime", u.vipUntil.format(Store.DAY)));
		return ok(sb.append("</user>"));
	}

	/** 123 new nickname (text) → error only. */
	private Reply nickname(Req q) throws Fail {
		User u = q.user();
		if (q.text().isEmpty()) throw new Fail(1);
		u.nickname = q.text();
		return ok(null);
	}

	/** 53 subject id (text) → error only. */
	private Reply changeSubject(Req q) throws Fail {
		User u = q.user();
		int s = parse(q.text());
		if (!store.subjects.containsKey(s)) throw new Fail(1);
		u.subject = s;
		return ok(null);
	}

	/** 55 version text → <subjects><item id name/>…</subjects> */
	private Reply subjectList(Req q) {
		StringBuilder sb = new StringBuilder("<subjects>");
		for (Store.Subject s : store.subjects.values()) sb.append(Xml.el("item", "id", s.id, "name", s.name));
		return ok(sb.append("</subjects>"));
	}

	/** 43 <feedback contact … content/> → error only; kept in Store.feedbacks. */
	private Reply feedback(Req q) {
		store.feedbacks.add((q.c.user == null ? "-" : q.c.user.userName()) + "\t" + q.text());
		return ok(null);
	}

	/** Version texts compared part by part as numbers ("1.0.10" > "1.0.9"); true when a is newer than b. */
	private static boolean newer(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? parse(x[i]) : 0) - (i < y.length ? parse(y[i]) : 0);
			if (d != 0) return d > 0;
		}
		return false;
	}

	/** 85 <CheckVersion version/> → {"version","url","content"}: the newest version, where to get it, what changed. */
	private Reply checkVersion(Req q) {
		return ok(Json.obj("version", store.cfg("version"), "url", store.url(store.cfg("appurl_path")), "content", store.cfg("version_content")));
	}

	// ---------------------------------------------------------------- points and VIP

	/** 69 device id → {"totalintegral","addintegral"}; 26 signed in today, 27 no device, 28 device used today. */
	private Reply signin(Req q) throws Fail {
		User u = q.user();
		String device = q.text(), today = Store.today();
		if (device.isEmpty()) throw new Fail(27);
		if (u.signins.contains(today)) throw new Fail(26);
		if (!store.deviceSignins.computeIfAbsent(today, k -> new HashSet<>()).add(device)) throw new Fail(28);
		u.signins.add(today);
		int add = store.cfgInt("signin_points");
		u.points += add;
		return ok(Json.obj("totalintegral", u.points, "addintegral", add));
	}

	/** 71 "platform;deviceid" → {"totalintegral","addintegral"}: share_points a share, at most share_daily_max a day. */
	private Reply shareApp(Req q) throws Fail {
		User u = q.user();
		int got = u.sharePoints.getOrDefault(Store.today(), 0);
		int add = Math.max(0, Math.min(store.cfgInt("share_points"), store.cfgInt("share_daily_max") - got));
		u.sharePoints.put(Store.today(), got + add);
		u.points += add;
		return ok(Json.obj("totalintegral", u.points, "addintegral", add));
	}

	/** 57 → {"integral","AlipayPay","WechatPay","ShowDiscount","invitationcode","prices":[{sell_price,commodity_code,comment,perday_price}]} */
	private Reply vipPrices(Req q) throws Fail {
		User u = q.user();
		List<Raw> list = new ArrayList<>();
		for (Price p : store.prices)
			list.add(Json.obj("sell_price", p.price, "commodity_code", p.code, "comment", p.comment,
					"perday_price", Math.round(p.price * 100.0 / (p.months * 30)) / 100.0));
		return ok(Json.obj("integral", u.points, "AlipayPay", true, "WechatPay", true, "ShowDiscount", false, "invitationcode", u.inviteCode, "prices", list));
	}

	/**
	 * 59 <associator commodity_code integral paytype invitationcode/> → 25 when points pay it all (VIP granted);
	 * else an unpaid order: alipay {"OrderID","OrderInfo"}, wechat {"OrderID","appid","partnerid","prepayid","noncestr","timestamp","package","sign"}.
	 */
	private Reply createOrder(Req q) throws Fail {
		User u = q.user();
		Price p = store.price(q.a("commodity_code"));
		int points = q.ai("integral", 0);
		String payType = q.a("paytype"), invite = q.a("invitationcode").trim();
		if (p == null || points < 0 || points > u.points) throw new Fail(1);
		if (!payType.equals("alipay") && !payType.equals("wechat")) throw new Fail(22);
		if (!invite.isEmpty() && invite.equalsIgnoreCase(u.inviteCode)) throw new Fail(36);
		if (!invite.isEmpty() && store.userByInvite(invite) == null) throw new Fail(35);
		if (points >= p.price * 100) {
			u.points -= p.price * 100;
			store.grantVip(u, p.months);
			throw new Fail(25);
		}
		Order o = store.newOrder(u, p, points / 100 * 100, payType, invite);
		if (payType.equals("alipay"))
			return ok(Json.obj("OrderID", o.id, "OrderInfo", "out_trade_no=" + o.id + "&total_amount=" + String.format("%.2f", o.amount) + "&subject=" + p.comment));
		String nonce = Store.md5Hex((o.id + System.nanoTime()).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
		String stamp = String.valueOf(System.currentTimeMillis() / 1000);
		return ok(Json.obj("OrderID", o.id, "appid", "stand-in-appid", "partnerid", "stand-in-partner", "prepayid", "prepay_" + o.id,
				"noncestr", nonce, "timestamp", stamp, "package", "Sign=WXPay",
				"sign", Store.md5Hex((o.id + nonce + stamp).getBytes(StandardCharsets.UTF_8)).toUpperCase()));
	}

	/** 61 <CancelOrder OrderID reason/> → error only. */
	private Reply cancelOrder(Req q) throws Fail {
		User u = q.user();
		Order o = store.orders.get(q.a("OrderID"));
		if (o == null || o.userId != u.id) throw new Fail(1);
		if (o.status == 0) o.status = 2;
		return ok(null);
	}

	/** 63 <QueryOrder OrderID/> → 0 when paid, 24 otherwise. */
	private Reply queryOrder(Req q) throws Fail {
		User u = q.user();
		Order o = store.orders.get(q.a("OrderID"));
		if (o == null || o.userId != u.id) throw new Fail(1);
		return err(o.status == 1 ? 0 : 24);
	}

	// ---------------------------------------------------------------- books

	/** 73 → [{"id","lock","name","filesize","Catalog<id>":[{id,name,url,digest,unpw,filesize}]}]; 14 when there are none. */
	private Reply bookList(Req q) throws Fail {
		User u = q.user();
		List<Raw> list = new ArrayList<>();
		for (Book b : store.books.values()) {
			if (b.subject != u.subject) continue;
			List<Raw> cats = new ArrayList<>();
			int size = 0;
			for (Catalog c : b.catalogs) {
				cats.add(Json.obj("id", c.id, "name", c.name, "url", store.url(c.file), "digest", c.md5, "unpw", c.unpw, "filesize", c.zip.length));
				size += c.zip.length;
			}
			list.add(Json.obj("id", b.id, "lock", flag(b.vip && !u.isVip()), "name", b.name, "filesize", size, "Catalog" + b.id, cats));
		}
		if (list.isEmpty()) throw new Fail(14);
		return ok(Json.arr(list));
	}

	/** 75 → [{"id","lock"}] */
	private Reply bookLocks(Req q) throws Fail {
		User u = q.user();
		List<Raw> list = new ArrayList<>();
		for (Book b : store.books.values())
			if (b.subject == u.subject) list.add(Json.obj("id", b.id, "lock", flag(b.vip && !u.isVip())));
		return ok(Json.arr(list));
	}

	// ---------------------------------------------------------------- rewards and withdrawals

	/** 129 → {"cashable_money","freeze_money","cumulate_money","invite_count","wd_level":[…]} */
	private Reply rewardInfo(Req q) throws Fail {
		User u = q.user();
		List<Integer> levels = new ArrayList<>();
		for (String s : store.cfg("wd_levels").split(",")) levels.add(Integer.parseInt(s.trim()));
		return ok(Json.obj("cashable_money", u.cashable, "freeze_money", u.freeze, "cumulate_money", u.cumulate,
				"invite_count", u.inviteCount, "wd_level", levels));
	}

	/** 131 {"AlipayAccount","AlipayName","Contact","Money"} → same JSON as 129; 37 when the balance is short. */
	private Reply withdraw(Req q) throws Fail {
		User u = q.user();
		Map<String, String> m = Json.parseFlat(q.text());
		int money = parse(m.getOrDefault("Money", "0"));
		if (money <= 0 || m.getOrDefault("AlipayAccount", "").isEmpty()) throw new Fail(1);
		if (money > u.cashable - u.freeze) throw new Fail(37);
		Withdrawal w = new Withdrawal();
		w.id = store.newWithdrawalId();
		w.userId = u.id;
		w.money = money;
		w.status = 1;
		w.account = m.get("AlipayAccount");
		w.name = m.getOrDefault("AlipayName", "");
		w.contact = m.getOrDefault("Contact", "");
		w.applyTime = Store.now();
		u.withdrawals.add(w);
		u.freeze += money;
		return rewardInfo(q);
	}

	/**
	 * 133 no body or <GetWithdrawDepositRecordList index count/> →
	 * <WithdrawDepositRecordList count><item id money type status account_number apply_time virement_time/>…</…>
	 */
	private Reply withdrawRecords(Req q) throws Fail {
		User u = q.user();
		List<Withdrawal> list = new ArrayList<>(u.withdrawals);
		Collections.reverse(list);
		int index = q.empty() ? 0 : q.ai("index", 0), count = q.empty() ? store.cfgInt("page_slots") : q.ai("count", store.cfgInt("page_slots"));
		StringBuilder sb = new StringBuilder("<WithdrawDepositRecordList count=\"" + list.size() + "\">");
		for (Withdrawal w : list.subList(Math.min(index, list.size()), Math.min(index + count, list.size())))
			sb.append(Xml.el("item", "id", w.id, "money", w.money, "type", "支付宝提现", "status", w.status, "account_number", w.account,
					"apply_time", w.applyTime, "virement_time", w.virementTime));
		return ok(sb.append("</WithdrawDepositRecordList>"));
	}

	/** 135 {"id","pos"} → {"pos"}; only a withdrawal under review (status 1) can be cancelled. */
	private Reply cancelWithdraw(Req q) throws Fail {
		User u = q.user();
		Map<String, String> m = Json.parseFlat(q.text());
		int id = parse(m.getOrDefault("id", "0"));
		for (Withdrawal w : u.withdrawals) {
			if (w.id != id) continue;
			if (w.status != 1) throw new Fail(1);
			w.status = 3;
			w.virementTime = Store.now();
			u.freeze -= w.money;
			return ok(Json.obj("pos", parse(m.getOrDefault("pos", "0"))));
		}
		throw new Fail(1);
	}

	/** 67 → error only: the user's exam records are deleted. */
	private Reply clearExamRecords(Req q) throws Fail {
		q.user().records.clear();
		return ok(null);
	}
}
