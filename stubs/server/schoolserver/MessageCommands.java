package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timeline messages (SysMsg) and their badges: 21002 unread counts per MsgKey, 21004/21006 mark read, 21005 new
 * message summary, 21031 timeline, 21032 message list by conversation, 21033 one conversation, 21034 send in a
 * conversation (text, or a voice clip or photo as the "Data" part), 21035 delete.
 * Chat messages (MsgKey sms, smsPerformance) are one record for the sender and the receivers: AdderId the sender,
 * ReceiverId the one receiver, or GroupKey (see SmsCommands.group) when sent to several; each viewer sees UserId = the
 * other party, and only the sender sees the GroupKey (his conversation with all of them).
 */
class MessageCommands {

	static void register(SchoolServer s) {
		s.on("21002", r -> {
			long uid = r.uid(), dept = r.lng("DepartmentId");
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (State.Msg m : r.st.messagesOf(uid, Collections.<String>emptySet()))
				if (!m.read.contains(uid) && inDept(m, dept)) {
					counts.merge(m.key(), 1, Integer::sum);
					if (m.key().equals("classAttendance") || m.key().equals("classPerformance"))
						counts.merge("classManage", 1, Integer::sum);
				}
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Integer> e : counts.entrySet())
				list.put(new JSONObject().put("MsgKey", e.getKey()).put("Count", e.getValue()));
			return ok().put("List", list);
		});
		s.on("21004", r -> {
			long uid = r.uid();
			String id = r.str("MessageId"), sender = r.str("SenderId");
			for (State.Msg m : r.st.messagesOf(uid, r.keys("MsgKey")))
				if ((id.isEmpty() || id.equals("0") || id.equals(m.id()))
						&& (sender.isEmpty() || sender.equals("0") || sender.equals(m.d.optString("AdderId"))
								|| sender.equals(m.d.optString("UserId"))))
					m.read.add(uid);
			return done(true);
		});
		s.on("21005", r -> {
			long uid;
			try {
				uid = r.uid();
			} catch (Req.NoSession e) {
				uid = r.lng("UserId"); // from ActionWithoutAuth.ashx, the user named by the app
				if (r.st.user(uid) == null)
					throw e;
			}
			int count = 0;
			State.Msg newest = null;
			for (State.Msg m : r.st.messagesOf(uid, r.keys("MsgKey")))
				if (!m.read.contains(uid) && inDept(m, r.lng("DepartmentId"))) {
					count++;
					newest = newest == null ? m : newest;
				}
			return ok().put("IsShow", count > 0).put("Count", count)
					.put("Title", newest == null ? "" : newest.d.optString("Title"))
					.put("Content", newest == null ? "" : newest.d.optString("Content"));
		});
		s.on("21006", r -> {
			long uid = r.lng("UserId");
			boolean found = false;
			for (State.Msg m : r.st.messages)
				if (m.id().equals(r.str("MessageId")) && m.to.contains(uid)) {
					m.read.add(uid);
					found = true;
				}
			return done(found);
		});
		s.on("21031", r -> {
			long uid = r.uid();
			List<JSONObject> all = new ArrayList<>();
			for (State.Msg m : r.st.messagesOf(uid, r.keys("MsgKey")))
				all.add(view(r.st, m, uid));
			return r.page(all);
		});
		s.on("21032", MessageCommands::conversations);
		s.on("21033", MessageCommands::conversation);
		s.on("21034", MessageCommands::send);
		s.on("21035", MessageCommands::remove);
	}

	/** A message without a class (DepartmentId empty or 0) counts for every class. */
	static boolean inDept(State.Msg m, long dept) {
		String d = m.d.optString("DepartmentId");
		return dept == 0 || d.isEmpty() || d.equals("0") || d.equals(String.valueOf(dept));
	}

	/**
	 * Messages of one conversation as uid sees it: the same key and the same other user or group; the messages
	 * of a key without either (notices, class performance) make one row, as 21035 deletes them by MsgKey alone.
	 */
	static String conversation(State.Msg m, long uid) {
		String user = other(m, uid), group = group(m, uid);
		return m.key() + "|" + (!group.isEmpty() ? "g" + group : !user.equals("0") ? "u" + user : "");
	}

	static boolean isChat(State.Msg m) {
		return m.key().equals("sms") || m.key().equals("smsPerformance");
	}

	/** The other party of a chat message for uid: the sender, or for the sender the one receiver ("0": none). */
	static String other(State.Msg m, long uid) {
		String adder = m.d.optString("AdderId"), receiver = m.d.optString("ReceiverId");
		if (!isChat(m))
			return m.d.optString("UserId", "0").isEmpty() ? "0" : m.d.optString("UserId", "0");
		if (!adder.equals(String.valueOf(uid)))
			return adder.isEmpty() ? "0" : adder;
		return receiver.isEmpty() ? "0" : receiver;
	}

	/** The GroupKey of a chat message for uid: only its sender sees it. */
	static String group(State.Msg m, long uid) {
		if (isChat(m) && !m.d.optString("AdderId").equals(String.valueOf(uid)))
			return "";
		return m.d.optString("GroupKey");
	}

	/** A message as uid sees it: for chats UserId = the other party and GroupKey only for the sender. */
	static JSONObject view(State st, State.Msg m, long uid) throws JSONException {
		JSONObject v = st.view(m, uid);
		if (isChat(m))
			v.put("UserId", other(m, uid)).put("GroupKey", group(m, uid));
		return v;
	}

	/** 21032: one row per conversation (its newest message, NotReadCount = its unread messages), searchable by Content. */
	static JSONObject conversations(Req r) throws JSONException {
		long uid = r.uid();
		String text = r.str("Content");
		Map<String, JSONObject> rows = new LinkedHashMap<>();
		for (State.Msg m : r.st.messagesOf(uid, r.keys("MsgKey"))) {
			JSONObject party = isChat(m) ? r.st.user(Long.parseLong(other(m, uid))) : null;
			if (!text.isEmpty() && !(m.d.optString("Title") + "\n" + m.d.optString("Content") + "\n"
					+ m.d.optString("AdderName") + "\n" + m.d.optString("UserName") + "\n"
					+ (party == null ? "" : party.optString("Name"))).contains(text))
				continue;
			String key = conversation(m, uid);
			JSONObject row = rows.get(key);
			if (row == null)
				rows.put(key, row = row(r.st, m, uid, party).put("NotReadCount", 0).put("IsNew", false));
			if (!m.read.contains(uid))
				row.put("NotReadCount", row.optInt("NotReadCount") + 1).put("IsNew", true);
		}
		return r.page(new ArrayList<>(rows.values()));
	}

	/** A 21032 row: a chat conversation stands for its other party (or its group: name and faces). */
	static JSONObject row(State st, State.Msg m, long uid, JSONObject party) throws JSONException {
		JSONObject v = view(st, m, uid);
		if (party != null) {
			v.put("AdderId", party.optString("UserId")).put("AdderName", party.optString("Name"))
					.put("UserName", party.optString("Name")).put("UserFace", st.face(party));
		} else if (isChat(m) && !group(m, uid).isEmpty()) {
			JSONObject g = SmsCommands.group(st, group(m, uid));
			JSONArray faces = new JSONArray();
			for (long id : State.ids(g.opt("ReceiverIds")))
				faces.put(st.face(st.user(id)));
			v.put("AdderId", "0").put("AdderName", g.optString("Name")).put("UserName", g.optString("Name"))
					.put("UserFaceList", faces);
		}
		return v;
	}

	/**
	 * 21033: one conversation (UserId = the other user, or GroupKey), newest first, with the other user at the top
	 * level; "sms" also takes the daily-performance messages ("smsPerformance") of the same people. Reading marks
	 * its messages read.
	 */
	static JSONObject conversation(Req r) throws JSONException {
		long uid = r.uid();
		String user = r.str("UserId"), group = r.str("GroupKey");
		Set<String> keys = r.keys("MsgKey");
		if (keys.contains("sms"))
			keys.add("smsPerformance");
		if (user.isEmpty() && group.isEmpty())
			throw new Req.Fail("没有指定对话");
		List<JSONObject> all = new ArrayList<>();
		for (State.Msg m : r.st.messagesOf(uid, keys))
			if (isChat(m) && (group.isEmpty() ? group(m, uid).isEmpty() && other(m, uid).equals(user)
					: group.equals(group(m, uid)))) {
				all.add(view(r.st, m, uid));
				m.read.add(uid);
			}
		JSONObject reply = r.page(all).put("GroupKey", group);
		JSONObject u = user.isEmpty() ? null : r.st.user(Long.parseLong(user));
		if (u != null)
			reply.put("UserId", user).put("UserName", u.optString("Name")).put("UserFace", r.st.face(u));
		return reply;
	}

	/**
	 * 21034: sends in a conversation, to ReceiverId or to the receivers of the sender's GroupKey. AttrType 0 text
	 * (Content needed), 1 voice (the Data part, AttrAudioLength seconds), 2 photo (the Data part), kept and served.
	 */
	static JSONObject send(Req r) throws JSONException {
		JSONObject u = r.user();
		long uid = u.optLong("UserId");
		int type = r.num("AttrType", 0);
		JSONObject d = new JSONObject().put("MsgKey", r.str("MsgKey").isEmpty() ? "sms" : r.str("MsgKey"))
				.put("Title", "家校信息").put("Content", r.str("Content")).put("AdderId", String.valueOf(uid))
				.put("DepartmentId", "").put("StudentId", "").put("AttrType", type);
		List<Long> to = new ArrayList<>();
		if (!r.str("ReceiverId").isEmpty()) {
			JSONObject receiver = r.st.user(r.lng("ReceiverId"));
			if (receiver == null || r.lng("ReceiverId") == uid)
				return done(false, "接收人不存在");
			to.add(receiver.optLong("UserId"));
			d.put("ReceiverId", String.valueOf(receiver.optLong("UserId"))).put("GroupKey", "");
		} else if (!r.str("GroupKey").isEmpty()) {
			JSONObject g = SmsCommands.group(r.st, r.str("GroupKey"));
			if (g == null || g.optLong("Owner") != uid)
				return done(false, "群组不存在");
			to.addAll(State.ids(g.opt("ReceiverIds")));
			d.put("GroupKey", r.str("GroupKey"));
		} else {
			return done(false, "没有指定接收人");
		}
		if (type == 0 && r.str("Content").isEmpty())
			return done(false, "内容不能为空");
		if (type == 1 || type == 2) {
			if (r.files("Data").isEmpty())
				return done(false, type == 1 ? "没有语音文件" : "没有图片文件");
			String url = r.st.fileUrl(r.st.saveFile(r.files("Data").get(0)));
			d.put("MessageAttr", url).put("AttrSmallImage", type == 2 ? url : "")
					.put("AttrAudioLength", type == 1 ? r.num("AttrAudioLength", 0) : 0);
		}
		d.put("MessageId", String.valueOf(r.st.nextId()));
		d.put("RelationId", d.getString("MessageId"));
		to.add(uid);
		State.Msg m = r.st.addMessage(d, to);
		m.read.add(uid);
		return done(true).put("MessageId", m.id());
	}

	/** 21035: deletes for this user one message (MessageId) or the messages of a conversation (UserId, GroupKey, MsgKey). */
	static JSONObject remove(Req r) throws JSONException {
		long uid = r.uid();
		String id = r.str("MessageId"), user = r.str("UserId"), group = r.str("GroupKey");
		Set<String> keys = r.keys("MsgKey");
		if (id.isEmpty() && user.isEmpty() && group.isEmpty() && keys.isEmpty())
			return done(false, "没有指定要删除的消息");
		int n = 0;
		for (State.Msg m : r.st.messagesOf(uid, keys))
			if ((id.isEmpty() || id.equals(m.id()))
					&& (user.isEmpty() || user.equals(other(m, uid)) || !isChat(m) && user.equals(m.d.optString("AdderId")))
					&& (group.isEmpty() || group.equals(group(m, uid)))) {
				m.deleted.add(uid);
				n++;
			}
		return n > 0 ? done(true).put("Count", n) : done(false, "消息不存在");
	}
}
