package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timetable, lesson records and leave.
 * <ul>
 * <li>The seed's "Timetable": Sections (OrderBy, LessonTimeType 上午/下午, Start, End) and Lessons (ClassId, Weekday 1-7 =
 * Monday-Sunday, OrderBy, CourseId or Name). 30301 a class's week, 30302 the teacher's own week, 30303 the teacher's
 * lessons of a date, 30304 a child's lessons of a date with the child's performance records (these two in time
 * order, OrderBy counted within the morning or the afternoon). One lesson of one day is
 * identified by its LessonTimeId = yyyyMMdd * 100000 + ClassId * 100 + OrderBy.</li>
 * <li>"LessonRecords" (Type 101 attendance / 102 performance, one per student): 20719 list (by lesson or by time),
 * 20701 add (sends a classPerformance / classAttendance message to the student and parents), 20702 one, 20703 delete,
 * 20704 a lesson's students with their performance.</li>
 * <li>"LeaveRecords": 20705 list, 20706 one, 20707 delete, 20708 add or change.</li>
 * </ul>
 */
class CalendarCommands {

	static void register(SchoolServer s) {
		s.on("30301", r -> week(r, false));
		s.on("30302", r -> week(r, true));
		s.on("30303", r -> {
			JSONObject u = r.user();
			String date = date(r.str("Date"));
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject l : lessons(r.st))
				if (l.optInt("Weekday") == weekday(date) && teacherId(r.st, l) == u.optLong("UserId"))
					all.add(dayLesson(r.st, l, date));
			all.sort((a, b) -> a.optString("StartTime").compareTo(b.optString("StartTime")));
			return ok().put("Count", all.size()).put("List", new JSONArray(all));
		});
		s.on("30304", r -> {
			long child = WorkCommands.child(r);
			JSONObject stu = r.st.user(child);
			String date = date(r.str("Date"));
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject l : lessons(r.st))
				if (stu != null && l.optLong("ClassId") == stu.optLong("ClassId") && l.optInt("Weekday") == weekday(date)) {
					JSONObject v = dayLesson(r.st, l, date);
					JSONArray records = new JSONArray();
					for (JSONObject rec : r.st.objects("LessonRecords"))
						if (rec.optInt("Type") == 102 && rec.optLong("StudentId") == child
								&& rec.optLong("LessonTimeId") == v.optLong("Id"))
							records.put(record(r.st, rec));
					all.add(v.put("Records", records));
				}
			all.sort((a, b) -> a.optString("StartTime").compareTo(b.optString("StartTime")));
			return ok().put("Count", all.size()).put("List", new JSONArray(all));
		});
		s.on("20719", CalendarCommands::records);
		s.on("20701", CalendarCommands::addRecords);
		s.on("20702", r -> {
			JSONObject rec = visibleRecord(r, r.lng("Id"));
			return record(r.st, rec).put("ResultState", 1);
		});
		s.on("20703", r -> {
			JSONObject rec = visibleRecord(r, r.lng("Id"));
			if (State.type(r.user()) != 40)
				throw new Req.Fail("只有老师可以删除记录");
			remove(r.st.seed.getJSONArray("LessonRecords"), rec);
			return done(true);
		});
		s.on("20704", r -> {
			if (State.type(r.user()) != 40)
				throw new Req.Fail("没有权限");
			long lessonTimeId = r.lng("LessonTimeId");
			long classId = r.lng("ClassId") > 0 ? r.lng("ClassId") : (lessonTimeId / 100) % 1000;
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject stu : r.st.users.values())
				if (State.type(stu) == 50 && stu.optLong("ClassId") == classId) {
					List<String> names = new ArrayList<>();
					for (JSONObject rec : r.st.objects("LessonRecords"))
						if (rec.optInt("Type") == 102 && lessonTimeId > 0 && rec.optLong("LessonTimeId") == lessonTimeId
								&& rec.optLong("StudentId") == stu.optLong("UserId"))
							names.add(typeName(rec));
					all.add(new JSONObject().put("Id", stu.optLong("UserId")).put("UserName", stu.optString("Name"))
							.put("ImgUrl", r.st.face(stu)).put("PerformanceName", String.join("、", names)));
				}
			return ok().put("Count", all.size()).put("List", new JSONArray(all));
		});
		s.on("20705", CalendarCommands::leaves);
		s.on("20706", r -> leaveView(r.st, visibleLeave(r, r.lng("Id"))).put("ResultState", 1));
		s.on("20707", r -> {
			JSONObject l = visibleLeave(r, r.lng("Id"));
			if (State.type(r.user()) != 40)
				throw new Req.Fail("只有老师可以删除请假记录");
			remove(r.st.seed.getJSONArray("LeaveRecords"), l);
			return done(true);
		});
		s.on("20708", CalendarCommands::updateLeave);
	}

	// ---------------------------------------------------------------- timetable

	/** 30301 / 30302: the sections and every lesson of the week (a class's, or the teacher's own). */
	static JSONObject week(Req r, boolean teacherOwn) throws JSONException {
		JSONObject u = r.user();
		long classId = r.lng("ClassId");
		if (!teacherOwn) {
			List<Long> mine = new ArrayList<>();
			for (JSONObject c : r.st.classesOf(u))
				mine.add(c.optLong("ClassId"));
			if (State.type(u) != 40) {
				JSONObject stu = r.st.user(WorkCommands.child(r));
				if (stu != null)
					classId = stu.optLong("ClassId");
			}
			if (classId == 0 && !mine.isEmpty())
				classId = mine.get(0);
		}
		JSONArray sections = new JSONArray();
		int am = 0;
		for (JSONObject sec : sections(r.st)) {
			sections.put(new JSONObject().put("OrderBy", sec.optInt("OrderBy"))
					.put("LessonTimeType", sec.optString("LessonTimeType")).put("Time", time(sec)));
			if ("上午".equals(sec.optString("LessonTimeType")))
				am = Math.max(am, sec.optInt("OrderBy"));
		}
		JSONArray list = new JSONArray();
		for (JSONObject l : lessons(r.st))
			if (teacherOwn ? teacherId(r.st, l) == u.optLong("UserId") : l.optLong("ClassId") == classId)
				list.put(weekLesson(r.st, l));
		return ok().put("ClassId", classId).put("SectionCount", sections.length()).put("AMSectionCount", am)
				.put("Sections", sections).put("List", list);
	}

	static JSONObject weekLesson(State st, JSONObject l) throws JSONException {
		JSONObject sec = section(st, l.optInt("OrderBy"));
		JSONObject teacher = st.user(teacherId(st, l));
		JSONObject cls = st.classes.get(l.optLong("ClassId"));
		return new JSONObject().put("Weekday", l.optInt("Weekday")).put("OrderBy", l.optInt("OrderBy"))
				.put("Name", name(st, l)).put("ClassId", l.optLong("ClassId")).put("ClassName", cls == null ? "" : cls.optString("Name"))
				.put("TeacherId", teacher == null ? 0 : teacher.optLong("UserId"))
				.put("TeacherName", teacher == null ? "" : teacher.optString("Name")).put("TeacherFace", st.face(teacher))
				.put("Time", sec == null ? "" : time(sec)).put("LessonTimeType", sec == null ? "" : sec.optString("LessonTimeType"));
	}

	/**
	 * A lesson on a date: its LessonTimeId, start and end date-times, and as OrderBy its number within its half
	 * of the day (the home panel numbers the morning's and the afternoon's lessons each from 1).
	 */
	static JSONObject dayLesson(State st, JSONObject l, String date) throws JSONException {
		JSONObject sec = section(st, l.optInt("OrderBy"));
		int inHalf = 0;
		for (JSONObject other : sections(st))
			if (sec != null && other.optString("LessonTimeType").equals(sec.optString("LessonTimeType"))
					&& other.optInt("OrderBy") <= sec.optInt("OrderBy"))
				inHalf++;
		return weekLesson(st, l).put("OrderBy", sec == null ? l.optInt("OrderBy") : inHalf)
				.put("Id", lessonTimeId(date, l.optLong("ClassId"), l.optInt("OrderBy")))
				.put("StartTime", date + " " + (sec == null ? "00:00" : sec.optString("Start")) + ":00")
				.put("EndTime", date + " " + (sec == null ? "00:00" : sec.optString("End")) + ":00")
				.put("TkType", l.optInt("TkType", 9));
	}

	static long lessonTimeId(String date, long classId, int order) {
		return Long.parseLong(date.replace("-", "")) * 100000 + classId * 100 + order;
	}

	/** The lesson a LessonTimeId names, or null. */
	static JSONObject lessonOf(State st, long lessonTimeId) throws JSONException {
		if (lessonTimeId <= 0)
			return null;
		String d = String.valueOf(lessonTimeId / 100000);
		if (d.length() != 8)
			return null;
		String date = d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6);
		for (JSONObject l : lessons(st))
			if (l.optLong("ClassId") == (lessonTimeId / 100) % 1000 && l.optInt("OrderBy") == lessonTimeId % 100
					&& l.optInt("Weekday") == weekday(date))
				return l;
		return null;
	}

	static List<JSONObject> lessons(State st) throws JSONException {
		JSONObject t = st.seed.optJSONObject("Timetable");
		return t == null ? new ArrayList<JSONObject>() : WorkCommands.objects(t, "Lessons");
	}

	static List<JSONObject> sections(State st) throws JSONException {
		JSONObject t = st.seed.optJSONObject("Timetable");
		return t == null ? new ArrayList<JSONObject>() : WorkCommands.objects(t, "Sections");
	}

	static JSONObject section(State st, int order) throws JSONException {
		for (JSONObject sec : sections(st))
			if (sec.optInt("OrderBy") == order)
				return sec;
		return null;
	}

	static String time(JSONObject sec) {
		return sec.optString("Start") + "-" + sec.optString("End");
	}

	static String name(State st, JSONObject l) {
		JSONObject c = WorkCommands.course(st, l.optLong("CourseId"));
		return c != null ? c.optString("Name") : l.optString("Name");
	}

	static long teacherId(State st, JSONObject l) {
		if (l.has("TeacherId"))
			return l.optLong("TeacherId");
		JSONObject c = WorkCommands.course(st, l.optLong("CourseId"));
		return c == null ? 0 : c.optLong("TeacherId");
	}

	// ---------------------------------------------------------------- lesson records

	/** 20719: records of a lesson (LessonTimeId) or of a time range; parents and students see only their children's. */
	static JSONObject records(Req r) throws JSONException {
		JSONObject u = r.user();
		boolean teacher = State.type(u) == 40;
		int type = r.num("Type", 102), recordType = r.num("RecordType", -1);
		long lessonTimeId = r.lng("LessonTimeId"), classId = r.lng("ClassId"), studentId = r.lng("StudentId");
		String from = r.str("StartTime"), to = r.str("EndTime");
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject rec : r.st.objects("LessonRecords")) {
			if (rec.optInt("Type") != type || (recordType != -1 && rec.optInt("RecordType") != recordType))
				continue;
			if (!teacher && !WorkCommands.mine(r, rec.optLong("StudentId")))
				continue;
			if (studentId > 0 && rec.optLong("StudentId") != studentId)
				continue;
			if (lessonTimeId > 0) {
				if (rec.optLong("LessonTimeId") != lessonTimeId)
					continue;
			} else {
				if (classId > 0 && rec.optLong("ClassId") != classId)
					continue;
				String t = rec.optString("RecodeTime");
				if ((!from.isEmpty() && t.compareTo(from) < 0) || (!to.isEmpty() && t.compareTo(to) > 0))
					continue;
			}
			all.add(record(r.st, rec));
		}
		all.sort((a, b) -> b.optString("RecodeTime").compareTo(a.optString("RecodeTime")));
		return r.page(all);
	}

	/** 20701: one record per student in StudentIds. */
	static JSONObject addRecords(Req r) throws JSONException {
		JSONObject u = r.user();
		if (State.type(u) != 40)
			throw new Req.Fail("只有老师可以记录课堂情况");
		int type = r.num("Type", 102);
		JSONObject lesson = lessonOf(r.st, r.lng("LessonTimeId"));
		String subject = lesson != null ? name(r.st, lesson) : "";
		if (subject.isEmpty())
			for (JSONObject c : r.st.coursesOf(u))
				subject = subject.isEmpty() ? c.optString("Name") : subject;
		List<JSONObject> students = new ArrayList<>();
		for (String id : r.str("StudentIds").split(",")) {
			JSONObject stu = id.trim().isEmpty() ? null : r.st.user(Long.parseLong(id.trim()));
			if (stu != null && State.type(stu) == 50)
				students.add(stu);
		}
		if (students.isEmpty())
			return done(false, "请选择学生");
		String time = r.str("RecodeTime").isEmpty() ? State.now() : r.str("RecodeTime");
		JSONArray records = WorkCommands.array(r.st.seed, "LessonRecords");
		for (JSONObject stu : students) {
			long classId = stu.optLong("ClassId");
			JSONObject rec = new JSONObject().put("Id", r.st.nextId()).put("Type", type)
					.put("StudentId", stu.optLong("UserId")).put("ClassId", classId).put("LessonTimeId", r.lng("LessonTimeId"))
					.put("LessonTime", r.str("LessonTime")).put("RecodeTime", time).put("RecordType", r.num("RecordType", 9))
					.put("Remarks", r.str("Remarks")).put("RecoderId", u.optLong("UserId")).put("SubjectName", subject)
					.put("IsSendMessage", r.bool("IsSendMessage", false));
			if (rec.optString("Remarks").isEmpty())
				rec.put("Remarks", typeName(rec));
			records.put(rec);
			List<Long> to = new ArrayList<>();
			to.add(stu.optLong("UserId"));
			for (JSONObject p : r.st.users.values())
				if (State.ids(p.opt("ChildIds")).contains(stu.optLong("UserId")))
					to.add(p.optLong("UserId"));
			r.st.addMessage(new JSONObject().put("MsgKey", type == 101 ? "classAttendance" : "classPerformance")
					.put("RelationId", String.valueOf(rec.optLong("Id"))).put("Title", type == 101 ? "课堂考勤" : "课堂表现")
					.put("Content", stu.optString("Name") + " " + subject + "课 " + typeName(rec) + "：" + rec.optString("Remarks"))
					.put("DepartmentId", String.valueOf(classId)).put("StudentId", String.valueOf(stu.optLong("UserId")))
					.put("AdderId", String.valueOf(u.optLong("UserId"))).put("GroupKey", "").put("AttrType", 0), to);
		}
		return done(true);
	}

	static JSONObject record(State st, JSONObject rec) throws JSONException {
		JSONObject stu = st.user(rec.optLong("StudentId")), recoder = st.user(rec.optLong("RecoderId"));
		JSONObject cls = st.classes.get(rec.optLong("ClassId"));
		return new JSONObject().put("Id", rec.optLong("Id")).put("Type", rec.optInt("Type"))
				.put("RecordType", rec.optInt("RecordType")).put("RecodeTime", rec.optString("RecodeTime"))
				.put("LessonTimeId", rec.optLong("LessonTimeId")).put("LessonTime", rec.optString("LessonTime"))
				.put("SubjectName", rec.optString("SubjectName")).put("Remarks", rec.optString("Remarks"))
				.put("ClassId", rec.optLong("ClassId")).put("ClassName", cls == null ? "" : cls.optString("Name"))
				.put("StudentId", rec.optLong("StudentId")).put("StudentName", stu == null ? "" : stu.optString("Name"))
				.put("UserFace", st.face(stu)).put("RecoderId", rec.optLong("RecoderId"))
				.put("RecoderName", recoder == null ? "" : recoder.optString("Name")).put("RecorderFace", st.face(recoder))
				.put("IsSendMessage", rec.optBoolean("IsSendMessage"));
	}

	static JSONObject visibleRecord(Req r, long id) throws JSONException {
		for (JSONObject rec : r.st.objects("LessonRecords"))
			if (rec.optLong("Id") == id) {
				if (State.type(r.user()) != 40 && !WorkCommands.mine(r, rec.optLong("StudentId")))
					throw new Req.Fail("没有权限查看这条记录");
				return rec;
			}
		throw new Req.Fail("记录不存在");
	}

	static String typeName(JSONObject rec) {
		int t = rec.optInt("RecordType");
		if (rec.optInt("Type") == 101) {
			switch (t) {
			case 2: return "迟到";
			case 4: return "早退";
			case 6: return "早退、迟到";
			case 8: return "旷课";
			default: return "其他";
			}
		}
		String[] names = { "其他", "表扬", "批评", "鼓励", "惩罚", "看法", "评价" };
		return t >= 1 && t <= 6 ? names[t] : "其他";
	}

	// ---------------------------------------------------------------- leave

	/** 20705: leaves overlapping the time range, filtered by class, student, type, state and progress. */
	static JSONObject leaves(Req r) throws JSONException {
		JSONObject u = r.user();
		boolean teacher = State.type(u) == 40;
		String from = dateTime(r.str("StartTime")), to = dateTime(r.str("EndTime"));
		long classId = r.lng("ClassId"), studentId = r.lng("StudentId");
		int leaveType = r.num("LeaveType", -1), state = r.num("State", -1), impl = r.num("Implementaion", -1);
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject l : r.st.objects("LeaveRecords")) {
			if (!teacher && !WorkCommands.mine(r, l.optLong("StudentId")))
				continue;
			if (teacher && classId > 0 && l.optLong("ClassId") != classId)
				continue;
			if (studentId > 0 && l.optLong("StudentId") != studentId)
				continue;
			if ((!to.isEmpty() && l.optString("StartTime").compareTo(to) > 0)
					|| (!from.isEmpty() && l.optString("EndTime").compareTo(from) < 0))
				continue;
			if ((leaveType != -1 && l.optInt("LeaveType") != leaveType) || (state != -1 && l.optInt("State", 1) != state)
					|| (impl != -1 && implementaion(l) != impl))
				continue;
			all.add(leaveView(r.st, l));
		}
		all.sort((a, b) -> b.optString("StartTime").compareTo(a.optString("StartTime")));
		return r.page(all);
	}

	/** 20708: Id 0 adds one leave per student in StudentIds; otherwise changes that leave. */
	static JSONObject updateLeave(Req r) throws JSONException {
		JSONObject u = r.user();
		if (State.type(u) != 40)
			throw new Req.Fail("只有老师可以登记请假");
		String start = dateTime(r.str("StartTime")), end = dateTime(r.str("EndTime"));
		if (start.isEmpty() || end.isEmpty() || start.compareTo(end) >= 0)
			return done(false, "结束时间必须晚于开始时间");
		int leaveType;
		try {
			leaveType = Integer.parseInt(r.str("LeaveType"));
		} catch (NumberFormatException e) {
			return done(false, "请选择请假类型");
		}
		List<JSONObject> targets = new ArrayList<>();
		if (r.lng("Id") > 0) {
			targets.add(visibleLeave(r, r.lng("Id")));
		} else {
			for (String id : r.str("StudentIds").split(",")) {
				JSONObject stu = id.trim().isEmpty() ? null : r.st.user(Long.parseLong(id.trim()));
				if (stu != null && State.type(stu) == 50) {
					JSONObject l = new JSONObject().put("Id", r.st.nextId()).put("StudentId", stu.optLong("UserId"))
							.put("ClassId", stu.optLong("ClassId")).put("AdderId", u.optLong("UserId")).put("AddTime", State.now());
					WorkCommands.array(r.st.seed, "LeaveRecords").put(l);
					targets.add(l);
				}
			}
			if (targets.isEmpty())
				return done(false, "请选择学生");
		}
		for (JSONObject l : targets)
			l.put("StartTime", start).put("EndTime", end).put("LeaveType", leaveType).put("LeaveReason", r.str("LeaveReason"))
					.put("AddUserName", r.str("AddUserName")).put("State", r.num("State", 1))
					.put("IsApproved", r.num("IsApproved", 1)).put("ApproveRemark", r.str("ApproveRemark"));
		return done(true);
	}

	static JSONObject visibleLeave(Req r, long id) throws JSONException {
		for (JSONObject l : r.st.objects("LeaveRecords"))
			if (l.optLong("Id") == id) {
				if (State.type(r.user()) != 40 && !WorkCommands.mine(r, l.optLong("StudentId")))
					throw new Req.Fail("没有权限查看这条请假记录");
				return l;
			}
		throw new Req.Fail("请假记录不存在");
	}

	static JSONObject leaveView(State st, JSONObject l) throws JSONException {
		JSONObject stu = st.user(l.optLong("StudentId")), adder = st.user(l.optLong("AdderId"));
		int impl = implementaion(l);
		String addUser = l.optString("AddUserName");
		return new JSONObject().put("Id", l.optLong("Id")).put("StuId", l.optLong("StudentId"))
				.put("StuName", stu == null ? "" : stu.optString("Name")).put("StuImageUrl", st.face(stu))
				.put("ClassId", l.optLong("ClassId")).put("StartTime", l.optString("StartTime"))
				.put("EndTime", l.optString("EndTime")).put("LeaveType", l.optInt("LeaveType"))
				.put("Implementaion", impl).put("ImplementaionName", impl == 0 ? "未开始" : impl == 1 ? "请假中" : "已结束")
				.put("AddUserName", !addUser.isEmpty() ? addUser : adder == null ? "" : adder.optString("Name"))
				.put("LeaveReason", l.optString("LeaveReason")).put("State", l.optInt("State", 1));
	}

	/** 0 not begun, 1 on leave now, 2 over. */
	static int implementaion(JSONObject l) {
		String now = State.now();
		return now.compareTo(l.optString("StartTime")) < 0 ? 0 : now.compareTo(l.optString("EndTime")) <= 0 ? 1 : 2;
	}

	// ---------------------------------------------------------------- dates

	/** "yyyy-MM-dd" of a date or date-time text; today when empty. */
	static String date(String s) {
		s = s == null ? "" : s.trim();
		return s.length() >= 10 ? s.substring(0, 10) : new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** A date-time as "yyyy-MM-dd HH:mm:ss" ("yyyy-MM-dd HH:mm" gains ":00", a date "00:00:00"); "" stays "". */
	static String dateTime(String s) {
		s = s == null ? "" : s.trim();
		if (s.length() == 10)
			return s + " 00:00:00";
		if (s.length() == 16)
			return s + ":00";
		return s;
	}

	/** 1 = Monday ... 7 = Sunday. */
	static int weekday(String date) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		} catch (Exception e) {
			return 0;
		}
	}

	static void remove(JSONArray a, JSONObject o) {
		for (int i = 0; i < a.length(); i++)
			if (a.opt(i) == o) {
				a.remove(i);
				return;
			}
	}
}
