package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Videos and monitoring devices. The seed's "VideoCategories" ({TypeId, OwnerId, Name, Description}), "Videos"
 * ({VideoId, TypeId, OwnerId, Name, Description, File, Thumb, Colour, AddTime, ClassIds it is shared to}) and
 * "VideoDevices" ({DeviceId, Kind watch / hm / rtsp, OrganizationId, Name, Account, Password; rtsp: RTSP, SchoolName,
 * PlayerType, OpenTime ["HH:mm-HH:mm" ...], absent = always open}).
 * <p>
 * 30501 the user's categories, 30502 add one (TypeId 0) or rename an own one, 30503 a category's videos (AlbumId =
 * its TypeId), 30504 upload a video ("Data") into an own category, 30505 a class's videos, 30506 the user's classes
 * and whether a video is shared to each, 30507 share it to exactly these classes (ClassIds "101,102"). 40201 the
 * watch devices, 40202 the cameras, 40203 the RTSP devices of an organization, 40204 one RTSP device's play address
 * (IsAllowAccess false outside its open hours).
 */
class VideoCommands {

	static void register(SchoolServer s) throws JSONException {
		for (JSONObject v : s.state().objects("Videos"))
			if (v.has("Colour"))
				s.state().images.put(v.optString("Thumb"), v.optString("Colour"));
		s.on("30501", r -> {
			long uid = r.uid();
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject c : r.st.objects("VideoCategories"))
				if (c.optLong("OwnerId") == uid) {
					List<JSONObject> videos = videosOf(r.st, c.optLong("TypeId"));
					l.add(new JSONObject().put("TypeId", c.optLong("TypeId")).put("Name", c.optString("Name"))
							.put("Description", c.optString("Description")).put("VideoCount", videos.size())
							.put("CoverLogo", videos.isEmpty() ? "" : r.st.fileUrl(videos.get(0).optString("Thumb"))));
				}
			return r.page(l);
		});
		s.on("30502", r -> {
			long uid = r.uid();
			if (r.str("Name").isEmpty())
				return done(false, "分类名称不能为空");
			for (JSONObject c : r.st.objects("VideoCategories"))
				if (c.optLong("OwnerId") == uid && c.optString("Name").equals(r.str("Name")) && c.optLong("TypeId") != r.lng("TypeId"))
					return done(false, "已有同名的分类");
			if (r.lng("TypeId") != 0) {
				JSONObject c = ownCategory(r, r.lng("TypeId"));
				c.put("Name", r.str("Name")).put("Description", r.str("Description"));
				return done(true).put("TypeId", c.optLong("TypeId"));
			}
			long id = r.st.nextId();
			WorkCommands.array(r.st.seed, "VideoCategories").put(new JSONObject().put("TypeId", id).put("OwnerId", uid)
					.put("Name", r.str("Name")).put("Description", r.str("Description")).put("AddTime", State.now()));
			return done(true).put("TypeId", id);
		});
		s.on("30503", r -> {
			JSONObject c = ownCategory(r, r.lng("AlbumId"));
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject v : videosOf(r.st, c.optLong("TypeId")))
				l.add(view(r.st, v).put("typeId", v.optLong("TypeId")));
			return r.page(l);
		});
		s.on("30504", r -> {
			JSONObject c = ownCategory(r, r.lng("TypeId"));
			if (r.str("Name").isEmpty())
				return done(false, "视频名称不能为空");
			if (r.files("Data").isEmpty() || r.files("Data").get(0).data.length == 0)
				return done(false, "没有收到视频文件");
			long id = r.st.nextId();
			WorkCommands.array(r.st.seed, "Videos").put(new JSONObject().put("VideoId", id).put("TypeId", c.optLong("TypeId"))
					.put("OwnerId", r.uid()).put("Name", r.str("Name")).put("Description", "")
					.put("File", r.st.saveFile(r.files("Data").get(0))).put("Thumb", "").put("AddTime", State.now())
					.put("ClassIds", new JSONArray()));
			return done(true).put("VideoId", id);
		});
		s.on("30505", r -> {
			long classId = r.lng("ClassId");
			if (!BlogCommands.classIds(r.st, r.user()).contains(classId))
				throw new Req.Fail("不是你所在的班级");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject v : r.st.objects("Videos"))
				if (State.ids(v.opt("ClassIds")).contains(classId))
					l.add(0, view(r.st, v));
			return r.page(l);
		});
		s.on("30506", r -> {
			JSONObject v = ownVideo(r, r.lng("VideoId"));
			List<Long> shared = State.ids(v.opt("ClassIds"));
			JSONArray l = new JSONArray();
			for (JSONObject c : r.st.classesOf(r.user()))
				l.put(new JSONObject().put("ClassId", c.optLong("ClassId")).put("ClassName", c.optString("Name"))
						.put("ShareStatus", shared.contains(c.optLong("ClassId"))));
			return ok().put("List", l);
		});
		s.on("30507", r -> {
			JSONObject v = ownVideo(r, r.lng("VideoId"));
			List<Long> mine = BlogCommands.classIds(r.st, r.user());
			Set<Long> to = new LinkedHashSet<>();
			for (String id : r.str("ClassIds").split(",")) {
				if (id.trim().isEmpty())
					continue;
				long classId = Long.parseLong(id.trim());
				if (!mine.contains(classId))
					throw new Req.Fail("只能分享到自己的班级");
				to.add(classId);
			}
			v.put("ClassIds", new JSONArray(to)).put("ShareTime", State.now());
			return done(true);
		});
		s.on("40201", r -> {
			JSONArray l = new JSONArray();
			for (JSONObject d : devices(r, "watch", r.st.school.optLong("SchoolId")))
				l.put(new JSONObject().put("DeviceId", d.optString("Name")).put("UserName", d.optString("Account"))
						.put("Password", d.optString("Password")));
			return ok().put("List", l);
		});
		s.on("40202", r -> {
			JSONArray l = new JSONArray();
			for (JSONObject d : devices(r, "hm", r.st.school.optLong("SchoolId")))
				l.put(new JSONObject().put("Name", d.optString("Name")).put("Account", d.optString("Account"))
						.put("Password", d.optString("Password")));
			return ok().put("List", l);
		});
		s.on("40203", r -> {
			JSONArray l = new JSONArray();
			for (JSONObject d : devices(r, "rtsp", r.lng("OrganizationId")))
				l.put(new JSONObject().put("DeviceId", d.optLong("DeviceId")).put("Name", d.optString("Name"))
						.put("RTSP", d.optString("RTSP")).put("SchoolName", d.optString("SchoolName")));
			return ok().put("List", l);
		});
		s.on("40204", r -> {
			for (JSONObject d : devices(r, "rtsp", r.st.school.optLong("SchoolId")))
				if (d.optLong("DeviceId") == r.lng("DeviceId"))
					return ok().put("PlayerType", d.optInt("PlayerType", 1)).put("DeviceNo", d.optString("DeviceNo"))
							.put("VideoUrl", d.optString("RTSP")).put("HasControlPower", d.optBoolean("HasControlPower"))
							.put("IsAllowAccess", open(d, LocalTime.now()));
			throw new Req.Fail("设备不存在");
		});
	}

	/** Whether the device is open at this time: within one of its OpenTime windows ("07:00-18:00"), or it has none. */
	static boolean open(JSONObject device, LocalTime now) {
		JSONArray hours = device.optJSONArray("OpenTime");
		if (hours == null)
			return true;
		for (int i = 0; i < hours.length(); i++) {
			String[] w = hours.optString(i).split("-");
			LocalTime from = LocalTime.parse(w[0].trim()), to = LocalTime.parse(w[1].trim());
			if (from.isBefore(to) ? !now.isBefore(from) && now.isBefore(to) : !now.isBefore(from) || now.isBefore(to))
				return true;
		}
		return false;
	}

	/** The devices of this kind in the organization (the logged-in user's school only). */
	static List<JSONObject> devices(Req r, String kind, long organization) throws JSONException {
		r.user();
		List<JSONObject> l = new ArrayList<>();
		if (organization != r.st.school.optLong("SchoolId"))
			return l;
		for (JSONObject d : r.st.objects("VideoDevices"))
			if (kind.equals(d.optString("Kind")) && d.optLong("OrganizationId") == organization)
				l.add(d);
		return l;
	}

	/** The category's videos, newest first. */
	static List<JSONObject> videosOf(State st, long typeId) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject v : st.objects("Videos"))
			if (v.optLong("TypeId") == typeId)
				l.add(0, v);
		return l;
	}

	static JSONObject ownCategory(Req r, long typeId) throws JSONException {
		for (JSONObject c : r.st.objects("VideoCategories"))
			if (c.optLong("TypeId") == typeId) {
				if (c.optLong("OwnerId") != r.uid())
					throw new Req.Fail("不是你的视频分类");
				return c;
			}
		throw new Req.Fail("视频分类不存在");
	}

	static JSONObject ownVideo(Req r, long videoId) throws JSONException {
		for (JSONObject v : r.st.objects("Videos"))
			if (v.optLong("VideoId") == videoId) {
				if (v.optLong("OwnerId") != r.uid())
					throw new Req.Fail("只能分享自己的视频");
				return v;
			}
		throw new Req.Fail("视频不存在");
	}

	static JSONObject view(State st, JSONObject v) throws JSONException {
		JSONObject u = st.user(v.optLong("OwnerId"));
		return new JSONObject().put("VideoId", v.optLong("VideoId")).put("Name", v.optString("Name"))
				.put("Description", v.optString("Description")).put("WebPath", st.fileUrl(v.optString("File")))
				.put("ScreenShootUrl", st.fileUrl(v.optString("Thumb"))).put("AdderId", v.optLong("OwnerId"))
				.put("AdderName", u == null ? "" : u.optString("Name")).put("AddTime", v.optString("AddTime"));
	}
}
