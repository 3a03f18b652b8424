/*
 * Lets the user pick message recipients on two pages of a ViewPager: a teacher page that browses
 * the school's department tree and a parent list that is built the first time its page is shown.
 * Opening a department row pushes its id onto the ids stack, and DataThread loads that level's
 * School through MessageService and schoolCache. DataHandler then installs a new SchoolAdapter on
 * the main thread. Checkbox taps go through checkBoxClick, which records DepartmentStat entries in
 * checkObjects and chosen members in selectMap and nameStr. Submitting returns the visible name
 * text and a comma-joined id string to the caller.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.datamodel.member.School;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.MemberService;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 选择老师
 * 
 */
public class UserSelectorNew extends BaseActivity implements View.OnClickListener,
		ExpandableListView.OnChildClickListener,AdapterView.OnItemClickListener,NLTopbar.OnSubmitListener {

	private Button btBack;
	private ListView lvTeacher;
	/**
	 * The level most recently loaded by DataThread; DataHandler builds the adapter from it and
	 * onItemClick maps row positions against its department list.
	 */
	private School school;
	private EditText etNameList;
	private ViewPager viewPager;
	private ViewPagerAdapter vpa;
	private ArrayList<View> listViews = new ArrayList<View>();
	private LayoutInflater inflater;
	private ListViewHelper lvhParent;
	private Activity activity = UserSelectorNew.this;
	private SchoolAdapter schoolAdapter;
	private MemberService service = new MemberService();
	private MessageService messageService = new MessageService();
	/**
	 * Selected members keyed by member id; its keys become the submitted ID string and its size is
	 * the total shown in the name summary.
	 */
	private Map<Long, Member> selectMap = new HashMap<Long, Member>();
	private Handler handler = new DataHandler();
	/**
	 * Stack of department ids visited on the teacher page: the first is the school root, the last
	 * is the level on screen, and the back button pops it.
	 */
	private List<Long> ids = new ArrayList<Long>();
	private int nameLengs = 5;// 只显示5个名字
	private long schoolId;
	/**
	 * Taken from the checkbox of the department row that was tapped to open the current level, so
	 * children with no entry of their own show as checked.
	 */
	private boolean isParentChecked = false;
	private boolean isSchoolCheck = false;
	/**
	 * Department ids and member ids share this one map as keys, so a department and a member with
	 * the same numeric id share one entry.
	 */
	private Map<Long,DepartmentStat> checkObjects = new HashMap<Long,DepartmentStat>();
	/**
	 * Keyed by the department id as a string and shared by DataThread and getSchool, so a level
	 * fetched once is reused for navigation and for subtree walks.
	 */
	private Map<String, School> schoolCache = new HashMap<String, School>();
	private List<String> nameStr = new ArrayList<String>();

	/**
	 * 当前选择状态类
	 * 
	 */
	private class DepartmentStat{
		private boolean isCheck;
		private Object obj;
		public DepartmentStat(Object obj, boolean isCheck){
			this.obj = obj;
			this.setCheck(isCheck);
		}
		public boolean isCheck() {
			return isCheck;
		}
		/**
		 * For a department, pushes the new state to every entry already in checkObjects whose
		 * parent id equals this department's id, and recursion carries it further down; children
		 * with no entry yet are covered by the parent lookup in isContiansDepartment instead. In
		 * the constructor this runs before the new entry is put into the map.
		 */
		public void setCheck(boolean isCheck) {
			this.isCheck = isCheck;
			if(!(obj instanceof Member)){
				Long parentId = 0L;
				Long id = 0L;
				id = ((Department)obj).getDepartmentId();
				for(Long temp: checkObjects.keySet()){
					DepartmentStat tempObject = checkObjects.get(temp);
					if(tempObject.getObj() instanceof Department){
						parentId = ((Department)tempObject.getObj()).getParentDeptId();						
					}
					else if(tempObject.getObj() instanceof Member){
						parentId = ((Member)tempObject.getObj()).getParentId();						
					}
					if(parentId.equals(id)){
						tempObject.setCheck(isCheck);
					}
				}
			}
		}
		public Object getObj() {
			return obj;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initView reads schoolId and sets the layout, and initWidget creates
		// btBack, before initTeacher uses both.
		initView();
		initWidget();
		initViewPager();
		initTeacher(1, schoolId);
	}

	/**
	 * 设置布局
	 */
	private void initView() {
		setContentView(R.layout.common_userselector_new);
		mNLTopbar.setSubmitListener("确定",this);
		// The launching intent must carry a "schoolId" extra; if it has no extras at all,
		// getExtras() returns null and this line throws.
		schoolId = this.getIntent().getExtras().getLong("schoolId");
	}

	private void initWidget() {
		inflater = LayoutInflater.from(this);

		// Page 0 is the teacher tree and page 1 is the parent list; initParent and onPageSelected
		// rely on these indexes.
		listViews.add(inflater.inflate(R.layout.common_userselector_new_listview, null));
		listViews.add(inflater.inflate(R.layout.layout_listview, null));

		lvTeacher = (ListView) listViews.get(0).findViewById(R.id.lv_member_teacher);
		lvTeacher.setOnItemClickListener(this);
		etNameList = (EditText) this.findViewById(R.id.et_selector_names);
		btBack = (Button) listViews.get(0).findViewById(R.id.bt_back_parent_dept);
		btBack.setOnClickListener(this);
	}
	
	private void initViewPager() {
		viewPager = (ViewPager) this.findViewById(R.id.vPager);
		
		vpa = new ViewPagerAdapter(listViews, viewPager);
		mNLTopbar.showRadioButton(vpa, "老师", "家长");
		// 设置OnPageChangeListener事件监听程序
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {		
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {	
			}

			@Override
			public void onPageSelected(int position) {
				// The modulo keeps the index in 0..1 for the radio buttons in the top bar.
				int index = position % listViews.size();
				vpa.setCureentRadioButtontIndex(index);
				mNLTopbar.setCheckRadioButton(index);
				// The parent list is created only the first time page 1 is selected; lvhParent
				// stays set afterwards, so it is never rebuilt.
				if (index == 1) {
					if (lvhParent == null)
						initParent();
				}
			}
		});
	}
	
	/**
	 * 初始化老师部门列表
	 * 
	 * @param deptType
	 * @param deptId
	 */
	public void initTeacher(int deptType, long deptId) {
		Utils.showProgressDialog(this, "请稍后", "数据加载中");
		// The id is pushed only when it differs from the top, so reloading the current level does
		// not grow the stack. Example: ids [s]; opening department 7 gives [s,7]; back pops to [s]
		// and reloads s without pushing it again.
		if (ids.size() == 0)
			ids.add(deptId);
		else if (ids.size() > 0 && ids.get(ids.size() - 1) != deptId)
			ids.add(deptId);
		if (ids.size() < 2) {
			btBack.setClickable(false);
			btBack.setVisibility(View.GONE);
		} else {
			btBack.setClickable(true);
			btBack.setVisibility(View.VISIBLE);
		}
		// Uses the same category, user type string and flags as getSchool, so cache entries
		// written by either path can be read by the other.
		DataThread thread = new DataThread(deptType, deptId, 0,
				String.valueOf(40), true, deptId);
		thread.start();
	}

	/**
	 * 班级家长
	 */
	private void initParent() {
		lvhParent = new ListViewHelper(this);
		lvhParent.setLayoutItemId(R.layout.common_userselector_item);
		lvhParent.setListView((ListView) listViews.get(1));
		// Binds the parent page with user type 60; ListViewHelper pulls pages through
		// Listener.getPageData and fills rows through setItemView.
		Listener listener = new Listener(lvhParent, 60);
		lvhParent.setListener(listener);
		lvhParent.bindData();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		parent.getId();
		return false;
	}

	/**
	 * 检查每个Department，Member是否已被选中 检查逻辑是：已选中除自身外的父节点。
	 * @param item
	 * @return
	 */
	private boolean isContiansDepartment(Object item) {
		// Example: department 7 has a true entry and member 12 with parent 7 has none, so member
		// 12 shows checked through the parent clause. Once member 12 is unchecked it has its own
		// false entry, and every later clause requires no entry, so it shows unchecked. Members of
		// user type 60 consult only their own entry.
		Long parentId = 0L;
		Long id = 0L;
		if (item instanceof Department) {
			id = ((Department)item).getDepartmentId();
			parentId = ((Department)item).getParentDeptId();
		} else if (item instanceof Member) {
			id = ((Member)item).getId();
			parentId = ((Member)item).getParentId();
			//用户类型为60的人员只看自身是否被选择。
			if (((Member) item).getUserType() == 60)
				return checkObjects.get(id) != null && checkObjects.get(id).isCheck();
		} 
		//checkObjects内含有该obj且被选择
		return (checkObjects.get(id) != null && checkObjects.get(id).isCheck() ||
				//checkObjects内没有id的键值对、isParentChecked被选择
				checkObjects.get(id) == null && isParentChecked ||
				//checkObjects内没有id的键值对、有parentId的键值对、parentID对应的obj被选择
				checkObjects.get(id) == null && checkObjects.get(parentId) != null && checkObjects.get(parentId).isCheck()||
				//checkObjects内没有id的键值对、无parentId的键值对、isSchoolCheck被选择、当前obj不为Member
				checkObjects.get(id) == null && checkObjects.get(parentId) == null && isSchoolCheck && !(item instanceof Member));
	}

	/**
	 * 保存或删除选择对象
	 * @param item
	 * @param isChecked
	 */
	private void saveChoice(Member item, boolean isChecked) {
		// nameStr follows selectMap in selection order; adding only when the id is absent keeps
		// one name per member, and removal drops the first equal username.
		if (isChecked) {
			if (selectMap.get(item.getId()) == null) {
				selectMap.put(item.getId(), item);
				nameStr.add(item.getUsername());
			}
		} else {
			if (selectMap.get(item.getId()) != null)
				if (selectMap.get(item.getId()) != null) {
					selectMap.remove(item.getId());
					nameStr.remove(item.getUsername());
				}
		}
	}

	/**
	 * 勾选人时保存到全局变量
	 * 
	 * @param v
	 */
	private void checkBoxClick(View v) {
		// The checkbox tag holds the row's Department or Member, and its id becomes the
		// checkObjects key.
		boolean isChecked = ((CheckBox)v).isChecked();
		Object item = v.getTag();
		Long key = 0L;
		if(item instanceof Department)
			key = ((Department)item).getDepartmentId();
		else if(item instanceof Member)
			key = ((Member)item).getId();
		if(checkObjects.containsKey(key)){
			checkObjects.get(key).setCheck(isChecked);
		}
		else{
			checkObjects.put(key, new DepartmentStat(item,isChecked));
		}
		// A member is saved and the name text refreshed at once; a department's whole subtree is
		// processed on a worker thread instead.
		if (item instanceof Member) {
			saveChoice((Member)item,isChecked);
			updateEtNameList();	
		}
		// 全选or全不选部门下所有人
		else if (item instanceof Department) {
			if ( isChecked ) {
				Utils.showProgressDialog(activity, "请稍后", "数据处理中");
				new checkBoxOnClickThread((Department)item,isChecked).start();
			} else {
				// Unchecking walks the same subtree on a worker thread behind the same dialog.
				Utils.showProgressDialog(activity, "请稍后", "数据处理中");
				new checkBoxOnClickThread((Department)item,isChecked).start();
			}
		}
	}
	
	/**
	 * 多线程运行以处理部门中的用户
	 *
	 */
	private final class checkBoxOnClickThread extends Thread{
		private Department obj;
		private boolean isChecked;
		public checkBoxOnClickThread(Department obj, boolean isChecked){
			this.obj = obj;
			this.isChecked = isChecked;				
		}
		@Override
		public void run(){
			// After the walk, message 2 makes the handler dismiss the dialog and refresh the name
			// text on the main thread.
			setDepartmentChoice();
			handler.sendEmptyMessage(2);
		}
		public void setDepartmentChoice(){
			setDepartmentChoice(obj,isChecked);
		}
		/**
		 * Fetches the department's children from the cache or the network on this worker thread,
		 * saves each direct member, then recurses into each sub-department. A null School ends
		 * only that branch.
		 */
		public void setDepartmentChoice(Department obj, boolean isChecked){
			School schoolInfo = getSchool(obj);
			if (schoolInfo == null)
				return;
			for(Member mbr: schoolInfo.getMemberList()){
				saveChoice(mbr, isChecked);
			}
			for(Department dpt: schoolInfo.getDeptList()){
				setDepartmentChoice(dpt, isChecked);
			}
		}
	}

	/**
	 * 更新当前选择的列表
	 */
	private void updateEtNameList() {		
		//在设置字段前将自带字段删除
		if(etNameList.getText().toString().indexOf("…共") != -1){
			etNameList.setText(etNameList.getText().toString().substring(0,etNameList.getText().toString().indexOf("…共")));
		}
		if(nameStr.size() == 0){
			etNameList.setText("");
		}
		else if (nameLengs < nameStr.size()) {
			List<String> subName = nameStr
					.subList(0, nameLengs);
			etNameList.setText(subName.toString().replace('[', ' ')
					.replace(']', ' '));
			etNameList.append("…共");
			etNameList.append(String.valueOf(selectMap.size()));
			etNameList.append("人。");
		} else {
			if (nameStr.size() > 0)
				etNameList.setText(nameStr.toString().replace('[', ' ')
						.replace(']', ' '));
		}
	}
	
	/**
	 * 由department取部门下的子部门和人员
	 * @param depart 部门
	 * @return
	 */
	private School getSchool(Department depart) {
		Long departId = depart.getDepartmentId();
		return getSchool(departId);
	}
	
	/**
	 * 由部门ID取部门下的子部门和人员，优先使用缓存
	 * @param departId
	 * @return
	 */
	private School getSchool(Long departId) {
		int deptType;
		// The root school is loaded with type 1 and any other department with type 2, the same
		// rule used by onItemClick and the back button.
		if (departId.equals(schoolId)) {
			deptType = 1;
		} else {
			deptType = 2;
		}
		School schoolInfo = null;
		if (schoolCache.get(String.valueOf(departId)) != null) {
			schoolInfo = schoolCache.get(String.valueOf(departId));
		} else {
			// A null result is stored as well, but it reads back as a miss, so the next request
			// fetches again.
			schoolInfo = messageService.getSchoolChild(deptType, departId, 0,
					String.valueOf(40), true, departId);
			schoolCache.put(String.valueOf(departId), schoolInfo);
		}
		return schoolInfo;
	}

	/**
	 * Each id is followed by a comma, including the last, in HashMap iteration order rather than
	 * selection order; for example {3, 9} may give "3,9," or "9,3,". No selection gives "".
	 */
	private String getIdList() {
		String list = "";
		Iterator<Map.Entry<Long, Member>> iter = selectMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, Member> entry = iter.next();
			long key = entry.getKey();
			list += key + ",";
		}
		return list;
	}

	/**
	 * 获取对应用户类型的数据源
	 * 
	 */
	class Listener implements ListViewListener {
		int userType;
		ListViewHelper helper;

		public Listener(ListViewHelper helper, int userType) {
			this.userType = userType;
			this.helper = helper;
		}

		/**
		 * 根据用户类型获取指定用户数据，如果用户为50和60则获取当前用户所在班级，否则按学校获取列表
		 */
		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			// When the logged-in user's type is 50 or 60, the current class is listed. Otherwise,
			// user type 40 lists the school of the user's first class with "30,40" as the type
			// filter, which needs a non-empty class list; any other type lists the current class.
			UserInfo info = UserInfoService.UserInfo_2;
			PageData pageData;
			if (info.getUserType() == 50
					|| info.getUserType() == 60) {
				pageData = service.getList(pageSize, pageNum,
						UserInfoService.CurrentClassId, userType, true);
			} else {
				if (userType == 40) {
					long schoolId = info.getClassList().get(0).getSchoolId();
					pageData = service.getSchoolList(pageSize, pageNum,
							schoolId, "30," + userType, true);
				} else {
					pageData = service.getList(pageSize, pageNum,
							UserInfoService.CurrentClassId, userType, true);
				}
			}
			return pageData;
		}

		@Override
		public void setItemView(View convertView, final int position) {
			// Rows are recycled, so the checkbox is reset to false, retagged and given a new
			// listener on every bind before its real state is set from isContiansDepartment.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			Member member = (Member) helper.getPageData().getList().get(position);
			if (holder == null) {
				holder = new ViewHolder();
				holder.face = (ImageView) convertView.findViewById(R.id.iv_face);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_member_name);
				holder.tvPosition = (TextView) convertView.findViewById(R.id.tv_member_position);
				holder.cbCheck = (CheckBox) convertView.findViewById(R.id.cb_common_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.face.setVisibility(View.GONE);
			holder.tvName.setText(member.getUsername());
			holder.tvPosition.setText(member.getPosition());
			holder.cbCheck.setChecked(false);
			holder.cbCheck.setTag(member);
			holder.cbCheck.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					checkBoxClick(v);
				}			
			});
			if (UserSelectorNew.this.isContiansDepartment(member)) {
				holder.cbCheck.setChecked(true);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
		
	}

	/**
	 * 加载数据多线程
	 * 
	 * 
	 */
	class DataThread extends Thread {
		private int deptType;
		private long deptId;
		private int deptCategory;
		private String userType;
		private boolean isNeedPhone;
		private long parentDeptId;

		public DataThread() {
		}

		public DataThread(int deptType, long deptId, int deptCategory,
				String userType, boolean isNeedPhone, long parentDeptId) {
			this.deptType = deptType;
			this.deptId = deptId;
			this.deptCategory = deptCategory;
			this.userType = userType;
			this.isNeedPhone = isNeedPhone;
			this.parentDeptId = parentDeptId;
		}

		public void run() {
			// The fetch runs on this thread; the result goes into the shared school field, and the
			// handler learns of it only through message 1 or 0.
			if(schoolCache.get(String.valueOf(deptId)) != null){
				school = schoolCache.get(String.valueOf(deptId));
			}
			else{
				school = messageService.getSchoolChild(deptType, deptId,
					deptCategory, userType, isNeedPhone, parentDeptId);
				schoolCache.put(String.valueOf(deptId), school);
			}
			if (school == null)
				handler.sendEmptyMessage(0);
			else
				handler.sendEmptyMessage(1);
		}
	}

	/**
	 * 加载老师的消息队列
	 */
	class DataHandler extends Handler {
		public void handleMessage(Message msg) {
			// 0 means the load failed, 1 means a new level is loaded, and 2 means a department
			// subtree walk has finished.
			switch (msg.what) {
			case 0:
				// 失败
				Utils.dismissProgressDialog();
				Utils.showToast(activity, "加载数据失败,请重试");
				break;
			case 1:
				// 成功
				schoolAdapter = new SchoolAdapter(activity, school);
				lvTeacher.setAdapter(schoolAdapter);
				Utils.dismissProgressDialog();
				// 没有break 继续case2
			case 2:
				// 成功
				Utils.dismissProgressDialog();
				updateEtNameList();
				break;
			}
		}
	}

	/**
	 * 老师列表适配器
	 * 
	 */
	class SchoolAdapter extends BaseAdapter {
		private Context context;
		private School school;
		private LayoutInflater mChildInflater;

		public SchoolAdapter() {
		}

		public SchoolAdapter(Context context, School school) {
			super();
			this.context = context;
			this.school = school;
			mChildInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Departments come first, followed by members; a null School shows an empty list.
			return school == null ? 0 : school.getDeptList().size()
					+ school.getMemberList().size();
		}

		@Override
		public Object getItem(int position) {
			// Example with 2 departments and 3 members: positions 0–1 return departments, 2–4
			// return members 0–2, and any later position returns null.
			return position <= school.getDeptList().size() - 1 ? school
					.getDeptList().get(position)
					: (position > school.getDeptList().size() - 1 && position <= school
							.getDeptList().size()
							+ school.getMemberList().size() - 1 ? school
							.getMemberList().get(
									position - school.getDeptList().size())
							: null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SchoolHoler holer;
			if (convertView == null) {
				convertView = mChildInflater.inflate(
						R.layout.common_userselector_item_new, null);
				holer = new SchoolHoler();
				holer.cbSelsct = (CheckBox) convertView
						.findViewById(R.id.cb_common_check);
				holer.tvName = (TextView) convertView
						.findViewById(R.id.tv_member_name);
				holer.tvdesc = (TextView) convertView
						.findViewById(R.id.tv_member_position);
			} else {
				holer = (SchoolHoler) convertView.getTag();
			}
			// Clears text and check state left over from a recycled row before binding.
			restHolder(holer);
			if (position <= school.getDeptList().size() - 1) {
				Department dept = school.getDeptList().get(position);
				holer.cbSelsct.setTag(dept);
				// Category 1 departments get a "[往届]" marker after their name.
				if (dept.getDeptCategory() == 1)
					holer.tvName.setText(dept.getDepartmentName() + "  [往届]"); 
				else
					holer.tvName.setText(dept.getDepartmentName());
				// The department attribute selects the row's description: 0 class, 1 grade, 2
				// school, anything else other.
				switch (dept.getDeptAttribute()) {
				case 0:
					holer.tvdesc.setText("班级");
					break;
				case 1:
					holer.tvdesc.setText("年级");
					break;
				case 2:
					holer.tvdesc.setText("学校");
					break;
				default:
					holer.tvdesc.setText("其它");
					break;
				}

			}
			if (position > school.getDeptList().size() - 1
					&& position <= school.getDeptList().size()
							+ school.getMemberList().size() - 1) {
				Member member = school.getMemberList().get(
						position - school.getDeptList().size());
				holer.cbSelsct.setTag(member);
				holer.cbSelsct.setVisibility(View.VISIBLE);
				holer.tvdesc.setText(member.getPosition());
				holer.tvName.setText(member.getUsername());
			}
			holer.cbSelsct.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					checkBoxClick(v);
				}
				
			});
			// Sets the check state from the same rules the parent list uses, so the tree and
			// checkObjects stay consistent when scrolling or changing levels.
			if (isContiansDepartment(holer.cbSelsct.getTag())) {
				holer.cbSelsct.setChecked(true);
			}
			// The holder is stored on the row so onItemClick can read its checkbox state.
			convertView.setTag(holer);
			return convertView;
		}

		class SchoolHoler {
			CheckBox cbSelsct;
			TextView tvName;
			TextView tvdesc;
		}

		public void restHolder(SchoolHoler holder) {
			holder.tvName.setText(null);
			holder.tvdesc.setText(null);
			holder.cbSelsct.setChecked(false);
			holder.cbSelsct.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 家长列表Item Holder
	 * 
	 */
	public final class ViewHolder {
		public ImageView face;
		public TextView tvName;
		public TextView tvPosition;
		public CheckBox cbCheck;
	}

	@Override
	public void TbSubmit() {
		// Returns result code 2 with "Name", the visible text including any summary suffix, and
		// "ID", the comma-terminated id list.
		Bundle bendle = new Bundle();
		bendle.putString("Name", etNameList.getText().toString());
		bendle.putString("ID", getIdList());
		Intent intent = new Intent(this, UserSelectorNew.class);
		intent.putExtras(bendle);
		setResult(2, intent);
		UserSelectorNew.this.finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_back_parent_dept) {
			// The level being returned to should not inherit the checked state of the department
			// that was left.
			isParentChecked = false;
			if (ids.size() >= 2)
				ids.remove(ids.size() - 1);
			// When only the root is left it reloads with type 1; deeper levels reload with type 2.
			// initTeacher does not push again because the id already sits on top.
			if (ids.size() == 1)
				initTeacher(1, ids.get(ids.size() - 1));
			else
				initTeacher(2, ids.get(ids.size() - 1));
		}
		else if (v.getId() == R.id.radioButton0){
			vpa.setViewPagesetCurrentItem(0);
		}
		else if (v.getId() == R.id.radioButton1){
			vpa.setViewPagesetCurrentItem(1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only department rows navigate; taps on member rows are ignored.
		if (position <= school.getDeptList().size() - 1) {
			SchoolAdapter.SchoolHoler holer = (SchoolAdapter.SchoolHoler) view.getTag();
			// The tapped row's checkbox state is carried into the child level as isParentChecked.
			isParentChecked = holer.cbSelsct.isChecked();
			Department dept = school.getDeptList().get(position);
			if (dept.getDepartmentId() == schoolId)
				initTeacher(1, dept.getDepartmentId());
			else
				initTeacher(2, dept.getDepartmentId());
		}
	}
}
