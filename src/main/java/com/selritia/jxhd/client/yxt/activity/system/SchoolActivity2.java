package com.selritia.jxhd.client.yxt.activity.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.calendar.CurriculumMainActivity;
import com.selritia.jxhd.client.yxt.activity.calendar.CurriculumTeacherActivity;
import com.selritia.jxhd.client.yxt.activity.card.CardDailyActivity;
import com.selritia.jxhd.client.yxt.activity.card.CardDailyStudentActivity;
import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.activity.common.WebviewActivity;
import com.selritia.jxhd.client.yxt.activity.lesson.LessonRecordActivity;
import com.selritia.jxhd.client.yxt.activity.lesson.LessonRecordStudentSelectorActivity;
import com.selritia.jxhd.client.yxt.activity.work.HomeWorkGradeActivity;
import com.selritia.jxhd.client.yxt.activity.work.HomeworkPublishActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.datamodel.system.Advertise;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.CalendarService;
import com.selritia.jxhd.client.yxt.service.CardService;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.SystemUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.AttendanceView;
import com.selritia.jxhd.client.yxt.util.ui.NLAdvertiseView;
import com.selritia.jxhd.client.yxt.util.ui.NLGrid;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SchoolActivity2 extends BaseActivity implements android.view.View.OnClickListener
{
    private SystemUtils systemUtils = new SystemUtils(this);
    private MenuService menuService = new MenuService(this);
    private PanelService panelService = new PanelService();
    private HashMap<String, Integer> functionNewMsgMap;
    private LayoutInflater inflater;
    private ViewPager tabHostViewPager;
    private ViewPagerAdapter tabHostVpa;

    private ArrayList<HashMap<String, Object>> menuSchool, menuVideo, menuClass, menuListMap;
    private List<Menun> menuList;

    private ArrayList<View> listViews = new ArrayList<View>();
    private ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
    private HashMap<NLGrid, ViewTreeObserver.OnGlobalLayoutListener> gridLayoutListeners = new HashMap<NLGrid, ViewTreeObserver.OnGlobalLayoutListener>();

    // 要显示出的课程数据
    private ArrayList<LessonTime> lessonList;
    // 要显示的考勤信息
    private CardDaily mCardDaily;
    // 要显示的作业信息
    private PageData mPageData;
    // 考勤统计信息
    private int[] cardStat;
    private boolean beKilledReturn = false;
    private boolean isReloadActivity = false;
    private boolean isFirstWindowFocusChanged = true;
    private boolean isFromJPush = false;
    private boolean isHadOpenMessageActivity = false;
    private boolean isEshoreUniteActivity = false;

    private TextView tvNewMsg;
    private int radioGroupCheckId = R.id.radioButton0;
    private NLAdvertiseView mNLAdvertiseView;

    /**
     * Time of the last back press in the error state, used for the double-press exit.
     */
    private long exitTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A null static user means the process state was lost. A non-null saved state marks a
        // restore after the process was killed. Otherwise a unite build is sent back to its own
        // login. A fresh UserInfo is put in place so that getUserType() in initView does not hit
        // null.
        if (UserInfoService.UserInfo_2 == null)
        {
            UserInfoService.UserInfo_2 = new UserInfo();
            if (savedInstanceState != null)
            {
                beKilledReturn = true;
            } else if (Global.isEshoreUnite())
            {
                isEshoreUniteActivity = true;
            }
        }
        super.onCreate(savedInstanceState);

        // Unite path: hands control back to the unite login and clears the static user again, so
        // the next creation runs the same check. It finishes before any view is built.
        if (isEshoreUniteActivity)
        {
            LoginForUniteActivity.returnLogin(this);
            UserInfoService.UserInfo_2 = null;
            isEshoreUniteActivity = false;
            finish();
        } else
        {
            // Order matters. reloadUserInfo sets isReloadActivity and isFromJPush, which
            // reloadActivity reads. initViewPager fills listViews before initGridView indexes
            // 0..2. initMenuMap fills the lists that initGridView binds. getNewMsg must follow
            // initGridView, because message 5 reads the list stored as each grid's tag.
            reloadUserInfo();
            initView();
            initWidget();
            initViewPager(); // 把ViewPager设置为默认
            initRadioButton();
            initMenuMap();
            initGridView();
            getNewMsg();
            systemUtils.choiceClass_Children();

            showUserInfo();// 显示班级及个人信息
            if (UserInfoService.isTeacher())
                getTeacherData();
            else if (!isTemporaryUser())
                getParentData();
            reloadActivity();
            autoLoginCheckVersion(); // 自动登录检查版本更新
            if (tabHostVpa != null)
                tabHostVpa.setFirstViewPage(true);
        }
    }

    /**
     * 第一次获得焦点时跳转消息、获取消息数量并注册广播
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Temporary users have no radio buttons, so initImageView's get(0) would fail. They also
        // never get the panel receiver.
        if (!isTemporaryUser())
        {
            // The flag is cleared first so later focus changes do nothing. This also means the
            // receiver is registered only once per instance. Running after the first focus gain
            // means the window has been laid out before the arrow is positioned.
            if (isFirstWindowFocusChanged && hasFocus)
            {
                isFirstWindowFocusChanged = false;
                openMessageActivity();// 跳转到相应的消息记录
                getSysMsgList();// 获得消息数量
                initImageView(); // 设置顶部箭头的默认位置
                registerReceiverBroadcastReceiver();
            }
        }
    }

    /**
     * 取得参数和返回结果
     */
    private void reloadUserInfo()
    {
        // "appMsg" is shown once, then removed from the extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("appMsg"))
        {
            Utils.showAppMsg(this, bundle.getString("appMsg"));
            getIntent().removeExtra("appMsg");
        }
        if (bundle != null && bundle.getBoolean("fromJPush", false))
        {
            isFromJPush = true;
        }
        // Runs for a restore after a kill, or when "returnPanel" is set. The toast appears only
        // for the plain "returnPanel" case, not for push launches or kill restores. If no
        // persisted user info can be read, there is nothing to rebuild from and the process is
        // killed. The finally block clears both markers so they do not fire twice.
        if (this.beKilledReturn || (bundle != null && bundle.getBoolean("returnPanel", false)))
        {
            try
            {
                if (!isFromJPush && !this.beKilledReturn)
                {
                    ApplicationUtils.toastMakeTextLong("很抱歉,网络出现异常,请重新操作.");
                }
                if (UserInfo.readUserInfo() == null)
                {
                    throw new Exception();
                }
                this.isReloadActivity = true;
            } catch (Exception ex)
            {
                Tools.printStackTrace(this, ex);
                android.os.Process.killProcess(android.os.Process.myPid());
            } finally
            {
                this.beKilledReturn = false;
                getIntent().removeExtra("returnPanel");
            }
        }
    }

    /**
     * 重新打开上次的Activity
     */
    private void reloadActivity()
    {

        // Reopens the activity saved under "lastActivity" only after a restore, and never for a
        // push launch. A per-class counter stops a reopen loop. On the first restore the count is
        // 0, so the class is opened, its count becomes 1 and "lastActivity" is cleared. If that
        // class is saved again and the next restore finds count 1, it is reset to 0 and not
        // opened.
        if (isReloadActivity && !isFromJPush)
        {
            try
            {
                Bundle bundle = new Bundle();
                String className = SPUtil.getValue("lastActivity", "");
                if (!"".equals(className))
                {
                    int count = SPUtil.getValue(className, 0);
                    if (count > 0)
                    {
                        SPUtil.setValue(className, 0);
                    } else
                    {
                        // The count is raised before the start, so a failing start still counts as
                        // an attempt.
                        SPUtil.setValue(className, count + 1);
                        try
                        {
                            Utils.startActivity(this, Class.forName(className), bundle);
                        } catch (ClassNotFoundException ex)
                        {
                            Tools.printStackTrace(this, ex);
                        }
                        SPUtil.setValue("lastActivity", "");
                    }
                }
            } catch (Exception ex)
            {
                Tools.printStackTrace(this, ex);
            }
        } else
        {
            // Any other start drops the saved activity.
            SPUtil.setValue("lastActivity", "");
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The JPush window is checked again when the activity comes back.
        openMessageActivity();// 跳转到相应的消息记录
    }

    private void initView()
    {
        inflater = LayoutInflater.from(this);

        int type = UserInfoService.UserInfo_2.getUserType();
        // The layout chosen here decides which view ids exist for every later findViewById.
        if (type == 40)
        {
            // 老师
            setContentView(R.layout.panel_teacher_school);
        } else if (type == 60 || type == 50)
        {
            // 家长、学生
            setContentView(R.layout.panel_school);
        } else
        {
            // 非正式用户，试用用户
            setContentView(R.layout.panel_temporary_school);
        }
    }

    private void initWidget()
    {
        findViewById(R.id.iv_setting).setOnClickListener(SchoolActivity2.this);
        tvNewMsg = (TextView) findViewById(R.id.tv_new_msg);
    }

    /**
     * 显示用户信息
     */
    public void showUserInfo()
    {
        try
        {
            ImageView ivFace = (ImageView) findViewById(R.id.iv_face);
            UserInfo userinfo = UserInfoService.UserInfo_2;
            TextView className = ((TextView) findViewById(R.id.tv_className));
            // 此条件语句为显示用户信息
            if (UserInfoService.isTeacher() || isTemporaryUser())
            {
                className.setText(UserInfoService.CurrentClass.getDepartmentName());
                ((TextView) findViewById(R.id.tv_userName)).setText(userinfo.getUsername() + userinfo.userTitle);
                // 签名相关
                TextView tvSign = ((TextView) findViewById(R.id.tv_sign));
                if (TextUtils.isEmpty(userinfo.sign))
                {
                    tvSign.setVisibility(View.GONE);
                } else
                {
                    tvSign.setVisibility(View.VISIBLE);
                    tvSign.setText("签名：" + userinfo.sign);
                }
                AsyncImageLoader.loadDrawable(ivFace, userinfo.getPhotoUrl());
            } else
            {
                // 是家长的时候显示
                className.setText(UserInfoService.CurrentClass.getDepartmentName() + "　" + userinfo.getUsername());
                AsyncImageLoader.loadDrawable(ivFace, UserInfoService.CurrentChildren.getImageUrl());
            }

        } catch (Exception ex)
        {
            Tools.printStackTrace(this, ex);
        }
    }

    @SuppressWarnings("unused")
	private void showAdvertice()
    {

        mNLAdvertiseView = ((NLAdvertiseView) findViewById(R.id.advertice));
        mNLAdvertiseView.showAdvertises(new NLAdvertiseView.AdverticeAdapter()
        {
            @Override
            public void onClick(Advertise item)
            {
                Bundle bundle = new Bundle();
                bundle.putString("moduleName", item.name);
                bundle.putString("url", item.clickUrl);
                bundle.putString("appKey", item.appKey);
                bundle.putString("appKeyName", "platformKey=" + BaseService.platformKey);
                Utils.startActivity(SchoolActivity2.this, WebviewActivity.class, bundle);
            }

            @Override
            public ArrayList<Advertise> getData()
            {
                return panelService.getListAdvertise("");
            }
        }, findViewById(R.id.rl_content));
    }

    /**
     * Subtracts only this function's count from the badge total. Badge 7 minus 3 shows 4; badge 3
     * minus 5 gives -2 and the badge is hidden. The key is removed first, so a repeated broadcast
     * for the same key subtracts nothing. Non-numeric badge text throws, and the catch below takes
     * it.
     */
    public void removeFunctionNewMsgMap(String key)
    {
        try
        {
            if (functionNewMsgMap != null && functionNewMsgMap.containsKey(key))
            {
                int refreshNum = functionNewMsgMap.get(key);
                functionNewMsgMap.remove(key);
                if (tvNewMsg != null && tvNewMsg.getVisibility() != View.GONE && !Tools.isEmpty(tvNewMsg))
                {
                    // 把消息减掉，不要全部减掉。
                    int num = Integer.valueOf(Tools.getText(tvNewMsg)) - refreshNum;
                    // 当数量大于0时,设置值,否则通知不显示
                    if (num > 0)
                    {
                        tvNewMsg.setText(Integer.toString(num));
                    } else
                    {
                        Tools.setGone(tvNewMsg);
                    }
                }
            }
        } catch (Exception ex)
        {
            Tools.printStackTrace(this, ex);
        }
    }

    /**
     * 初始化Menu
     */
    private void initMenuMap()
    {
        // All lists are rebuilt from scratch, so REFRESH_FUNCTION can call this again. Only
        // entries with isAdd set are shown. The per-item try keeps one bad entry from dropping the
        // rest.
        menuList = menuService.getMenuList();
        menuListMap = new ArrayList<HashMap<String, Object>>();
        menuSchool = new ArrayList<HashMap<String, Object>>();
        menuVideo = new ArrayList<HashMap<String, Object>>();
        menuClass = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map;
        for (int i = 0; i < menuList.size(); i++)
        {
            try
            {
                Menun menu = menuList.get(i);
                if (menu.isAdd)
                {
                    map = new HashMap<String, Object>();
                    map.put("ItemImage", menu.appIcon);
                    map.put("ItemText", menu.appName);
                    map.put("msgKey", menu.appId); // 键保存appId.消息数量保存value值
                    map.put("menu", menu);
                    menuListMap.add(map);

                    // Temporary users get a single grid, so every item is forced onto screen 1.
                    // This changes the Menun object itself. Any index other than 2 or 3 also falls
                    // to the first screen.
                    if (isTemporaryUser())
                        menu.screenIndex = 1;

                    if (menu.screenIndex == 2)
                    {
                        menuVideo.add(map);
                    } else if (menu.screenIndex == 3)
                    {
                        menuClass.add(map);
                    } else
                    {
                        // 第一屏
                        menuSchool.add(map);
                    }

                }
            } catch (Exception ex)
            {
                Tools.printStackTrace(this, ex);
            }
        }
    }

    private void initGridView()
    {
        if (isTemporaryUser())
        {
            initGridView(menuSchool, (NLGrid) findViewById(R.id.gridview));
        } else
        {
            // 校园
            initGridView(this.menuSchool, (NLGrid) this.listViews.get(0));
            // 视频..
            initGridView(this.menuVideo, (NLGrid) this.listViews.get(1));
            // 班级
            initGridView(this.menuClass, (NLGrid) this.listViews.get(2));
        }
    }

    private void initGridView(ArrayList<HashMap<String, Object>> menuListMap, final NLGrid gridview)
    {
        final int iconPayNo = R.drawable.panel_pay_no;

        // The tag carries this list so message 5 can map each grid child back to its "msgKey".
        gridview.setTag(menuListMap);
        ItemClickListener mItemClickListener = new ItemClickListener(this, menuListMap);
        SimpleAdapter mAdapter = new SimpleAdapter(this, menuListMap, R.layout.panel_item, new String[]
        { "ItemImage", "ItemText", "menu" }, new int[]
        { R.id.ItemImage, R.id.ItemText, R.id.iv_pay });
        final AsyncImageLoader.LoaderImageOptions options = new AsyncImageLoader.LoaderImageOptions();
        options.isSuitableImage = true;
        // 默认图片
        options.defaultPhoto = org.bunny.myqq.R.drawable.background_user_type;
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation)
            {
                // Returning false hands the view back to SimpleAdapter's default binding, which
                // sets the text for ItemText. "menu" goes to iv_pay as the Menun object itself.
                if (view instanceof ImageView)
                {
                    if (view.getId() == R.id.ItemImage)
                    {
                        String path = String.valueOf(data);
                        ImageView iv = (ImageView) view;
                        if (Tools.isHttpUrl(path))
                        {
                            AsyncImageLoader.load(iv, path, options);
                        } else
                        {
                            try
                            {
                                // 本地图标按资源名查找
                                java.lang.reflect.Field field = R.drawable.class.getDeclaredField(path);
                                iv.setImageResource(field.getInt(path));

                            } catch (Exception e)
                            {
                                Tools.printStackTrace(SchoolActivity2.this, e);
                            }
                        }
                        return true;
                    } else if (view.getId() == R.id.iv_pay)
                    {
                        Menun menu = (Menun) data;
                        if (menu.isNeedToPay())
                        {
                            view.setVisibility(View.VISIBLE);
                            ((ImageView) view).setImageResource(iconPayNo);
                        } else
                        {
                            view.setVisibility(View.GONE);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        gridview.setAdapter(mAdapter);
        gridview.setOnItemClickListener(mItemClickListener);
        // Stays registered until this grid is set up again, so it runs on every layout pass. It
        // only grows the pager to the grid height and never shrinks it.
        ViewTreeObserver.OnGlobalLayoutListener oldListener = gridLayoutListeners.get(gridview);
        if (oldListener != null)
            gridview.getViewTreeObserver().removeGlobalOnLayoutListener(oldListener);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // 比较ViewPager于gridview的高度
                if (tabHostViewPager != null && tabHostViewPager.getHeight() < gridview.getHeight())
                {
                    // 重新计算并设置高度。
                    tabHostViewPager.requestLayout();
                    tabHostViewPager.getLayoutParams().height = gridview.getHeight();
                }
            }
        };
        gridLayoutListeners.put(gridview, layoutListener);
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        Tools.doAnimationFade(gridview);
    }

    /**
     * 获得新消息
     */
    private void getNewMsg()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // One retry if the map is null. Message 5 is sent either way, and the handler
                    // skips a null map.
                    functionNewMsgMap = panelService.getFunctionMsgMap();
                    if (functionNewMsgMap == null)
                        functionNewMsgMap = panelService.getFunctionMsgMap();
                    updateHandler.sendEmptyMessage(5);
                    // 没有服务器时间时，强制从服务器获取
                    String serverTime = panelService.getServerTime(false);
                    // A server time is forced from the server only when none is held.
                    if (TextUtils.isEmpty(serverTime))
                        panelService.getServerTime(true);
                } catch (Exception e)
                {
                    Tools.printStackTrace(SchoolActivity2.this, e);
                }
            }
        }).start();
    }

    /**
     * 从JPush启动时跳转到相应的消息页面.
     */
    public void openMessageActivity()
    {
        try
        {
            // A push launch stores "fromJPushTime" and is honoured only within 3 seconds. Stored
            // at t and checked at t+2500 it opens; at t+3000 it does not. The stored time is reset
            // to 0 at once, so onRestart within the window cannot open it twice. With 0 stored,
            // the difference is always far over 3 seconds.
            long current = System.currentTimeMillis();
            long fromJPushTime = ApplicationUtils.readSP.getLong("fromJPushTime", 0);
            // JPush启动时间小于3秒才能跳转。

            if ((current - fromJPushTime) < 3 * 1000)
            {
                // Set before opening, so getSysMsgList skips filling the badge that the message
                // screen is about to clear.
                isHadOpenMessageActivity = true;
                ApplicationUtils.readSP.edit().putLong("fromJPushTime", 0).commit();
                // 跳转到相应的MesageActivity页面。
                if (isInformationItem())
                {
                    SysMsgOpenUtils.openInformationItem(SchoolActivity2.this,
                            getIntent().getStringExtra("informationItemId"), true);
                } else
                {
                    Utils.startActivity(SchoolActivity2.this, MessageActivity.class);
                    Tools.setGone(tvNewMsg);
                }
            }
        } catch (Exception ex)
        {
            Tools.printStackTrace(this, ex);
        }
    }

    private boolean isInformationItem()
    {
        try
        {
            // The item id is honoured only for a push launch. Otherwise the general message screen
            // opens.
            if (isFromJPush && !TextUtils.isEmpty(getIntent().getStringExtra("informationItemId")))
                return true;
        } catch (Exception ex)
        {
            Tools.printStackTrace(this, ex);
        }
        return false;
    }

    /* 教师显示课程安排 */
    private void getTeacherData()
    {
        // 课表
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    lessonList = new CalendarService().getLessonTimeList(Tools.getServerDate());
                    // Message 1 draws the timetable. A failed timetable load sends 6 and shows the
                    // error screen. A failed attendance count only logs.
                    updateHandler.sendEmptyMessage(1);
                } catch (Exception e)
                {
                    Tools.printStackTrace(SchoolActivity2.this, e);
                    updateHandler.sendEmptyMessage(6);
                }
            }
        }).start();
        // 考勤统计
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CardService cardservice = new CardService();
                    cardStat = cardservice.statTodateCard();
                    updateHandler.sendEmptyMessage(2);
                } catch (Exception e)
                {
                    Tools.printStackTrace(SchoolActivity2.this, e);
                }
            }
        }).start();
    }

    private void getParentData()
    {
        // 课表
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    lessonList = new CalendarService().getLessonByChildrenId();
                    updateHandler.sendEmptyMessage(1);
                } catch (Exception e)
                {
                    updateHandler.sendEmptyMessage(6);
                    Tools.printStackTrace(SchoolActivity2.this, e);
                }
            }
        }).start();
        // 考勤
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CardService cardservice = new CardService();
                    mCardDaily = cardservice.getCureentDateCardParent();
                    // A null attendance result sends no message and leaves the view as it is.
                    if (mCardDaily != null)
                        updateHandler.sendEmptyMessage(3);
                } catch (Exception e)
                {
                    updateHandler.sendEmptyMessage(6);
                    Tools.printStackTrace(SchoolActivity2.this, e);
                }
            }
        }).start();
        // 作业
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    WorkService workService = new WorkService();
                    mPageData = workService.getList(2, 1, null);
                    // A null homework page counts as a failure, so the error screen is shown.
                    if (mPageData == null)
                        throw new UnCatchException();

                    updateHandler.sendEmptyMessage(4);
                } catch (Exception e)
                {
                    updateHandler.sendEmptyMessage(6);
                    Tools.printStackTrace(SchoolActivity2.this, e);
                }
            }
        }).start();
    }

    /**
     * 初始化课表数据
     */
    private void initLessonData()
    {
        LinearLayout am = (LinearLayout) findViewById(R.id.ll_calendar_am_data);
        LinearLayout pm = (LinearLayout) findViewById(R.id.ll_calendar_pm_data);
        Tools.setGone(findViewById(R.id.tv_am_loading));
        Tools.setGone(findViewById(R.id.tv_pm_loading));
        int amSeq = 1;
        int pmSeq = 1;
        // Pads gaps so each row's number is its period. Morning lessons ordered 2 and 4 give rows
        // 1 empty, 2 lesson, 3 empty, 4 lesson. Lessons must arrive in ascending getOrderBy()
        // within each half. A repeated or smaller order is simply placed at the next free number.
        // Types other than 上午/下午 are skipped.
        for (final LessonTime lesson : lessonList)
        {
            if ("上午".equals(lesson.lessonTimeType.trim()))
            {
                while (amSeq < lesson.getOrderBy())
                {
                    setCalendarData(am, null, amSeq++);
                }
                setCalendarData(am, lesson, amSeq++);
            } else if ("下午".equals(lesson.lessonTimeType.trim()))
            {
                while (pmSeq < lesson.getOrderBy())
                {
                    setCalendarData(pm, null, pmSeq++);
                }
                setCalendarData(pm, lesson, pmSeq++);
            }
        }
        // Morning always ends with at least 4 rows and afternoon with at least 2. The getChildAt
        // calls below therefore always find a last row.
        for (int i = amSeq; i < 5; i++)
        {
            setCalendarData(am, null, i);
        }
        for (int i = pmSeq; i < 3; i++)
        {
            setCalendarData(pm, null, i);
        }
        am.getChildAt(am.getChildCount() - 1).setBackgroundResource(R.drawable.panel_calendar_end_bg);
        pm.getChildAt(pm.getChildCount() - 1).setBackgroundResource(R.drawable.panel_calendar_end_bg);

        am.invalidate();
        pm.invalidate();
    }

    /**
     * @param parent
     *            装载课程容器
     * @param lesson
     *            课程信息
     * @param seq
     *            节次
     */
    private void setCalendarData(LinearLayout parent, final LessonTime lesson, int seq)
    {
        boolean isTeacher = UserInfoService.isTeacher();
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 makes rows share the container height equally.
        mLayoutParams.weight = 1;
        View mView = inflater.inflate(R.layout.panel_calendar_item, null);
        ((TextView) mView.findViewById(R.id.tv_seq)).setText(seq + "");
        if (lesson != null)
        {
            ((TextView) mView.findViewById(R.id.tv_content)).setText(lesson.getName());
            if (isTeacher)
            {
                ((TextView) mView.findViewById(R.id.tv_class)).setText(lesson.getClassName());
                mView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("lessonTime", lesson);
                        mBundle.putInt("type", 102);
                        Utils.startActivity(SchoolActivity2.this, LessonRecordStudentSelectorActivity.class, mBundle);
                    }
                });
            } else
            {
                // 有课堂表现时显示标记并可点击查看

                if (lesson.hasPerformance())
                {
                    Tools.setVisible(mView.findViewById(R.id.iv_unread));
                    mView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                            // More than one record opens the list. Exactly one opens that record
                            // directly.
                            if (lesson.mLessonRecordArray.size() > 1)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("lessonTime", lesson);
                                bundle.putInt("goPerformance", 1);
                                Utils.startActivity(SchoolActivity2.this, LessonRecordActivity.class, bundle);
                            } else
                            {
                                SysMsgOpenUtils.openClassAttendance_Performance(SchoolActivity2.this,
                                        lesson.mLessonRecordArray.get(0).id, "classPerformance");
                            }
                        }
                    });
                }
            }
        }
        parent.addView(mView, mLayoutParams);
    }

    /**
     * 初始化家长作业信息
     */
    private void initParentHomework()
    {

        LinearLayout ll_work = (LinearLayout) findViewById(R.id.ll_work);
        ll_work.removeAllViews();

        if (mPageData != null && mPageData.getList().size() > 0)
        {
            final int nameTextColor = (ApplicationUtils.getAppInstance().getResources()).getColor(R.color.app_text);
            // At most two homework items are shown. The divider is hidden on the second item,
            // which is always the last.
            for (int i = 0, len = mPageData.getList().size(); i < len && i < 2; i++)
            {
                try
                {
                    View view = inflater.inflate(R.layout.panel_work_item, null); // 单条作业视图
                    final WorkData obj = (WorkData) mPageData.getList().get(i);

                    SpannableString sp = new SpannableString(obj.getWorkName() + "-" + obj.getContent());
                    // 设置文字的前景色
                    sp.setSpan(new ForegroundColorSpan(nameTextColor), 0, obj.getWorkName().length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // 标题及内容
                    TextView tvTitle = ((TextView) view.findViewById(R.id.tv_content));
                    tvTitle.setText(sp);

                    if (i == 1)
                        view.findViewById(R.id.divider).setVisibility(View.GONE);
                    else
                        view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    // 判断有无语音.
                    if (!TextUtils.isEmpty(obj.firstAudioAttach))
                        view.findViewById(R.id.iv_sound).setVisibility(View.VISIBLE);
                    // 科目图标.
                    ImageView imageView = (ImageView) view.findViewById(R.id.iv_work);
                    imageView.setImageResource(obj.getSubIcon());

                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("homework", obj);
                            Utils.startActivity(SchoolActivity2.this, HomeWorkGradeActivity.class, bundle);
                        }
                    });

                    ll_work.addView(view); // 添加到父视图中
                } catch (Resources.NotFoundException e)
                {
                    Tools.printStackTrace(this, e);
                }
            }
        }
        if (ll_work == null || ll_work.getChildCount() == 0)
        {
            ll_work.setVisibility(View.GONE);
        }
    }

    /* 切换子女后通过此方法重新加载主界面消息 */
    public void switchRefreshData()
    {
        UserInfo user = UserInfoService.UserInfo_2;
        // A user of type 40 only refreshes the attendance counts. Anyone else reloads the child's
        // data and photo.
        if (user.getUserType() == 40)
        {
            // 考勤统计
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        CardService cardservice = new CardService();
                        cardStat = cardservice.statTodateCard();
                        updateHandler.sendEmptyMessage(2);
                    } catch (Exception e)
                    {
                        Tools.printStackTrace(SchoolActivity2.this, e);
                    }
                }
            }).start();
        } else
        {
            getParentData();
            AsyncImageLoader.loadDrawable((ImageView) findViewById(R.id.iv_face), UserInfoService.CurrentChildren.getImageUrl());
        }
    }

    /**
     * initViewPager ViewPager切换
     */
    private void initViewPager()
    {
        if (!this.isTemporaryUser())
        {
            this.tabHostViewPager = (ViewPager) findViewById(R.id.vp_panel);
            // 校园
            this.listViews.add(this.inflater.inflate(R.layout.panel_viewpage_gridview, null));
            // 视频..
            this.listViews.add(this.inflater.inflate(R.layout.panel_viewpage_gridview, null));
            // 班级
            this.listViews.add(this.inflater.inflate(R.layout.panel_viewpage_gridview, null));
            this.tabHostVpa = new ViewPagerAdapter(this.listViews, this.tabHostViewPager);
            this.tabHostVpa.setViewPagerScrollSpeed();
            this.tabHostViewPager
                    .setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener()
                    {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                        {

                        }

                        @Override
                        public void onPageScrollStateChanged(int state)
                        {
                        }

                        @Override
                        public void onPageSelected(int page)
                        {
                            // Example: with 3 pages, page 4 maps to button 1.
                            int position = page % listViews.size();
                            tabHostVpa.setCureentRadioButtontIndex(position);
                            RadioButton selectRadioButton = radioButtons.get(position);
                            selectRadioButton.setChecked(true);
                            moveTopSelect(selectRadioButton);
                        }
                    });
        }
    }

    /**
     * 初始化TabHost
     */
    private void initRadioButton()
    {
        if (!this.isTemporaryUser())
        {
            this.radioButtons.add((RadioButton) findViewById(R.id.radioButton0));
            this.radioButtons.add((RadioButton) findViewById(R.id.radioButton1));
            this.radioButtons.add((RadioButton) findViewById(R.id.radioButton2));
            for (RadioButton radioButton : this.radioButtons)
                radioButton.setOnClickListener(this);
        }
    }

    /**
     * 初始化顶部箭头
     */
    private void initImageView()
    {
        ImageView imageView = (ImageView) findViewById(R.id.tab_top_select);
        this.radioGroupCheckId = R.id.radioButton0;
        Tools.initImageView(imageView, this.radioButtons.get(0));
    }

    /**
     * 移动顶部箭头
     * 
     * @param selectRadioButton
     *            选中的RadioButton
     */
    private void moveTopSelect(RadioButton selectRadioButton)
    {
        View topSelect = findViewById(R.id.tab_top_select);
        RadioButton lastRadioButton = (RadioButton) findViewById(this.radioGroupCheckId);

        Tools.moveTopSelect(topSelect, lastRadioButton, selectRadioButton);
        // Remembers the current button so the next move starts from it. initImageView resets this
        // to button 0.
        this.radioGroupCheckId = selectRadioButton.getId();
    }

    /**
     * 自动登录时检查版本更新
     */
    private void autoLoginCheckVersion()
    {
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null && mBundle.getBoolean("autoLoginFromMainActivity", false))
        {
            getIntent().removeExtra("autoLoginFromMainActivity");
            new SystemUtils(this).checkVersion(false);
        }
    }

    /**
     * 获得消息数目
     */
    private void getSysMsgList()
    {
        // Skipped while the message screen has been opened from a push. The flag is checked again
        // on the UI thread, since it may change during the fetch.
        if (!this.isHadOpenMessageActivity)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {

                    HashMap<String, String> msgMap = panelService.getNewMsgMap();

                    if (msgMap == null) // 获取不到时再次取一次
                        msgMap = panelService.getNewMsgMap();

                    if (msgMap != null)
                    {
                        final String num = msgMap.get("count");
                        Utils.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The badge is not shown over the error screen.
                                if (!TextUtils.isEmpty(num) && !isHadOpenMessageActivity && !isError())
                                {
                                    Tools.setVisible(tvNewMsg);
                                    tvNewMsg.setText(num);
                                }

                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * 显示重新加载错误
     */
    public void doErrorReload()
    {
        findViewById(R.id.ll_error_reload).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_setting).setVisibility(View.GONE);
        // rl_rb is not present in every layout.
        if (findViewById(R.id.rl_rb) != null)
            findViewById(R.id.rl_rb).setVisibility(View.GONE);
        Tools.setGone(this.tvNewMsg);// 右上角消息数量不显示
        TextView className = ((TextView) findViewById(R.id.tv_className));
        className.setText("出错啦！");
        className.setBackgroundDrawable(null);
        className.setClickable(false);

        // 重新加载按钮
        View btn_reload_button = findViewById(R.id.btn_reload_button);
        btn_reload_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Tools.debugLog("SchoolActivity2 doErrorReload 单击。");
                // Cleared so the restart does not reopen the last activity. This class name is
                // passed on so IntentActivityRefresh knows what to start again.
                SPUtil.setValue("lastActivity", "");

                Bundle mBundle = getIntent().getExtras();
                if (mBundle == null)
                {
                    mBundle = new Bundle();
                }
                mBundle.putString("intentActivityRefresh",
                        SchoolActivity2.this.getClass().getName());
                Utils.startActivity(SchoolActivity2.this,
                        IntentActivityRefresh.class, mBundle);
                finish();
            }
        });
        ApplicationUtils.vibrate();
    }

    /**
     * If the error panel cannot be read, this returns false.
     */
    public boolean isError()
    {
        boolean isError = false;
        try
        {
            if (findViewById(R.id.ll_error_reload).getVisibility() == View.VISIBLE)
            {
                isError = true;
            }
        } catch (Exception ex)
        {
            Tools.printStackTrace(this, ex);
        }
        return isError;
    }

    /**
     * 刷新消息数量
     */
    public void refreshMsgNumber()
    {
        try
        {
            // Clearing the flag lets getSysMsgList fetch the count again.
            this.isHadOpenMessageActivity = false;
            getNewMsg();
            getSysMsgList();
        } catch (Exception ex)
        {
            Tools.printStackTrace(this, ex);
        }
    }

    private boolean isTemporaryUser()
    {
        return UserInfoService.isTemporaryUser();
    }

    @Override
    public void onClick(View v)
    { // 点击事件
        if (v.getId() == R.id.iv_addwork)
        { // 加号
            Utils.startActivity(this, HomeworkPublishActivity.class);
        } else if (v.getId() == R.id.iv_addmsg)
        {// 信封
            systemUtils.showSendMsgDialog();

        } else if (v.getId() == R.id.fl_card)
        { // 考勤
            Utils.startActivity(this, CardDailyStudentActivity.class);
        } else if (v.getId() == R.id.rl_card)
        { // 考勤
            Utils.startActivity(this, CardDailyActivity.class);
        } else if (v.getId() == R.id.iv_setting)
        { // 设置
            Utils.startActivity(this, MoreActivity.class);
        } else if (v.getId() == R.id.radioButton0 || v.getId() == R.id.radioButton1
                || v.getId() == R.id.radioButton2)
        { // 切换viewpager
            this.tabHostVpa.setViewPagesetCurrentItem(radioButtons.indexOf(v));
        } else if (v.getId() == R.id.ll_teacher)
        {
            Utils.startActivity(this, PersonImageActivity.class);
        } else if (v.getId() == R.id.ll_calendar_am_data || v.getId() == R.id.ll_calendar_pm_data)
        {// 今日课程
            if (UserInfoService.isTeacher())
            { // 课程
                Utils.startActivity(this, CurriculumTeacherActivity.class);
            } else
            {
                Utils.startActivity(this, CurriculumMainActivity.class);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isTrue = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            if (isError())
            {
                // In the error state back must be pressed twice within 2000 ms to exit. A press at
                // 0 ms shows the hint; a second press at 1500 ms exits, and one at 2500 ms shows
                // the hint again.
                if ((System.currentTimeMillis() - exitTime) > 2000)
                {
                    ApplicationUtils.toastMakeText("再按一次退出程序");
                    exitTime = System.currentTimeMillis();
                } else
                {
                    // 退出程序
                    systemUtils.exit();
                }
            } else
            {
                // Outside the error state back goes to the home screen and keeps this activity
                // alive. The event is consumed either way.
                Intent mIntent = new Intent(Intent.ACTION_MAIN);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // category 为 HOME
                mIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(mIntent);
            }
            isTrue = true;
        } else
        {
            isTrue = super.onKeyDown(keyCode, event);
        }
        return isTrue;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        systemUtils.initPopuWindows();
        // Returning false stops the system menu; the popup is shown instead.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Adds an item so the menu has something to open, which triggers onMenuOpened.
        menu.add("menu");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mNLAdvertiseView != null)
            mNLAdvertiseView.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mNLAdvertiseView != null)
            mNLAdvertiseView.restart();
    }

    @Override
    protected void onDestroy()
    {
        // The receiver exists only after the first focus gain, so it may never have been
        // registered.
        if (mPanelBroadcastReceiver != null)
            unregisterReceiver(mPanelBroadcastReceiver);
        super.onDestroy();
    }

    /******************************** BroadcastReceiver *******************************************/
    // 按相应的类别刷新到Activity
    private PanelBroadcastReceiver mPanelBroadcastReceiver;

    public static void refreshPanel(Context context, int action, String agr)
    {
        try
        {
            Intent mIntent = new Intent(PanelBroadcastReceiver.INTENT_FILTER);
            mIntent.putExtra(PanelBroadcastReceiver.ACTION_TYPE, action);
            // An empty argument is left out, and the receiver then reads null.
            if (!TextUtils.isEmpty(agr))
                mIntent.putExtra(PanelBroadcastReceiver.INTENT_ARG, agr);
            context.sendBroadcast(mIntent);
        } catch (Exception ex)
        {
            Tools.printStackTrace(context, ex);
        }
    }

    public static void refreshPanel(Context context, int action)
    {
        refreshPanel(context, action, "");
    }

    private void registerReceiverBroadcastReceiver()
    {
        if (mPanelBroadcastReceiver == null)
            mPanelBroadcastReceiver = new PanelBroadcastReceiver();
        registerReceiver(mPanelBroadcastReceiver, new IntentFilter(PanelBroadcastReceiver.INTENT_FILTER));
    }

    public class PanelBroadcastReceiver extends BroadcastReceiver
    {
        public static final int REFRESH_MSG = 1;
        public static final int REFRESH_USERINFO = 2;
        public static final int REFRESH_FUNCTION = 3;
        public static final int REFRESH_NEW_MSG = 4;
        public static final String INTENT_FILTER = "com.selritia.PanelBroadcastReceiver";
        public static final String ACTION_TYPE = INTENT_FILTER + "_action";
        public static final String INTENT_ARG = INTENT_FILTER + "AGR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Unknown actions, including the default 0, do nothing.
                int action = intent.getIntExtra(ACTION_TYPE, 0);
                if (action == REFRESH_MSG)
                {
                    // 刷新消息数量
                    Tools.debugLog("PanelBroadcastReceiver  REFRESH");
                    refreshMsgNumber();
                } else if (action == REFRESH_USERINFO)
                {
                    // 刷新用户头像与用户名称
                    showUserInfo();
                } else if (action == REFRESH_FUNCTION)
                {
                    // 刷新功能列表
                    initMenuMap();
                    initGridView();
                    updateHandler.sendEmptyMessage(5);

                } else if (action == REFRESH_NEW_MSG)
                {
                    // 减少相应的消息提示数字
                    String id = intent.getStringExtra(INTENT_ARG);
                    // Removes the count, then redraws the grid badges.
                    removeFunctionNewMsgMap(id);
                    updateHandler.sendEmptyMessage(5);
                }
            } catch (Exception e)
            {
                Tools.printStackTrace("PanelBroadcastReceiver", e);
            }
        }
    }

    /******************************** UpdateHandler *******************************************/
    private Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message codes: 1 timetable, 2 attendance counts, 3 child attendance, 4 homework, 5
            // grid badges, 6 error screen.
            if (msg.what == 1)
            {
                try
                {
                    initLessonData();
                } catch (Exception e)
                {
                    Tools.printStackTrace(SchoolActivity2.this, e);
                }
            } else if (msg.what == 2)
            {
                ((TextView) findViewById(R.id.tv_absent)).setText("缺勤-" + cardStat[0]);
                ((TextView) findViewById(R.id.tv_lateInSchool)).setText("迟到-" + cardStat[1]);
                ((TextView) findViewById(R.id.tv_earlyOutSchool)).setText("早退-" + cardStat[2]);
                if (cardStat[3] > 0)
                {
                    ((TextView) findViewById(R.id.tv_date)).setText(cardStat[3] + "");
                }
            } else if (msg.what == 3)
            {
                AttendanceView attendanceView = (AttendanceView) findViewById(R.id.av_attendanceView);
                attendanceView.setData(mCardDaily.swingCardRecords);
            } else if (msg.what == 4)
            {
                Tools.setGone(findViewById(R.id.tv_work_loading));
                initParentHomework();
            } else if (msg.what == 5)
            {
                // 初始化Gridview的消息数量
                if (functionNewMsgMap != null)
                {
                    for (View view : listViews)
                    {
                        NLGrid gridview = (NLGrid) view;
                        @SuppressWarnings("unchecked")
                        ArrayList<HashMap<String, Object>> menuList = (ArrayList<HashMap<String, Object>>) gridview
                                .getTag();
                        try
                        {
                            // The per-child try means one child without a badge view does not stop
                            // the rest.
                            for (int i = 0, count = gridview.getChildCount(); i < count; i++)
                            {
                                try
                                {
                                    TextView tv = (TextView) gridview.getChildAt(i).findViewById(R.id.tv_new_msg);
                                    // Child i is matched to list entry i by position, so grid
                                    // children must stay in the same order as the list stored in
                                    // the tag. listViews is empty for temporary users, so their
                                    // badges are never drawn here.
                                    Integer value = functionNewMsgMap.get(menuList.get(i).get("msgKey"));
                                    if (value != null && value > 0)
                                    {
                                        Tools.setVisible(tv);
                                        tv.setText(value.toString());
                                    } else
                                    {
                                        tv.setVisibility(View.GONE);
                                    }
                                } catch (Exception e)
                                {
                                    Tools.printStackTrace(SchoolActivity2.this, e);
                                }
                            }
                        } catch (Exception e)
                        {
                            Tools.printStackTrace(SchoolActivity2.this, e);
                        }
                    }
                }
            } else if (msg.what == 6)
            {
                doErrorReload();
            }
        };
    };

}
