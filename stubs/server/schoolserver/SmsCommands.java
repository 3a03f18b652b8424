package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short messages (the seed's "Sms": one record a send, SmsType 2005 daily performance) and their signature settings
 * (the school's "SmsSetting"): 20602 one message, 20603 send to people (COMMON) or classes (CLASS), 20605 send to one
 * person, 20622 send to groups (the seed's "Groups"), 20604 sent (Type 0) or received (Type 2) list, 20611 received
 * list by sender, 20607 delete, 20621 signature settings. A send also puts a chat message (MsgKey sms, or
 * smsPerformance for 2005) in the receivers' and the sender's message lists (MessageCommands); sent to several, it
 * gets a GroupKey (the seed's "SmsGroups": Owner, Name, ReceiverIds), the sender's conversation with all of them.
 * A SendTime in the future holds it back from the receivers until then.
 */
class SmsCommands {
	static final int DAILY = 2005;

	static void register(SchoolServer s) {
		s.on("20602", r -> {
			JSONObject m = find(r, r.lng("MessageId"));
			if (m == null)
				throw new Req.Fail("短信不存在");
			return item(r.st, m, ok());
		});
		s.on("20603", r -> {
			String type = r.str("SendType");
			if (!type.equals("COMMON") && !type.equals("CLASS"))
				return done(false, "发送类型不正确");
			return send(r, type, r.num("SmsType", 0), r.str("ReceiverList"), r.str("NumberList"), r.str("SmsContent"),
					r.str("SendTime"), r.p);
		});
		s.on("20605", r -> send(r, "COMMON", 0, r.str("ReceiverId"), "", r.str("Content"), "", r.p));
		s.on("20622", r -> {
			JSONArray list = r.p.optJSONArray("SmsList");
			if (list == null || list.length() == 0)
				return done(false, "没有要发送的短信");
			JSONObject reply = null;
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				reply = send(r, "GROUP", o.optInt("SmsType"), o.optString("ReceiverList"), o.optString("NumberList"),
						o.optString("SmsContent").trim(), o.optString("SendTime"), o);
				if (!reply.optBoolean("Success"))
					break;
			}
			return reply;
		});
		s.on("20604", r -> r.page(list(r)));
		s.on("20611", r -> {
			Map<Long, JSONObject> bySender = new LinkedHashMap<>();
			for (JSONObject m : list(r)) {
				JSONObject row = bySender.get(m.optLong("SenderId"));
				if (row == null)
					bySender.put(m.optLong("SenderId"), row = m.put("DialogCount", 0));
				row.put("DialogCount", row.optInt("DialogCount") + 1);
			}
			return r.page(new ArrayList<>(bySender.values()));
		});
		s.on("20607", r -> {
			long uid = r.uid(), sender = r.lng("UserId"), id = r.lng("MessageId");
			if (sender == 0 && id == 0)
				return done(false, "没有指定要删除的短信");
			int n = 0;
			for (JSONObject m : r.st.objects("Sms")) {
				boolean mine = m.optLong("SenderId") == uid, received = State.ids(m.opt("ReceiverIds")).contains(uid);
				if (State.ids(m.opt("DeletedBy")).contains(uid) || !mine && !received
						|| r.bool("IsPerformanceSms", false) && m.optInt("SmsType") != DAILY)
					continue;
				if (id != 0 ? m.optLong("MessageId") == id : received && m.optLong("SenderId") == sender) {
					WorkCommands.array(m, "DeletedBy").put(uid);
					n++;
				}
			}
			return n > 0 ? done(true).put("Count", n) : done(false, "短信不存在");
		});
		s.on("20621", r -> {
			JSONObject u = r.user();
			JSONObject set = r.st.school.optJSONObject("SmsSetting");
			JSONObject reply = ok();
			for (String k : new String[] { "SignSetSignName", "SignSetSenderName", "SignSetSchoolName", "SignSetSendDate",
					"SignSetMobile" })
				reply.put(k, set != null && set.optBoolean(k));
			JSONArray names = new JSONArray();
			if (State.type(u) == 40)
				names.put(u.optString("Name") + "老师");
			names.put(u.optString("Name"));
			return reply.put("SmsContentMaxLength", set == null ? -1 : set.optInt("SmsContentMaxLength", -1))
					.put("SignSenderNameList", names);
		});
	}

	/** The user's messages, newest first: Type 0 sent, 2 received; SmsType 0 = every type; BeginTime/EndTime. */
	static List<JSONObject> list(Req r) throws JSONException {
		long uid = r.uid();
		int type = r.num("Type", 0), smsType = r.num("SmsType", 0);
		String begin = r.str("BeginTime"), end = r.str("EndTime");
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject m : r.st.objects("Sms")) {
			boolean mine = type == 0 ? m.optLong("SenderId") == uid
					: State.ids(m.opt("ReceiverIds")).contains(uid) && !pending(m);
			String time = m.optString("SendTime");
			if (mine && !State.ids(m.opt("DeletedBy")).contains(uid) && (smsType == 0 || m.optInt("SmsType") == smsType)
					&& (begin.isEmpty() || time.compareTo(begin) >= 0) && (end.isEmpty() || time.compareTo(end) <= 0))
				all.add(0, item(r.st, m, new JSONObject()));
		}
		all.sort((a, b) -> b.optString("SendTime").compareTo(a.optString("SendTime")));
		return all;
	}

	static boolean pending(JSONObject m) {
		return m.optString("SendTime").compareTo(State.now()) > 0;
	}

	/** A message the user sent or received (and kept), by id. */
	static JSONObject find(Req r, long id) throws JSONException {
		long uid = r.uid();
		for (JSONObject m : r.st.objects("Sms"))
			if (m.optLong("MessageId") == id && !State.ids(m.opt("DeletedBy")).contains(uid)
					&& (m.optLong("SenderId") == uid || State.ids(m.opt("ReceiverIds")).contains(uid) && !pending(m)))
				return m;
		return null;
	}

	static JSONObject item(State st, JSONObject m, JSONObject into) throws JSONException {
		JSONObject sender = st.user(m.optLong("SenderId"));
		for (String k : new String[] { "MessageId", "SenderId", "SmsContent", "SendTime", "SendMode", "SendType",
				"ReceiverList", "NumberList", "SmsType" })
			into.put(k, m.opt(k));
		return into.put("SenderName", sender == null ? "" : sender.optString("Name")).put("SenderLogo", st.face(sender))
				.put("State", pending(m) ? "待发送" : "已发送");
	}

	/** The chat group of a GroupKey (null when there is none). */
	static JSONObject group(State st, String key) {
		JSONObject groups = st.seed.optJSONObject("SmsGroups");
		return groups == null ? null : groups.optJSONObject(key);
	}

	/**
	 * Sends one message: checks the content (and the school's length limit), the receivers (COMMON user ids, CLASS
	 * class ids of the teacher = the parents of their students, GROUP ids of the user's "Groups": owner and members) and the time, adds the
	 * signature the sign fields ask for, keeps the record and puts it in the message lists.
	 */
	static JSONObject send(Req r, String sendType, int smsType, String receiverList, String numberList, String content,
			String sendTime, JSONObject sign) throws JSONException {
		JSONObject u = r.user();
		long uid = u.optLong("UserId");
		if (content.isEmpty())
			return done(false, "短信内容不能为空");
		JSONObject set = r.st.school.optJSONObject("SmsSetting");
		int max = set == null ? -1 : set.optInt("SmsContentMaxLength", -1);
		if (max > 0 && content.length() > max)
			return done(false, "短信内容不能超过" + max + "个字");
		Set<Long> to = new LinkedHashSet<>();
		List<String> names = new ArrayList<>();
		String dept = "";
		for (String part : receiverList.split(",")) {
			if (part.trim().isEmpty())
				continue;
			long id;
			try {
				id = Long.parseLong(part.trim());
			} catch (NumberFormatException e) {
				return done(false, "接收者不正确");
			}
			if (sendType.equals("COMMON")) {
				JSONObject x = r.st.user(id);
				if (x == null)
					return done(false, "接收者不存在");
				if (id == uid)
					continue; // a picked department may hold the sender
				to.add(id);
				names.add(x.optString("Name"));
			} else if (sendType.equals("CLASS")) {
				JSONObject c = r.st.classes.get(id);
				if (c == null || State.type(u) != 40 || !State.ids(u.opt("ClassIds")).contains(id))
					return done(false, "不能向该班级发送");
				for (long m : r.st.membersOf(id))
					if (State.type(r.st.user(m)) == 60 || State.type(r.st.user(m)) == 70)
						to.add(m);
				names.add(c.optString("Name"));
				dept = String.valueOf(id);
			} else {
				JSONObject g = null;
				for (JSONObject x : r.st.objects("Groups"))
					if (x.optLong("GroupId") == id && (x.optLong("OwnerId") == uid || State.ids(x.opt("Members")).contains(uid)))
						g = x;
				if (g == null)
					return done(false, "群组不存在");
				to.add(g.optLong("OwnerId"));
				to.addAll(State.ids(g.opt("Members")));
				names.add(g.optString("GroupName"));
			}
		}
		to.remove(uid);
		if (to.isEmpty() && numberList.trim().isEmpty())
			return done(false, "请选择接收者");
		String now = State.now(), time = now;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			f.setLenient(false);
			time = f.format(f.parse(sendTime.trim()));
			if (time.compareTo(now) <= 0)
				return done(false, "定时发送时间早于当前时间");
		} catch (ParseException e) {
			time = now; // "" (or a time without its date): send now
		}
		boolean timing = !time.equals(now);
		String text = signed(r.st, u, content, sign);
		long id = r.st.nextId();
		JSONArray ids = new JSONArray();
		for (long x : to)
			ids.put(x);
		WorkCommands.array(r.st.seed, "Sms").put(new JSONObject().put("MessageId", id).put("SenderId", uid)
				.put("SmsContent", text).put("SendTime", time).put("SendMode", timing ? "定时发送" : "立即发送")
				.put("SendType", sendType.equals("COMMON") ? "按人员发送" : sendType.equals("CLASS") ? "按班级发送" : "按群组发送")
				.put("ReceiverList", String.join("、", names)).put("NumberList", numberList.trim()).put("SmsType", smsType)
				.put("ReceiverIds", ids).put("DeletedBy", new JSONArray()));
		for (String mobile : numberList.split(","))
			if (!mobile.trim().isEmpty())
				r.st.outbox.add(new JSONObject().put("Mobile", mobile.trim()).put("Content", text).put("Time", time));
		if (!to.isEmpty()) {
			JSONObject d = new JSONObject().put("MessageId", String.valueOf(r.st.nextId()))
					.put("MsgKey", smsType == DAILY ? "smsPerformance" : "sms").put("RelationId", String.valueOf(id))
					.put("Title", smsType == DAILY ? "日常表现" : "家校信息").put("Content", text).put("DepartmentId", dept)
					.put("StudentId", "").put("AdderId", String.valueOf(uid)).put("AddTime", time).put("AttrType", 0);
			if (timing)
				d.put("IsTiming", true).put("SendTime", time).put("SendTimeFormat", time.substring(0, 16));
			if (to.size() == 1) {
				d.put("ReceiverId", String.valueOf(to.iterator().next())).put("GroupKey", "");
			} else {
				String key = "sms" + id;
				JSONObject groups = r.st.seed.optJSONObject("SmsGroups");
				if (groups == null)
					r.st.seed.put("SmsGroups", groups = new JSONObject());
				groups.put(key, new JSONObject().put("Owner", uid).put("Name", String.join("、", names)).put("ReceiverIds", ids));
				d.put("GroupKey", key);
			}
			List<Long> all = new ArrayList<>(to);
			all.add(uid);
			r.st.addMessage(d, all).read.add(uid);
		}
		return done(true).put("MessageId", id);
	}

	/**
	 * The text as sent: "[school]" before (Sign_SchoolPosition 1) or after (2), "[sender name]" (kept as it is when
	 * it comes bracketed) after the content,
	 * then " [date]" and " [phone]" (as the signature dialog shows it).
	 */
	static String signed(State st, JSONObject u, String content, JSONObject sign) {
		String name = sign.optString("Sign_SenderName").trim();
		name = !sign.optBoolean("Sign_AddSenderName") || name.isEmpty() ? ""
				: name.startsWith("[") && name.endsWith("]") ? name : "[" + name + "]"; // a reply's signature comes bracketed
		String school = sign.optBoolean("Sign_AddSchool") ? "[" + st.school.optString("Name") + "]" : "";
		String text = sign.optInt("Sign_SchoolPosition", 1) == 2 ? content + name + school : school + content + name;
		if (sign.optBoolean("Sign_AddDate"))
			text += " [" + State.now().substring(0, 10) + "]";
		if (sign.optBoolean("Sign_AddPhone") && !u.optString("Mobile").isEmpty())
			text += " [" + u.optString("Mobile") + "]";
		return text;
	}
}
