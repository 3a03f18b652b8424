/*
 * Displays the het_demo layout and keeps references to its two NLHistoryEditText views, looked up
 * by id after the content view is set.
 */
package com.selritia.jxhd.client.yxt.util.ui.historyedittext;

import android.app.Activity;
import android.os.Bundle;

import com.selritia.jxhd.ykt.R;

public class SimpleHistoryActivity extends Activity {

	private NLHistoryEditText mHistoryEditText;
	private NLHistoryEditText mHistoryEditText2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.het_demo);

		// findViewById only finds these views once setContentView has inflated the layout.
		this.mHistoryEditText = (NLHistoryEditText) this
				.findViewById(R.id.historyEditText);
		this.mHistoryEditText2 = (NLHistoryEditText) this
				.findViewById(R.id.historyEditText2);
	}

}
