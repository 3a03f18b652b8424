package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Homework (the seed's "Works"; each work holds its Accessories, its ToUsers rows, one per student, and its
 * LeaveWords): 21107 list, 21101 publish, 21103 detail, 21104 parent has seen it, 21102 teacher's check (state,
 * grade), 21105 answer, 21106 media, 21108/21109 leave words, 21110/21111 progress lists, 21112/21113 a child's
 * progress, 21114 the students' progress. Publishing sends a "work" timeline message to the students and parents.
 */
class WorkCommands {

	static void register(SchoolServer s) throws JSONException {
		for (JSONObject w : s.state().objects("Works"))
			for (JSONObject a : objects(w, "Accessories"))
				if (a.has("Colour"))
					s.state().images.put(a.optString("File"), a.optString("Colour"));
		s.on("21107", r -> list(r, false));
		s.on("21110", r -> list(r, true));
		s.on("21101", WorkCommands::publish);
		s.on("21103", WorkCommands::detail);
		s.on("21104", r -> {
			JSONObject row = row(r, r.lng("TransatctId"));
			if (State.type(r.user()) != 40)
				row.put("ParentCheck", true);
			return done(true);
		});
		s.on("21102", r -> {
			JSONObject row = row(r, r.lng("TransatctId"));
			if (work(r.st, row).optLong("TeacherId") != r.uid())
				throw new Req.Fail("只有布置作业的老师可以检查作业");
			row.put("State", r.num("State", row.optInt("State"))).put("Grade", r.num("Grade", row.optInt("Grade")));
			return done(true);
		});
		s.on("21105", r -> {
			JSONObject row = row(r, r.lng("TransatctId"));
			JSONObject w = work(r.st, row);
			row.put("Answer", r.str("Answer")).put("AnswerName", r.str("ImageName"));
			for (Req.Part part : r.files("Data"))
				row.put("AnswerFile", r.st.saveFile(part));
			if (row.optInt("State") <= 1)
				row.put("State", !w.optString("EndTime").isEmpty() && State.now().compareTo(w.optString("EndTime")) > 0 ? 4 : 2);
			return done(true);
		});
		s.on("21106", WorkCommands::media);
		s.on("21108", r -> {
			JSONObject w = visibleWork(r, r.lng("WorkId"));
			if (r.str("Content").isEmpty())
				return done(false, "留言内容不能为空");
			array(w, "LeaveWords").put(new JSONObject().put("Id", r.st.nextId()).put("UserId", r.uid())
					.put("Content", r.str("Content")).put("AddTime", State.now()));
			return done(true);
		});
		s.on("21109", r -> {
			JSONObject w = visibleWork(r, r.lng("WorkId"));
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject l : objects(w, "LeaveWords")) {
				JSONObject u = r.st.user(l.optLong("UserId"));
				all.add(0, new JSONObject().put("Id", l.optLong("Id")).put("WorkId", w.optLong("WorkId"))
						.put("UserId", l.optLong("UserId")).put("UserName", u == null ? "" : u.optString("Name"))
						.put("Content", l.optString("Content")).put("AddTime", l.optString("AddTime")));
			}
			return r.page(all);
		});
		s.on("21111", r -> {
			long child = child(r);
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject w : works(r.st))
				if (w.optBoolean("IsSetProgress") && rowOf(w, child) != null)
					all.add(view(r.st, w, child, true));
			return r.page(all);
		});
		s.on("21112", r -> {
			long child = child(r);
			JSONObject w = visibleWork(r, r.lng("WorkId"));
			JSONObject row = rowOf(w, child);
			if (row == null)
				throw new Req.Fail("孩子没有这项作业");
			JSONObject stu = r.st.user(child), cls = stu == null ? null : r.st.classes.get(stu.optLong("ClassId"));
			return ok().put("WorkId", w.optLong("WorkId")).put("WorkName", w.optString("WorkName"))
					.put("ClassName", cls == null ? "" : cls.optString("Name")).put("CompleteRate", row.optInt("Progress"));
		});
		s.on("21113", r -> {
			long child = child(r);
			JSONObject w = visibleWork(r, r.lng("WorkId"));
			JSONObject row = rowOf(w, child);
			if (row == null)
				throw new Req.Fail("孩子没有这项作业");
			int p = Math.max(0, Math.min(100, r.num("Progress", 0)));
			row.put("Progress", p).put("ParentCheck", true);
			return done(true);
		});
		s.on("21114", r -> {
			JSONObject w = visibleWork(r, r.lng("WorkId"));
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject row : objects(w, "ToUsers")) {
				JSONObject u = r.st.user(row.optLong("StudentId"));
				all.add(new JSONObject().put("Id", row.optLong("TransatctId")).put("WorkId", w.optLong("WorkId"))
						.put("StudentId", String.valueOf(row.optLong("StudentId")))
						.put("StudentName", u == null ? "" : u.optString("Name")).put("Value", row.optInt("Progress")));
			}
			return ok().put("Count", all.size()).put("List", new JSONArray(all));
		});
	}

	// ---------------------------------------------------------------- commands

	/** 21107 / 21110: the teacher's works, or the child's; filtered by subject, name, time, type and state; newest first. */
	static JSONObject list(Req r, boolean progressOnly) throws JSONException {
		JSONObject u = r.user();
		boolean teacher = State.type(u) == 40;
		long child = teacher ? 0 : child(r);
		String from = r.str("StartTime"), to = r.str("EndTime"), name = r.str("WorkName"), type = r.str("WorkType"),
				state = r.str("WorkState");
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject w : works(r.st)) {
			if (teacher ? w.optLong("TeacherId") != u.optLong("UserId") : rowOf(w, child) == null)
				continue;
			if (progressOnly && !w.optBoolean("IsSetProgress"))
				continue;
			if (r.lng("SubjectId") > 0 && w.optLong("SubjectId") != r.lng("SubjectId"))
				continue;
			if (!name.isEmpty() && !(w.optString("WorkName") + w.optString("Content")).contains(name))
				continue;
			String start = w.optString("StartTime");
			if ((!from.isEmpty() && start.compareTo(from) < 0) || (!to.isEmpty() && start.compareTo(to) > 0))
				continue;
			if (!type.isEmpty() && !type.equals("0") && !type.equals(String.valueOf(w.optInt("WorkType", 1))))
				continue;
			if (!state.isEmpty() && !state.equals("-1") && !state.equals(String.valueOf(w.optInt("State", 1))))
				continue;
			all.add(view(r.st, w, child, r.bool("IsGetAccessory", true)));
		}
		all.sort((a, b) -> b.optString("StartTime").compareTo(a.optString("StartTime")));
		return r.page(all);
	}

	/** 21101: a teacher publishes a work to the students of the chosen classes (Data parts: pictures and recordings). */
	static JSONObject publish(Req r) throws JSONException {
		JSONObject u = r.user();
		if (State.type(u) != 40)
			throw new Req.Fail("只有老师可以布置作业");
		List<Long> classIds = new ArrayList<>();
		for (String id : r.str("ClassIds").split(","))
			if (!id.trim().isEmpty() && r.st.classes.containsKey(Long.parseLong(id.trim())))
				classIds.add(Long.parseLong(id.trim()));
		if (classIds.isEmpty())
			return done(false, "请选择班级");
		JSONObject course = course(r.st, r.lng("SubjectId"));
		if (course == null)
			return done(false, "请选择科目");
		Map<String, Integer> recordTimes = new HashMap<>();
		JSONArray times = r.p.optJSONArray("RecordTimes");
		for (int i = 0; times != null && i < times.length(); i++)
			recordTimes.put(times.getJSONObject(i).optString("FileName"), times.getJSONObject(i).optInt("RecordTime"));
		JSONArray accessories = new JSONArray();
		for (Req.Part part : r.files("Data")) {
			String fn = part.filename == null ? "" : part.filename;
			boolean audio = recordTimes.containsKey(fn) || fn.toLowerCase().matches(".*\\.(amr|mp3|aac|3gp|wav|m4a)");
			accessories.put(new JSONObject().put("ContentType", audio ? 1 : 2).put("File", r.st.saveFile(part))
					.put("RecordTime", audio ? recordTimes.getOrDefault(fn, 0) : 0));
		}
		if (r.str("Content").isEmpty() && accessories.length() == 0)
			return done(false, "作业内容不能为空");
		long id = r.st.nextId();
		String now = State.now();
		JSONArray rows = new JSONArray();
		for (JSONObject stu : r.st.users.values())
			if (State.type(stu) == 50 && classIds.contains(stu.optLong("ClassId")))
				rows.put(new JSONObject().put("TransatctId", r.st.nextId()).put("StudentId", stu.optLong("UserId"))
						.put("State", 0).put("Grade", 0).put("ParentCheck", false).put("Progress", 0));
		JSONObject w = new JSONObject().put("WorkId", id).put("TeacherId", u.optLong("UserId"))
				.put("SubjectId", course.optLong("CourseId")).put("ClassIds", new JSONArray(classIds))
				.put("WorkName", course.optString("Name") + "作业 " + now.substring(5, 10)).put("Content", r.str("Content"))
				.put("StartTime", now).put("EndTime", "").put("WorkType", 1).put("State", 1)
				.put("IsSetProgress", r.bool("IsSetProgress", false)).put("Accessories", accessories).put("ToUsers", rows)
				.put("LeaveWords", new JSONArray());
		array(r.st.seed, "Works").put(w);
		for (long classId : classIds) {
			List<Long> to = new ArrayList<>();
			for (JSONObject stu : r.st.users.values())
				if (State.type(stu) == 50 && stu.optLong("ClassId") == classId) {
					to.add(stu.optLong("UserId"));
					for (JSONObject p : r.st.users.values())
						if (State.ids(p.opt("ChildIds")).contains(stu.optLong("UserId")) && !to.contains(p.optLong("UserId")))
							to.add(p.optLong("UserId"));
				}
			r.st.addMessage(new JSONObject().put("MsgKey", "work").put("RelationId", String.valueOf(id))
					.put("Title", w.optString("WorkName")).put("Content", w.optString("Content"))
					.put("DepartmentId", String.valueOf(classId)).put("StudentId", "").put("AdderId", String.valueOf(u.optLong("UserId")))
					.put("GroupKey", "").put("AttrType", 0), to);
		}
		return done(true).put("WorkId", id);
	}

	/** 21103: one work; a teacher sees every student's row, others only the child's. */
	static JSONObject detail(Req r) throws JSONException {
		JSONObject u = r.user();
		JSONObject w = visibleWork(r, r.lng("WorkId"));
		boolean teacher = State.type(u) == 40;
		long child = 0;
		if (!teacher) {
			long asked = r.lng("StudentId");
			child = asked > 0 && rowOf(w, asked) != null && mine(r, asked) ? asked : child(r);
			if (rowOf(w, child) == null)
				for (JSONObject c : r.st.childrenOf(u))
					if (rowOf(w, c.optLong("UserId")) != null)
						child = c.optLong("UserId");
		}
		JSONObject v = view(r.st, w, child, r.bool("IsGetAccessory", true));
		JSONArray rows = new JSONArray();
		for (JSONObject row : objects(w, "ToUsers"))
			if (teacher || row.optLong("StudentId") == child) {
				JSONObject stu = r.st.user(row.optLong("StudentId"));
				rows.put(new JSONObject().put("TransatctId", row.optLong("TransatctId")).put("UserId", row.optLong("StudentId"))
						.put("UserName", stu == null ? "" : stu.optString("Name")).put("State", row.optInt("State"))
						.put("Grade", row.optInt("Grade")).put("ParentCheck", row.optBoolean("ParentCheck"))
						.put("Progress", row.optInt("Progress")));
			}
		v.put("WorkToUser", rows).put("LeaveWordCount", objects(w, "LeaveWords").size());
		return v.put("ResultState", 1);
	}

	/** 21106: the work's media and, for a student's row (TransatctId), the answer handed in. */
	static JSONObject media(Req r) throws JSONException {
		JSONObject w = visibleWork(r, r.lng("WorkId"));
		int type = r.num("Type", -1);
		JSONArray list = new JSONArray();
		for (JSONObject a : accessories(r.st, w))
			if (type == -1 || a.optInt("ContentType") == type)
				list.put(a);
		JSONObject row = null;
		for (JSONObject x : objects(w, "ToUsers"))
			if (x.optLong("TransatctId") == r.lng("TransatctId"))
				row = x;
		if (row != null) {
			if (!row.optString("Answer").isEmpty() && (type == -1 || type == 0))
				list.put(new JSONObject().put("ContentType", 0).put("SmsContent", row.optString("Answer")));
			if (!row.optString("AnswerFile").isEmpty() && (type == -1 || type == 2)) {
				String url = r.st.fileUrl(row.optString("AnswerFile"));
				list.put(new JSONObject().put("ContentType", 2).put("FileAddress", url).put("SmallImageUrl", url));
			}
		}
		return ok().put("List", list);
	}

	// ---------------------------------------------------------------- views and lookups

	/** A work as the app reads it; child > 0 adds that child's row (TransatctId, StudentId, CompleteRate). */
	static JSONObject view(State st, JSONObject w, long child, boolean withAccessories) throws JSONException {
		JSONObject teacher = st.user(w.optLong("TeacherId"));
		JSONObject course = course(st, w.optLong("SubjectId"));
		List<String> classNames = new ArrayList<>();
		for (long id : State.ids(w.opt("ClassIds")))
			if (st.classes.containsKey(id))
				classNames.add(st.classes.get(id).optString("Name"));
		int finished = 0, unfinished = 0, finish = 0, doing = 0, nobegin = 0;
		for (JSONObject row : objects(w, "ToUsers")) {
			if (row.optInt("State") == 2 || row.optInt("State") == 4)
				finished++;
			else
				unfinished++;
			int p = row.optInt("Progress");
			if (p >= 100)
				finish++;
			else if (p > 0)
				doing++;
			else
				nobegin++;
		}
		JSONObject v = new JSONObject().put("WorkId", w.optLong("WorkId")).put("WorkName", w.optString("WorkName"))
				.put("Content", w.optString("Content")).put("SubjectId", w.optLong("SubjectId"))
				.put("SubjectName", course == null ? "" : course.optString("Name")).put("ClassName", String.join("、", classNames))
				.put("TeacherName", teacher == null ? "" : teacher.optString("Name")).put("TeacherLogo", st.face(teacher))
				.put("StartTime", w.optString("StartTime")).put("EndTime", w.optString("EndTime"))
				.put("WorkType", w.optInt("WorkType", 1)).put("WorkState", w.optInt("State", 1))
				.put("IsSetProgress", w.optBoolean("IsSetProgress")).put("Finished", finished).put("Unfinished", unfinished)
				.put("Finish", finish).put("Doing", doing).put("NoBegin", nobegin);
		JSONObject row = rowOf(w, child);
		if (row != null)
			v.put("StudentId", String.valueOf(child)).put("TransatctId", row.optLong("TransatctId"))
					.put("CompleteRate", row.optInt("Progress"));
		List<JSONObject> acc = accessories(st, w);
		for (JSONObject a : acc)
			if (a.optInt("ContentType") == 1) {
				v.put("FirstAudioAttach", a.optString("FileAddress"));
				break;
			}
		if (withAccessories)
			v.put("Accessories", new JSONArray(acc));
		return v;
	}

	static List<JSONObject> accessories(State st, JSONObject w) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : objects(w, "Accessories")) {
			String url = st.fileUrl(a.optString("File"));
			l.add(new JSONObject().put("ContentType", a.optInt("ContentType")).put("FileAddress", url)
					.put("SmallImageUrl", a.optInt("ContentType") == 2 ? url : "").put("RecordTime", a.optInt("RecordTime"))
					.put("SmsContent", a.optString("SmsContent")));
		}
		return l;
	}

	static List<JSONObject> works(State st) throws JSONException {
		return st.objects("Works");
	}

	static JSONObject course(State st, long id) {
		for (JSONObject c : st.courses)
			if (c.optLong("CourseId") == id)
				return c;
		return null;
	}

	static JSONObject rowOf(JSONObject w, long studentId) throws JSONException {
		for (JSONObject row : objects(w, "ToUsers"))
			if (studentId > 0 && row.optLong("StudentId") == studentId)
				return row;
		return null;
	}

	/** A student's row by TransatctId; the caller must be its teacher, the student or a parent. */
	static JSONObject row(Req r, long transatctId) throws JSONException {
		for (JSONObject w : works(r.st))
			for (JSONObject row : objects(w, "ToUsers"))
				if (row.optLong("TransatctId") == transatctId) {
					if (w.optLong("TeacherId") != r.uid() && !mine(r, row.optLong("StudentId")))
						throw new Req.Fail("没有权限");
					return row;
				}
		throw new Req.Fail("作业不存在");
	}

	static JSONObject work(State st, JSONObject row) throws JSONException {
		for (JSONObject w : works(st))
			for (JSONObject x : objects(w, "ToUsers"))
				if (x == row)
					return w;
		throw new Req.Fail("作业不存在");
	}

	/** A work the user may see: teachers any, others only their child's. */
	static JSONObject visibleWork(Req r, long workId) throws JSONException {
		JSONObject u = r.user();
		for (JSONObject w : works(r.st))
			if (w.optLong("WorkId") == workId) {
				if (State.type(u) == 40)
					return w;
				for (JSONObject row : objects(w, "ToUsers"))
					if (mine(r, row.optLong("StudentId")))
						return w;
				throw new Req.Fail("没有权限查看这项作业");
			}
		throw new Req.Fail("作业不存在");
	}

	/** The user is this student or a parent of this student. */
	static boolean mine(Req r, long studentId) {
		JSONObject u = r.user();
		return u.optLong("UserId") == studentId || State.ids(u.opt("ChildIds")).contains(studentId);
	}

	/** The child a request is about: ChildrenId when it is the user's, else the first child; a student is his own. */
	static long child(Req r) {
		JSONObject u = r.user();
		if (State.type(u) == 50)
			return u.optLong("UserId");
		long asked = r.lng("ChildrenId");
		List<Long> kids = State.ids(u.opt("ChildIds"));
		if (asked > 0 && kids.contains(asked))
			return asked;
		return kids.isEmpty() ? 0 : kids.get(0);
	}

	static List<JSONObject> objects(JSONObject o, String key) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** The array under key, created when missing. */
	static JSONArray array(JSONObject o, String key) throws JSONException {
		JSONArray a = o.optJSONArray(key);
		if (a == null)
			o.put(key, a = new JSONArray());
		return a;
	}
}
