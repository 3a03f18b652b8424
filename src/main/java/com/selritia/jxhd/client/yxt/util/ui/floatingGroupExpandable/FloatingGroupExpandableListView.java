/*
 * Pins a drawn copy of the first visible expanded group's header at the list's top padding while
 * that group's children scroll beneath it, and turns taps on the copy into clicks. After each
 * normal draw, dispatchDraw rebuilds the pinned header and records its on-screen rectangle and
 * whether it was drawn. dispatchTouchEvent reads those two fields to decide whether a gesture
 * began on the header. performFloatingClick then sends the tap either to a clickable view inside
 * the header or to the group click listener, collapsing the group if the listener does not handle
 * it.
 */
package com.selritia.jxhd.client.yxt.util.ui.floatingGroupExpandable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 组头浮动的 ExpandableListView：浏览某个已展开组的成员时，该组的组头停在列表顶部，
 * 下一组到来时被推上去。点击浮动组头与点击组头相同（行内可点击的控件如复选框照常响应）。
 */
public class FloatingGroupExpandableListView extends ExpandableListView {

	/**
	 * Kept so dispatchDraw and performFloatingClick can ask for group counts, ids and header
	 * views.
	 */
	private ExpandableListAdapter mAdapter;
	private OnGroupClickListener mOnGroupClickListener;

	private View mFloatingGroupView;
	private int mFloatingGroupPosition = -1;
	private boolean mFloatingVisible = false;
	private final Rect mFloatingRect = new Rect();

	/**
	 * True only from a down event inside mFloatingRect until the gesture moves past the touch
	 * slop, lifts or is cancelled.
	 */
	private boolean mFloatingTouch = false;
	private float mDownX, mDownY;
	private final int mTouchSlop;

	public FloatingGroupExpandableListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		// The cached header is dropped so a view built by the previous adapter is never passed
		// back as convertView.
		mFloatingGroupView = null;
		mFloatingVisible = false;
		super.setAdapter(adapter);
	}

	public void setAdapter(WrapperExpandableListAdapter adapter) {
		setAdapter((ExpandableListAdapter) adapter);
	}

	@Override
	public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
		mOnGroupClickListener = onGroupClickListener;
		super.setOnGroupClickListener(onGroupClickListener);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Cleared before every early return, so a touch can only hit a header that was actually
		// drawn in the latest frame.
		mFloatingVisible = false;
		if (mAdapter == null || getChildCount() == 0) {
			return;
		}
		int firstFlat = getFirstVisiblePosition();
		// Maps the first flat position to a packed group or child position; a NULL type means the
		// row belongs to neither, and nothing is pinned.
		long packed = getExpandableListPosition(firstFlat);
		int type = getPackedPositionType(packed);
		if (type == PACKED_POSITION_TYPE_NULL) {
			return;
		}
		int group = getPackedPositionGroup(packed);
		if (group < 0 || group >= mAdapter.getGroupCount() || !isGroupExpanded(group)) {
			return;
		}
		int top = getPaddingTop();
		// 组头本身完整可见时无需浮动
		if (type == PACKED_POSITION_TYPE_GROUP && getChildAt(0).getTop() >= top) {
			return;
		}

		mFloatingGroupPosition = group;
		// The previous pinned view is passed as convertView so the adapter can reuse it;
		// isExpanded is true because only expanded groups get this far.
		mFloatingGroupView = mAdapter.getGroupView(group, true, mFloatingGroupView, this);
		if (mFloatingGroupView == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams lp = mFloatingGroupView.getLayoutParams();
		// A fixed positive layout height is measured exactly; otherwise the height is unspecified
		// and the view takes its own content height.
		int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height,
				MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mFloatingGroupView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		int height = mFloatingGroupView.getMeasuredHeight();
		mFloatingGroupView.layout(0, 0, width, height);

		// 下一组的组头到达时往上推
		int offset = 0;
		if (group + 1 < mAdapter.getGroupCount()) {
			int nextFlat = getFlatListPosition(getPackedPositionForGroup(group + 1));
			// Index of the next group's header among the attached children; it can only push the
			// pinned header while it is on screen.
			int index = nextFlat - firstFlat;
			if (index > 0 && index < getChildCount()) {
				int nextTop = getChildAt(index).getTop();
				if (nextTop < top + height) {
					// Example: with top 0 and height 60, a next header at top 40 gives offset -20,
					// so the pinned header is drawn 20px higher and slides out as the next one
					// arrives.
					offset = nextTop - (top + height);
				}
			}
		}

		mFloatingRect.set(getPaddingLeft(), top + offset, getPaddingLeft() + width, top + offset + height);
		mFloatingVisible = true;
		int saveCount = canvas.save();
		// The clip keeps the pushed-up part from drawing over the top padding.
		canvas.clipRect(getPaddingLeft(), top, getPaddingLeft() + width, getHeight() - getPaddingBottom());
		canvas.translate(mFloatingRect.left, mFloatingRect.top);
		mFloatingGroupView.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mFloatingTouch = mFloatingVisible && mFloatingRect.contains((int) mDownX, (int) mDownY);
		} else if (mFloatingTouch) {
			if (action == MotionEvent.ACTION_MOVE) {
				// A move beyond the touch slop on either axis turns the gesture into a scroll and
				// hands it back to the list.
				if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
					// 变成滚动，交给列表
					mFloatingTouch = false;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				mFloatingTouch = false;
				// 列表下面的行不能收到这次点击
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				// Event coordinates are shifted into the header's own coordinate space.
				performFloatingClick((int) ev.getX() - mFloatingRect.left, (int) ev.getY()
						- mFloatingRect.top);
				return true;
			} else if (action == MotionEvent.ACTION_CANCEL) {
				mFloatingTouch = false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void performFloatingClick(int x, int y) {
		// A clickable descendant under the point gets performClick. Otherwise the group click
		// listener is asked first; if it does not handle the tap, the group is collapsed and then
		// selected so its header scrolls to the top.
		if (mFloatingGroupView == null || mFloatingGroupPosition < 0) {
			return;
		}
		View target = findClickableChild(mFloatingGroupView, x, y);
		if (target != null && target != mFloatingGroupView) {
			target.performClick();
		} else {
			int group = mFloatingGroupPosition;
			boolean handled = mOnGroupClickListener != null
					&& mOnGroupClickListener.onGroupClick(this, mFloatingGroupView, group,
							mAdapter.getGroupId(group));
			if (!handled && isGroupExpanded(group)) {
				collapseGroup(group);
				setSelectedGroup(group);
			}
		}
		invalidate();
	}

	/**
	 * Children are searched from last to first, so the topmost drawn child wins. Coordinates are
	 * converted into each child's space, including its scroll. The deepest clickable visible view
	 * under the point is returned, then the view itself if it is clickable, otherwise null.
	 */
	private static View findClickableChild(View view, int x, int y) {
		if (view.getVisibility() != VISIBLE) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
						&& y >= child.getTop() && y < child.getBottom()) {
					View found = findClickableChild(child, x - child.getLeft() + child.getScrollX(), y
							- child.getTop() + child.getScrollY());
					if (found != null) {
						return found;
					}
				}
			}
		}
		return view.isClickable() ? view : null;
	}
}
