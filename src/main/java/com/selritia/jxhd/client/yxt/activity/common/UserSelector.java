/*
 * Activity that lets the user pick members from a list and returns the picks to its caller. It
 * shows one page, or two when no "from" extra matches, and loads each page's members on a
 * background thread. Results go into fields, and updateHandler then binds them to a
 * UserSelectorAdapter. The selection lives in selectId_Name, and every adapter holds that same
 * map, so a checkbox tick in a row and the select-all box both change what TbSubmit sends back.
 * initView has to run before initViewPager, because the page count depends on the flags read from
 * the intent.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.service.MemberService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择老师、家长或学生
 */
public class UserSelector extends BaseActivity implements
		NLTopbar.OnSubmitListener, NLTopbar.OnReloadListener {
	private LayoutInflater inflater;
	private EditText sercheContact;
	private ViewPager viewPager;
	private ViewPagerAdapter vpa;
	private ArrayList<View> listViews = new ArrayList<View>();
	private List<Member> teacherList;
	private List<Member> parentList;
	private UserSelectorAdapter teacherAdapter;
	private UserSelectorAdapter parentAdapter;
	/**
	 * Member id mapped to username. Adapters keep a reference to this exact map, so it is only
	 * replaced from the intent in initView, before any adapter exists.
	 */
	public HashMap<Long, String> selectId_Name = new HashMap<Long, String>();
	private MemberService service = new MemberService();
	// 全选
	private CheckBox cb_common_choice_all;
	public View searchNotData;

	private boolean isFromSmsDailyActivity = false;
	private boolean isFromLessonActivity = false;
	/**
	 * The select-all state is kept per page so that switching pages restores the checkbox. The
	 * student label shares choiceAllParent.
	 */
	private boolean choiceAllTeacher = false;
	private boolean choiceAllParent = false;

	/**
	 * The adapter that the last select-all click acted on.
	 */
	private UserSelectorAdapter choiceALL;

	/**
	 * Message 1 binds teacherList to the first page. Message 2 binds parentList to the last page,
	 * which is index 1 with two pages and index 0 in single-page mode. The search text is applied
	 * again because the user may have typed while loading.
	 */
	protected Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// listViews is null after onDestroy, so a load that finishes late stops here.
			if (listViews == null) {
				return;
			}
			if (message.what == 1) {
				teacherAdapter = new UserSelectorAdapter(UserSelector.this,
						teacherList);
				((ListView) listViews.get(0)).setAdapter(teacherAdapter);
			} else if (message.what == 2) {
				parentAdapter = new UserSelectorAdapter(UserSelector.this,
						parentList);

				ListView lv = (ListView) listViews.get(listViews.size() - 1);
				lv.setAdapter(parentAdapter);

				if (!"".equals(sercheContact.getText().toString().trim())) {
					parentAdapter.doFilter(sercheContact.getText());
				}
			}

			Utils.dismissProgressDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView sets the "from" flags and initViewPager reads them through isOnlyPage, so this
		// order is required.
		initView();

		initViewPager();

		initChoiceAllEvent();

		// From SmsDailySMS the code loads type 60 with the parent label. From LessonActivity it
		// loads type 50 with the student label. Otherwise it loads type 40 onto the first page,
		// and the second page is fetched only when it is first shown.
		if (isFromSmsDailyActivity) {
			this.getMemberList(60);
			changeChoiceAll(R.string.sms_selector_parent);
		} else if (isFromLessonActivity) {
			this.getMemberList(50);
			changeChoiceAll(R.string.sms_selector_student);
		} else {
			vpa.setFirstViewPage(true);
			this.getMemberList(40);
			changeChoiceAll(R.string.sms_selector_teacher);
		}
		
		if (isOnlyPage()) {
			mNLTopbar.setTitle("请选择");
		}
	}

	@SuppressWarnings("unchecked")
	private void initView() {
		setContentView(R.layout.common_userselector);
		inflater = LayoutInflater.from(this);

		mNLTopbar.setSubmitListener("确定", this);

		sercheContact = (EditText) this.findViewById(R.id.et_serchContact);
		searchNotData = findViewById(R.id.ll_search_not_data);
		// The runnable filters the active page again using the search box text.
		Tools.addClearToEditText(new Runnable() {
			@Override
			public void run() {
				doFilter();
			}
		}, sercheContact);

		cb_common_choice_all = (CheckBox) this
				.findViewById(R.id.checkbox_common_choice_all);

		// A selection passed in by the caller is reused, so earlier picks stay checked and the
		// count shows at once.
		Object selectId_Name2 = this.getIntent().getSerializableExtra(
				"selectId_Name");
		if (selectId_Name2 != null) {
			this.selectId_Name = (HashMap<Long, String>) selectId_Name2;
			if (selectId_Name.size() > 0) {

				this.showSelectedNumber();
			}
		}

		String fromSmsDaily = this.getIntent().getStringExtra("from");

		if ("SmsDailySMS".equals(fromSmsDaily)) {
			isFromSmsDailyActivity = true;
		} else if ("LessonActivity".equals(fromSmsDaily)) {
			isFromLessonActivity = true;
		}
	}

	private void initViewPager() {
		// 受查看的教师
		listViews.add(inflater.inflate(R.layout.layout_listview, null));

		// A second page exists only when neither flag is set.
		if (!isOnlyPage()) {
			// 受查看的家长
			listViews.add(inflater.inflate(R.layout.layout_listview, null));
		}

		viewPager = (ViewPager) findViewById(R.id.vPager);
		vpa = new ViewPagerAdapter(listViews, viewPager);
		
		if (!isOnlyPage()) {
			mNLTopbar.showRadioButton(vpa, "老师", "家长");
		}
		
		// 1.设置viewpager滑动事件
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			// 用void onPageSelected(int position)方法，显示当前选中的是第几项
			@Override
			public void onPageSelected(int position) {
				vpa.setCureentRadioButtontIndex(position);

				if (!isOnlyPage()) {
					mNLTopbar.setCheckRadioButton(position);
				}

				// The parent list is fetched on the first visit. Later visits re-filter it, so the
				// search text applies to whichever page is showing.
				if (isTeacherRadioButtont()) {
					changeChoiceAll(R.string.sms_selector_teacher);
					if (teacherAdapter != null) {
						teacherAdapter.doFilter(sercheContact.getText());
					}
				} else {
					changeChoiceAll(R.string.sms_selector_parent);

					if (parentList == null) {
						getMemberList(60);
					} else if (parentAdapter != null) {
						parentAdapter.doFilter(sercheContact.getText());
					}
				}
			}
		});
	}

	/**
	 * Shows a progress dialog and hides the empty view, then fetches every member of the given
	 * type as a single page (size Integer.MAX_VALUE, page 1). The result is stored in a field and
	 * announced to updateHandler.
	 */
	public void getMemberList(final int memberType) {
		Utils.showProgressDialog(this, org.bunny.myqq.R.dimen.abc_search_view_preferred_width,
				org.bunny.myqq.R.dimen.abc_dropdownitem_icon_width);
		searchNotData.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PageData pageData = null;
					int userType = UserInfoService.UserInfo_2.getUserType();
					// When the user type and the requested type are both 40, the school-wide list
					// for the current school is used. Otherwise the class list is used, for the
					// intent's "ClassId" or else the current class.
					if (userType == 40
							&& memberType == 40) {
						pageData = service.getSchoolList(Integer.MAX_VALUE, 1,
								UserInfoService.CurrentSchoolId, "30,"
										+ memberType, true);
					} else {
						boolean isOnlyMobile = true;

						// Only type 50 passes false for isOnlyMobile.
						if (memberType == 50) {
							isOnlyMobile = false;
						}

						long classId = getIntent().getLongExtra("ClassId",
								UserInfoService.CurrentClassId);
						pageData = service.getList(Integer.MAX_VALUE, 1,
								classId, memberType, isOnlyMobile);
					}

					// On error no message is posted, so the list stays unbound and the top bar's
					// reload path takes over.
					if (pageData.isError) {
						mNLTopbar.doErrorReload();
					} else {
						// Type 40 fills teacherList. Types 50 and 60 both fill parentList and the
						// last page.
						if (memberType == 40) {
							teacherList = pageData.getList();
							updateHandler.sendEmptyMessage(1);
						} else {
							parentList = pageData.getList();
							updateHandler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					Log.e("WorkCheckActivity", e.getMessage(), e);
					mNLTopbar.doErrorReload();
				}
			}
		}).start();
	}

	/**
	 * Puts back the remembered select-all state for the page and shows the matching label.
	 */
	private void changeChoiceAll(int sms_selector) {
		if (sms_selector == R.string.sms_selector_teacher) {
			cb_common_choice_all.setChecked(choiceAllTeacher);
		} else if (sms_selector == R.string.sms_selector_parent
				|| sms_selector == R.string.sms_selector_student) {
			cb_common_choice_all.setChecked(choiceAllParent);
		}

		TextView textView = (TextView) findViewById(R.id.tv_common_choice);
		textView.setText(sms_selector);
	}

	private void initChoiceAllEvent() {
		// Records the new state for the current page and applies it to every member in the
		// adapter's filtered resultList. It then sets the checkboxes of the visible rows directly,
		// because those rows are not rebound.
		cb_common_choice_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isChecked = ((CheckBox) view).isChecked();
				
				ListView lv;
				if (isTeacherRadioButtont()) {
					choiceAllTeacher = isChecked;
					lv = (ListView) listViews.get(0);
					choiceALL = teacherAdapter;
				} else {
					choiceAllParent = isChecked;
					lv = (ListView) listViews.get(listViews.size() - 1);
					choiceALL = parentAdapter;
				}
				
				// There is nothing to mark if the page has not loaded or the filter matched no
				// one.
				if (choiceALL == null
						|| choiceALL.resultList == null
						|| choiceALL.resultList.size() == 0)
					return;

				// 设置所有选中
				for (Member obj : choiceALL.resultList) {
					choiceALL.changeSelect(obj, isChecked);
				}

				showSelectedNumber();

				// 设置checkbox
				int count = lv.getChildCount();
				for (int i = 0; i < count; i++) {
					ViewGroup layout = (ViewGroup) lv.getChildAt(i);

					int childCount = layout.getChildCount();
					for (int j = 0; j < childCount; j++) {
						View view2 = layout.getChildAt(j);
						if (view2 instanceof CheckBox) {
							((CheckBox) view2).setChecked(isChecked);
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * 根据已选择显示
	 */
	public void showSelectedNumber() {
		mNLTopbar.showSelectedNumber(selectId_Name.size());
	}

	/**
	 * Builds "共N人，" followed by at most 19 comma-separated names, then "…," once a 20th name is
	 * reached, and trims the final comma. With names A and B it gives "共2人，A,B". An empty
	 * selection gives "".
	 */
	public String getNameList() {
		StringBuffer list = new StringBuffer();
		list.append("共").append(selectId_Name.size()).append("人，");
		int i = 1;
		for (String name : selectId_Name.values()) {
			if (i >= 20) {
				list.append("…,");
				break;
			}

			list.append(name);
			list.append(",");
			i++;
		}

		return i > 1 ? list.toString().substring(0, list.length() - 1) : "";
	}

	/**
	 * Each id is followed by a comma, and the trailing comma is kept, for example "5,9,". The
	 * order follows HashMap iteration.
	 */
	private String getIdList() {
		StringBuffer list = new StringBuffer();
		for (long id : selectId_Name.keySet()) {
			list.append(id);
			list.append(",");
		}

		return list.toString();
	}

	/**
	 * 判断点击的radiobutton是否是教师
	 * 
	 * @return boolean
	 */
	private boolean isTeacherRadioButtont() {
		// True only in two-page mode when the current index is even. In single-page mode it is
		// always false, so the parent branches handle that page.
		return !isOnlyPage()
				&& vpa.cureentRadioButtontIndex % listViews.size() == 0;
	}

	private boolean isOnlyPage() {
		return isFromLessonActivity || isFromSmsDailyActivity;
	}

	/**
	 * Called when a member is unchecked or the search changes. It clears select-all only for the
	 * current page.
	 */
	public void setSelectAllNotCheck() {
		if (cb_common_choice_all.isChecked()) {
			cb_common_choice_all.setChecked(false);

			if (isTeacherRadioButtont()) {
				choiceAllTeacher = false;
			} else {
				choiceAllParent = false;
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (listViews != null) {
			listViews.clear();
		}

		if (teacherAdapter != null) {
			teacherAdapter.clear();
			teacherAdapter = null;
		}
		if (parentAdapter != null) {
			parentAdapter.clear();
			parentAdapter = null;
		}

		// updateHandler tests this null to ignore loads that finish after destruction.
		listViews = null;

		super.onDestroy();
	}

	// 更新数据过滤
	private void doFilter() {
		// Select-all is cleared on both pages because filtering changes which members it would
		// cover.
		if (isTeacherRadioButtont()) {
			if (teacherAdapter != null) {
				teacherAdapter.doFilter(sercheContact.getText());
			}
			setSelectAllNotCheck();
		} else {
			if (parentAdapter != null) {
				parentAdapter.doFilter(sercheContact.getText());
			}
			setSelectAllNotCheck();
		}
	}

	@Override
	public void TbSubmit() {
		Bundle bundle = new Bundle();
		bundle.putString("ID", this.getIdList());
		bundle.putString("Name", this.getNameList());
		bundle.putSerializable("selectId_Name", this.selectId_Name);
		Intent data = new Intent();
		data.putExtras(bundle);
		setResult(2, data);
		finish();
	}

	@Override
	public void errorReload() {
		if (isTeacherRadioButtont()) {
			this.getMemberList(40);
		} else {
			// A non-teacher page reloads type 50 when opened from LessonActivity and type 60
			// otherwise.
			this.getMemberList(isFromLessonActivity ? 50 : 60);
		}
		
		mNLTopbar.setCheckRadioButton(vpa.cureentRadioButtontIndex);
	}
}
