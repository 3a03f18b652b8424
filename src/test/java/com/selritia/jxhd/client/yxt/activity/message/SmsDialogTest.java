/*
 * Walks a teacher through one conversation with a parent against an in-process test server, in a
 * fixed order: open the chat, send a text, a camera photo and a voice clip, then delete the text.
 * Each action works on the activity in runner.current, and follow is called after any action that
 * opens or returns to a screen. Results are checked two ways: on the chat's list rows, and in the
 * server's State through parentSees, read under the State's monitor.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.Http;
import schoolserver.State;

/** J2: a conversation (SmsDialogActity + RecordListener; 21033, 21034, 21035). */
@RunWith(RobolectricTestRunner.class)
public class SmsDialogTest {
	/**
	 * A new runner per test instance; JUnit builds one instance per test method, so no app or
	 * server state carries between tests.
	 */
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		// Runs after a failing test too, so the app and server are always shut down.
		runner.stop();
	}

	/** The parent's messages from the teacher, oldest first, as the server keeps them. */
	private List<JSONObject> parentSees() {
		// Inserting each match at index 0 reverses the server's order. With five messages, index 0
		// is the oldest and the three sent in the test sit at 2, 3 and 4.
		List<JSONObject> l = new ArrayList<>();
		State st = runner.server.state();
		synchronized (st) {
			// Keeps only user 2001's sms whose AdderId is 1001, the teacher who logs in below;
			// messages from anyone else are dropped.
			for (State.Msg m : st.messagesOf(2001, Collections.singleton("sms")))
				if (m.d.optString("AdderId").equals("1001"))
					l.add(0, m.d);
		}
		return l;
	}

	@Test
	public void teacherSendsTextPhotoAndVoiceThenDeletesOne() throws Exception {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("家校信息");
		runner.tapRow((ListView) runner.current.findViewById(R.id.listview), "张伟");
		ListView chat = (ListView) runner.current.findViewById(R.id.listview);
		// The two seeded messages must appear earlier-above-later, so the chat lists oldest at the
		// top.
		assertTrue(AppRunner.rowOf(chat, "积极发言") < AppRunner.rowOf(chat, "请假一天"));

		((EditText) runner.current.findViewById(R.id.et_content)).setText("好的，注意休息。");
		runner.current.findViewById(R.id.btn_sure).performClick();
		runner.follow();

		runner.current.findViewById(R.id.btn_add_picture).performClick();
		// The camera request is the last intent in runner.outside. Its EXTRA_OUTPUT names a file,
		// and the test writes a 64 by 48 PNG there before answering RESULT_OK, as a camera app
		// would.
		runner.tapDialog(R.id.ll_camera_main); // the camera writes its picture to the file the app names
		Uri photo = runner.outside.get(runner.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(photo.getPath()).toPath(), Http.png("#3366CC", 64, 48));
		runner.answer(Activity.RESULT_OK, null);
		runner.current.findViewById(R.id.save).performClick(); // ImageCrop: keep the whole picture
		runner.follow();

		View record = runner.current.findViewById(R.id.btn_press_record);
		long t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Read only after ACTION_DOWN, once the activity's record listener holds the path of the
		// file it records into.
		String path = ReflectionHelpers.getField(ReflectionHelpers.getField(runner.current, "mRecordListener"), "path");
		byte[] voice = "#!AMR\n voice".getBytes("UTF-8"); // what the microphone recorded
		Files.write(new File(path).toPath(), voice);
		// The real sleep and the up event's time both span 1600 ms, so the clip measures the same
		// whichever clock the recorder reads; 1600 ms is expected to be stored as length 1.
		Thread.sleep(1600);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 10, 10, 0));
		runner.follow();

		List<JSONObject> sent = parentSees();
		// Two seeded messages plus the three sent make five; the text lands at 2, the photo at 3
		// and the voice at 4.
		assertEquals(5, sent.size()); // the seed's two and the three sent
		assertEquals("好的，注意休息。", sent.get(2).getString("Content"));
		assertEquals(2, sent.get(3).getInt("AttrType"));
		assertEquals(1, sent.get(4).getInt("AttrType"));
		assertEquals(1, sent.get(4).getInt("AttrAudioLength"));
		// Fetches the uploaded attachment by its URL and requires the exact bytes written above,
		// so the voice file must upload unchanged.
		try (InputStream in = new URL(sent.get(4).getString("MessageAttr")).openStream()) {
			assertArrayEquals(voice, Http.readAll(in));
		}
		try (InputStream in = new URL(sent.get(3).getString("MessageAttr")).openStream()) {
			// The photo is only required to be non-empty, because the cropped picture need not
			// match the bytes the test wrote.
			assertTrue(Http.readAll(in).length > 0);
		}
		chat = (ListView) runner.current.findViewById(R.id.listview);
		// The voice row, labelled 1", must sit below the text row.
		assertTrue(AppRunner.rowOf(chat, "1\"") > AppRunner.rowOf(chat, "注意休息"));

		runner.longPressRow(chat, "注意休息");
		runner.tapDialog(R.id.ll_remove);
		assertEquals(-1, AppRunner.rowOf((ListView) runner.current.findViewById(R.id.listview), "注意休息"));
		State st = runner.server.state();
		// After the delete, none of the teacher's (1001) sms may still hold the text.
		synchronized (st) {
			for (State.Msg m : st.messagesOf(1001, Collections.singleton("sms")))
				assertTrue(!m.d.optString("Content").equals("好的，注意休息。"));
		}
		// The parent's count stays at five, so the delete removes the message from the teacher's
		// side only.
		assertEquals(5, parentSees().size()); // deleted for the teacher only
	}
}
