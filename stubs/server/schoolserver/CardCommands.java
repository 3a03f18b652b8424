package schoolserver;

import static schoolserver.Req.done;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attendance cards. The seed's "CardSwipes" are the students' card swipes at the school gate: {SwipeId, UserId, Day
 * (days from today: 0 today, -1 yesterday ...), Time "H:mm", In (true in, false out), optional Image {File, Colour}
 * and Video {Url, Thumb, Colour, DeviceNo, PlayerType}}. "CardComments" are the words parents leave on their child's
 * card. The school's rules: the day's first swipe in after 8:00 is late (迟到), the day's last swipe out before 16:30
 * is early (早退), a student without a swipe on a day is absent (缺勤); other swipes are 进校 / 离校.
 * 40102 a class's counts over days, 40103 one student's days, 40104 a class's students on one day, 40108 the students
 * of one kind (or one student's swipes) on a day, 40109 the attendance SMS to a student's parents, 40110 a student's
 * day's swipes with images or videos, 40111 the video of one swipe, 70101 leave a word, 70103 the words, 70104 remove
 * one.
 */
class CardCommands {
	static final LocalTime IN_BY = LocalTime.of(8, 0), OUT_FROM = LocalTime.of(16, 30);
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("H:mm");

	static void register(SchoolServer s) throws JSONException {
		for (JSONObject w : s.state().objects("CardSwipes")) {
			JSONObject img = w.optJSONObject("Image"), video = w.optJSONObject("Video");
			if (img != null)
				s.state().images.put(img.optString("File"), img.optString("Colour"));
			if (video != null && video.has("Thumb"))
				s.state().images.put(video.optString("Thumb"), video.optString("Colour"));
		}
		s.on("40102", CardCommands::stat);
		s.on("40103", CardCommands::studentDays);
		s.on("40104", r -> {
			LocalDate day = LocalDate.parse(r.str("SwingCardDate"), DAY);
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject u : students(r, r.lng("ClassId")))
				rows.add(dayRow(r.st, u, day));
			return r.page(rows);
		});
		s.on("40108", CardCommands::kind);
		s.on("40109", CardCommands::sms);
		s.on("40110", r -> {
			JSONObject u = visibleStudent(r, r.lng("UserId"));
			JSONArray list = new JSONArray();
			for (JSONObject w : swipes(r.st, u.optLong("UserId"), LocalDate.parse(r.str("SwingCardDate"), DAY))) {
				JSONObject img = w.optJSONObject("Image"), video = w.optJSONObject("Video");
				if (img == null && video == null)
					continue;
				list.put(new JSONObject().put("MessageId", w.optLong("SwipeId")).put("InOutType", w.optString("InOutType"))
						.put("SwingCardTime", w.optString("Time"))
						.put("ThumbnailUrl", video == null ? "" : r.st.fileUrl(video.optString("Thumb")))
						.put("ImageUrl", img == null ? "" : r.st.fileUrl(img.optString("File")))
						.put("RTSP", video == null ? "" : video.optString("Url")));
			}
			return Req.ok().put("List", list);
		});
		s.on("40111", r -> {
			for (JSONObject w : r.st.objects("CardSwipes"))
				if (w.optLong("SwipeId") == r.lng("MessageId")) {
					visibleStudent(r, w.optLong("UserId"));
					JSONObject video = w.optJSONObject("Video");
					if (video == null)
						throw new Req.Fail("这次刷卡没有录像");
					return Req.ok().put("PlayerType", video.optInt("PlayerType", 1)).put("DeviceNo", video.optString("DeviceNo"))
							.put("VideoUrl", video.optString("Url")).put("SwingCardTimeDeviation", 10)
							.put("SwingCardTime", LocalDateTime.of(date(w), time(w)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
				}
			throw new Req.Fail("刷卡记录不存在");
		});
		s.on("70101", r -> {
			JSONObject u = r.user();
			long to = r.lng("ReceiveUserId");
			if (!State.ids(u.opt("ChildIds")).contains(to))
				throw new Req.Fail("只能给自己的孩子留言");
			if (r.str("MessageContent").isEmpty())
				return done(false, "留言内容不能为空");
			long id = r.st.nextId();
			WorkCommands.array(r.st.seed, "CardComments").put(new JSONObject().put("MessageId", id).put("AdderId", r.uid())
					.put("ReceiveUserId", to).put("MessageContent", r.str("MessageContent")).put("AddTime", State.now()));
			return done(true).put("MessageId", id);
		});
		s.on("70103", r -> {
			long uid = r.uid();
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject c : r.st.objects("CardComments"))
				if (c.optLong("AdderId") == uid || c.optLong("ReceiveUserId") == uid)
					all.add(new JSONObject().put("MessageId", c.optLong("MessageId")).put("MessageContent", c.optString("MessageContent"))
							.put("AddTime", c.optString("AddTime")));
			all.sort((a, b) -> b.optString("AddTime").compareTo(a.optString("AddTime")));
			return r.page(all);
		});
		s.on("70104", r -> {
			JSONArray all = WorkCommands.array(r.st.seed, "CardComments");
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).optLong("MessageId") == r.lng("MessageId")) {
					if (all.getJSONObject(i).optLong("AdderId") != r.uid())
						throw new Req.Fail("只能删除自己的留言");
					all.remove(i);
					return done(true);
				}
			return done(false, "留言不存在");
		});
	}

	/** 40102: over the days from StartTime to EndTime (to today at most), the class's absent, late and early student-days. */
	static JSONObject stat(Req r) throws JSONException {
		int absent = 0, late = 0, early = 0;
		LocalDate last = min(LocalDate.parse(r.str("EndTime").substring(0, 10), DAY), LocalDate.now());
		for (LocalDate d = LocalDate.parse(r.str("StartTime").substring(0, 10), DAY); !d.isAfter(last); d = d.plusDays(1))
			for (JSONObject u : students(r, r.lng("ClassId"))) {
				List<JSONObject> day = swipes(r.st, u.optLong("UserId"), d);
				absent += day.isEmpty() ? 1 : 0;
				for (JSONObject w : day) {
					late += "迟到".equals(w.optString("InOutType")) ? 1 : 0;
					early += "早退".equals(w.optString("InOutType")) ? 1 : 0;
				}
			}
		return Req.ok().put("Absent", absent).put("LateInSchool", late).put("EarlyOutSchool", early);
	}

	/** 40103: one row per day of the student's, newest first, from EndTime (today at most) back to StartTime. */
	static JSONObject studentDays(Req r) throws JSONException {
		JSONObject u = visibleStudent(r, r.lng("UserId"));
		LocalDate first = LocalDate.parse(r.str("StartTime").substring(0, 10), DAY);
		List<JSONObject> rows = new ArrayList<>();
		for (LocalDate d = min(LocalDate.parse(r.str("EndTime").substring(0, 10), DAY), LocalDate.now()); !d.isBefore(first); d = d.minusDays(1))
			rows.add(dayRow(r.st, u, d));
		return r.page(rows);
	}

	/** 40108: on SwingCardDate, the class's students of AttendanceType (7 absent, 3 late, 4 early), or the swipes of the student UserName. */
	static JSONObject kind(Req r) throws JSONException {
		LocalDate day = LocalDate.parse(r.str("SwingCardDate"), DAY);
		int type = r.num("AttendanceType", 0);
		String name = r.str("UserName");
		if (name.isEmpty() && type != 7 && type != 3 && type != 4)
			throw new Req.Fail("考勤类型不正确");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject u : students(r, r.lng("ClassId"))) {
			List<JSONObject> swipes = swipes(r.st, u.optLong("UserId"), day);
			if (!name.isEmpty()) {
				if (name.equals(u.optString("Name")))
					for (JSONObject w : swipes)
						rows.add(kindRow(u, w.optString("InOutType"), w.optString("Time")));
			} else if (type == 7) {
				if (swipes.isEmpty())
					rows.add(kindRow(u, "缺勤", ""));
			} else
				for (JSONObject w : swipes)
					if (w.optString("InOutType").equals(type == 3 ? "迟到" : "早退"))
						rows.add(kindRow(u, w.optString("InOutType"), w.optString("Time")));
		}
		return r.page(rows);
	}

	static JSONObject kindRow(JSONObject u, String type, String time) throws JSONException {
		return new JSONObject().put("UserName", u.optString("Name")).put("InOutType", type).put("SwingCardTime", time);
	}

	/** 40109: a teacher sends the students' parents the SMS that the child came to school this morning (1) or afternoon (2). */
	static JSONObject sms(Req r) throws JSONException {
		JSONObject teacher = r.user();
		int type = r.num("AttendanceSmsType", 0);
		if (State.type(teacher) != 40)
			throw new Req.Fail("只有老师可以发送考勤短信");
		if (type != 1 && type != 2)
			throw new Req.Fail("考勤短信类型不正确");
		List<JSONObject> children = new ArrayList<>();
		for (String id : r.str("UserIds").split(","))
			children.add(visibleStudent(r, Long.parseLong(id.trim())));
		for (JSONObject child : children)
			for (JSONObject p : r.st.users.values())
				if (State.ids(p.opt("ChildIds")).contains(child.optLong("UserId")))
					r.st.sendSms(p, "【考勤】您的孩子" + child.optString("Name") + "今天" + (type == 1 ? "上午" : "下午")
							+ "已进校。（" + teacher.optString("Name") + "老师）");
		return done(true);
	}

	/** One student's day: name, face, the swipes (InOutType, H:mm), whether a swipe has an image or a video. */
	static JSONObject dayRow(State st, JSONObject u, LocalDate day) throws JSONException {
		JSONArray records = new JSONArray();
		boolean image = false, video = false;
		for (JSONObject w : swipes(st, u.optLong("UserId"), day)) {
			records.put(new JSONObject().put("InOutType", w.optString("InOutType")).put("SwingCardTime", w.optString("Time")));
			image |= w.has("Image");
			video |= w.has("Video");
		}
		return new JSONObject().put("SwingCardDay", day.format(DAY)).put("UserName", u.optString("Name"))
				.put("UserFaceUrl", st.face(u)).put("UserId", u.optLong("UserId")).put("IsImage", image).put("IsVideo", video)
				.put("SwingCardRecordsInDay", records);
	}

	/** The student's swipes on a day in time order, each a copy with InOutType by the school's rules. */
	static List<JSONObject> swipes(State st, long userId, LocalDate day) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject w : st.objects("CardSwipes"))
			if (w.optLong("UserId") == userId && date(w).equals(day))
				l.add(new JSONObject(w.toString()));
		l.sort((a, b) -> time(a).compareTo(time(b)));
		int firstIn = -1, lastOut = -1;
		for (int i = 0; i < l.size(); i++) {
			boolean in = l.get(i).optBoolean("In");
			l.get(i).put("InOutType", in ? "进校" : "离校");
			if (in && firstIn < 0)
				firstIn = i;
			if (!in)
				lastOut = i;
		}
		if (firstIn >= 0 && time(l.get(firstIn)).isAfter(IN_BY))
			l.get(firstIn).put("InOutType", "迟到");
		if (lastOut >= 0 && lastOut == l.size() - 1 && time(l.get(lastOut)).isBefore(OUT_FROM))
			l.get(lastOut).put("InOutType", "早退");
		return l;
	}

	/** The students of a class the user teaches (a parent: the class of a child, a student: the own class). */
	static List<JSONObject> students(Req r, long classId) {
		JSONObject u = r.user();
		boolean mine = false;
		for (JSONObject c : r.st.classesOf(u))
			mine |= c.optLong("ClassId") == classId;
		if (!mine)
			throw new Req.Fail("没有权限查看这个班的考勤");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject s : r.st.users.values())
			if (State.type(s) == 50 && s.optLong("ClassId") == classId)
				l.add(s);
		return l;
	}

	/** A student the user may see: a teacher's student, a parent's child, the student himself. */
	static JSONObject visibleStudent(Req r, long id) {
		JSONObject s = r.st.user(id);
		if (s == null || State.type(s) != 50)
			throw new Req.Fail("学生不存在");
		JSONObject u = r.user();
		boolean ok = WorkCommands.mine(r, id);
		if (State.type(u) == 40)
			ok = State.ids(u.opt("ClassIds")).contains(s.optLong("ClassId"));
		if (!ok)
			throw new Req.Fail("没有权限查看这个学生的考勤");
		return s;
	}

	static LocalDate date(JSONObject w) {
		return LocalDate.now().plusDays(w.optInt("Day"));
	}

	static LocalTime time(JSONObject w) {
		return LocalTime.parse(w.optString("Time"), HM);
	}

	static LocalDate min(LocalDate a, LocalDate b) {
		return a.isBefore(b) ? a : b;
	}
}
