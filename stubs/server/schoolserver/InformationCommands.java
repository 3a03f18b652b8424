package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information articles ("InforTypes": top types with Children; "Infors": TypeId, Title, Date, Image, DisplayPosition,
 * Summary, Content, SavedBy = the users who saved it): 21301 types, 21303 a type's list, 21302 the user's saved list,
 * 21304 save / unsave, 21305 one article with its content.
 */
class InformationCommands {

	static void register(SchoolServer s) throws JSONException {
		for (JSONObject i : s.state().objects("Infors"))
			if (i.has("Colour"))
				s.state().images.put(i.optString("Image"), i.optString("Colour"));
		s.on("21301", r -> ok().put("List", r.st.expand(new JSONObject().put("l", new JSONArray(r.st.objects("InforTypes"))))
				.getJSONArray("l")));
		s.on("21303", r -> {
			long uid = r.uid(), type = r.lng("TypeId");
			List<Long> types = new ArrayList<>();
			types.add(type);
			for (JSONObject t : r.st.objects("InforTypes"))
				if (t.optLong("Id") == type)
					for (JSONObject c : WorkCommands.objects(t, "Children"))
						types.add(c.optLong("Id"));
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject i : r.st.objects("Infors"))
				if (types.contains(i.optLong("TypeId")))
					all.add(view(r.st, i, uid));
			all.sort((a, b) -> b.optString("Date").compareTo(a.optString("Date")));
			return r.page(all);
		});
		s.on("21302", r -> {
			long uid = r.uid();
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject i : r.st.objects("Infors"))
				if (State.ids(i.opt("SavedBy")).contains(uid))
					all.add(view(r.st, i, uid));
			all.sort((a, b) -> b.optString("Date").compareTo(a.optString("Date")));
			return r.page(all);
		});
		s.on("21304", r -> {
			long uid = r.uid();
			JSONObject i = find(r, r.lng("Id"));
			JSONArray saved = WorkCommands.array(i, "SavedBy");
			List<Long> ids = State.ids(saved);
			if (r.bool("IsSaved", true) && !ids.contains(uid))
				saved.put(uid);
			if (!r.bool("IsSaved", true))
				for (int k = saved.length() - 1; k >= 0; k--)
					if (saved.optLong(k) == uid)
						saved.remove(k);
			return done(true);
		});
		s.on("21305", r -> {
			JSONObject i = find(r, r.lng("Id"));
			return view(r.st, i, r.uid()).put("Content", r.st.expand(i.optString("Content"))).put("ResultState", 1);
		});
	}

	static JSONObject find(Req r, long id) throws JSONException {
		for (JSONObject i : r.st.objects("Infors"))
			if (i.optLong("Id") == id)
				return i;
		throw new Req.Fail("资讯不存在");
	}

	static JSONObject view(State st, JSONObject i, long uid) throws JSONException {
		return new JSONObject().put("Id", i.optLong("Id")).put("TypeId", i.optLong("TypeId")).put("Title", i.optString("Title"))
				.put("Date", i.optString("Date")).put("ImageUrl", st.fileUrl(i.optString("Image")))
				.put("DisplayPosition", i.optInt("DisplayPosition", 1)).put("Summary", i.optString("Summary"))
				.put("IsSaved", State.ids(i.opt("SavedBy")).contains(uid));
	}
}
