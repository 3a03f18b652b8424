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
 * message summary, 21031 timeline, 21032 message list by conversation, 21035 delete.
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
				all.add(r.st.view(m, uid));
			return r.page(all);
		});
		s.on("21032", MessageCommands::conversations);
		s.on("21035", MessageCommands::remove);
	}

	/** A message without a class (DepartmentId empty or 0) counts for every class. */
	static boolean inDept(State.Msg m, long dept) {
		String d = m.d.optString("DepartmentId");
		return dept == 0 || d.isEmpty() || d.equals("0") || d.equals(String.valueOf(dept));
	}

	/**
	 * Messages of one conversation: the same key and the same other user (UserId) or group (GroupKey); the messages
	 * of a key without either (notices, class performance) make one row, as 21035 deletes them by MsgKey alone.
	 */
	static String conversation(State.Msg m) {
		String user = m.d.optString("UserId"), group = m.d.optString("GroupKey");
		return m.key() + "|" + (!user.isEmpty() && !user.equals("0") ? "u" + user
				: !group.isEmpty() ? "g" + group : "");
	}

	/** 21032: one row per conversation (its newest message, NotReadCount = its unread messages), searchable by Content. */
	static JSONObject conversations(Req r) throws JSONException {
		long uid = r.uid();
		String text = r.str("Content");
		Map<String, JSONObject> rows = new LinkedHashMap<>();
		for (State.Msg m : r.st.messagesOf(uid, r.keys("MsgKey"))) {
			if (!text.isEmpty() && !(m.d.optString("Title") + "\n" + m.d.optString("Content") + "\n"
					+ m.d.optString("AdderName") + "\n" + m.d.optString("UserName")).contains(text))
				continue;
			String key = conversation(m);
			JSONObject row = rows.get(key);
			if (row == null)
				rows.put(key, row = r.st.view(m, uid).put("NotReadCount", 0).put("IsNew", false));
			if (!m.read.contains(uid))
				row.put("NotReadCount", row.optInt("NotReadCount") + 1).put("IsNew", true);
		}
		return r.page(new ArrayList<>(rows.values()));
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
					&& (user.isEmpty() || user.equals(m.d.optString("UserId")) || user.equals(m.d.optString("AdderId")))
					&& (group.isEmpty() || group.equals(m.d.optString("GroupKey")))) {
				m.deleted.add(uid);
				n++;
			}
		return n > 0 ? done(true).put("Count", n) : done(false, "消息不存在");
	}
}
