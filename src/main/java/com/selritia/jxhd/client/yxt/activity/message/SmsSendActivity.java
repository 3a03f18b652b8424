/*
 * Composes and sends an SMS to people, classes and groups. Recipients live in one shared Bundle,
 * filled either from the launch extras when from is OtherSendSms or from UserSelectorActivity
 * under request code 1. setActivityResult mirrors the names in that Bundle into four label views.
 * On the top bar's send button, checkEditValid checks the recipients, the scheduled time and the
 * length. TbSubmit then turns the EXTRA_ID, EXTRA_CLASS_ID and EXTRA_GROUP_ID sets into comma
 * lists, and a background thread sends up to three requests, one per recipient kind. On success
 * the signature is saved, SmsActivity is refreshed and the screen closes.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.member.UserSelectorActivity;
import com.selritia.jxhd.client.yxt.datamodel.message.Message;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLSignSenderNameDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * 发送短信页面
 * 
 */
public class SmsSendActivity extends BaseActivity implements View.OnClickListener,
        NLTopbar.OnSubmitListener,
        NLTopbar.OnFinishConfiremListener,
        BaseActivity.SaveInstance
{

    //===========关键字===========
    public final static String OtherSendSms = "OtherSendSms";

    //===========服务===========
    private MessageService service = new MessageService();

    //===========变量===========
    /** 来自 */
    private String from = "";
    /**
     * Passed into every outgoing message; stays 0 unless the launch extras carry messageType.
     */
    private int mMessageType = 0;
    /**
     * Holds the signature text and the content length limit read by checkEditValid; created in
     * initWidgetEvent, so it exists before any click or submit.
     */
    private NLSignSenderNameDialog mNLSignSenderNameDialog;

    //===========控件===========
    /** 人员 */
    private TextView etUser;
    /** 老师 */
    private TextView etTeacher;
    /** 班级 */
    private TextView etClass;
    /** 组别 */
    private TextView etGroup;
    /** 签名 */
    private TextView etSign;
    /** 设置签名 */
    private ImageView ivSetSign;
    /** 发送时间 */
    private TextView etSendTime;
    /** 添加人(操作当中的人) */
    private ImageView ivAddUser;
    /** 设置发送时间 */
    private ImageView ivSendTime;
    /** 清除发送时间 */
    private ImageView ivClearSendTime;
    /** 短信内容 */
    private EditText etContent;
    /** 设置签名水印 */
    private TextView tvTitleSetSign;
    /** 收件人水印 */
    private TextView tvTitleUser;
    /** 发送时间水印 */
    private TextView tvTitleSendTime;

    // 保存发送短信时可能要使用的数据
    private Bundle mActivityResultBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Hands this activity to BaseActivity as its SaveInstance implementation, whose
        // saveInstanceState and restoreInstanceState are defined below.
        super.onCreate(savedInstanceState, this);
        initView();
        initWidget();
        initWidgetEvent();
        // Runs last because setActivityResult writes into the recipient views that initWidget
        // looked up.
        initWidgetBySendExtra();
    }

    private void initView()
    {
        setContentView(R.layout.sms_send);
        mNLTopbar.setSubmitListener("发送", this);
    }

    private void initWidget()
    {
        // 获取接收者控件
        etUser = (TextView) findViewById(R.id.et_user);
        etTeacher = (TextView) findViewById(R.id.et_teacher);
        etClass = (TextView) findViewById(R.id.et_class);
        etGroup = (TextView) findViewById(R.id.et_group);
        etSign = (TextView) findViewById(R.id.et_sign);
        etSendTime = (TextView) findViewById(R.id.et_send_time);
        tvTitleSetSign = (TextView) findViewById(R.id.tv_title_set_sign);
        tvTitleUser = (TextView) findViewById(R.id.tv_title_user);
        tvTitleSendTime = (TextView) findViewById(R.id.tv_title_send_time);
        // 获取短信内容
        etContent = (EditText) findViewById(R.id.et_sms_content);
        // 获取操作
        ivAddUser = (ImageView) findViewById(R.id.iv_add_user);
        ivSetSign = (ImageView) findViewById(R.id.iv_set_sign);
        ivSendTime = (ImageView) findViewById(R.id.iv_send_time);
        ivClearSendTime = (ImageView) findViewById(R.id.iv_clear_send_time);
    }

    /**
     * 根据extra参数来设置界面
     */
    private void initWidgetBySendExtra()
    {
        try
        {
            /** 获取extra */
            mActivityResultBundle = getIntent().getExtras();
            if (null != mActivityResultBundle)
            {
                from = mActivityResultBundle.getString("from");
                // Keeps the current value 0 when the key is missing, while getString above yields
                // null for a missing from, which OtherSendSms.equals treats as a non-match.
                mMessageType = mActivityResultBundle.getInt("messageType",
                        mMessageType);
                // A caller that already picked recipients hides the add-recipient button and the
                // signature row, and the extras themselves become the recipient bundle.
                if (OtherSendSms.equals(from))
                {
                    Tools.setGone(ivAddUser);
                    Tools.setGone(findViewById(R.id.ll_sign));
                    etContent.requestFocus();
                    setActivityResult();
                }
            }
        }
        catch (Exception e)
        {
            // On any failure the add-recipient button and the signature row are shown again so the
            // user can still pick recipients.
            Tools.printStackTrace(this, e);
            Tools.setVisible(ivAddUser);
            Tools.setVisible(findViewById(R.id.ll_sign));
        }
    }

    private void initWidgetEvent()
    {
        // All four image buttons share onClick below, which tells them apart by view id.
        ivAddUser.setOnClickListener(this);
        ivSetSign.setOnClickListener(this);
        ivSendTime.setOnClickListener(this);
        ivClearSendTime.setOnClickListener(this);

        /** 为了监听签名变化 */
        etSign.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // The signature title label is shown only while a signature is present.
                    if (false == Tools.isEmpty(etSign))
                    {
                        Tools.setVisible(tvTitleSetSign);
                    }
                    else
                    {
                        Tools.setGone(tvTitleSetSign);
                    }
                }
                catch (Exception e)
                {
                    Tools.printStackTrace(SmsSendActivity.this, e);
                }
            }
        });
        /** 为了监听发送时间变化 */
        etSendTime.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // The clear button and send-time title appear only while a time is set, so
                    // clearing the time also hides its own button.
                    if (false == Tools.isEmpty(etSendTime))
                    {
                        Tools.setVisible(ivClearSendTime);
                        Tools.setVisible(tvTitleSendTime);
                    }
                    else
                    {
                        Tools.setGone(ivClearSendTime);
                        Tools.setGone(tvTitleSendTime);
                    }
                }
                catch (Exception e)
                {
                    Tools.printStackTrace(SmsSendActivity.this, e);
                }
            }
        });
        /** 为了监听短信内容变化 */
        etContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // This watcher only clears an error and never sets one, so the marker returns
                    // only through validation.
                    if (false == Tools.isEmpty(etContent))
                    {
                        etContent.setError(null);
                    }
                }
                catch (Exception e)
                {
                    Tools.printStackTrace(SmsSendActivity.this, e);
                }
            }
        });

        mNLSignSenderNameDialog = new NLSignSenderNameDialog(this, etSign);
    }

    /**
     * 设置短信内容的最大长度
     * 
     * @param mContentMaxLength
     */
    public void setContentMaxTextLength(int mContentMaxLength)
    {
        // Pairs the content field with its counter view tv_content_count under the given limit;
        // checkEditValid separately checks the dialog's own limit.
        Tools.setMaxTextLength(etContent,
                (TextView) findViewById(R.id.tv_content_count),
                mContentMaxLength);
    }

    /**
     * 验证短信填写是否正确
     * 
     * @return
     */
    private boolean checkEditValid()
    {
        boolean isValid = false;

        try
        {
            // A null bundle means no recipients were ever chosen; at least one of the four
            // recipient labels must also have text.
            if ((null != mActivityResultBundle)
                    && (false == Tools.isAllEmpty(etUser,
                            etClass,
                            etGroup,
                            etTeacher)))
            {
                if (false == Tools.isEmpty(etSendTime))
                {
                    /** 验证设置的时间不能小于当前时间 */
                    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date date = time.parse(etSendTime.getText().toString());
                    // Equal or earlier times are rejected; a time in the current minute parses to
                    // the start of that minute and so is already earlier than now.
                    if (!date.after(new Date()))
                    {
                        Utils.showToast("定时发送时间早于当前时间！");
                        return isValid;
                    }
                }

                /** 检查内容是否填写 */
                if (false == Tools.isEmpty(etContent,
                        getString(R.string.please_fill_in)))
                {
                    /** 检查内容字数是否超过上限 **/
                    Editable mEditable = etContent.getText();
                    // A null Editable counts as zero characters.
                    int len = mEditable == null ? 0 : mEditable.toString()
                            .length();
                    // A limit of zero or less means no length check. Example: with a limit of 70,
                    // 71 characters shows the toast and fails, while 70 passes.
                    if (mNLSignSenderNameDialog.mSmsContentMaxLength > 0)
                    {
                        if (len > mNLSignSenderNameDialog.mSmsContentMaxLength)
                        {
                            ApplicationUtils.toastMakeText(String.format("不能超过%d个字",
                                    mNLSignSenderNameDialog.mSmsContentMaxLength));
                        }
                        else
                        {
                            isValid = true;
                        }
                    }
                    else
                    {
                        isValid = true;
                    }
                }
            }
            else
            {
                // Reached when no bundle exists or every recipient label is empty; the error goes
                // on etUser, the label setActivityResult keeps visible when all are empty.
                Tools.setEidtTextError(etUser, "请选择接收者");
                ApplicationUtils.toastMakeText("请选择接收者");
            }
        }
        catch (Exception e)
        {
            Log.e("SmsCommontActivity", e.getMessage(), e);
        }

        return isValid;
    }

    /**
     * 设置SenderName和是否添加标示到Message.
     * 
     * @param msg
     */
    public void setSignMsg(Message msg)
    {
        // Only the free-text signature is used; the school, date and phone add-ons are switched
        // off for every message built here.
        msg.signSenderName = mNLSignSenderNameDialog.getText();//自己添加签名
        msg.signAddSchool = false;
        msg.signAddDate = false;
        msg.signAddPhone = false;
        msg.signSchoolPosition = 1;
    }

    /**
     * 根据传递过来的数据显示接收者
     */
    private void setActivityResult()
    {
        /** 处理传递过来的操作 */
        boolean isAllGone = true;// 全部隐藏的标示
        //班级名称
        if (!TextUtils.isEmpty(mActivityResultBundle.getCharSequence("EXTRA_CLASS_NAME")))
        {
            // Each of the four recipient kinds is shown with its name when present, or cleared and
            // hidden otherwise, so names from an earlier selection do not remain.
            etClass.setText(mActivityResultBundle.getCharSequence("EXTRA_CLASS_NAME"));
            Tools.setVisible(etClass);
            isAllGone = false;
        }
        else
        {
            etClass.setText("");
            Tools.setGone(etClass);
        }
        //组织名称
        if (!TextUtils.isEmpty(mActivityResultBundle.getCharSequence("EXTRA_GROUP_NAME")))
        {
            etGroup.setText(mActivityResultBundle.getCharSequence("EXTRA_GROUP_NAME"));
            Tools.setVisible(etGroup);
            isAllGone = false;
        }
        else
        {
            etGroup.setText("");
            Tools.setGone(etGroup);
        }
        //老师名称
        if (!TextUtils.isEmpty(mActivityResultBundle.getString("EXTRA_TEACHER_NAME")))
        {
            etTeacher.setText(mActivityResultBundle.getString("EXTRA_TEACHER_NAME"));
            Tools.setVisible(etTeacher);
            isAllGone = false;
        }
        else
        {
            etTeacher.setText("");
            Tools.setGone(etTeacher);
        }
        //接收者名称
        if (!TextUtils.isEmpty(mActivityResultBundle.getCharSequence("EXTRA_NAME")))
        {
            etUser.setText(mActivityResultBundle.getCharSequence("EXTRA_NAME"));
            Tools.setVisible(etUser);
            etUser.setError(null);
            isAllGone = false;
        }
        else
        {
            etUser.setText("");
            Tools.setGone(etUser);
        }
        // With no names at all, etUser stays visible as an empty placeholder and the recipient
        // title is hidden; any name shows the title.
        if (isAllGone)
        {
            Tools.setVisible(etUser);
            Tools.setGone(tvTitleUser);
        }
        else
        {
            Tools.setVisible(tvTitleUser);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        /** 选择联系人返回 */
        if (1 == requestCode)
        {
            // Request code 1 is the one onClick uses for the selector; the returned extras replace
            // the whole recipient bundle, ids included, rather than merging into it.
            if (RESULT_OK == resultCode && null != data)
            {
                try
                {
                    /** 得到Bundle */
                    mActivityResultBundle = data.getExtras();
                    Tools.printBundle(mActivityResultBundle);
                    /** 向短信类型添加接收者 */
                    etContent.requestFocus();
                    setActivityResult();
                }
                catch (Exception e)
                {
                    Tools.printStackTrace(this, e);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // 进入选择联系人控件界面
        if (R.id.iv_add_user == v.getId())
        {
            // The current bundle goes to the selector as its extras, and the selector's result
            // comes back in onActivityResult under request code 1.
            Utils.startActivityForResult(SmsSendActivity.this,
                    UserSelectorActivity.class,
                    mActivityResultBundle,
                    1);
        }
        // 签名控件弹出
        else if (R.id.iv_set_sign == v.getId())
        {
            mNLSignSenderNameDialog.show();
            etContent.requestFocus();
        }
        // 设置发送时间控件弹出
        else if (R.id.iv_send_time == v.getId())
        {
            Utils.createDateAndTimePicker(this, null, etSendTime, null);
            etContent.requestFocus();
        }
        // 清除发送时间
        else if (R.id.iv_clear_send_time == v.getId())
        {
            // Emptying the text triggers the send-time watcher, which hides this button and the
            // title.
            etSendTime.setText("");
        }
    }

    @Override
    public void TbSubmit()
    {
        if (checkEditValid())
        {
            HashSet<Long> mIdSet = null;
            HashSet<Long> mClassIdSet = null;
            HashSet<Long> mGroupIdSet = null;
            // Each id set is optional; a missing key leaves its set null, which becomes a null
            // list below.
            if (mActivityResultBundle.containsKey("EXTRA_ID"))
            {
                // The cast expects a HashSet<Long> stored under this key by the selector or the
                // launching caller.
                mIdSet = (HashSet<Long>) mActivityResultBundle.getSerializable("EXTRA_ID");
            }
            if (mActivityResultBundle.containsKey("EXTRA_CLASS_ID"))
            {
                mClassIdSet = (HashSet<Long>) mActivityResultBundle.getSerializable("EXTRA_CLASS_ID");
            }
            if (mActivityResultBundle.containsKey("EXTRA_GROUP_ID"))
            {
                mGroupIdSet = (HashSet<Long>) mActivityResultBundle.getSerializable("EXTRA_GROUP_ID");
            }
            // HashSet.toString gives text such as [3, 7], and the send helpers strip the brackets
            // to get 3, 7. Empty or null sets become null so TextUtils.isEmpty skips them.
            final String mIdList = (null == mIdSet || mIdSet.size() <= 0) ? null
                    : mIdSet.toString();
            final String mClassIdList = (null == mClassIdSet || mClassIdSet.size() <= 0) ? null
                    : mClassIdSet.toString();
            final String mGroupIdList = (null == mGroupIdSet || mGroupIdSet.size() <= 0) ? null
                    : mGroupIdSet.toString();
            // Names alone are not enough: the bundle can carry names but no id set, and then
            // nothing can be sent.
            if (TextUtils.isEmpty(mIdList) && TextUtils.isEmpty(mClassIdList)
                    && TextUtils.isEmpty(mGroupIdList))
            {
                Tools.setEidtTextError(etUser, "请选择接收者");
                return;
            }

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // 显示提交进度框
                        Utils.showSubmitProgressDialog(SmsSendActivity.this);

                        boolean result = false;
                        if (!TextUtils.isEmpty(mIdList))
                        {
                            // A failed person send aborts at once, so class and group messages are
                            // not attempted.
                            result = sendCommonMessage(mIdList);
                            if (!result)
                            {
                                throw new UnCatchException();
                            }
                        }
                        if (!TextUtils.isEmpty(mClassIdList))
                        {
                            // The send call comes before the || so it always runs, and result
                            // stays true if the person send already succeeded. Example: people
                            // succeed and class fails gives true and continues; no people and
                            // class fails gives false and aborts.
                            result = sendUnityMessage(mClassIdList) || result;
                            if (!result)
                            {
                                throw new UnCatchException();
                            }
                        }
                        if (!TextUtils.isEmpty(mGroupIdList))
                        {
                            // Same pattern without its own check, so a group failure after an
                            // earlier success still counts as overall success.
                            result = sendGroupMessage(mGroupIdList) || result;
                        }

                        // False here is only possible when the group send was the sole request and
                        // it failed; UnCatchException leads to the same failure toast as any other
                        // error.
                        if (!result)
                        {
                            throw new UnCatchException();
                        }
                        else
                        {
                            if (null != mNLSignSenderNameDialog)
                            {
                                // The signature is stored only after a successful send.
                                mNLSignSenderNameDialog.saveLastTimeValueToLocal();
                            }
                            Utils.showSubmitSuccessToast();
                            SmsActivity.refreshMessage(SmsSendActivity.this); //通知刷新
                            finish();
                        }

                    }
                    catch (Exception e)
                    {
                        /** 处理短信发送失败 */
                        ApplicationUtils.toastMakeTextLong("发送失败 ！");

                    }
                    finally
                    {
                        // Runs on both the success and failure paths, closing the dialog opened at
                        // the start of the thread.
                        Utils.dismissProgressDialog();
                    }
                }
            }).start();
        }
    }

    /**
     * 发送普通短信
     * @param mIdList
     * @return
     */
    private boolean sendCommonMessage(String mIdList)
    {
        Message message = new Message();
        message.setMessageType(mMessageType);
        message.setSmsContent(Tools.getText(etContent));// 短信内容
        // Expects the bracketed form built in TbSubmit; the first and last characters are dropped.
        message.setReceiverList(mIdList.substring(1, mIdList.length() - 1));// 接收者
        message.setNumberList("");// 固定短信处理
        message.setSendType("COMMON");// 短信类型
        setSignMsg(message);
        if (false == Tools.isEmpty(etSendTime))
        {
            // The picker gives minutes only, so seconds are appended: 08:30 becomes 08:30:00. An
            // empty field sends an empty time instead.
            message.setSendTime(Tools.getText(etSendTime) + ":00");// 定义发送
        }
        else
        {
            message.setSendTime("");// 不定义发送
        }
        // Person sends use MessageService.update; its boolean feeds the result chain in TbSubmit.
        return service.update(message);
    }

    /**
     * 发送班级短信
     * @param mClassIdList
     * @return
     */
    private boolean sendUnityMessage(String mClassIdList)
    {
        Message message = new Message();
        message.setMessageType(mMessageType);
        message.setSmsContent(Tools.getText(etContent));// 短信内容
        message.setReceiverList(mClassIdList.substring(1,
                mClassIdList.length() - 1));// 接收者
        // Class sends differ from person sends only in the CLASS type and in leaving the number
        // list unset.
        message.setSendType("CLASS");// 短信类型
        setSignMsg(message);
        if (false == Tools.isEmpty(etSendTime))
        {
            message.setSendTime(Tools.getText(etSendTime) + ":00");// 定义发送
        }
        else
        {
            message.setSendTime("");// 不定义发送
        }
        return service.update(message);
    }

    /**
     * 发送群发短信
     * @param mGroupIdList
     * @return
     */
    private boolean sendGroupMessage(String mGroupIdList)
    {
        Message message = new Message();
        message.setMessageType(mMessageType);
        message.setSmsContent(Tools.getText(etContent));// 短信内容
        message.setReceiverList(mGroupIdList.substring(1,
                mGroupIdList.length() - 1));// 接收者
        // Group sends set no send type and go through MessageService.sendMessage instead of
        // update.
        setSignMsg(message);
        if (false == Tools.isEmpty(etSendTime))
        {
            message.setSendTime(Tools.getText(etSendTime) + ":00");// 定义发送
        }
        else
        {
            message.setSendTime("");// 不定义发送
        }
        return service.sendMessage(message);
    }

    @Override
    public void saveInstanceState(Bundle savedInstanceState)
    {
        // Only the content and send time are kept here; the keys must match those read in
        // restoreInstanceState.
        savedInstanceState.putString("content", Tools.getText(etContent));
        savedInstanceState.putString("sendTime", Tools.getText(etSendTime));
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        etContent.setText(savedInstanceState.getString("content"));
        etSendTime.setText(savedInstanceState.getString("sendTime"));
    }

    @Override
    public boolean isFinishConfirem()
    {
        boolean result = false;
        try
        {
            // True when the content or any of the person, class or teacher labels holds text; an
            // exception makes it false.
            if (!Tools.isAllEmpty(etContent,
                    etUser,
                    etClass,
                    etTeacher))
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            Tools.printStackTrace(this, e);
        }

        return result;

    }
}
