/*
 * Shows the app's function menus as a grid in which each tile can be added to or removed from the
 * user's panel. A top-bar action restores the default selection. The adapter and the restore
 * action share the same menu list loaded from MenuService, and both pass their changes back
 * through that service. The isChanged flag records any change, and when the screen is destroyed it
 * triggers a refresh of the main panel.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLGrid;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.List;

public class FunctionActivity extends BaseActivity implements NLTopbar.OnSubmitListener
{
	private List<Menun> menuList;
	private NLGrid gridview;
	private MenuService menuService = new MenuService();
	/**
	 * Set by tile toggles and by a successful restore, and read once in onDestroy.
	 */
	private boolean isChanged=false;

	protected Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
		initFunctionList();
	}

	private void initView()
	{
		setContentView(R.layout.function_main);
		mNLTopbar.setSubmitListener("默认",this);
	}

	private void initFunctionList()
	{
		gridview = (NLGrid) findViewById(R.id.gridview);
		menuList =menuService.getMenuList();
		gridview.setAdapter(new gridAdapter(this,menuList));
	}

	@Override
	public void TbSubmit()
	{
		// The restore runs only after the user confirms in the dialog. The service call and the
		// local save then run on a worker thread behind a progress dialog.
		Dialog mDialog = Tools.getDialog(this, new Runnable()
		{
			@Override
			public void run()
			{
				Utils.showProgressDialog(FunctionActivity.this, "请稍等","正在恢复菜单初始化设置...");
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							boolean toDoRefresh = menuService.resumeDefault();
							// When the service reports nothing to restore, the early return skips
							// saving and closing, but the finally block still dismisses the
							// progress dialog.
							if(!toDoRefresh) return;
							
							// Each menu's panel state goes back to its isDesktop value, so a menu
							// with isAdd true and isDesktop false ends up removed. The list is
							// then saved locally.
							for (Menun menu : menuList)
								menu.isAdd = menu.isDesktop;
							menuService.saveMenuToLocation();
							isChanged = true;
							
							// IntentActivityRefresh receives this activity's class name under
							// intentActivityRefresh, and this screen then finishes.
							Bundle mBundle = new Bundle();
							mBundle.putString("intentActivityRefresh",FunctionActivity.this.getClass().getName());
							Utils.startActivity(FunctionActivity.this,IntentActivityRefresh.class,mBundle);
							
							Utils.showSubmitSuccessToast();
							finish();
						}
						catch (Exception e)
						{
							Tools.printStackTrace(FunctionActivity.this, e);
						}
						finally
						{
							Utils.dismissProgressDialog();
						}
					}
				}).start();
			}
		}, null);
		((TextView)mDialog.findViewById(R.id.tv_title)).setText("您确定恢复初始化设置?");
		mDialog.show();
	}
	
	@Override
	protected void onDestroy(){
		// The panel is refreshed only when a toggle or restore set isChanged, so a visit that
		// changed nothing leaves it alone.
		if(isChanged)
			MainPanelActivity.refreshPanel(this, 3);
		super.onDestroy();
	}
	
	private class gridAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		List<Menun> menus;

		public gridAdapter(Context context, List<Menun> menuList)
		{
			inflater = LayoutInflater.from(context);
			menus = menuList;
		}

		@Override
		public int getCount()
		{
			return menus.size();
		}

		@Override
		public Object getItem(int position)
		{
			return menus.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Tile views are recycled. A new view has its children looked up once and stored as a
			// ViewHolder tag, and a recycled view reuses that holder.
			final ViewHolder finalHolder;
			if (convertView == null)
			{
				finalHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.function_app_item, null);
				finalHolder.iv = (ImageView) convertView.findViewById(R.id.iv);
				finalHolder.iv_pay = (ImageView) convertView.findViewById(R.id.iv_pay);
				finalHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				finalHolder.btn = (ImageButton) convertView.findViewById(R.id.btn);
				finalHolder.right = convertView.findViewById(R.id.right);
				convertView.setTag(finalHolder);
			}
			else
			{
				finalHolder = (ViewHolder) convertView.getTag();
			}
			try{
				final Menun menu = menus.get(position);
				finalHolder.tv_title.setText(menu.appName);
				String icon = menu.appIcon;
				// An icon given as an http url is loaded asynchronously. Any other value is taken
				// as the name of a static field in R.drawable, and reflection reads that field's
				// int as the resource id. A name with no such field is logged, and the image is
				// not set here.
				if (Tools.isHttpUrl(icon))
				{
					AsyncImageLoader.loadDrawableSuitableImage(finalHolder.iv, icon);
				}
				else
				{
					try{
						finalHolder.iv.setImageResource(draw.getDeclaredField(icon).getInt(icon));
					}catch (Exception e){
						Tools.printStackTrace(FunctionActivity.this, e);
					}
				}
				if(menu.isAdd)
					finalHolder.btn.setImageResource(R.drawable.function_del_btn);
				else
					finalHolder.btn.setImageResource(R.drawable.function_add_btn);
				// Odd positions hide the right-hand view and even positions show it: positions 0
				// and 2 show it, while 1 and 3 hide it.
				if (position % 2 != 0)
					finalHolder.right.setVisibility(View.INVISIBLE);
				else
					finalHolder.right.setVisibility(View.VISIBLE);
				// The not-installed badge takes precedence over the pay badge. A menu that is
				// installed and needs no payment shows no badge at all.
				if(!menu.isInstalled())
				{
					finalHolder.iv_pay.setVisibility(View.VISIBLE);
					finalHolder.iv_pay.setImageResource(R.drawable.panel_install_no);
				}
				else if (menu.isNeedToPay())
				{
					finalHolder.iv_pay.setVisibility(View.VISIBLE);
					finalHolder.iv_pay.setImageResource(R.drawable.panel_pay_no);
				}
				else
					finalHolder.iv_pay.setVisibility(View.GONE);
				finalHolder.btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A tap within 500 ms of the previous one is ignored.
						if(!Tools.isFastDoubleClick(500))
						{
							// A disabled menu that is not yet on the panel can't be added, so its
							// remark is shown in a dialog instead.
							if (!menu.enabled && !menu.isAdd)
								Utils.showDialog(FunctionActivity.this,menu.remark,getString(org.bunny.myqq.R.dimen.abc_action_button_min_width), null);
							else
							{
								// The button icon is flipped to the opposite state before optMenu
								// applies the change, so the icon already shows the menu's new
								// state.
								if(menu.isAdd)
									finalHolder.btn.setImageResource(R.drawable.function_add_btn);
								else
									finalHolder.btn.setImageResource(R.drawable.function_del_btn);
								isChanged = true;
								Tools.setGone(finalHolder.btn);
								Tools.setVisible(finalHolder.btn);
								menuService.optMenu(menu);
							}
						}
					}
				});
			}catch (Exception e){
				Tools.printStackTrace(FunctionActivity.this, e);
			}
			return convertView;
		}
		
		private class ViewHolder
		{
			ImageView iv;
			ImageView iv_pay;
			TextView tv_title;
			ImageButton btn;
			View right;
		}
		
		/**
		 * This is the class object searched by the reflective icon lookup in getView.
		 */
		private final Class draw = R.drawable.class;
	}
	
}
