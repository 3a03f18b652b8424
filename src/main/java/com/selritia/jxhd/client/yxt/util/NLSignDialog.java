/*
 * Builds a dialog where the user assembles an SMS signature from a sender name, an optional school
 * name placed before or after it, today's date and the account's phone numbers, with a live
 * preview. The constructor inflates the dialog, wires the widgets and trims the phone list, then
 * fetches sign settings on a worker thread. When the settings arrive on the UI thread, rows the
 * server disables are hidden, stored choices are pushed into the widgets, and the preview is
 * copied into the caller's text view. One dialog callback copies the preview and snapshots the
 * widget state into fields, and the other rolls the widgets back to that snapshot.
 * saveLastTimeValueToLocal separately persists the widgets to preferences for the next session.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.message.SmsSendActivity;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

public class NLSignDialog implements View.OnClickListener {

    /**
     * Shown instead of the preview when only the content placeholder would remain. isEmpty
     * compares against it, and the grey span over its first four characters covers the whole
     * string.
     */
    private String mDefaultResult = "没有签名";

    public  EditText et_underwriter;    //签名人
    private RadioGroup rg_school;       //学校名称显示位置的按钮组
    public CheckBox cb_school;
    public CheckBox cb_date;            //是否显示日期
    public CheckBox cb_telephone;       //是否显示电话号码
    public RadioButton rb_before;       //学校姓名显示在签名之前
    public RadioButton rb_after;        //学校姓名显示在签名之后
    private TextView tv_before;
    private TextView tv_after;
    /**
     * Preview view; its text is what gets copied into etSign, and getResutl reads it right after
     * re-rendering.
     */
    private TextView tv_resutl;

    /**
     * Label colors for enabled and disabled options, loaded once in initWidget and swapped by
     * onClick.
     */
    private ColorStateList editColor;
    private ColorStateList disableColor;

    private Dialog mDialog;

    // 上一次用户输入内容
    private String mLastSenderName;
    /**
     * Snapshot of the option widgets, written by saveLastTimeValue or resumeLastTimeValueFromLocal
     * and applied back to the widgets by resumeValue.
     */
    private boolean isSchool;//是否显示学校名称
    private boolean isBefore;
    private boolean isDate; // 是否显示日期
    private boolean isTelephone; // 是否显示电话号码

    /**
     * Written by the worker thread in getSignSetting and read on the UI thread by initSignSetting;
     * it stays null when the fetch returns nothing.
     */
    private Bundle mSignSettingBundle;
    /**
     * Account phone numbers with trailing commas trimmed; appended to the preview when the
     * telephone box is checked.
     */
    private StringBuffer telephones;
    private Activity activity;
    private TextView etSign;
    /**
     * Hidden as a whole when the server disables every signature row, but only if it is a
     * ViewGroup.
     */
    public View mParentView;

    // 判断是不是所有参数全部隐藏
    private boolean isAllGone = true;
    // 短信字数限制
    public int mSmsContentMaxLength = -1;

    /**
     * Unwraps the inner EditText of an NLEditText and delegates to the TextView constructor.
     */
    public NLSignDialog(Activity activiyt, NLEditText et, View mParentView) {
        this(activiyt, et.getEditText(), mParentView);
    }

    public NLSignDialog(Activity activiyt, TextView et, View mParentView) {
        this.activity = activiyt;
        this.etSign = et;
        this.mParentView = mParentView;

        // Order matters: every widget lookup goes through mDialog, so the dialog must exist first.
        // getSignSetting runs last because its UI-thread callback reads the widgets and
        // telephones.
        initDialog();
        initWidget();
        initWidgetEvent();
        initTelephones();
        getSignSetting();
    }

    public void initDialog() {
        // The first callback copies the preview into etSign and records the current widgets as the
        // new snapshot. The second discards the edits by restoring the snapshot through
        // resumeValue. Both callbacks hide the soft keyboard.
        mDialog = Tools.getDialog(activity, R.layout.pop_sign, new Runnable() {

            @Override
            public void run() {
                etSign.setText(tv_resutl.getText());
                et_underwriter.clearFocus();
                saveLastTimeValue();
                Tools.hideSoftInput(activity, et_underwriter);
            }
        }, new Runnable() {

            @Override
            public void run() {
                et_underwriter.clearFocus();
                Tools.hideSoftInput(activity, et_underwriter);
                resumeValue();
            }
        });
        mDialog.setCanceledOnTouchOutside(false);

        // 设置dialog大小
        LinearLayout mLLContent = (LinearLayout) findViewById(R.id.ll_content);
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mLLContent
                .getLayoutParams();
        // The content width is the screen width minus four times Tools.dip2px(10); for example, if
        // that call returns 30 on a 1080px screen, the width is 1080 - 120 = 960.
        mParams.width = ApplicationUtils.getScreenWidth() - Tools.dip2px(10)
                * 4;
    }

    private void initWidget() {

        et_underwriter = (EditText) findViewById(R.id.et_underwriter);
        rg_school = (RadioGroup) findViewById(R.id.radiogroup_school);
        cb_school = (CheckBox) findViewById(R.id.checkBox_school);
        cb_date = (CheckBox) findViewById(R.id.checkBox_date);
        cb_telephone = (CheckBox) findViewById(R.id.checkBox_telephone);
        rb_before = (RadioButton) findViewById(R.id.radio_before);
        rb_after = (RadioButton) findViewById(R.id.radio_after);
        tv_before = (TextView) findViewById(R.id.tv_before);
        tv_after = (TextView) findViewById(R.id.tv_after);
        tv_resutl = (TextView) findViewById(R.id.tv_result);

        editColor = activity.getResources().getColorStateList(
                R.color.edit_color);
        disableColor = activity.getResources().getColorStateList(
                R.color.disable_color);

        // Teachers get "老师" appended to their username. This default also serves as the fallback
        // when no name has been stored.
        if (UserInfoService.isTeacher()) {
            et_underwriter.setText(UserInfoService.UserInfo_2.getUsername()
                    + "老师");
        } else {
            et_underwriter.setText(UserInfoService.UserInfo_2.getUsername());
        }
    }

    private void initWidgetEvent() {
        // With the account's smsSign flag off, the name field is disabled and greyed, and no
        // watcher is attached. With it on, every edit re-renders the preview.
        if (!UserInfoService.UserInfo_2.smsSign) {
            et_underwriter.setEnabled(false);
            et_underwriter.setTextColor(disableColor);
        } else {
            et_underwriter.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    showResutl();
                }
            });
        }

        // All option widgets and both labels route through onClick, which keeps colors and the
        // preview in sync.
        cb_school.setOnClickListener(this);
        rb_before.setOnClickListener(this);
        rb_after.setOnClickListener(this);
        tv_before.setOnClickListener(this);
        tv_after.setOnClickListener(this);

        cb_date.setOnClickListener(this);
        cb_telephone.setOnClickListener(this);
    }

    @SuppressWarnings("deprecation")
    private void saveLastTimeValue() {
        // Only updates the in-memory snapshot; the owner must call saveLastTimeValueToLocal
        // separately to persist it.
        mLastSenderName = Tools.getText(et_underwriter);
        isSchool = cb_school.isChecked();
        isBefore = rb_before.isChecked();
        isDate = cb_date.isChecked();
        isTelephone = cb_telephone.isChecked();
    }

    /***
     * 保存用户输入的值到本地
     */
    @SuppressWarnings("deprecation")
    public void saveLastTimeValueToLocal() {
        // These keys must match the ones read in resumeLastTimeValueFromLocal.
        SPUtil.setValue("et_underwriter", Tools.getText(et_underwriter));
        SPUtil.setValue("cb_school", cb_school.isChecked());
        SPUtil.setValue("rb_before", rb_before.isChecked());
        SPUtil.setValue("cb_date", cb_date.isChecked());
        SPUtil.setValue("cb_telephone", cb_telephone.isChecked());
    }

    /**
     * 从本地取用上一次输入的值
     */
    private void resumeLastTimeValueFromLocal() {
        // 如果 出现标题隐藏不要取用上一次输入的值
        if (isVisible(R.id.ll_underwriter)) {
            // A visible name row uses the stored name, falling back to the current field text. A
            // hidden row forces an empty name, so resumeValue clears the field.
            mLastSenderName = SPUtil.getValue("et_underwriter",
                    Tools.getText(et_underwriter));
        } else {
            mLastSenderName = "";
        }

        // 读取本地数据。用户没有提前修改默认选项
        isSchool = SPUtil.getValue("cb_school", true);
        // Missing keys default to true, so the first run starts with every option selected and the
        // school placed before the signature.
        isBefore = SPUtil.getValue("rb_before", true);
        isDate = SPUtil.getValue("cb_date", true);
        isTelephone = SPUtil.getValue("cb_telephone", true);

        // 如果提前隐藏以下的选项 则默认为不选
        isSchool = isSchool && isVisible(R.id.ll_school);
        // Options whose rows the server hid are forced off; for example, a stored true for cb_date
        // becomes false when ll_date is gone.
        isDate = isDate && isVisible(R.id.ll_date);
        isTelephone = isTelephone && isVisible(R.id.ll_telephone);
    }

    private void initTelephones() {
        // Copies the account's comma-separated phone list into a StringBuffer so trailing commas
        // can be cut in place.
        telephones = new StringBuffer(
                UserInfoService.UserInfo_2.telephones);
        // Each of the two identical checks removes one trailing comma, so at most two go: "a,b,,"
        // becomes "a,b", while "a,,," becomes "a,".
        if (!TextUtils.isEmpty(telephones)
                && telephones.toString().endsWith(",")) {
            telephones.deleteCharAt(telephones.length() - 1);
        }
        if (!TextUtils.isEmpty(telephones)
                && telephones.toString().endsWith(",")) {
            telephones.deleteCharAt(telephones.length() - 1);
        }
    }

    @SuppressWarnings("deprecation")
    private void resumeValue() {
        et_underwriter.setText(mLastSenderName);

        // performClick is used instead of setChecked so onClick also runs, updating radio
        // clickability, label colors and the preview for the new state.
        if (isSchool != cb_school.isChecked()) {
            cb_school.performClick();
        }
        // On a mismatch, the code clicks whichever position button the snapshot wants rather than
        // toggling rb_before.
        if (isBefore != rb_before.isChecked()) {
            if (isBefore) {
                rb_before.performClick();
            } else {
                rb_after.performClick();
            }
        }
        if (isDate != cb_date.isChecked()) {
            cb_date.performClick();
        }
        if (isTelephone != cb_telephone.isChecked()) {
            cb_telephone.performClick();
        }
    }

    /**
     * 读取控制签名内容设置
     */
    private void getSignSetting() {
        // 隐藏内容显示loading圆圈
        setListViewVisible(false);
        // The network fetch runs off the UI thread. initSignSetting is posted back because it
        // touches views.
        new Thread(new Runnable() {

            public void run() {
                // 短信相关信息设置：签名人、学校名称、短信日期显示、短信号码显示、短信字数控制 true显示；false不显示
                mSignSettingBundle = new MessageService().getSignSetting();
                Utils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initSignSetting();
                    }
                });
            }
        }).start();
    }

    /**
     * 签名设置获得的数据处理
     */
    private void initSignSetting() {

        // Each of the four flags defaults to false, so a missing key hides its row. Any flag that
        // is true clears isAllGone.
        if (mSignSettingBundle != null) {
            if (!mSignSettingBundle.getBoolean("SignSetSenderName", false)) {
                setGone(R.id.ll_underwriter);
            } else {
                isAllGone = false;
            }

            if (!mSignSettingBundle.getBoolean("SignSetSchoolName", false)) {
                setGone(R.id.ll_school);
            } else {
                isAllGone = false;
            }

            if (!mSignSettingBundle.getBoolean("SignSetSendDate", false)) {
                setGone(R.id.ll_date);
            } else {
                isAllGone = false;
            }

            if (!mSignSettingBundle.getBoolean("SignSetMobile", false)) {
                setGone(R.id.ll_telephone);
            } else {
                isAllGone = false;
            }

            // 取短信字数限制
            mSmsContentMaxLength = mSignSettingBundle.getInt(
                    "SmsContentMaxLength", -1);

            // 设置短信字限制
            if (mSmsContentMaxLength > 0
                    && activity instanceof SmsSendActivity) {
                ((SmsSendActivity) activity)
                        .setContentMaxTextLength(mSmsContentMaxLength);
            }
        } else {
            // A failed fetch leaves every row visible and keeps the parent view shown.
            isAllGone = false;
        }

        // Restoring must come after the rows are hidden, because resumeLastTimeValueFromLocal
        // reads row visibility to decide which stored options survive.
        resumeLastTimeValueFromLocal();
        resumeValue();
        // 显示内容，隐藏loading圆圈
        setListViewVisible(true);
        // When every row is hidden and the parent is a ViewGroup, the signature area disappears
        // and etSign is left untouched. Otherwise etSign receives the freshly rendered preview.
        if (isAllGone && mParentView instanceof ViewGroup) {
            mParentView.setVisibility(View.GONE);
        } else {
            etSign.setText(getResutl());
        }
    }

    /**
     * Searches the dialog's layout, not the activity's.
     */
    private View findViewById(int id) {
        return mDialog.findViewById(id);
    }

    private void setVisible(int id) {
        findViewById(id).setVisibility(View.VISIBLE);
    }

    private void setGone(int id) {
        findViewById(id).setVisibility(View.GONE);
    }

    private boolean isVisible(int id) {
        return findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** 显示短信内容示例 */
    private void showResutl() {
        // Assembles either "[school]***[name]" or "***[name][school]", then appends " [date]" and
        // " [phones]". The "***" marks where the message body goes, and mBegin/mEnd track it so it
        // can be greyed.
        StringBuffer str = new StringBuffer();
        try {
            int mBegin = 0;
            int mEnd = 0;
            StringBuffer mSmsContentSubString = new StringBuffer("***");

            String mSenderName = "";  
            // The name is bracketed only when the field is non-empty, so an empty field adds
            // nothing.
            if(!Tools.isEmpty(et_underwriter)){  
                mSenderName = "[" + Tools.getText(et_underwriter) + "]";  
            }  
            
            if (cb_school.isChecked()) {
                String mSchoolName = "";
                if (!TextUtils.isEmpty(UserInfoService.CurrentClass
                        .getSchoolName())) {
                    mSchoolName = "[" + UserInfoService.CurrentClass.getSchoolName()
                            + "]";
                }

                if (rb_before.isChecked()) {
                    // With the school before, the placeholder starts after the school text:
                    // "[ABC]" has length 5, giving mBegin 5 and mEnd 8. An empty school name gives
                    // mBegin 0.
                    mBegin = mSchoolName.length();
                    str.append(mSchoolName).append(mSmsContentSubString)
                            .append(mSenderName);
                } else {
                    mBegin = 0;
                    str.append(mSmsContentSubString).append(mSenderName)
                            .append(mSchoolName);
                }
            } else {
                str.append(mSmsContentSubString).append(mSenderName);
            }
            mEnd = mBegin + mSmsContentSubString.length();

            if (cb_date.isChecked()) {
                str.append(" [").append(
                        Tools.formatDate(Tools.getLocalDateTime(), "yyyy-MM-dd"))
                        .append("]");
            }

            if (cb_telephone.isChecked() && !TextUtils.isEmpty(telephones)) {
                str.append(" [").append(telephones).append("]");
            }

            // 短信内容占位部分灰色显示
            SpannableString mSpannableString;
            // If nothing but the placeholder remains (no name, school text, date or phones), the
            // default text replaces it and is greyed.
            if (TextUtils.equals(str, mSmsContentSubString)) {
                mSpannableString = new SpannableString(mDefaultResult);
                mSpannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 4,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                mSpannableString = new SpannableString(str);
                if (mEnd > 0) {
                    mSpannableString.setSpan(new ForegroundColorSpan(Color.GRAY),
                            mBegin, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            tv_resutl.setText(mSpannableString);
        } catch (Exception e) {
            // Any failure while building is logged, and the preview is left empty.
            Tools.printStackTrace(activity, e);
            tv_resutl.setText("");
        }
    }

    /**
     * 设置短信签名部分显示
     * 
     * @return 签名示例内容
     */
    public CharSequence getResutl() {
        // Re-renders first, so the returned text reflects the current widgets rather than the last
        // preview.
        showResutl();
        return tv_resutl.getText();
    }

    public boolean isEmpty() {
        // TextUtils.equals compares character content, so the spanned preview matches the plain
        // default string.
        return TextUtils.equals(mDefaultResult, getResutl());
    }

    /**
     * 显示TextView上的示例内容，显示dialog
     */
    public void show() {
        if (mDialog != null) {
            // Re-renders before showing, so the date and widget state in the preview are current.
            showResutl();
            mDialog.show();
        }
    }

    /**
     * 设置显示内容，隐藏加载时的圆圈
     * 
     * @param isShowListView
     *            true显示内容,false显示加载圆圈
     * 
     */
    private void setListViewVisible(boolean isShowListView) {
        // Swaps between the content area and the progress bar while the settings load.
        if (isShowListView) {
            setVisible(R.id.ll_content);
            setGone(R.id.progressbar);
        } else {
            setGone(R.id.ll_content);
            setVisible(R.id.progressbar);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // Unchecking the school makes the position radios and labels unclickable, clicks rb_after,
        // then unchecks both radios and greys all labels. Checking it re-enables them and selects
        // "before" as the default.
        if (v.getId() == R.id.checkBox_school) {
            final boolean isCheck = cb_school.isChecked();
            rg_school.setClickable(isCheck);
            rb_before.setClickable(isCheck);
            rb_after.setClickable(isCheck);
            tv_before.setClickable(isCheck);
            tv_after.setClickable(isCheck);

            if (isCheck) {
                rb_before.performClick();
                cb_school.setTextColor(editColor);
            } else {
                rb_after.performClick();
                rb_before.setChecked(false);
                rb_after.setChecked(false);
                tv_before.setTextColor(disableColor);
                tv_after.setTextColor(disableColor);
                cb_school.setTextColor(disableColor);
            }
        } else if (v.getId() == R.id.tv_before) {
            // Labels forward taps to their radio, so onClick runs again for the radio's id and
            // recolors the labels.
            rb_before.performClick();
        } else if (v.getId() == R.id.tv_after) {
            rb_after.performClick();
        } else if (v.getId() == R.id.radio_before) {
            tv_before.setTextColor(editColor);
            tv_after.setTextColor(disableColor);
        } else if (v.getId() == R.id.radio_after) {
            tv_after.setTextColor(editColor);
            tv_before.setTextColor(disableColor);
        }

        // Every branch ends by re-rendering the preview.
        showResutl();
    }
}
