/*
 * Draws a day's card swipes as dots along a horizontal time axis from 6:00 to 22:00, coloring each
 * dot by its in/out type and alternating its time and status labels above and below the line. All
 * constructors lead to init, which reads the label strings and colors from resources and picks the
 * dot radius, left margin and text size from the display width. setData stores the record list and
 * trims records outside the range to one at each end. onDraw then places each swipe at an x
 * position set by its share of the range.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 考勤趋势折线图
 */
public class AttendanceView extends View {

    //显示时间范围 FIRST_TIME - LAST_TIME
    private static final String FIRST_TIME = "6:00";
    private static final String LAST_TIME = "22:00";
    private int color = Color.BLACK;
    //半径
    private static int radius;
    //首点X坐标
    private int firstX;
    //文字大小
    private int textSize;
    private int screenWidth;
    //空记录的提示文字
    private String noRecord;
    private String leaveSchool;
    private String late;
    //考勤记录数据集
    private List<CardDaily.Recode> list;
    //上下文引用
    private Context context;
    //绿色节点
    private int greenPoint;
    //红色节点
    private int redPoint;

    public AttendanceView(Context context) {
        this(context, null);
    }

    public AttendanceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttendanceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init(){

        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE
        );

        noRecord = context.getResources().getString(R.string.no_record);
        leaveSchool = context.getResources().getString(R.string.leave_school);
        late = context.getResources().getString(R.string.late);

        screenWidth = wm.getDefaultDisplay().getWidth();

        greenPoint = getResources().getColor(R.color.app_text);
        redPoint = getResources().getColor(R.color.dark_red);

        // Displays narrower than 480 pixels get unscaled pixel sizes (radius 5, margin 15); wider
        // ones convert the radius from 5dp, while firstX stays in raw pixels either way.
        if(screenWidth < 480) {
            radius = 5;
            firstX = 15;
            textSize = Tools.sp2px(4);
        }else{
            radius = Tools.dip2px(5);
            firstX = 30;
            textSize = Tools.sp2px(8);
        }
    }

    public void setTextColor(int color){
        this.color = color;
    }

    /**
     * 数据准备
     * @param list 考勤记录数据集
     */
    public void setData(List<CardDaily.Recode> list){
        // The caller's list is kept by reference, so the removals below change that list too;
        // nothing here calls invalidate, so the new data shows on the next draw.
        this.list = list;

        //时间超过范围时处理
        if(this.list != null){
            ArrayList<CardDaily.Recode> listBigger = new ArrayList<CardDaily.Recode>();
            ArrayList<CardDaily.Recode> listLess = new ArrayList<CardDaily.Recode>();

            //找出超出范围的记录
            for(int i=0; i<this.list.size(); i++){
                // A positive length from LAST_TIME to the swipe time is taken as the swipe falling
                // after 22:00; the check below marks swipes before 6:00 the same way.
                if(Utils.calculateTimeBucketLength(LAST_TIME, this.list.get(i).swingCardTime) > 0){
                    listBigger.add(list.get(i));
                }
                if(Utils.calculateTimeBucketLength(this.list.get(i).swingCardTime, FIRST_TIME) > 0){
                    listLess.add(list.get(i));
                }
            }

            //移除，晚于范围的只保留最后一条，早于范围的只保留第一条
            for(int i=0; i<listBigger.size()-1; i++){
                this.list.remove(listBigger.get(i));
            }

            for(int i=1; i<listLess.size(); i++){
                this.list.remove(listLess.get(i));
            }
        }


    }

    /**
     * 判断一时间的相邻记录是否有相邻的，相邻要处理
     * @param i 集合中第i条记录
     * @return 是否有相邻
     */
    private boolean isNeighbour(int i){
        boolean isNeighbour = false;

        if(i==0){
            isNeighbour = false;
        }else{

            //获取当前的时间
            try{
                String cur = list.get(i).swingCardTime;
                String last = list.get(i-1).swingCardTime;

                long buc = Utils.calculateTimeMillisBucketLength(last, cur);

                if (buc > 0 && buc < 90 * 60 * 1000) {
                    isNeighbour = true;
                } else {
                    isNeighbour = false;
                }

            }catch (Exception e){
                Tools.printStackTrace("AttendanceView", e);

                isNeighbour = false;
            }



        }

        return isNeighbour;

    }

    /**
     * 绘制
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**
         *  画笔集合
         */
        //时间文本画笔
        Paint paintPointText = new Paint();
        //灰线画笔
        Paint paintGray = new Paint();
        //时间文本画笔
        paintPointText.setColor(color);
        paintPointText.setTextSize(textSize);
        paintPointText.setAntiAlias(true);
        paintPointText.setDither(true);

        //灰线画笔
        paintGray.setColor(Color.parseColor("#D9D9D9"));
        paintGray.setStyle(Paint.Style.FILL_AND_STROKE);
        // The stroke is the radius plus half a dp, so the axis line is about as thick as a dot's
        // radius.
        paintGray.setStrokeWidth(radius + Tools.dip2px(0.5f));
        paintGray.setAntiAlias(true);
        paintGray.setDither(true);
        //无记录画笔
        Paint paintNo = new Paint();
        paintNo.setColor(Color.GRAY);
        paintNo.setTextSize(Tools.sp2px(14));
        paintNo.setAntiAlias(true);
        paintNo.setDither(true);

        //文字画笔
        Paint paintText = new Paint();
        paintText.setTextSize(textSize);
        paintText.setAntiAlias(true);
        paintText.setDither(true);

        //圆点画笔
        Paint paintCircle = new Paint();
        paintCircle.setColor(Color.GRAY);
        paintCircle.setAntiAlias(true);
        paintCircle.setDither(true);

        /**
         * 画点
         */

        //X坐标
        float xPoint;

        float width = getWidth();
        // Integer half of the view height: the axis and the dots sit on the vertical middle.
        float height = getHeight()/2;

        float startX = Tools.dip2px(8);
        float stopX = width - startX;


        boolean isCurrentTop = true;

        // With no records, only the gray axis, its two end dots and the no-record text below the
        // axis are drawn.
        if(list == null || list.isEmpty()){

            canvas.drawLine(startX, height, stopX, height, paintGray);

            canvas.drawText(noRecord, startX, height+(float)radius*5, paintNo);

            canvas.drawCircle(startX, height, radius, paintCircle);
            canvas.drawCircle(stopX, height, radius, paintCircle);

        }else {

            float totalLength = Utils.calculateTimeBucketLength(FIRST_TIME, LAST_TIME);

            canvas.drawLine(startX, height, stopX, height, paintGray);
            //开始点的圆圈
            canvas.drawCircle(startX, height, radius, paintCircle);
            //结束点的圆圈
            canvas.drawCircle(stopX, height, radius, paintCircle);

            for (int i = 0; i < list.size(); i++) {
                String time = list.get(i).swingCardTime;

                float timeLength = Utils.calculateTimeBucketLength(FIRST_TIME, time);

                //算点的坐标
                xPoint = (long) ((timeLength / totalLength) * (width - (float) firstX * 2)) + firstX;

                String statusStr = list.get(i).inOutType;

                // Records whose type string equals the leave-school or late label are drawn red;
                // every other type is green.
                if(statusStr.equals(leaveSchool) || statusStr.equals(late)){
                    paintText.setColor(redPoint);
                    paintCircle.setColor(redPoint);
                }else {
                    paintText.setColor(greenPoint);
                    paintCircle.setColor(greenPoint);
                }

                // The labels start two radii left of the point, while the dot itself is drawn back
                // at the computed x.
                xPoint = xPoint - radius * 2;

                canvas.drawCircle(xPoint+radius*2, height, radius, paintCircle);

                // isCurrentTop starts true, so the first record's labels go above the axis (time 2
                // radii up, status 4 up). Each next record flips side (time 3 radii down, status 5
                // down), so neighbouring labels alternate.
                if(!isCurrentTop){
                    canvas.drawText(time, xPoint, height + (float)radius * 3, paintPointText);
                    canvas.drawText(statusStr, xPoint, height + (float)radius * 5, paintText);
                    isCurrentTop = true;
                }else {
                    canvas.drawText(time, xPoint, height - (float)radius * 2, paintPointText);
                    canvas.drawText(statusStr, xPoint, height - (float) radius * 4, paintText);
                    isCurrentTop = false;
                }
            }
        }
    }


}
