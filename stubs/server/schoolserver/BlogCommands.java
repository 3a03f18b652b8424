package schoolserver;

import static schoolserver.Req.done;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blogs ("BlogArticles": AdderId, ClassId, Title, Content, AddTime; "BlogComments": ArticleId, AdderId, Content,
 * AddTime): 21401 list (Type 1 the user's own, 2 a class's), 21402 write, 21403 comments, 21404 comment.
 */
class BlogCommands {

	static void register(SchoolServer s) {
		s.on("21401", r -> {
			JSONObject u = r.user();
			List<Long> classes = classIds(r.st, u);
			long classId = r.lng("ClassId");
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject a : r.st.objects("BlogArticles")) {
				if (r.num("Type", 1) == 1 ? a.optLong("AdderId") != u.optLong("UserId")
						: !classes.contains(a.optLong("ClassId")) || (classId > 0 && a.optLong("ClassId") != classId))
					continue;
				all.add(view(r.st, a));
			}
			all.sort((a, b) -> b.optString("AddTime").compareTo(a.optString("AddTime")));
			return r.page(all);
		});
		s.on("21402", r -> {
			JSONObject u = r.user();
			if (r.str("Title").isEmpty() || r.str("Content").isEmpty())
				return done(false, "标题和内容不能为空");
			List<Long> classes = classIds(r.st, u);
			long classId = classes.contains(r.lng("ClassId")) ? r.lng("ClassId") : classes.isEmpty() ? 0 : classes.get(0);
			long id = r.st.nextId();
			WorkCommands.array(r.st.seed, "BlogArticles").put(new JSONObject().put("ArticleId", id)
					.put("AdderId", u.optLong("UserId")).put("ClassId", classId).put("Title", r.str("Title"))
					.put("Content", r.str("Content")).put("AddTime", State.now()));
			return done(true).put("ArticleId", id);
		});
		s.on("21403", r -> {
			JSONObject a = visible(r, r.lng("ArticleId"));
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject c : r.st.objects("BlogComments"))
				if (c.optLong("ArticleId") == a.optLong("ArticleId")) {
					JSONObject u = r.st.user(c.optLong("AdderId"));
					all.add(0, new JSONObject().put("Id", c.optLong("Id")).put("RelationId", c.optLong("ArticleId"))
							.put("AdderId", c.optLong("AdderId")).put("AdderName", u == null ? "" : u.optString("Name"))
							.put("Content", c.optString("Content")).put("AddTime", c.optString("AddTime")));
				}
			return r.page(all);
		});
		s.on("21404", r -> {
			JSONObject a = visible(r, r.lng("RelationId"));
			if (r.str("Content").isEmpty())
				return done(false, "评论内容不能为空");
			long id = r.st.nextId();
			WorkCommands.array(r.st.seed, "BlogComments").put(new JSONObject().put("Id", id)
					.put("ArticleId", a.optLong("ArticleId")).put("AdderId", r.uid()).put("Content", r.str("Content"))
					.put("AddTime", State.now()));
			return done(true).put("Id", id);
		});
	}

	static List<Long> classIds(State st, JSONObject u) {
		List<Long> l = new ArrayList<>();
		for (JSONObject c : st.classesOf(u))
			l.add(c.optLong("ClassId"));
		return l;
	}

	/** An article of the user or of one of the user's classes. */
	static JSONObject visible(Req r, long id) throws JSONException {
		JSONObject u = r.user();
		for (JSONObject a : r.st.objects("BlogArticles"))
			if (a.optLong("ArticleId") == id) {
				if (a.optLong("AdderId") != u.optLong("UserId") && !classIds(r.st, u).contains(a.optLong("ClassId")))
					throw new Req.Fail("没有权限查看这篇日志");
				return a;
			}
		throw new Req.Fail("日志不存在");
	}

	static JSONObject view(State st, JSONObject a) throws JSONException {
		JSONObject u = st.user(a.optLong("AdderId"));
		int comments = 0;
		for (JSONObject c : st.objects("BlogComments"))
			if (c.optLong("ArticleId") == a.optLong("ArticleId"))
				comments++;
		return new JSONObject().put("ArticleId", a.optLong("ArticleId")).put("Title", a.optString("Title"))
				.put("Content", a.optString("Content")).put("AdderId", a.optLong("AdderId"))
				.put("AdderName", u == null ? "" : u.optString("Name")).put("AdderFace", st.face(u))
				.put("ClassId", a.optLong("ClassId")).put("AddTime", a.optString("AddTime")).put("CommentCount", comments);
	}
}
