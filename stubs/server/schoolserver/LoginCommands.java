package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start and login: the SSO platform list, list.json, version.json, 10001 login, 10003 logout, 10004 version,
 * 10010 change password, 10013 telecom-card check, 10020/10021 SMS code, 10108/60201 tokens, 10301 splash,
 * 20016 forgotten password.
 */
class LoginCommands {

	static void register(SchoolServer s) {
		s.route("/v1/oauth/user/login", LoginCommands::sso);
		s.route("/pts/ykt/list.json", r -> platformList(r.st, r.st.platforms));
		s.route("/pts/ykt/version.json", r -> r.st.expand(r.st.seed.getJSONObject("Version")));
		s.on("10001", LoginCommands::login);
		s.on("10003", r -> {
			try {
				r.st.sessions.remove(r.session().id);
			} catch (Req.NoSession e) {
				// already out
			}
			return ok();
		});
		s.on("10002", r -> {
			r.session();
			return ok().put("IsOnline", true);
		});
		s.on("10004", r -> r.st.expand(r.st.seed.getJSONObject("Version")).put("ResultState", 1).put("PlatformUrl", r.st.base));
		s.on("10010", LoginCommands::changePassword);
		s.on("10013", r -> {
			JSONObject u = r.st.userByAccount(r.str("Account"));
			return done(u != null && u.optBoolean("IsTelecomCard", true));
		});
		s.on("10020", r -> {
			State.Session se = r.session();
			JSONObject u = r.st.user(se.userId);
			se.code = r.st.newCode();
			r.st.sendSms(u, "您的验证码是 " + se.code);
			return done(true, "验证码已发送至 " + mask(u.optString("Mobile")));
		});
		s.on("10021", r -> {
			State.Session se = r.session();
			if (se.code == null || !se.code.equals(r.str("Code")))
				return done(false, "验证码不正确");
			se.validated = true;
			r.st.validatedDevices.add(se.userId + "/" + se.imei);
			return done(true, "验证成功");
		});
		s.on("10108", r -> {
			String t = r.st.token();
			r.st.tokens.put(t, new JSONObject().put("UserId", r.uid()).put("AppKey", r.str("AppKey"))
					.put("CUserId", r.lng("CUserId")));
			return ok().put("RequestToken", t);
		});
		s.on("60201", r -> {
			JSONObject u = r.user();
			boolean same = u.optString("Account").equals(r.str("Account")) && u.optString("Password").equals(r.str("Password"));
			String t = same ? r.st.token() : "";
			if (same)
				r.st.tokens.put(t, new JSONObject().put("UserId", u.optLong("UserId")).put("Key", r.str("Key")));
			return ok().put("Token", t);
		});
		s.on("10301", r -> ok().put("IsEnabled", r.st.seed.getJSONObject("Splash").optBoolean("IsEnabled"))
				.put("TransitionImage", r.st.fileUrl(r.st.seed.getJSONObject("Splash").optString("TransitionImage")))
				.put("LoginBackGroundImage", r.st.fileUrl(r.st.seed.getJSONObject("Splash").optString("LoginBackGroundImage"))));
		s.on("20016", LoginCommands::forgetPassword);
	}

	/** SSO: the platforms the account belongs to (none for a wrong password). */
	static JSONObject sso(Req r) throws JSONException {
		JSONObject u = r.st.userByAccount(r.str("username"));
		boolean ok = u != null && u.optString("Password").equals(r.p.optString("password"));
		return platformList(r.st, ok ? r.st.platformsOf(u) : Collections.<JSONObject>emptyList());
	}

	static JSONObject platformList(State st, List<JSONObject> list) throws JSONException {
		JSONArray data = new JSONArray();
		for (JSONObject p : list)
			data.put(new JSONObject().put("webSysname", p.optString("Name")).put("webUrl", st.base)
					.put("platformKey", p.optString("Key")).put("EshoreKey", p.optString("EshoreKey"))
					.put("ClientType", p.optInt("ClientType", 50))
					.put("IsCheckTelecomCard", p.optBoolean("IsCheckTelecomCard"))
					.put("IsOpenRegister", p.optBoolean("IsOpenRegister")));
		return new JSONObject().put("code", 200).put("data", data);
	}

	static JSONObject login(Req r) throws JSONException {
		State st = r.st;
		JSONObject u = st.userByAccount(r.str("Account"));
		if (u == null || !u.optString("Password").equals(r.str("Password")))
			return done(false, "帐号或密码错误");
		String asType = r.str("UserType");
		if (!asType.isEmpty() && !"0".equals(asType) && !asType.equals(String.valueOf(State.type(u))))
			return done(false, "该帐号不是所选的身份");
		State.Session se = st.login(u, r.str("IMEI"));
		List<JSONObject> pl = st.platformsOf(u);
		JSONObject platform = pl.isEmpty() ? new JSONObject() : pl.get(0);
		se.needCode = (u.optBoolean("NeedValidateCode") || platform.optBoolean("NeedValidateCode"))
				&& !st.validatedDevices.contains(se.userId + "/" + se.imei);
		if (se.needCode && r.bool("IsSendValidateCode", true)) {
			se.code = st.newCode();
			st.sendSms(u, "您的验证码是 " + se.code);
		}
		String token = st.token();
		st.tokens.put(token, new JSONObject().put("UserId", se.userId).put("Login", true));
		r.newSession = se.id;
		return done(true).put("SessionId", se.id).put("Token", token).put("PlatformKey", platform.optString("Key"))
				.put("CheckFunctionCanUsed", false).put("NeedValidateCode", se.needCode)
				.put("IsShowAd", st.school.optBoolean("IsShowAd", true))
				.put("HasPhotoActivity", st.school.optBoolean("HasPhotoActivity"))
				.put("PlatformId", platform.optString("Key"));
	}

	static JSONObject changePassword(Req r) throws JSONException {
		JSONObject u = r.user();
		if (!u.optString("Password").equals(r.str("OldPassword")))
			return done(false, "原密码不正确");
		String pw = r.str("NewPassword");
		if (pw.length() < 6)
			return done(false, "新密码至少6位");
		u.put("Password", pw);
		return done(true);
	}

	/** 20016: the password goes by SMS to the account with that mobile number. */
	static JSONObject forgetPassword(Req r) throws JSONException {
		String mobile = r.str("Mobile");
		JSONObject found = null;
		for (JSONObject u : r.st.users.values())
			for (String m : u.optString("Mobile").split(","))
				if (!mobile.isEmpty() && m.trim().equals(mobile) && !u.optString("Account").isEmpty())
					found = found == null ? u : found;
		JSONObject reply = ok().put("ContactPhone", r.st.school.optString("ContactPhone"));
		if (found == null)
			return reply.put("Result", 0).put("Content", "该手机号码没有登记，请联系学校：" + r.st.school.optString("ContactPhone"));
		r.st.outbox.add(new JSONObject().put("Mobile", mobile)
				.put("Content", "您的帐号 " + found.optString("Account") + " 的密码是 " + found.optString("Password"))
				.put("Time", State.now()));
		return reply.put("Result", 1).put("Content", "密码已通过短信发送到 " + mask(mobile) + "，请注意查收。");
	}

	static String mask(String mobile) {
		String m = mobile.split(",")[0].trim();
		return m.length() < 7 ? m : m.substring(0, 3) + "****" + m.substring(m.length() - 4);
	}
}
