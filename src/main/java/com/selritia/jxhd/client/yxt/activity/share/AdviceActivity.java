/*
 * Sends feedback typed in an EditText to PanelService on a background thread, showing a progress
 * dialog while it runs. The worker reports success or failure to a main-thread Handler, which
 * dismisses the dialog and either clears the field with a thank-you hint or shows an error toast.
 */
package com.selritia.jxhd.client.yxt.activity.share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class AdviceActivity extends BaseActivity  implements NLTopbar.OnSubmitListener{
    private EditText etAdivce;
    private PanelService service = new PanelService();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
    }
    
    private void initView()
    {
        setContentView(R.layout.share_advice);
        mNLTopbar.setSubmitListener("提交", this);
        etAdivce = (EditText) findViewById(R.id.et_advice);
    }
    
    @Override
    public void TbSubmit() {
        // Empty input only shows a toast; nothing is sent.
        if(Tools.isEmpty(etAdivce))
            ApplicationUtils.toastMakeText("内容为空请填写内容");
        else
            {
                Utils.showProgressDialog(this, org.bunny.myqq.R.dimen.abc_search_view_preferred_width, R.string.submit_data);
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        Boolean rs = false;
                        long beginTime = System.currentTimeMillis();
                        try {
                            rs = service.submitContent(Tools.getText(etAdivce));
                        } catch (Exception e) {
                            Tools.printStackTrace(AdviceActivity.this, e);
                            return;
                        } finally {
                            // The finally block runs even after the catch returns, so an exception
                            // still sends 0 with rs false. The delay keeps the dialog up about
                            // 2000 ms from the start: a call taking 500 ms waits 1500 ms more;
                            // past 2000 ms the delay is negative and the Handler treats it as 0.
                            handler.sendEmptyMessageDelayed(rs ? 1 : 0, 2000 - (System.currentTimeMillis() - beginTime));
                        }
                    }
                }).start();
                
            }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                Utils.dismissProgressDialog();
                Utils.showSubmitSuccessToast();
                // The hint shows once the text is cleared.
                etAdivce.setHint(R.string.thank_share);
                etAdivce.setText("");
                break;

            case 0:
                Utils.dismissProgressDialog();
                ApplicationUtils.toastMakeTextLong(R.string.SUBMIT_ERROR);
                break;

            default:
                break;
            }
        };
      };
}
