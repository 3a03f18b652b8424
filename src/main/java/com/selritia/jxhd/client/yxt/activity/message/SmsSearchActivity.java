/*
 * Lets the user choose a message direction and a date range, then hands them back to the caller
 * with result code 12 instead of running the search itself. The direction dialog is built lazily
 * on the first tap, and Utils.initSearchDate prefills the two date fields.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.DatePickerUtils;
import com.selritia.jxhd.ykt.R;

public class SmsSearchActivity extends BaseActivity implements
        NLTopbar.OnSubmitListener
{
    private EditText type;
    private EditText timeFrom;
    private EditText timeTo;
    private NLChoiceDialog typeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        initWidget();
    }

    private void initView()
    {
        setContentView(R.layout.sms_search);
        mNLTopbar.setSubmitListener("搜索", this);
    }

    private void initWidget()
    {
        type = (EditText) findViewById(R.id.et_type);
        timeFrom = (EditText) findViewById(R.id.et_sms_timeFrom);
        timeTo = (EditText) findViewById(R.id.et_sms_timeTo);
        type.setText("接收");

        type.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Created only once, so later taps reuse the same instance; the item values 2 and
                // 0 are what TbSubmit reads back.
                if (null == typeDialog)
                {
                    typeDialog = new NLChoiceDialog(SmsSearchActivity.this, type,
                            10);
                    typeDialog.addItem("接收", 2)
                            .addItem("发送", 0);
                    typeDialog.setInitId("2");
                }
                typeDialog.show();
            }
        });

        // 初始化时间
        Utils.initSearchDate(this, timeFrom, timeTo);
    }

    @Override
    public void TbSubmit()
    {
        // typeDialog is still null if the field was never tapped; the 2 passed here is the same
        // value the 接收 item carries.
        int sms_type = NLChoiceDialog.getValue(typeDialog, 2);
        // 处理时间格式
        String begin = timeFrom.getText().toString() + " 00:00:00";
        // Padding to the start and end of the day makes the range cover whole days, so picking the
        // same date for both still gives a begin before the end.
        String end = timeTo.getText().toString() + " 23:59:59";
        int temp = DatePickerUtils.compareStrDate(begin, end);
        // Only a negative comparison result passes, since zero is excluded explicitly; anything
        // else shows the end-before-start toast.
        if (temp != 0 && temp <= 0)
        {
            Intent intent = new Intent(this, SmsDailyActivity.class);
            intent.putExtra("type", sms_type);
            intent.putExtra("timeFrom", begin);
            intent.putExtra("timeTo", end);
            setResult(12, intent);
            finish();
        }
        else
        {
            Utils.showToast(this, "结束时间不能比开始时间早");
        }
    }

}
