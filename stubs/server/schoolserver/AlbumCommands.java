package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Albums. The seed's "Albums" ({AlbumId, OwnerId, Name, Description, Privacy, Lable, AddTime, ClassIds the album is
 * shared with, ShareTime, IsDefault for the owner's "手机相册", made when first needed}), "Photos" ({PhotoId, AlbumId,
 * OwnerId, Name, Description, FileType 1 image / 2 video, File, Thumb, AddTime, Privacy 64 = on the album square,
 * ClassIds, SchoolIds, ActivityIds it is shared to, ShareTime, Praisers, ClickCount}), "PhotoComments" and
 * "PhotoActivities" ({ActivityId, Name, Description, Image, ActivityStatus 1 open / 2 over, IsAd = in the banner}).
 * <p>
 * A photo shows to its owner, on the square (Privacy 64), in its activities, to the classes and school it is shared
 * to, and to the classes its album is shared with. Lists: 304232 square (cursor LastPhotoId, Type 1 new / 2 comments
 * / 3 praise), 304712 an activity's photos, 30409 a class's albums (AlbumId 0 = "班级分享", the photos shared to the
 * class one by one), 304102 their photos, 304302 the school's photos, 30401 a user's albums, 304042 an album's photos,
 * 30469 activities, 30473 banner activities, 30474/30455 one photo, 30408 comments, 30417/30460 share targets.
 * Writes: 30402 album create (AlbumId 0) / edit, 30403 album delete (with its photos), 30461 album share, 30405 photo
 * upload (PhotoId 0, one photo per "Data" file) / edit / move / share, 30406 photo delete, 30459 photo share, 30407
 * comment, 30418/30419 praise / unpraise. There are no groups: 30413 and 304142 list nothing.
 */
class AlbumCommands {
	static final String PHONE_ALBUM = "手机相册";
	static final int SQUARE = 64;

	static void register(SchoolServer s) throws JSONException {
		State st = s.state();
		for (String key : new String[] { "Photos", "PhotoActivities" })
			for (JSONObject o : st.objects(key))
				if (o.has("Colour"))
					st.images.put(o.has("Image") ? o.optString("Image") : o.optString("Thumb", o.optString("File")),
							o.optString("Colour"));
		s.on("304232", AlbumCommands::square);
		s.on("304712", r -> {
			JSONObject a = activity(r.st, r.lng("ActivityId"));
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject p : r.st.objects("Photos"))
				if (State.ids(p.opt("ActivityIds")).contains(a.optLong("ActivityId")))
					l.add(p);
			return photoPage(r, sort(r, l, r.num("Type", 1)));
		});
		s.on("30409", AlbumCommands::classAlbums);
		s.on("304102", r -> {
			long classId = memberClass(r, r.lng("ClassId"));
			long albumId = r.lng("AlbumId");
			List<JSONObject> l = new ArrayList<>();
			if (albumId != 0 && !State.ids(album(r.st, albumId).opt("ClassIds")).contains(classId))
				throw new Req.Fail("该相册没有分享到这个班级");
			for (JSONObject p : r.st.objects("Photos"))
				if (albumId == 0 ? State.ids(p.opt("ClassIds")).contains(classId) : p.optLong("AlbumId") == albumId)
					l.add(p);
			return photoPage(r, sort(r, l, 1));
		});
		s.on("304302", r -> {
			long schoolId = r.st.school.optLong("SchoolId");
			if (r.lng("OrgId") != 0 && r.lng("OrgId") != schoolId)
				throw new Req.Fail("不是本校的相册");
			r.user();
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject p : r.st.objects("Photos"))
				if (State.ids(p.opt("SchoolIds")).contains(schoolId))
					l.add(p);
			return photoPage(r, sort(r, l, 1));
		});
		s.on("304042", r -> {
			JSONObject a = album(r.st, r.lng("AlbumId"));
			if (!canSeeAlbum(r.st, r.user(), a))
				throw new Req.Fail("没有权限查看这个相册");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject p : r.st.objects("Photos"))
				if (p.optLong("AlbumId") == a.optLong("AlbumId"))
					l.add(p);
			return photoPage(r, sort(r, l, 1));
		});
		s.on("30401", AlbumCommands::userAlbums);
		s.on("30469", r -> {
			r.user();
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject a : r.st.objects("PhotoActivities"))
				l.add(new JSONObject().put("ActivityId", a.optLong("ActivityId")).put("Name", a.optString("Name"))
						.put("PhotoNum", activityPhotos(r.st, a.optLong("ActivityId"))).put("Description", a.optString("Description"))
						.put("ImageUrl", r.st.fileUrl(a.optString("Image"))).put("ActivityStatus", a.optInt("ActivityStatus")));
			return r.page(l);
		});
		s.on("30473", r -> {
			r.user();
			JSONArray l = new JSONArray();
			for (JSONObject a : r.st.objects("PhotoActivities"))
				if (a.optBoolean("IsAd") && a.optInt("ActivityStatus") != 2)
					l.put(new JSONObject().put("ActivityId", a.optLong("ActivityId")).put("Name", a.optString("Name"))
							.put("Description", a.optString("Description")).put("ImageUrl", r.st.fileUrl(a.optString("Image"))));
			return ok().put("List", l);
		});
		s.on("30474", AlbumCommands::one);
		s.on("30455", AlbumCommands::one);
		s.on("30408", r -> {
			JSONObject p = visiblePhoto(r, r.lng("PhotoId"));
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject c : r.st.objects("PhotoComments"))
				if (c.optLong("PhotoId") == p.optLong("PhotoId")) {
					JSONObject u = r.st.user(c.optLong("AdderId"));
					l.add(new JSONObject().put("CommentId", c.optLong("CommentId")).put("AdderId", c.optLong("AdderId"))
							.put("Adder", u == null ? "" : u.optString("Name")).put("AdderFace", r.st.face(u))
							.put("Content", c.optString("Content")).put("AddTime", c.optString("AddTime")));
				}
			return r.page(l);
		});
		s.on("30417", r -> shareTargets(r, r.lng("PhotoId") == 0 ? null : ownPhoto(r, r.lng("PhotoId"))));
		s.on("30460", r -> {
			JSONObject a = ownAlbum(r, r.lng("AlbumId"));
			JSONArray l = new JSONArray();
			for (JSONObject c : r.st.classesOf(r.user()))
				l.put(new JSONObject().put("ClassId", c.optLong("ClassId")).put("Name", c.optString("Name"))
						.put("IsShared", State.ids(a.opt("ClassIds")).contains(c.optLong("ClassId"))));
			return ok().put("Classes", l);
		});
		s.on("30402", AlbumCommands::saveAlbum);
		s.on("30403", r -> {
			JSONObject a = ownAlbum(r, r.lng("AlbumId"));
			if (a.optBoolean("IsDefault"))
				return done(false, "手机相册不能删除");
			for (JSONObject p : r.st.objects("Photos"))
				if (p.optLong("AlbumId") == a.optLong("AlbumId"))
					deletePhoto(r.st, p);
			remove(r.st.seed, "Albums", "AlbumId", a.optLong("AlbumId"));
			return done(true);
		});
		s.on("30461", r -> {
			JSONObject a = ownAlbum(r, r.lng("AlbumId"));
			a.put("ClassIds", new JSONArray(classIds(r, r.str("ReferenceIds")))).put("ShareTime", State.now());
			return done(true);
		});
		s.on("30405", AlbumCommands::savePhoto);
		s.on("30406", r -> {
			deletePhoto(r.st, ownPhoto(r, r.lng("PhotoId")));
			return done(true);
		});
		s.on("30459", r -> {
			JSONObject p = ownPhoto(r, r.lng("PhotoId"));
			int type = r.num("ShareType", 1);
			if (type == 1)
				p.put("ClassIds", new JSONArray(classIds(r, r.str("ReferenceIds"))));
			else if (type == 3)
				p.put("SchoolIds", new JSONArray(schoolIds(r, r.str("ReferenceIds"))));
			else if (!r.str("ReferenceIds").isEmpty())
				throw new Req.Fail("群组不存在");
			p.put("ShareTime", State.now());
			return done(true);
		});
		s.on("30407", r -> {
			JSONObject p = visiblePhoto(r, r.lng("PhotoId"));
			if (r.str("Content").isEmpty())
				return done(false, "评论内容不能为空");
			long id = r.st.nextId();
			WorkCommands.array(r.st.seed, "PhotoComments").put(new JSONObject().put("CommentId", id)
					.put("PhotoId", p.optLong("PhotoId")).put("AdderId", r.uid()).put("Content", r.str("Content"))
					.put("AddTime", State.now()));
			tellOwner(r, p, r.user().optString("Name") + "评论了您的照片：" + r.str("Content"));
			return done(true).put("CommentId", id);
		});
		s.on("30418", r -> praise(r, true));
		s.on("30419", r -> praise(r, false));
		s.on("30413", r -> {
			r.user();
			return ok().put("Count", 0).put("List", new JSONArray());
		});
		s.on("304142", r -> {
			r.user();
			return ok().put("Count", 0).put("List", new JSONArray());
		});
	}

	/** 304232: the square's photos in the order Type, PageSize of them after the photo LastPhotoId (0 = from the top). */
	static JSONObject square(Req r) throws JSONException {
		r.user();
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject p : r.st.objects("Photos"))
			if (p.optInt("Privacy") == SQUARE)
				l.add(p);
		l = sort(r, l, r.num("Type", 1));
		int from = 0;
		if (r.lng("LastPhotoId") != 0) {
			from = l.size();
			for (int i = 0; i < l.size(); i++)
				if (l.get(i).optLong("PhotoId") == r.lng("LastPhotoId"))
					from = i + 1;
		}
		JSONArray arr = new JSONArray();
		for (int i = from; i < l.size() && i < from + Math.max(1, r.num("PageSize", 24)); i++)
			arr.put(view(r, l.get(i)));
		return ok().put("Count", l.size()).put("List", arr);
	}

	/** 30409: the class's "班级分享" (AlbumId 0, when photos were shared to it) and the albums shared with it. */
	static JSONObject classAlbums(Req r) throws JSONException {
		long classId = memberClass(r, r.lng("ClassId"));
		List<JSONObject> single = new ArrayList<>();
		for (JSONObject p : r.st.objects("Photos"))
			if (State.ids(p.opt("ClassIds")).contains(classId))
				single.add(p);
		List<JSONObject> l = new ArrayList<>();
		if (!single.isEmpty()) {
			JSONObject last = sort(r, single, 1).get(0);
			l.add(albumRow(r, new JSONObject().put("AlbumId", 0).put("Name", "班级分享")
					.put("Description", "分享到" + r.st.classes.get(classId).optString("Name") + "的照片")
					.put("OwnerId", last.optLong("OwnerId")).put("ShareTime", last.optString("ShareTime")), single));
		}
		List<JSONObject> albums = new ArrayList<>();
		for (JSONObject a : r.st.objects("Albums"))
			if (State.ids(a.opt("ClassIds")).contains(classId))
				albums.add(a);
		albums.sort(Comparator.comparing((JSONObject a) -> a.optString("ShareTime")).reversed());
		for (JSONObject a : albums)
			l.add(albumRow(r, a, photosOf(r.st, a.optLong("AlbumId"))));
		return r.page(l);
	}

	static JSONObject albumRow(Req r, JSONObject a, List<JSONObject> photos) throws JSONException {
		JSONObject owner = r.st.user(a.optLong("OwnerId"));
		String cover = photos.isEmpty() ? "" : view(r, sort(r, photos, 1).get(0)).optString("BigImageUrl");
		return new JSONObject().put("AlbumId", a.optLong("AlbumId")).put("PhotoCount", photos.size())
				.put("Name", a.optString("Name")).put("Description", a.optString("Description")).put("ImageUrl", cover)
				.put("BigImageUrl", cover).put("Lable", a.optString("Lable")).put("Privacy", a.optInt("Privacy"))
				.put("AddTime", a.optString("AddTime")).put("ShareId", a.optLong("OwnerId"))
				.put("ShareName", owner == null ? "" : owner.optString("Name")).put("SharerFace", r.st.face(owner))
				.put("ShareTime", a.optString("ShareTime", a.optString("AddTime")));
	}

	/** 30401: the user's own albums, the phone album first; another user's albums as far as they are shared with the asker. */
	static JSONObject userAlbums(Req r) throws JSONException {
		JSONObject u = r.user();
		long owner = r.lng("UserId") == 0 ? r.uid() : r.lng("UserId");
		if (owner == r.uid())
			phoneAlbum(r.st, owner);
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : r.st.objects("Albums"))
			if (a.optLong("OwnerId") == owner && canSeeAlbum(r.st, u, a)) {
				JSONObject row = albumRow(r, a, photosOf(r.st, a.optLong("AlbumId")));
				if (a.optBoolean("IsDefault"))
					l.add(0, row);
				else
					l.add(row);
			}
		return r.page(l);
	}

	/** 30402: AlbumId 0 makes an album, otherwise the owner changes one; the phone album's name is kept and not given again. */
	static JSONObject saveAlbum(Req r) throws JSONException {
		String name = r.str("Name");
		if (name.isEmpty())
			return done(false, "相册名称不能为空");
		JSONObject a;
		if (r.lng("AlbumId") == 0) {
			a = new JSONObject().put("AlbumId", r.st.nextId()).put("OwnerId", r.uid()).put("AddTime", State.now())
					.put("ClassIds", new JSONArray());
		} else {
			a = ownAlbum(r, r.lng("AlbumId"));
			if (a.optBoolean("IsDefault") && !name.equals(PHONE_ALBUM))
				return done(false, "手机相册不能重命名");
		}
		if (!a.optBoolean("IsDefault"))
			for (JSONObject x : r.st.objects("Albums"))
				if (x.optLong("OwnerId") == r.uid() && x.optLong("AlbumId") != a.optLong("AlbumId") && x.optString("Name").equals(name))
					return done(false, "已有同名的相册");
		if (!a.optBoolean("IsDefault") && name.equals(PHONE_ALBUM))
			return done(false, "不能使用“手机相册”作为相册名称");
		a.put("Name", name).put("Description", r.str("Description")).put("Privacy", r.num("Privacy", 0));
		if (r.p.has("Lable"))
			a.put("Lable", r.str("Lable"));
		if (r.lng("AlbumId") == 0)
			WorkCommands.array(r.st.seed, "Albums").put(a);
		return done(true).put("AlbumId", a.optLong("AlbumId"));
	}

	/**
	 * 30405: PhotoId 0 uploads one photo (or video, FileType 2) per "Data" file into AlbumId (0 = the phone album);
	 * otherwise the owner changes the fields sent (Name, Description, AlbumId, the share fields). Replies the photo.
	 */
	static JSONObject savePhoto(Req r) throws JSONException {
		r.user();
		List<JSONObject> changed = new ArrayList<>();
		if (r.lng("PhotoId") == 0) {
			if (r.files("Data").isEmpty())
				return done(false, "请选择要上传的照片或视频");
			if (r.str("Name").isEmpty())
				return done(false, "标题不能为空");
			long albumId = targetAlbum(r).optLong("AlbumId");
			int fileType = r.num("FileType", 1) == 2 ? 2 : 1;
			for (Req.Part part : r.files("Data")) {
				long id = r.st.nextId();
				JSONObject p = new JSONObject().put("PhotoId", id).put("AlbumId", albumId).put("OwnerId", r.uid())
						.put("Name", r.str("Name")).put("Description", r.str("Description")).put("FileType", fileType)
						.put("File", r.st.saveFile(part)).put("AddTime", State.now()).put("Privacy", 0)
						.put("ClassIds", new JSONArray()).put("SchoolIds", new JSONArray()).put("ActivityIds", new JSONArray())
						.put("Praisers", new JSONArray()).put("ClickCount", 0);
				if (fileType == 2) {
					p.put("Thumb", "thumb_" + id + ".png");
					r.st.images.put("thumb_" + id + ".png", "#455A64");
				}
				share(r, p);
				WorkCommands.array(r.st.seed, "Photos").put(p);
				changed.add(p);
			}
		} else {
			JSONObject p = ownPhoto(r, r.lng("PhotoId"));
			if (r.p.has("Name") && r.str("Name").isEmpty())
				return done(false, "标题不能为空");
			if (r.p.has("Name"))
				p.put("Name", r.str("Name"));
			if (r.p.has("Description"))
				p.put("Description", r.str("Description"));
			if (r.p.has("AlbumId"))
				p.put("AlbumId", targetAlbum(r).optLong("AlbumId"));
			share(r, p);
			changed.add(p);
		}
		return view(r, changed.get(changed.size() - 1)).put("ResultState", 1).put("Success", true);
	}

	/** The share fields of a 30405 request, those sent: ClassIds, SchoolIds, ActivityIds (comma ids), Privacy (64 = square). */
	static void share(Req r, JSONObject p) throws JSONException {
		boolean any = false;
		if (r.p.has("ClassIds")) {
			p.put("ClassIds", new JSONArray(classIds(r, r.str("ClassIds"))));
			any = true;
		}
		if (r.p.has("SchoolIds")) {
			p.put("SchoolIds", new JSONArray(schoolIds(r, r.str("SchoolIds"))));
			any = true;
		}
		if (r.p.has("GroupIds") && !r.str("GroupIds").isEmpty())
			throw new Req.Fail("群组不存在");
		if (r.p.has("ActivityIds")) {
			Set<Long> ids = idSet(r.str("ActivityIds"));
			for (long id : ids)
				if (activity(r.st, id).optInt("ActivityStatus") == 2
						&& !State.ids(p.opt("ActivityIds")).contains(id))
					throw new Req.Fail("活动“" + activity(r.st, id).optString("Name") + "”已结束");
			p.put("ActivityIds", new JSONArray(ids));
			any = true;
		}
		if (r.p.has("Privacy")) {
			p.put("Privacy", r.num("Privacy", 0) == SQUARE ? SQUARE : 0);
			any = true;
		}
		if (any)
			p.put("ShareTime", State.now());
	}

	/** The album of a 30405 request's AlbumId: 0 (or none) the user's phone album, else one of the user's albums. */
	static JSONObject targetAlbum(Req r) throws JSONException {
		long id = r.lng("AlbumId");
		return id == 0 ? phoneAlbum(r.st, r.uid()) : ownAlbum(r, id);
	}

	/** 30417: the activities, classes and school a photo (or, null, a new upload) can be shared to, IsShared as it is. */
	static JSONObject shareTargets(Req r, JSONObject p) throws JSONException {
		JSONObject u = r.user();
		List<Long> act = p == null ? new ArrayList<>() : State.ids(p.opt("ActivityIds"));
		JSONArray activities = new JSONArray(), classes = new JSONArray(), schools = new JSONArray();
		for (JSONObject a : r.st.objects("PhotoActivities"))
			if (a.optInt("ActivityStatus") != 2 || act.contains(a.optLong("ActivityId")))
				activities.put(new JSONObject().put("ActivityId", a.optLong("ActivityId")).put("Name", a.optString("Name"))
						.put("IsShared", act.contains(a.optLong("ActivityId"))));
		for (JSONObject c : r.st.classesOf(u))
			classes.put(new JSONObject().put("ClassId", c.optLong("ClassId")).put("Name", c.optString("Name"))
					.put("IsShared", p != null && State.ids(p.opt("ClassIds")).contains(c.optLong("ClassId"))));
		if (State.type(u) == 40)
			schools.put(new JSONObject().put("SchoolId", r.st.school.optLong("SchoolId")).put("Name", r.st.school.optString("Name"))
					.put("IsShared", p != null && State.ids(p.opt("SchoolIds")).contains(r.st.school.optLong("SchoolId"))));
		return ok().put("Activitys", activities).put("Classes", classes).put("Groups", new JSONArray()).put("Schools", schools);
	}

	static JSONObject praise(Req r, boolean on) throws JSONException {
		JSONObject p = visiblePhoto(r, r.lng("PhotoId"));
		Set<Long> who = new LinkedHashSet<>(State.ids(p.opt("Praisers")));
		boolean was = on ? !who.add(r.uid()) : !who.remove(r.uid());
		p.put("Praisers", new JSONArray(who));
		if (on && !was)
			tellOwner(r, p, r.user().optString("Name") + "赞了您的照片");
		return ok().put("Success", true).put("RecommendNum", who.size());
	}

	/** A "photo" timeline message to the photo's owner about someone else's praise or comment. */
	static void tellOwner(Req r, JSONObject p, String text) throws JSONException {
		if (p.optLong("OwnerId") == r.uid())
			return;
		List<Long> to = new ArrayList<>();
		to.add(p.optLong("OwnerId"));
		r.st.addMessage(new JSONObject().put("MsgKey", "photo").put("RelationId", String.valueOf(p.optLong("PhotoId")))
				.put("Title", p.optString("Name")).put("Content", text).put("DepartmentId", "").put("StudentId", "")
				.put("AdderId", String.valueOf(r.uid())).put("GroupKey", "").put("AttrType", 0), to);
	}

	/** 30474 / 30455: one photo, with its share, at the top level. */
	static JSONObject one(Req r) throws JSONException {
		JSONObject p = visiblePhoto(r, r.lng("PhotoId"));
		p.put("ClickCount", p.optInt("ClickCount") + 1);
		return view(r, p).put("ResultState", 1);
	}

	static JSONObject photoPage(Req r, List<JSONObject> photos) throws JSONException {
		JSONObject page = r.page(photos);
		JSONArray list = page.getJSONArray("List"), views = new JSONArray();
		for (int i = 0; i < list.length(); i++)
			views.put(view(r, list.getJSONObject(i)));
		return page.put("List", views);
	}

	/** A photo as the app reads it (every key AlbumService reads, in its order), for the asking user. */
	static JSONObject view(Req r, JSONObject p) throws JSONException {
		JSONObject owner = r.st.user(p.optLong("OwnerId"));
		List<Long> praisers = State.ids(p.opt("Praisers"));
		int replies = 0;
		for (JSONObject c : r.st.objects("PhotoComments"))
			if (c.optLong("PhotoId") == p.optLong("PhotoId"))
				replies++;
		String big = r.st.fileUrl(p.optString("Thumb", p.optString("File")));
		JSONArray shares = new JSONArray();
		if (!p.optString("ShareTime").isEmpty())
			shares.put(new JSONObject().put("SharerId", p.optLong("OwnerId")).put("Sharer", owner == null ? "" : owner.optString("Name"))
					.put("ShareTime", p.optString("ShareTime")).put("SharerFace", r.st.face(owner)));
		return new JSONObject().put("PhotoId", p.optLong("PhotoId")).put("AlbumId", p.optLong("AlbumId"))
				.put("Name", p.optString("Name")).put("FileType", p.optInt("FileType", 1))
				.put("Description", p.optString("Description")).put("ImageUrl", r.st.fileUrl(p.optString("File")))
				.put("BigImageUrl", big).put("SmallImageUrl", big).put("AdderId", p.optLong("OwnerId"))
				.put("Adder", owner == null ? "" : owner.optString("Name")).put("AddTime", p.optString("AddTime"))
				.put("AdderFace", r.st.face(owner)).put("ClickCount", p.optInt("ClickCount")).put("ReplyCount", replies)
				.put("RecommendCount", praisers.size()).put("CollectCount", 0).put("Lable", p.optString("Lable"))
				.put("IsRecommend", praisers.contains(r.uid())).put("IsCollect", false).put("Privacy", p.optInt("Privacy"))
				.put("Refers", new JSONArray()).put("Shares", shares);
	}

	/** Type 1 newest first, 2 most comments first, 3 most praise first (then newest). */
	static List<JSONObject> sort(Req r, List<JSONObject> l, int type) {
		Comparator<JSONObject> newest = Comparator.comparing((JSONObject p) -> p.optString("AddTime"))
				.thenComparing(p -> p.optLong("PhotoId")).reversed();
		Comparator<JSONObject> by = newest;
		if (type == 2)
			by = Comparator.comparing((JSONObject p) -> -comments(r.st, p.optLong("PhotoId"))).thenComparing(newest);
		else if (type == 3)
			by = Comparator.comparing((JSONObject p) -> -State.ids(p.opt("Praisers")).size()).thenComparing(newest);
		List<JSONObject> sorted = new ArrayList<>(l);
		sorted.sort(by);
		return sorted;
	}

	static int comments(State st, long photoId) {
		int n = 0;
		try {
			for (JSONObject c : st.objects("PhotoComments"))
				if (c.optLong("PhotoId") == photoId)
					n++;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return n;
	}

	static int activityPhotos(State st, long activityId) throws JSONException {
		int n = 0;
		for (JSONObject p : st.objects("Photos"))
			if (State.ids(p.opt("ActivityIds")).contains(activityId))
				n++;
		return n;
	}

	static List<JSONObject> photosOf(State st, long albumId) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject p : st.objects("Photos"))
			if (p.optLong("AlbumId") == albumId)
				l.add(p);
		return l;
	}

	/** The user's phone album ("手机相册"), made on first need. */
	static JSONObject phoneAlbum(State st, long uid) throws JSONException {
		for (JSONObject a : st.objects("Albums"))
			if (a.optLong("OwnerId") == uid && a.optBoolean("IsDefault"))
				return a;
		JSONObject a = new JSONObject().put("AlbumId", st.nextId()).put("OwnerId", uid).put("Name", PHONE_ALBUM)
				.put("Description", "").put("Privacy", 0).put("Lable", "").put("AddTime", State.now())
				.put("ClassIds", new JSONArray()).put("IsDefault", true);
		WorkCommands.array(st.seed, "Albums").put(a);
		return a;
	}

	static JSONObject album(State st, long id) throws JSONException {
		for (JSONObject a : st.objects("Albums"))
			if (a.optLong("AlbumId") == id)
				return a;
		throw new Req.Fail("相册不存在");
	}

	static JSONObject ownAlbum(Req r, long id) throws JSONException {
		JSONObject a = album(r.st, id);
		if (a.optLong("OwnerId") != r.uid())
			throw new Req.Fail("不是您的相册");
		return a;
	}

	static JSONObject activity(State st, long id) throws JSONException {
		for (JSONObject a : st.objects("PhotoActivities"))
			if (a.optLong("ActivityId") == id)
				return a;
		throw new Req.Fail("活动不存在");
	}

	static JSONObject photo(State st, long id) throws JSONException {
		for (JSONObject p : st.objects("Photos"))
			if (p.optLong("PhotoId") == id)
				return p;
		throw new Req.Fail("照片不存在或已被删除");
	}

	static JSONObject ownPhoto(Req r, long id) throws JSONException {
		JSONObject p = photo(r.st, id);
		if (p.optLong("OwnerId") != r.uid())
			throw new Req.Fail("只能修改自己上传的照片");
		return p;
	}

	static JSONObject visiblePhoto(Req r, long id) throws JSONException {
		JSONObject p = photo(r.st, id);
		if (!canSee(r.st, r.user(), p))
			throw new Req.Fail("没有权限查看这张照片");
		return p;
	}

	static boolean canSeeAlbum(State st, JSONObject u, JSONObject a) {
		if (a.optLong("OwnerId") == u.optLong("UserId"))
			return true;
		for (JSONObject c : st.classesOf(u))
			if (State.ids(a.opt("ClassIds")).contains(c.optLong("ClassId")))
				return true;
		return false;
	}

	static boolean canSee(State st, JSONObject u, JSONObject p) throws JSONException {
		if (p.optLong("OwnerId") == u.optLong("UserId") || p.optInt("Privacy") == SQUARE
				|| !State.ids(p.opt("ActivityIds")).isEmpty() || !State.ids(p.opt("SchoolIds")).isEmpty())
			return true;
		for (JSONObject c : st.classesOf(u))
			if (State.ids(p.opt("ClassIds")).contains(c.optLong("ClassId")))
				return true;
		return canSeeAlbum(st, u, album(st, p.optLong("AlbumId")));
	}

	/** The class asked for, which must be one of the user's. */
	static long memberClass(Req r, long classId) {
		for (JSONObject c : r.st.classesOf(r.user()))
			if (c.optLong("ClassId") == classId)
				return classId;
		throw new Req.Fail("您不是这个班级的成员");
	}

	/** Comma class ids, each one of the user's classes. */
	static Set<Long> classIds(Req r, String ids) {
		Set<Long> set = idSet(ids);
		for (long id : set)
			memberClass(r, id);
		return set;
	}

	static Set<Long> schoolIds(Req r, String ids) {
		Set<Long> set = idSet(ids);
		for (long id : set)
			if (id != r.st.school.optLong("SchoolId") || State.type(r.user()) != 40)
				throw new Req.Fail("只有本校老师可以分享到学校相册");
		return set;
	}

	static Set<Long> idSet(String ids) {
		Set<Long> set = new LinkedHashSet<>();
		for (String s : ids.split(","))
			if (!s.trim().isEmpty())
				try {
					set.add(Long.parseLong(s.trim()));
				} catch (NumberFormatException e) {
					throw new Req.Fail("编号有误：" + s);
				}
		return set;
	}

	static void deletePhoto(State st, JSONObject p) throws JSONException {
		remove(st.seed, "Photos", "PhotoId", p.optLong("PhotoId"));
		remove(st.seed, "PhotoComments", "PhotoId", p.optLong("PhotoId"));
	}

	/** Removes from the array under key the objects whose field equals id. */
	static void remove(JSONObject o, String key, String field, long id) throws JSONException {
		JSONArray a = WorkCommands.array(o, key);
		for (int i = a.length() - 1; i >= 0; i--)
			if (a.getJSONObject(i).optLong(field) == id)
				a.remove(i);
	}
}
