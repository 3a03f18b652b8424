package schoolserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grades: the seed's "Exams" (one class each, Type = index in "ExamTypes", Scores = student id -> course id ->
 * score) and "CoachOnline" (menu-like items per CourseId, 0 = every course).
 * 20301 exam list (teacher: one row per exam and taught course with the class average and five score bands;
 * others: one row per exam with the child's total, or the course score when CourseId is given), 20304 one exam's
 * scores of a course for the teacher, 20303 one exam's subjects for a child with totals and ranks, 20321 the
 * child's exams with their subjects, 20311 a child's history in one course with a report and a chart image,
 * 20312 the coaching items of a course. Filters: ExamDate/ExamDateEnd (a range of days), ExamType (-1 all),
 * ExamName (part of the name), CourseId.
 */
class GradeCommands {

	static void register(SchoolServer s) {
		s.on("20301", GradeCommands::list);
		s.on("20304", GradeCommands::teacherScores);
		s.on("20303", GradeCommands::childScores);
		s.on("20321", GradeCommands::childExams);
		s.on("20311", GradeCommands::analyse);
		s.on("20312", GradeCommands::coach);
	}

	static JSONObject list(Req r) throws JSONException {
		JSONObject u = r.user();
		List<JSONObject> rows = new ArrayList<>();
		long course = r.lng("CourseId");
		if (State.type(u) == 40) {
			long classId = r.lng("ClassId");
			if (classId == 0 && !r.st.classesOf(u).isEmpty())
				classId = r.st.classesOf(u).get(0).optLong("ClassId");
			for (JSONObject e : exams(r, classId))
				for (JSONObject c : r.st.coursesOf(u)) {
					long cid = c.optLong("CourseId");
					if ((course != 0 && cid != course) || scores(e, cid).isEmpty())
						continue;
					JSONArray levels = new JSONArray();
					int[] bands = new int[5];
					for (double g : scores(e, cid).values())
						bands[g < 60 ? 0 : g >= 90 ? 4 : (int) (g / 10) - 5]++;
					for (int i = 0; i < 5; i++)
						levels.put(new JSONObject().put("LevelName", String.valueOf(60 + i * 10)).put("Count", bands[i]));
					rows.add(row(r, e, c).put("ClassAve", avg(scores(e, cid).values())).put("PersonalGrade", 0)
							.put("ClassOrder", 0).put("LevelList", levels));
				}
		} else {
			JSONObject child = child(r);
			for (JSONObject e : exams(r, child.optLong("ClassId"))) {
				String sid = child.optString("UserId");
				JSONObject mine = e.getJSONObject("Scores").optJSONObject(sid);
				if (mine == null)
					continue;
				if (course != 0) {
					if (!mine.has(String.valueOf(course)))
						continue;
					rows.add(row(r, e, courseById(r.st, course)).put("ClassAve", avg(scores(e, course).values()))
							.put("PersonalGrade", mine.optDouble(String.valueOf(course)))
							.put("ClassOrder", rank(scores(e, course), sid)).put("LevelList", new JSONArray()));
				} else {
					rows.add(row(r, e, null).put("ClassAve", avg(totals(e).values())).put("PersonalGrade", totals(e).get(sid))
							.put("ClassOrder", rank(totals(e), sid)).put("LevelList", new JSONArray()));
				}
			}
		}
		return r.page(rows);
	}

	static JSONObject teacherScores(Req r) throws JSONException {
		if (State.type(r.user()) != 40)
			throw new Req.Fail("只有老师可以查看全班成绩");
		JSONObject e = exam(r.st, r.lng("ExamId"));
		long cid = r.lng("CourseId");
		JSONObject c = courseById(r.st, cid);
		java.util.Map<String, Double> sc = scores(e, cid);
		List<JSONObject> rows = new ArrayList<>();
		for (String sid : sc.keySet()) {
			JSONObject s = r.st.user(Long.parseLong(sid));
			rows.add(new JSONObject().put("ItemId", itemId(e, sid, cid)).put("ExamId", e.optLong("ExamId"))
					.put("StudentName", s == null ? "" : s.optString("Name")).put("CourseId", cid)
					.put("CourseName", c == null ? "" : c.optString("Name")).put("Grade", sc.get(sid))
					.put("GradeLevel", level(sc.get(sid))).put("ClassOrder", rank(sc, sid)));
		}
		rows.sort((a, b) -> a.optInt("ClassOrder") - b.optInt("ClassOrder"));
		return r.page(rows).put("ClassAve", avg(sc.values()));
	}

	static JSONObject childScores(Req r) throws JSONException {
		JSONObject child = child(r);
		JSONObject e = exam(r.st, r.lng("ExamId"));
		String sid = child.optString("UserId");
		JSONObject mine = e.getJSONObject("Scores").optJSONObject(sid);
		if (mine == null || e.optLong("ClassId") != child.optLong("ClassId"))
			throw new Req.Fail("没有这次考试的成绩");
		JSONArray list = subjects(r, e, sid);
		double total = totals(e).get(sid);
		return Req.ok().put("Count", list.length()).put("List", list).put("TotalGrade", total)
				.put("TotalGradeAve", round(total / Math.max(1, list.length()))).put("UserOrderBy", rank(totals(e), sid))
				.put("ClassTotalGradeAve", avg(totals(e).values()));
	}

	static JSONObject childExams(Req r) throws JSONException {
		JSONObject child = child(r);
		String sid = child.optString("UserId");
		long course = r.lng("CourseId");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject e : exams(r, child.optLong("ClassId"))) {
			JSONObject mine = e.getJSONObject("Scores").optJSONObject(sid);
			if (mine == null || (course != 0 && !mine.has(String.valueOf(course))))
				continue;
			rows.add(row(r, e, null).put("ClassAve", avg(totals(e).values())).put("PersonalGrade", totals(e).get(sid))
					.put("UserOrderBy", rank(totals(e), sid)).put("List", subjects(r, e, sid)));
		}
		return r.page(rows);
	}

	static JSONObject analyse(Req r) throws JSONException {
		JSONObject child = child(r);
		String sid = child.optString("UserId");
		long cid = r.lng("CourseId");
		JSONObject c = courseById(r.st, cid);
		List<JSONObject> history = new ArrayList<>();
		for (JSONObject e : r.st.objects("Exams")) {
			JSONObject mine = e.getJSONObject("Scores").optJSONObject(sid);
			if (mine != null && mine.has(String.valueOf(cid)))
				history.add(new JSONObject().put("TeacherName", teacherName(r.st, c)).put("ExamDate", e.optString("ExamDate"))
						.put("ExamName", e.optString("ExamName")).put("Grade", mine.optDouble(String.valueOf(cid)))
						.put("ClassOrder", rank(scores(e, cid), sid)));
		}
		history.sort((a, b) -> a.optString("ExamDate").compareTo(b.optString("ExamDate")));
		int max = r.num("MaxLength", Integer.MAX_VALUE);
		while (history.size() > Math.max(0, max))
			history.remove(0);
		String report = "";
		String image = "";
		if (!history.isEmpty()) {
			double best = 0;
			List<Double> all = new ArrayList<>();
			for (JSONObject h : history) {
				all.add(h.optDouble("Grade"));
				best = Math.max(best, h.optDouble("Grade"));
			}
			JSONObject last = history.get(history.size() - 1);
			report = child.optString("Name") + "的" + c.optString("Name") + "共" + history.size() + "次考试，平均" + avg(all) + "分，最高"
					+ fmt(best) + "分；最近一次" + last.optString("ExamName") + fmt(last.optDouble("Grade")) + "分，班级第"
					+ last.optInt("ClassOrder") + "名。";
			String name = "grade_chart_" + sid + "_" + cid + ".png";
			r.st.images.put(name, "#1E88E5");
			image = r.st.fileUrl(name);
		}
		return Req.ok().put("ImageUrl", image).put("ExamReport", report).put("List", new JSONArray(history));
	}

	static JSONObject coach(Req r) throws JSONException {
		r.user();
		long cid = r.lng("CourseId");
		JSONArray list = new JSONArray();
		for (JSONObject m : r.st.objects("CoachOnline"))
			if (m.optLong("CourseId") == 0 || m.optLong("CourseId") == cid)
				list.put(r.st.expand(m, "CourseId"));
		return Req.ok().put("List", list);
	}

	/** The child asked for (ChildrenId): the parent's own child, the student self, or a student of a teacher's class. */
	static JSONObject child(Req r) {
		JSONObject u = r.user();
		long id = r.lng("ChildrenId");
		if (State.type(u) == 50)
			return u;
		for (JSONObject c : r.st.childrenOf(u))
			if (id == 0 || c.optLong("UserId") == id)
				return c;
		JSONObject s = r.st.user(id);
		if (State.type(u) == 40 && s != null && State.type(s) == 50)
			for (JSONObject c : r.st.classesOf(u))
				if (c.optLong("ClassId") == s.optLong("ClassId"))
					return s;
		throw new Req.Fail("没有这个学生的成绩");
	}

	/** The class's exams that pass the request's filters, the newest first. */
	static List<JSONObject> exams(Req r, long classId) throws JSONException {
		String from = day(r.str("ExamDate")), to = day(r.str("ExamDateEnd")), name = r.str("ExamName");
		int type = r.str("ExamType").isEmpty() || "null".equals(r.str("ExamType")) ? -1 : r.num("ExamType", -1);
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject e : r.st.objects("Exams")) {
			String d = e.optString("ExamDate");
			if (e.optLong("ClassId") != classId || (type >= 0 && e.optInt("Type") != type)
					|| (!from.isEmpty() && d.compareTo(from) < 0) || (!to.isEmpty() && d.compareTo(to) > 0)
					|| (!name.isEmpty() && !"null".equals(name) && !e.optString("ExamName").contains(name)))
				continue;
			l.add(e);
		}
		l.sort((a, b) -> {
			int c = b.optString("ExamDate").compareTo(a.optString("ExamDate"));
			return c != 0 ? c : Long.compare(b.optLong("ExamId"), a.optLong("ExamId"));
		});
		return l;
	}

	static String day(String s) {
		return s.equals("null") || s.length() < 10 ? "" : s.substring(0, 10);
	}

	static JSONObject row(Req r, JSONObject e, JSONObject c) throws JSONException {
		return new JSONObject().put("ExamId", e.optLong("ExamId")).put("ExamName", e.optString("ExamName"))
				.put("Type", r.st.seed.getJSONArray("ExamTypes").optString(e.optInt("Type"))).put("ExamDate", e.optString("ExamDate"))
				.put("CourseId", c == null ? 0 : c.optLong("CourseId")).put("CourseName", c == null ? "总分" : c.optString("Name"))
				.put("ClassId", e.optLong("ClassId")).put("Property", e.optInt("Property"));
	}

	/** One row per course of the student's exam, with the change of rank since the course's previous exam. */
	static JSONArray subjects(Req r, JSONObject e, String sid) throws JSONException {
		JSONObject mine = e.getJSONObject("Scores").getJSONObject(sid);
		JSONArray list = new JSONArray();
		for (JSONObject c : r.st.courses) {
			long cid = c.optLong("CourseId");
			if (!mine.has(String.valueOf(cid)))
				continue;
			int order = rank(scores(e, cid), sid);
			JSONObject before = null;
			for (JSONObject x : r.st.objects("Exams")) {
				JSONObject xs = x.getJSONObject("Scores").optJSONObject(sid);
				if (xs != null && xs.has(String.valueOf(cid)) && x.optString("ExamDate").compareTo(e.optString("ExamDate")) < 0
						&& (before == null || x.optString("ExamDate").compareTo(before.optString("ExamDate")) > 0))
					before = x;
			}
			int change = before == null ? 0 : Integer.signum(rank(scores(before, cid), sid) - order);
			double g = mine.optDouble(String.valueOf(cid));
			list.put(new JSONObject().put("ItemId", itemId(e, sid, cid)).put("ExamId", e.optLong("ExamId"))
					.put("TeacherName", teacherName(r.st, c)).put("CourseId", cid).put("CourseName", c.optString("Name"))
					.put("ExamDate", e.optString("ExamDate")).put("Grade", g).put("GradeLevel", level(g)).put("ClassOrder", order)
					.put("ClassAve", avg(scores(e, cid).values())).put("ClassOrderR", change));
		}
		return list;
	}

	static JSONObject exam(State st, long id) throws JSONException {
		for (JSONObject e : st.objects("Exams"))
			if (e.optLong("ExamId") == id)
				return e;
		throw new Req.Fail("考试不存在");
	}

	static JSONObject courseById(State st, long id) {
		for (JSONObject c : st.courses)
			if (c.optLong("CourseId") == id)
				return c;
		return null;
	}

	static String teacherName(State st, JSONObject c) {
		JSONObject t = c == null ? null : st.user(c.optLong("TeacherId"));
		return t == null ? "" : t.optString("Name");
	}

	/** Student id -> score in the course. */
	static java.util.Map<String, Double> scores(JSONObject e, long cid) throws JSONException {
		java.util.Map<String, Double> m = new java.util.LinkedHashMap<>();
		JSONObject all = e.getJSONObject("Scores");
		for (Iterator<String> it = all.keys(); it.hasNext();) {
			String sid = it.next();
			JSONObject s = all.getJSONObject(sid);
			if (s.has(String.valueOf(cid)))
				m.put(sid, s.optDouble(String.valueOf(cid)));
		}
		return m;
	}

	/** Student id -> total of the exam. */
	static java.util.Map<String, Double> totals(JSONObject e) throws JSONException {
		java.util.Map<String, Double> m = new java.util.LinkedHashMap<>();
		JSONObject all = e.getJSONObject("Scores");
		for (Iterator<String> it = all.keys(); it.hasNext();) {
			String sid = it.next();
			double t = 0;
			JSONObject s = all.getJSONObject(sid);
			for (Iterator<String> c = s.keys(); c.hasNext();)
				t += s.optDouble(c.next());
			m.put(sid, t);
		}
		return m;
	}

	/** 1 + the number of better scores (equal scores share a rank). */
	static int rank(java.util.Map<String, Double> m, String sid) {
		int n = 1;
		for (double v : m.values())
			if (v > m.get(sid))
				n++;
		return n;
	}

	static double avg(java.util.Collection<Double> l) {
		double t = 0;
		for (double v : l)
			t += v;
		return l.isEmpty() ? 0 : round(t / l.size());
	}

	static double round(double v) {
		return Math.round(v * 10) / 10.0;
	}

	static String fmt(double v) {
		return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	static String level(double g) {
		return g >= 90 ? "优秀" : g >= 80 ? "良好" : g >= 60 ? "及格" : "不及格";
	}

	static long itemId(JSONObject e, String sid, long cid) {
		return e.optLong("ExamId") * 100000 + Long.parseLong(sid) * 10 + cid;
	}
}
