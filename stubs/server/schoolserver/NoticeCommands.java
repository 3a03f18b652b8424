package schoolserver;

import static schoolserver.Req.done;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notices (the seed's "Notices": Type 1 school, 2 class (DepartmentId = the class), 3 area, 11 epidemic) and their
 * comments ("NoticeComments"): 21201 list, 21202 publish, 21203 comments, 21204 comment, 21205 one notice (the list
 * item's fields at the top level, for a notice opened from a message). Publishing sends a "notice"
 * timeline message to the class (class notice) or to everyone.
 */
class NoticeCommands {

	static void register(SchoolServer s) throws JSONException {
		for (JSONObject n : s.state().objects("Notices"))
			for (JSONObject img : WorkCommands.objects(n, "Images"))
				if (img.has("Colour"))
					s.state().images.put(img.optString("File"), img.optString("Colour"));
		s.on("21201", NoticeCommands::list);
		s.on("21202", NoticeCommands::publish);
		s.on("21205", r -> {
			JSONObject n = view(r.st, visible(r, r.lng("NoticeId"))), reply = Req.ok();
			for (java.util.Iterator<String> keys = n.keys(); keys.hasNext();) {
				String key = keys.next();
				reply.put(key, n.get(key));
			}
			return reply;
		});
		s.on("21203", r -> {
			JSONObject n = visible(r, r.lng("NoticeId"));
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject c : r.st.objects("NoticeComments"))
				if (c.optLong("NoticeId") == n.optLong("NoticeId")) {
					JSONObject u = r.st.user(c.optLong("AdderId"));
					all.add(0, new JSONObject().put("CommentId", c.optLong("CommentId")).put("NoticeId", c.optLong("NoticeId"))
							.put("AdderId", c.optLong("AdderId")).put("AdderName", u == null ? "" : u.optString("Name"))
							.put("AdderFace", r.st.face(u)).put("Content", c.optString("Content"))
							.put("AddTime", c.optString("AddTime")));
				}
			return r.page(all);
		});
		s.on("21204", r -> {
			JSONObject n = visible(r, r.lng("NoticeId"));
			if (r.str("Content").isEmpty())
				return done(false, "评论内容不能为空");
			long id = r.st.nextId();
			WorkCommands.array(r.st.seed, "NoticeComments").put(new JSONObject().put("CommentId", id)
					.put("NoticeId", n.optLong("NoticeId")).put("AdderId", r.uid()).put("Content", r.str("Content"))
					.put("AddTime", State.now()));
			return done(true).put("CommentId", id);
		});
	}

	/** 21201: Type 0 = every notice the user may see, else that type (class notices of ClassId, or of the user's classes). */
	static JSONObject list(Req r) throws JSONException {
		JSONObject u = r.user();
		int type = r.num("Type", 0);
		long classId = r.lng("ClassId");
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject n : r.st.objects("Notices")) {
			if (!canSee(r.st, u, n))
				continue;
			if (type != 0 && n.optInt("Type") != type)
				continue;
			if (type == 2 && classId > 0 && State.type(u) == 40 && n.optLong("DepartmentId") != classId)
				continue;
			all.add(view(r.st, n));
		}
		all.sort((a, b) -> b.optString("AddTime").compareTo(a.optString("AddTime")));
		return r.page(all);
	}

	/** 21202: a teacher publishes (NoticeId 0) or edits a notice; school and epidemic notices need the SchoolNotice power, class notices the head teacher. */
	static JSONObject publish(Req r) throws JSONException {
		JSONObject u = r.user();
		int type = r.num("Type", 1);
		long dept = r.lng("DepartmentId");
		if (State.type(u) != 40)
			throw new Req.Fail("只有老师可以发布公告");
		if (type == 2) {
			JSONObject cls = r.st.classes.get(dept);
			if (cls == null || cls.optLong("HeadTeacherId") != u.optLong("UserId"))
				throw new Req.Fail("只有班主任可以发布班级公告");
		} else if (type == 1 || type == 11) {
			JSONObject powers = u.optJSONObject("Powers");
			if (powers == null || !powers.optBoolean("SchoolNotice"))
				throw new Req.Fail("没有发布学校公告的权限");
		} else {
			throw new Req.Fail("不能发布这类公告");
		}
		if (r.str("Title").isEmpty() || r.str("Content").isEmpty())
			return done(false, "标题和内容不能为空");
		JSONObject n = null;
		if (r.lng("NoticeId") > 0) {
			for (JSONObject x : r.st.objects("Notices"))
				if (x.optLong("NoticeId") == r.lng("NoticeId"))
					n = x;
			if (n == null || n.optLong("AdderId") != u.optLong("UserId"))
				throw new Req.Fail("公告不存在或不是您发布的");
		} else {
			n = new JSONObject().put("NoticeId", r.st.nextId()).put("AdderId", u.optLong("UserId"))
					.put("AddTime", State.now()).put("Images", new JSONArray());
			WorkCommands.array(r.st.seed, "Notices").put(n);
		}
		n.put("Type", type).put("DepartmentId", type == 2 ? dept : r.st.school.optLong("SchoolId"))
				.put("Title", r.str("Title")).put("Content", html(r.str("Content"))).put("PublishOrg", r.str("PublishOrg"))
				.put("IsSendMessage", r.bool("IsSendMessage", false));
		for (Req.Part part : r.files("Data"))
			WorkCommands.array(n, "Images").put(new JSONObject().put("File", r.st.saveFile(part)));
		List<Long> to = new ArrayList<>();
		for (JSONObject x : r.st.users.values())
			if (canSee(r.st, x, n) && x.optLong("UserId") != u.optLong("UserId"))
				to.add(x.optLong("UserId"));
		r.st.addMessage(new JSONObject().put("MsgKey", "notice").put("RelationId", String.valueOf(n.optLong("NoticeId")))
				.put("Title", r.str("Title")).put("Content", r.str("Content"))
				.put("DepartmentId", type == 2 ? String.valueOf(dept) : "").put("StudentId", "")
				.put("AdderId", String.valueOf(u.optLong("UserId"))).put("GroupKey", "").put("AttrType", 0), to);
		return done(true).put("NoticeId", n.optLong("NoticeId"));
	}

	/** Class notices are for the class's members; the others for everyone. */
	static boolean canSee(State st, JSONObject u, JSONObject n) {
		if (n.optInt("Type") != 2)
			return true;
		return n.optLong("AdderId") == u.optLong("UserId") || st.membersOf(n.optLong("DepartmentId")).contains(u.optLong("UserId"));
	}

	static JSONObject visible(Req r, long id) throws JSONException {
		for (JSONObject n : r.st.objects("Notices"))
			if (n.optLong("NoticeId") == id) {
				if (!canSee(r.st, r.user(), n))
					throw new Req.Fail("没有权限查看这条公告");
				return n;
			}
		throw new Req.Fail("公告不存在");
	}

	static JSONObject view(State st, JSONObject n) throws JSONException {
		JSONObject adder = st.user(n.optLong("AdderId"));
		List<JSONObject> images = WorkCommands.objects(n, "Images");
		StringBuilder content = new StringBuilder(st.expand(n.optString("Content")));
		for (JSONObject img : images)
			content.append("<p><img src=\"").append(st.fileUrl(img.optString("File"))).append("\" width=\"100%\"/></p>");
		String text = n.optString("Content").replaceAll("<[^>]+>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
		return new JSONObject().put("NoticeId", n.optLong("NoticeId")).put("Type", n.optInt("Type"))
				.put("DepartmentId", n.optLong("DepartmentId")).put("Title", n.optString("Title"))
				.put("Content", content.toString()).put("Summary", text.length() > 60 ? text.substring(0, 60) + "…" : text)
				.put("ImageUrl", images.isEmpty() ? "" : st.fileUrl(images.get(0).optString("File")))
				.put("PublishOrg", n.optString("PublishOrg")).put("AdderId", n.optLong("AdderId"))
				.put("AdderName", adder == null ? "" : adder.optString("Name")).put("AddTime", n.optString("AddTime"));
	}

	/** Plain text as HTML: escaped, line breaks kept. */
	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "\n").replace("\n", "<br/>");
	}
}
