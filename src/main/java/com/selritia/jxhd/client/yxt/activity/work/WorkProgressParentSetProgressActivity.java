/*
 * Loads one homework's progress for a parent and lets the parent change its completion rate with a
 * seek-bar dialog. The WorkData passed under "homework" supplies the work id, and initData fetches
 * a detail map on a worker thread, then posts message 1 to updateHandle, which fills the name,
 * class and progress wheel on the UI thread. The set-progress button opens a dialog that is built
 * once and submits the seek-bar value only when it differs from currentValue. A successful submit
 * stores the new value, redraws the wheel through message 2 and sets RESULT_OK so the list screen
 * reloads. Two other rows open other screens with the same intent extras.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ProgressWheel;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 家长作业进度设置
 *
 */
public class WorkProgressParentSetProgressActivity extends BaseActivity
        implements View.OnClickListener, NLTopbar.OnReloadListener {
    /**
     * Stays null until a load succeeds; onClick ignores the set-progress button while it is null.
     */
    private HashMap<String, Object> data;
    private WorkData workData;
    private WorkService service = new WorkService();
    private ProgressWheel progressWheel;
    private TextView tvWorkName;
    private TextView tvClass;
    private Dialog mDialog;
    private SeekBar seek_bar;
    private TextView tvRatio;
    private ArrayList<TextView> tvList = new ArrayList<TextView>();
    /**
     * Holds the last saved completion rate. It starts at 60, is replaced by the server's
     * completeRate after loading, and serves both as the seek bar's start position and as the
     * value a submit is compared against.
     */
    private int currentValue = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        setContentView(R.layout.work_progress_parent_set_progress);
        mNLTopbar.showMoreBtn(R.layout.work_progress_parent_set_pop, null);
        progressWheel = (ProgressWheel) findViewById(R.id.circleProgressBar);
        tvWorkName = (TextView) findViewById(R.id.tv_name);
        tvClass = (TextView) findViewById(R.id.tv_class);

        // The wheel's sizes are given in dp and converted to pixels so the wheel looks the same
        // across screen densities.
        progressWheel.setBarWidth(Tools.dip2px(30));
        progressWheel.setBarLength(Tools.dip2px(60));
        progressWheel.setRimWidth(Tools.dip2px(10));
        progressWheel.setRimColor(Color.parseColor("#CCCCCC"));
        progressWheel.setBarColor(this.getResources().getColor(
                R.color.app_text));
        progressWheel.setText("未开始");
        progressWheel
                .setTextColor(this.getResources().getColor(R.color.app_text));
        progressWheel.setTextSize(Tools.sp2px(40));
        progressWheel.setPaddingBottom(50);
        progressWheel.setPaddingLeft(50);
        progressWheel.setPaddingRight(50);
        progressWheel.setPaddingTop(50);
    }

    private void initData() {
        Utils.showProgressDialog(this);
        new Thread(new Runnable() {
            public void run() {
                try {
                    workData = (WorkData) getIntent().getSerializableExtra(
                            "homework");
                    // Runs on the worker thread because it is a network call; the UI is touched
                    // only later, through updateHandle.
                    data = service
                            .getChildrenHomeworkProgress(workData.getWorkId());
                    // A null map is treated as a failure. Throwing sends it to the catch path,
                    // where the top bar shows its reload option, and that option calls
                    // errorReload.
                    if (data == null)
                        throw new UnCatchException();
                    updateHandle.sendEmptyMessage(1);
                } catch (Exception e) {
                    mNLTopbar.doErrorReload(e);
                } finally {
                    // The progress dialog is dismissed on both success and failure.
                    Utils.dismissProgressDialog();
                }
            }
        }).start();
    }

    private void initSeekBar() {
        seek_bar = (SeekBar) mDialog.findViewById(R.id.seekbar);
        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                changeSeekBarState(progress);
            }
        });
        tvRatio = (TextView) mDialog.findViewById(R.id.tv_progress_ratio);
        // The six labels, at indexes 0 to 5, stand for 0, 20, 40, 60, 80 and 100; tapping label i
        // sets the progress to i*20, e.g. index 3 gives 60.
        tvList.add((TextView) mDialog.findViewById(R.id.tv_ratio_0));
        tvList.add((TextView) mDialog.findViewById(R.id.tv_ratio_1));
        tvList.add((TextView) mDialog.findViewById(R.id.tv_ratio_2));
        tvList.add((TextView) mDialog.findViewById(R.id.tv_ratio_3));
        tvList.add((TextView) mDialog.findViewById(R.id.tv_ratio_4));
        tvList.add((TextView) mDialog.findViewById(R.id.tv_ratio_5));
        for (TextView tv : tvList) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = tvList.indexOf(v);
                    seek_bar.setProgress(index * 20);
                }
            });
        }
    }

    /**
     * Resets every label to gray and highlights one only when the value lands exactly on a label's
     * step; e.g. 40 highlights index 2, while 45 highlights none.
     */
    private void changeSeekBarState(int progress) {
        tvRatio.setText("" + progress);
        for (TextView tv : tvList) {
            tv.setTextColor(getResources().getColor(R.color.gray));
        }

        if (progress == 0) {
            tvList.get(0).setTextColor(
                    getResources().getColor(R.color.app_text));
        } else if (progress <= 100 && progress % 20 == 0) {
            int index = progress / 20;
            tvList.get(index).setTextColor(
                    getResources().getColor(R.color.app_text));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_set_progress) {
            if (data != null) {
                // The dialog is built once and reused, so initSeekBar also runs once and tvList
                // keeps exactly six labels; building it again would add duplicate labels and break
                // the index mapping.
                if (mDialog == null) {
                    mDialog = Tools.getDialog(this,
                            R.layout.pop_homework_set_progress, new Runnable() {
                                public void run() {
                                    // The runnable handed to the dialog submits only when the seek
                                    // bar differs from currentValue, so leaving the value
                                    // unchanged sends no request.
                                    if (currentValue != seek_bar.getProgress())
                                        submit(seek_bar.getProgress());
                                }
                            }, null);
                    mDialog.setCanceledOnTouchOutside(false);
                    android.widget.LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mDialog
                            .findViewById(R.id.ll_content).getLayoutParams();
                    // The content width is the screen width minus four 10dp margins.
                    mParams.width = ApplicationUtils.getScreenWidth()
                            - Tools.dip2px(10) * 4;
                    initSeekBar();
                }
                // Each time the dialog opens, the seek bar is reset to the saved value, which
                // drops any unsubmitted moves; the change also fires onProgressChanged, which
                // refreshes the ratio text and the label highlight.
                seek_bar.setProgress(currentValue);
                mDialog.show();
            }
        } else if (v.getId() == R.id.rl_see_other) {
            Utils.startActivity(this, WorkProgressStudentListActivity.class,
                    getIntent().getExtras());
        } else if (v.getId() == R.id.rl_open_work) {
            Utils.startActivity(this, HomeWorkGradeActivity.class,
                    getIntent().getExtras());
        }
    }

    private void submit(final int newProgress) {
        Utils.showSubmitProgressDialog(this);
        new Thread(new Runnable() {
            public void run() {
                try {
                    boolean result = service.setWorkProgress(newProgress,
                            workData.getWorkId());
                    if (result) {
                        // currentValue is written on the worker thread; message 2 then redraws the
                        // wheel with it on the UI thread.
                        currentValue = newProgress;
                        updateHandle.sendEmptyMessage(2);
                        Utils.showSubmitSuccessToast();
                        Intent mIntent = new Intent();
                        mIntent.putExtra("currentValue", currentValue);
                        // RESULT_OK makes the list screen refresh. The new rate also rides along
                        // as the "currentValue" extra.
                        setResult(RESULT_OK, mIntent);
                    } else
                        ApplicationUtils.toastMakeTextLong("进度设置失败！");
                } catch (Exception e) {
                    Tools.printStackTrace(
                            WorkProgressParentSetProgressActivity.this, e);
                } finally {
                    Utils.dismissProgressDialog();
                }
            }
        }).start();
    }

    /**
     * Created without a Looper argument during activity construction, so it binds to the main
     * thread's looper. That lets the worker threads hand UI updates to it safely. Message 1 fills
     * the screen after a load, and message 2 redraws the wheel after a submit.
     */
    private Handler updateHandle = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                tvWorkName.setText(String.valueOf(data.get("workName")));
                tvClass.setText(String.valueOf(data.get("className")));
                // completeRate is turned to text and then parsed as an integer, so the server
                // value may be either a number or a numeric string; both 75 and "75" yield 75.
                currentValue = Integer.valueOf(String.valueOf(data
                        .get("completeRate")));
                progressWheel.setProgress(currentValue);
                progressWheel.showProgress(currentValue);
            } else if (msg.what == 2) {
                progressWheel.setProgress(currentValue);
                progressWheel.showProgress(currentValue);
            }
        }
    };

    @Override
    public void errorReload() {
        initData();
    }
}
