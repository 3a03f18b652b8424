/*
 * Builds a subject picker on top of views that already exist in the host activity's layout, using
 * the logged-in user's subject list from UserInfoService.UserInfo_2. With two or more subjects it
 * fills and shows the spinner row and hides the path-name view; with fewer, nothing is shown and
 * no click handler is attached. Tapping the row creates a PopupWindow grid on first use, then
 * toggles it. Picking a different subject updates the label, redraws the grid, and then, after a
 * delayed UI-thread task, dismisses the popup and calls OnResultListener. currentlySubject is the
 * state shared by the label, the adapter, the click handler and getValue/setValue, and it is
 * compared by reference throughout.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.user.Subject;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 科目下拉框
 */
public class NLSubjectDropdownDialog {

    private OnResultListener mOnResultListener;
    private Activity activity;
    private List<Subject> subjects;
    /**
     * The selected entry; it must be one of the objects held in subjects, because highlighting and
     * reselect detection use ==, not equals.
     */
    private Subject currentlySubject;

    private TextView tvcurrentlySubjectName;
    private LayoutInflater mLayoutInflater;
    private PopupWindow mPopupWindow;
    /**
     * Stays null unless the user has at least two subjects, in which case initDialog attaches no
     * click listener and the popup can never open.
     */
    private View anchorView;
    private boolean isShowAll = false;// 显示是否包含全部


    /**
     * Spinner setup must run before initDialog, because initDialog only wires the click handler
     * when anchorView was set. Any exception is logged and swallowed, leaving the object partly
     * set up.
     */
    public NLSubjectDropdownDialog(Activity activiyt, boolean isShowAll) {
        try {
            this.activity = activiyt;
            this.isShowAll = isShowAll;
            mLayoutInflater = activiyt.getLayoutInflater();
            initRelativeLayoutSpinner();
            initDialog();
        } catch (Exception e) {
            Tools.printStackTrace("NLSubjectDropdownDialog", e);
        }
    }

    /**
     * Same as the two-argument form with isShowAll false, so no synthetic "全部作业" entry is added.
     */
    public NLSubjectDropdownDialog(Activity activiyt) {
        this(activiyt, false);

    }

    private void initRelativeLayoutSpinner() {
        // A null user, user type 40, or a subject count below 1 returns early, leaving subjects
        // null: the adapter count is then 0 and getValue returns null.
        UserInfo userInfo = UserInfoService.UserInfo_2;
        if (userInfo == null)
            return;
        if(userInfo.getUserType() == 40) {
            return;
        }
        int count = userInfo.getSubjectCount();
        if (count < 1)
            return;

        // Copies into a new list so that inserting the synthetic entry does not change the user's
        // own list.
        subjects = new ArrayList<Subject>();
        subjects.addAll(userInfo.getSubjectList());
        // Default selection is the first subject; with exactly one subject it is selected but no
        // spinner is shown.
        currentlySubject = subjects.get(0);

        if (count >= 2) {
            if (isShowAll) {
                // Synthetic entry with id 0, inserted at index 0 and selected; e.g. 3 subjects
                // become 4 grid cells with this entry first.
                Subject mSubject = new Subject();
                mSubject.setSubjectId(0L);
                mSubject.setSubjectName("全部作业");
                subjects.add(0, mSubject);
                currentlySubject = subjects.get(0);
            }
            tvcurrentlySubjectName = (TextView) findViewById(R.id.tv_spinner);
            // Only the right padding changes, to 20dp; the other three sides keep their current
            // values.
            tvcurrentlySubjectName.setPadding(
                    tvcurrentlySubjectName.getPaddingLeft(),
                    tvcurrentlySubjectName.getPaddingTop(), Tools.dip2px(20),
                    tvcurrentlySubjectName.getPaddingBottom());
            tvcurrentlySubjectName.setText(currentlySubject.getSubjectName());
            anchorView = findViewById(R.id.rl_spinner);
            anchorView.setVisibility(View.VISIBLE);
            anchorView.setBackgroundResource(R.drawable.topbar_spinner_bg);

            findViewById(R.id.tv_pathName).setVisibility(View.GONE);
        }
    }

    private void initDialog() {
        if (anchorView != null) {
            anchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The popup is built once, on the first tap, and reused: width is screen
                        // width minus 20dp, height wraps the grid.
                        if (mPopupWindow == null) {
                            View view = mLayoutInflater.inflate(
                                    R.layout.work_pop_select_subject, null);
                            mPopupWindow = new PopupWindow(view,
                                    ApplicationUtils.getScreenWidth()
                                            - Tools.dip2px(20),
                                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
                            mPopupWindow.setAnimationStyle(R.style.PopupAnimation2);
                            // A non-null background together with outside-touchable lets touches
                            // outside the popup dismiss it.
                            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                            mPopupWindow.setFocusable(true);
                            mPopupWindow.setOutsideTouchable(true);

                            initListView();
                        }
                        // Second tap on the row closes an open popup instead of reopening it.
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        } else {
                            // Shifts the popup left by half its own width and right by half the
                            // label width; e.g. popup 1040 px and label 200 px give -520 + 100 =
                            // -420.
                            int xPos = (-mPopupWindow.getWidth() / 2)
                                    + (tvcurrentlySubjectName.getWidth() / 2);
                            mPopupWindow.showAsDropDown(v, xPos, 0);
                        }

                    } catch (Exception e) {
                        Tools.printStackTrace("NLSubjectDropdownDialog", e);
                    }
                }
            });
        }
    }

    private void initListView() {
        GridView mGridView = (GridView) mPopupWindow.getContentView()
                .findViewById(R.id.gridview);
        final SubjectAdapter adapter = new SubjectAdapter();
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Grid positions index subjects directly, so position 0 is the synthetic entry
                // when isShowAll added one.
                Subject item = subjects.get(position);
                ViewHolder tag = (ViewHolder) view.getTag();
                // Tapping the already-selected subject only closes the popup; the listener is not
                // called.
                if (currentlySubject == item) {
                    mPopupWindow.dismiss();
                } else {
                    currentlySubject = item;
                    tvcurrentlySubjectName.setText(currentlySubject
                            .getSubjectName());
                    // Redraws the grid so the highlight moves to the new cell before the popup
                    // closes.
                    adapter.notifyDataSetChanged();
                    // Dismissal and the callback are deferred (delay argument 200) so the new
                    // highlight is briefly visible; the listener fires only on an actual change.
                    Utils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mPopupWindow.dismiss();
                            if (mOnResultListener != null)
                                mOnResultListener.doResult();
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * Grid adapter over subjects; getItem returns null, so the selected item is always read from
     * subjects by position.
     */
    public class SubjectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return subjects == null ? 0 : subjects.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Row views are inflated once and recycled; the ViewHolder in the tag avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.work_pop_subject_item, null);
                holder = new ViewHolder();
                holder.content = convertView.findViewById(R.id.ll_content);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.iv_image);
                holder.ivRight = (ImageView) convertView
                        .findViewById(R.id.iv_right);
                holder.ivBottom = (ImageView) convertView
                        .findViewById(R.id.iv_bottom);
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Subject item = subjects.get(position);
            holder.tvName.setText(item.getSubjectName());
            if (item == currentlySubject) {
                holder.image.setVisibility(View.VISIBLE);
                holder.content
                        .setBackgroundResource(R.drawable.gridview_item_selected);
            } else {
                holder.image.setVisibility(View.GONE);
                holder.content
                        .setBackgroundResource(R.drawable.switch_platform_item_selector);
            }
            // One-based index; every third cell (positions 2, 5, 8, ...) hides its right divider,
            // which assumes three columns per row.
            int index = position + 1;
            if (index % 3 == 0) {
                holder.ivRight.setVisibility(View.GONE);
            } else {
                holder.ivRight.setVisibility(View.VISIBLE);
            }
            // Cells in the last row hide their bottom divider.
            if (isBottom(index)) {
                holder.ivBottom.setVisibility(View.GONE);
            } else {
                holder.ivBottom.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private boolean isBottom(int position) {
            int count = getCount();
            int lines = count / 3;
            if (count % 3 == 0) {
                lines--;
            }
            int num = lines * 3;
            if (position > num) {
                return true;
            }
            return false;
        }

    }

    private final class ViewHolder {
        public View content;
        public ImageView image;
        public TextView tvName;
        public ImageView ivBottom;
        public ImageView ivRight;
    }

    /**
     * May be null when no subjects were loaded, or the synthetic entry with id 0 when it is
     * selected.
     */
    public Subject getValue() {
        return currentlySubject;
    }

    /**
     * Compares by reference; it neither refreshes the grid nor calls the listener. The label is
     * only assigned when two or more subjects exist.
     */
    public void setValue(Subject mSubject) {
        if (this.currentlySubject != mSubject) {
            this.currentlySubject = mSubject;
            tvcurrentlySubjectName.setText(currentlySubject.getSubjectName());
        }
    }

    public void setOnResultListener(OnResultListener mOnResultListener) {
        this.mOnResultListener = mOnResultListener;
    }

    public interface OnResultListener {
        public abstract void doResult();
    }

    /**
     * Looks up views in the host activity's content, so that layout must contain tv_spinner,
     * rl_spinner and tv_pathName.
     */
    private View findViewById(int id) {
        return activity.findViewById(id);
    }

}
