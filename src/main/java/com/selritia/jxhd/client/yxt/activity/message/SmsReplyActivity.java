/*
 * Replies to one incoming SMS. The activity reads the target id, name and message type from its
 * launch extras, then shows the reply target and a bracketed sender signature. When the top bar's
 * send button is pressed, it checks the fields. A SendThread builds a message and calls
 * MessageService.update off the UI thread, then posts 1 (success) or 0 (failure) to SendHandler,
 * which closes the progress dialog and either shows an error toast or finishes the screen.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

/**
 * 回复短信页面
 */
public class SmsReplyActivity extends BaseActivity implements NLTopbar.OnSubmitListener
{

    private EditText etSenderName;// 发送者层次
    private TextView etReplyName;// 接收者层次
    private EditText etContent;// 短信主要内容层次

    private long replayId;// 回复信息的id
    private String replyName;// 回复者姓名
    /**
     * Forwarded unchanged into the sent message; Bundle.getInt in initData yields 0 when the
     * caller omits messageType.
     */
    private int messageType = 0;
    /**
     * Created with the activity on the main thread, so handleMessage runs there and can dismiss
     * the dialog and call finish after the worker thread posts its result.
     */
    Handler handler = new SendHandler();
    MessageService service = new MessageService();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initWidget looks up views, and initData must fill
        // replyName before initWidget copies it into the target view.
        initView();
        initData();
        initWidget();
    }

    private void initView()
    {
        setContentView(R.layout.sms_reply);
        mNLTopbar.setSubmitListener("发送", this);
    }

    private void initWidget()
    {
        etReplyName = (TextView) findViewById(R.id.et_tch_choice);
        etContent = (EditText) findViewById(R.id.et_sms_content);
        etSenderName = (EditText) findViewById(R.id.et_underwriter);

        etReplyName.setText(replyName);
        String name = UserInfoService.UserInfo_2.getUsername();
        // Wraps the account name in brackets, e.g. abc becomes [abc]; this bracketed text is what
        // SendThread later sends as the signature.
        name = "[" + name + "]";
        etSenderName.setText(name);
    }

    public void initData()
    {
        Bundle bundle = getIntent().getExtras();
        replayId = bundle.getLong("replyId");
        replyName = bundle.getString("replyName");
        messageType = bundle.getInt("messageType");
    }

    /**
     * 效验
     * 
     * @return
     */
    private boolean checkEditValid()
    {
        boolean isValid = false;

        try
        {
            // Both the content and the signature field must pass Tools.isEmpty; any exception
            // leaves the result false so nothing is sent.
            if (Tools.isEmpty(etContent,
                    getString(R.string.please_fill_in)) == false
                    && Tools.isEmpty(etSenderName,
                            getString(R.string.please_fill_receive)) == false)
            {
                isValid = true;
            }
        }
        catch (Exception e)
        {
            Tools.printStackTrace(this, e);
        }

        return isValid;
    }

    /**
     * 发送短信
     */
    public void send()
    {
        if (checkEditValid())
        {
            // The progress dialog stays up until SendHandler dismisses it, which it does first for
            // every message code, including unknown ones.
            Utils.showProgressDialog(this, "请稍后", "请求发送中...");
            new SendThread().start();
            return;
        }
    }

    @Override
    public void TbSubmit()
    {
        send();
    }

    /**
     * SendHandler
     */
    class SendHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Utils.dismissProgressDialog();
            switch (msg.what)
            {
            case 0:// 请求失败
                Utils.showToast(SmsReplyActivity.this, "发送失败,请重试");
                break;
            case 1:
                Utils.showSubmitSuccessToast();
                finish();
                break;
            default:
                break;
            }
        }
    }

    /**
     * SendThread
     */
    class SendThread extends Thread
    {
        @Override
        public void run()
        {
            com.selritia.jxhd.client.yxt.datamodel.message.Message item = new com.selritia.jxhd.client.yxt.datamodel.message.Message();
            item.setSmsContent(etContent.getText().toString().trim());// 短信内容
            // The reply goes to the single id from the launch extras, turned into its decimal
            // text.
            item.setReceiverList(String.valueOf(replayId));// 接收者
            item.setSendTime("");// 不定时发送
            item.setNumberList("");
            item.signSenderName = etSenderName.getText().toString().trim();
            item.setSendType("COMMON");
            item.setMessageType(messageType);// 发送短消息
            boolean result = service.update(item);// 回复短信消息的接口
            if (result == true)
            {
                handler.sendEmptyMessage(1);
            }
            else
            {
                handler.sendEmptyMessage(0);
            }

        }
    }
}
