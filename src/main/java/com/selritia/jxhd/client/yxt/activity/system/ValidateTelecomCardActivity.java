/*
 * Collects an SMS verification code for a telecom-card login step, checks it through LoginService
 * on a worker thread and shows the outcome on the UI thread through updateHandler. Each worker
 * thread stores the service reply in mReturnMsg and then posts a message code: 1 for a validation
 * result, 2 for a resend result, 3 for a countdown tick. handleMessage reads mReturnMsg for codes
 * 1 and 2, so those codes are posted only after the reply is assigned. A 60-second countdown keeps
 * the resend button disabled; it starts when the screen opens and again after each successful
 * resend. A correct code clears UserInfoService.isNeedValidateCode, returns RESULT_OK and
 * finishes.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.ReturnMsg;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class ValidateTelecomCardActivity extends BaseActivity implements
        NLTopbar.OnSubmitListener {
    private LoginService service = new LoginService();

    private EditText et_validate;
    private TextView tv_message;
    private Button btn_resend;

    /**
     * Seconds left before resending is allowed; the countdown thread writes it and the handler
     * reads it on the UI thread.
     */
    private int resendTime;
    /**
     * Last reply from resend or validateTelecomPhone. When the service call throws, no message is
     * posted, so the view stays in its reset state once the dialog closes.
     */
    private ReturnMsg mReturnMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 恢复时确保用户信息不为空
        if (savedInstanceState != null) {
            // A recreated instance may find the static UserInfo_2 null, so an empty UserInfo is
            // put in before super.onCreate and the rest of setup run.
            if (UserInfoService.UserInfo_2 == null) {
                UserInfoService.UserInfo_2 = new UserInfo();
            }
        }
        super.onCreate(savedInstanceState);
        initView();
        initWidgetEvent();
    }

    private void initView() {
        setContentView(R.layout.login_validate_telecom_card);
        // The top-bar submit button calls TbSubmit.
        mNLTopbar.setSubmitListener("提交", this);
        et_validate = (EditText) findViewById(R.id.et_validate);
        tv_message = (TextView) findViewById(R.id.tv_message);
        btn_resend = (Button) findViewById(R.id.btn_resend);
    }

    private void initWidgetEvent() {
        findViewById(R.id.iv_topbar_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Tools.hideSoftInput(ValidateTelecomCardActivity.this);
                        ValidateTelecomCardActivity.this.finish();
                    }
                });

        btn_resend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the old message and the error icon first, so a stale result is not shown
                // while the request runs.
                resetView();
                Utils.showProgressDialog(ValidateTelecomCardActivity.this,
                        "请稍候", "正在发送中...");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            mReturnMsg = service.resend();

                            updateHandler.sendEmptyMessage(2);

                        } catch (Exception e) {
                            Tools.printStackTrace(
                                    ValidateTelecomCardActivity.this, e);

                        } finally {
                            // Runs whether or not the call threw, so the progress dialog never
                            // stays open.
                            Utils.dismissProgressDialog();
                        }
                    }
                }).start();
            }
        });

        // 设置按钮
        setResendButton();
    }

    private void resetView() {
        Tools.hideSoftInput(ValidateTelecomCardActivity.this);
        Tools.clearEidtTextError(et_validate);
        tv_message.setVisibility(View.GONE);
        tv_message.setText("");
        et_validate.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                null);
    }

    /**
     * Example: the count is set to 60, and each round decrements, sleeps one second, then posts
     * code 3, so the button shows 59, 58 and so on. After the sixtieth tick the count is 0 and the
     * handler enables it again. An exception, such as an interrupt, ends the loop silently.
     */
    private void setResendButton() {
        resendTime = 60;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (resendTime > 0) {
                        resendTime--;
                        Thread.sleep(1000);
                        updateHandler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @Override
    public void TbSubmit() {
        // Goes ahead only when the field is not empty and a network is available.
        if (!Tools.isEmptyShowHint(et_validate)
                && Tools.isNetworkAvailableAndshowSetNetworkDialog(this)) {
            resetView();
            Utils.showProgressDialog(this, "请稍候", "正在验证中...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mReturnMsg = service.validateTelecomPhone(Tools
                                .getText(et_validate));

                        updateHandler.sendEmptyMessage(1);

                    } catch (Exception e) {
                        Tools.printStackTrace(ValidateTelecomCardActivity.this,
                                e);

                    } finally {
                        Utils.dismissProgressDialog();
                    }
                }
            }).start();
        }
    }

    /**
     * Created during field initialisation on the UI thread, so handleMessage runs there and may
     * touch views.
     */
    protected Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                tv_message.setVisibility(View.VISIBLE);
                if (mReturnMsg.success) {
                    // 不显示二次验证界面
                    UserInfoService.isNeedValidateCode = false;

                    setResult(RESULT_OK);
                    finish();

                } else {
                    // 红色文本，默认消息
                    tv_message.setTextColor(Color.RED);
                    // An empty server message falls back to a default failure text.
                    if (TextUtils.isEmpty(mReturnMsg.message)) {
                        tv_message.setText("验证失败");

                    } else {
                        tv_message.setText(mReturnMsg.message);
                    }
                    // 红叉
                    et_validate.setCompoundDrawablesWithIntrinsicBounds(null,
                            null, getResources().getDrawable(
                                    R.drawable.forgetpwd_fail), null);
                }

            } else if (msg.what == 2) {
                tv_message.setVisibility(View.VISIBLE);
                if (mReturnMsg.success) {
                    // A successful resend restarts the countdown and clears the field for the new
                    // code.
                    setResendButton();

                    // 灰色文本，默认消息
                    tv_message.setTextColor(Color.parseColor("#5a5a5a"));
                    et_validate.setText("");
                    if (TextUtils.isEmpty(mReturnMsg.message)) {
                        tv_message.setText("短信验证码获取成功，请留意手机短信!");
                    } else {
                        tv_message.setText(mReturnMsg.message);
                    }

                } else {
                    // 红色文本，默认消息
                    tv_message.setTextColor(Color.RED);
                    if (TextUtils.isEmpty(mReturnMsg.message)) {
                        tv_message.setText("网络不给力,获取短信验证码失败,请点击重新获取");
                    } else {
                        tv_message.setText(mReturnMsg.message);
                    }
                }

            } else if (msg.what == 3) {
                // While the count is above 0 the button is disabled and its label includes the
                // remaining seconds.
                if (resendTime > 0) {
                    btn_resend.setEnabled(false);
                    btn_resend.setText(getString(R.string.validate_btn_resend,
                            resendTime + ""));
                } else {
                    btn_resend.setEnabled(true);
                    btn_resend.setText(getString(R.string.validate_btn_resend_hint));
                }
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any restore from saved state ends this step at once instead of showing a rebuilt form.
        finish();
    }
}
