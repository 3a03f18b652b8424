package schoolserver;

import static schoolserver.Req.ok;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members and recipient lists: 20001 members of a class by type, 20002 members of the school by types,
 * 20003 the department tree (seed "Departments"), 20020 the school's teachers and the user's classes,
 * 20021 the user's groups (seed "Groups"), 60202 the caller number for the chat app.
 */
class MemberCommands {

	static void register(SchoolServer s) {
		s.on("20001", r -> {
			JSONObject me = r.user();
			long classId = r.lng("ClassId");
			boolean mine = false;
			for (JSONObject c : r.st.classesOf(me))
				mine |= c.optLong("ClassId") == classId;
			if (!mine)
				throw new Req.Fail("不是您的班级");
			List<JSONObject> all = new ArrayList<>();
			for (long id : r.st.membersOf(classId)) {
				JSONObject u = r.st.user(id);
				if (State.type(u) == r.num("UserType", 0) && wanted(r, u))
					all.add(member(r.st, u));
			}
			return r.page(all);
		});
		s.on("20002", r -> {
			r.user();
			if (r.lng("SchoolId") != r.st.school.optLong("SchoolId"))
				throw new Req.Fail("没有这个学校");
			List<String> types = new ArrayList<>();
			for (String t : r.str("UserType").split(","))
				types.add(t.trim());
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject u : r.st.users.values())
				if (types.contains(String.valueOf(State.type(u))) && wanted(r, u))
					all.add(member(r.st, u));
			return r.page(all);
		});
		s.on("20003", MemberCommands::departments);
		s.on("20020", r -> {
			JSONObject me = r.user();
			JSONArray teachers = new JSONArray(), classes = new JSONArray();
			for (JSONObject u : r.st.users.values())
				if (State.type(u) == 40)
					teachers.put(member(r.st, u));
			if (State.type(me) == 40)
				for (JSONObject c : r.st.classesOf(me)) {
					JSONArray parents = new JSONArray();
					for (long id : r.st.membersOf(c.optLong("ClassId")))
						if (State.type(r.st.user(id)) == 60)
							parents.put(member(r.st, r.st.user(id)));
					classes.put(new JSONObject().put("ClassId", String.valueOf(c.optLong("ClassId")))
							.put("ClassName", c.optString("Name")).put("StudentList", parents));
				}
			return ok().put("TeacherList", teachers).put("ClassList", classes);
		});
		s.on("20021", r -> {
			long uid = r.uid();
			JSONArray list = new JSONArray();
			for (JSONObject g : r.st.objects("Groups")) {
				List<Long> ids = State.ids(g.opt("Members"));
				if (g.optLong("OwnerId") != uid && !ids.contains(uid))
					continue;
				JSONArray users = new JSONArray();
				for (long id : ids)
					if (r.st.user(id) != null && (!r.bool("HadMobile", false) || hasMobile(r.st.user(id))))
						users.put(member(r.st, r.st.user(id)));
				list.put(new JSONObject().put("GroupId", String.valueOf(g.optLong("GroupId")))
						.put("GroupName", g.optString("GroupName")).put("UserList", r.bool("ISGetUserList", true) ? users : new JSONArray()));
			}
			return ok().put("GroupList", list);
		});
		s.on("60202", r -> ok().put("Caller", r.user().optString("Mobile").split(",")[0]));
	}

	/** 20003: Type 1 the school root (GradeId = the school id), Type 2 a department (GradeId): its sub-departments and members. */
	static JSONObject departments(Req r) throws JSONException {
		r.user();
		long parent;
		if (r.num("Type", 1) == 1) {
			if (r.lng("GradeId") != r.st.school.optLong("SchoolId"))
				throw new Req.Fail("没有这个学校");
			parent = 0;
		} else
			parent = r.lng("GradeId");
		JSONObject dept = null;
		JSONArray depts = new JSONArray(), users = new JSONArray();
		for (JSONObject d : r.st.objects("Departments")) {
			if (d.optLong("DeptId") == parent)
				dept = d;
			if (d.optLong("ParentId") == parent)
				depts.put(new JSONObject().put("ClassId", d.optLong("DeptId")).put("Name", d.optString("Name"))
						.put("Type", 2).put("Property", d.optInt("Property", 3)));
		}
		if (parent != 0 && dept == null)
			throw new Req.Fail("没有这个部门");
		List<String> types = new ArrayList<>();
		for (String t : r.str("UserType").split(","))
			types.add(t.trim());
		if (dept != null)
			for (long id : State.ids(dept.opt("Members"))) {
				JSONObject u = r.st.user(id);
				if (u != null && (r.str("UserType").isEmpty() || types.contains(String.valueOf(State.type(u)))) && wanted(r, u))
					users.put(member(r.st, u));
			}
		return ok().put("ClassList", depts).put("UserList", users);
	}

	/** HadMobile true: only members with a mobile number. */
	static boolean wanted(Req r, JSONObject u) {
		return !r.bool("HadMobile", false) || hasMobile(u);
	}

	static boolean hasMobile(JSONObject u) {
		return !u.optString("Mobile").isEmpty();
	}

	/** A member row: UserId, Name, PositionName (the title), UserType, ImageUrl, Mobile (the first number), SyncUserId. */
	static JSONObject member(State st, JSONObject u) throws JSONException {
		return new JSONObject().put("UserId", u.optLong("UserId")).put("Name", u.optString("Name"))
				.put("PositionName", u.optString("Title")).put("UserType", State.type(u)).put("ImageUrl", st.face(u))
				.put("Mobile", u.optString("Mobile").split(",")[0]).put("SyncUserId", String.valueOf(u.optLong("UserId")));
	}
}
