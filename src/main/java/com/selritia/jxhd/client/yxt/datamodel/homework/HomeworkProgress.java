/*
 * Turns a student's homework progress percentage into a display state, and from that state picks a
 * label, a progress bar drawable, a text colour and a bar fraction. Every getter branches on
 * getState, which buckets the value field, so value alone drives all output. setTextViewState
 * wraps a bare percentage in a temporary instance to style a TextView without a full record.
 */
package com.selritia.jxhd.client.yxt.datamodel.homework;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

public class HomeworkProgress {

  // 已完成
  public static final int FINISH = 1;

  // 进行中
  public static final int DOING = 2;

  // 未开始
  public static final int NOBEGIN = 3;

  public String getStateName() {
    if (this.getState() == HomeworkProgress.FINISH)
      return "已完成";
    else if (this.getState() == HomeworkProgress.DOING)
      return "进行中";
    return "未开始";
  }

  public int getProgressBarBg() {
    if (this.getState() == HomeworkProgress.FINISH)
      return R.drawable.homework_progressbar_green;
    else if (this.getState() == HomeworkProgress.DOING)
      return R.drawable.homework_progressbar_orange;
    return R.drawable.homework_progressbar_red;
  }

  public int getProgressColor() {
    // Colours are read through the application instance, so this needs the app object to exist
    // before it is called.
    Resources mResources = ApplicationUtils.getAppInstance().getResources();
    if (this.getState() == HomeworkProgress.FINISH)
      return mResources.getColor(R.color.app_text);
    else if (this.getState() == HomeworkProgress.DOING)
      return mResources.getColor(R.color.homework_orange);
    return mResources.getColor(R.color.dark_red);
  }

  public float getProgress() {
    if (this.getState() == HomeworkProgress.FINISH) {
      return 1;
    } else if (this.getState() == HomeworkProgress.DOING) {
      // Divides as float so that 45 gives 0.45 rather than integer 0.
      return value / (float) 100;
    } else {
      return 0;
    }
  }

  /**
   * Buckets value as follows: 100 or more is FINISH, 1 to 99 is DOING, and zero or any negative is
   * NOBEGIN. For example, 150 reads as finished and -5 as not begun.
   */
  public int getState() {

    if (value >= 100) {
      return HomeworkProgress.FINISH;

    } else if (value > 0 && value < 100) {
      return HomeworkProgress.DOING;

    } else {

      return HomeworkProgress.NOBEGIN;
    }
  }

  public long id;

  public long workId;

  public String studentId;

  /**
   * Progress percentage, and the only input to the state logic.
   */
  public int value;

  public String studentName;

  public static void setTextViewState(int progress, TextView tvState) {
    try {

      HomeworkProgress mHomeworkProgress = new HomeworkProgress();
      mHomeworkProgress.value = progress;
      tvState.setTextColor((mHomeworkProgress.getProgressColor()));
      // Only the in-progress state adds the percentage on a second line, so 45 shows the doing
      // label above 45%. Finished and not-begun states show just the label.
      if (mHomeworkProgress.getState() == HomeworkProgress.DOING)
        tvState.setText(mHomeworkProgress.getStateName() + "\n　" + progress + "%");
      else
        tvState.setText(mHomeworkProgress.getStateName());
      tvState.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      // Any failure, such as a null TextView, is logged rather than thrown.
      Tools.printStackTrace("HomeworkProgress", e);
    }
  }
}
