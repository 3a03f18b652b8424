/*
 * Opens the video-monitoring entry point in one of two ways, chosen once in onCreate from
 * Global.appName. On the list branch, ListViewHelper shows a paged device list; its Listener loads
 * pages from VideoService.getWatchList and sends a tapped device's username and password to
 * openGlobaleye. openGlobaleye launches the plugin package or asks UpdateService to install it. On
 * the other branch, openQQy takes the first device, writes its credentials and ip into another
 * app's XML preferences file, then starts that app's login screen; onActivityResult closes this
 * activity when it returns.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.video.Device;
import com.selritia.jxhd.client.yxt.service.VideoService;
import com.selritia.jxhd.client.yxt.service.system.UpdateService;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class WatchActvity extends BaseActivity {
	private ListViewHelper lvhEquipment;
	UpdateService updateService = new UpdateService(this);
	private VideoService service=new VideoService();
	private final String packageName="com.selritia.jxhd.client.yxt.activity.globaleye";
	/**
	 * Exact versionCode the installed plugin must report; any other value, older or newer, leads
	 * to the install prompt instead of a launch.
	 */
	private int globalEyeVersion=2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// indexOf != -1 is a substring test: any appName containing the literal gets the device
		// list, and every other name skips setContentView and goes straight to openQQy.
		if(Global.appName.indexOf("江西")!=-1){
			setContentView(R.layout.equipment_list);
			initControl();
		}else{
			openQQy();
		}
	}
	
	private void openGlobaleye(String userName,String password){
		try{
			// If the package is absent, getPackageInfo throws NameNotFoundException, which is
			// handled below the same way as a version mismatch.
			PackageInfo pi = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			if(pi.versionCode == globalEyeVersion){
				// Implicit intent by action and category, pinned to the plugin with setPackage so
				// only that package can resolve it.
				Intent intent=new Intent();
				intent.setAction("yxt.globaleye.action");
				intent.addCategory("yxt.globaleye.category");
				intent.setPackage(packageName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("username", userName);
				intent.putExtra("password", password);
				startActivity(intent);
			}else{
				updateService.installOtherApk("视频监控插件", "https://jxpt.download.example/mobile/globaleye.apk");
			}
		}catch(PackageManager.NameNotFoundException e){
			updateService.installOtherApk("视频监控插件", "https://jxpt.download.example/mobile/globaleye.apk");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void openQQy(){
		try{
			// Runs synchronously inside onCreate; only element 0 of the returned page is used.
			PageData pageData=service.getWatchList(10, 1);
			if(pageData.getList().size()>0){
				Device device=(Device)pageData.getList().get(0);
				// A failed write is swallowed so the login activity is still launched.
				try{
					write(device.getUsername(),device.getPassword(),device.getIp());
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			Intent intent=new Intent();
			// Explicit component in another package; if it cannot be started, the exception
			// reaches the outer catch, which offers the plugin apk. An empty device list also
			// reaches this launch, just without a write.
			intent.setComponent(new ComponentName("h264.com", "h264.com.LoginActivity"));
			// Request code 1 is what onActivityResult matches to finish this screen.
			this.startActivityForResult(intent, 1);
		}catch (Exception e) {
			updateService.installOtherApk("视频监控插件", "https://jxpt.download.example/mobile/qqy.apk");
			e.printStackTrace();
		}
	}
	
	private void initControl(){
		Listener listener = new Listener();
		
		lvhEquipment = new ListViewHelper(WatchActvity.this);
		lvhEquipment.setLayoutItemId(R.layout.equipment_item);
		lvhEquipment.setListView((ListView) findViewById(R.id.lv_equipment));
		lvhEquipment.setListener(listener);
		lvhEquipment.bindData();
	}
	
	/**
	 * 把用户名密码写入到文件
	 */
	public void write(String username,String passwork,String ip) {
		// Overwrites the file (append false) with a preferences-style map; each value goes through
		// escapeXml so characters like < or & cannot break the markup. A null argument makes
		// escapeXml return null, which concatenation writes as the text null.
		String fileName="/data/data/h264.com/shared_prefs/UserInfo.xml";
		String writestr = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\r\n<map>\r\n";
		OutputStreamWriter osw=null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName,false);			
			osw = new OutputStreamWriter(fos);
			osw.write(writestr);
			writestr="<boolean name=\"cbrp\" value=\"true\" />\r\n";
			osw.write(writestr);
			writestr="<string name=\"username\">"+escapeXml(username)+"</string>\r\n";
			osw.write(writestr);
			writestr="<string name=\"password\">"+escapeXml(passwork)+"</string>\r\n";
			osw.write(writestr);
			writestr="<string name=\"ip\">"+escapeXml(ip)+"</string>\r\n";
			osw.write(writestr);
			writestr="</map>\r\n";
			osw.write(writestr);
			osw.flush();
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the catch around the call in openQQy does not
			// see them.
			Log.e("WatchActvity", e.getMessage(), e);
		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data){
		// Any result code ends this activity, so returning from the login screen also leaves the
		// video entry.
		if(1==requestCode){
			this.finish();
		}
	}

	private static String escapeXml(String s) {
		// TextUtils.htmlEncode replaces <, >, &, ' and " with entities; for example a&b becomes
		// a&amp;b.
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * Callbacks driven by ListViewHelper: it requests pages, binds each row and forwards taps,
	 * with positions indexing the helper's current PageData list.
	 */
	class Listener implements ListViewListener {

		@Override
		public PageData getPageData(int start, int limit) {
			PageData pageData =service.getWatchList(start, limit);
			return pageData;
		}

		@Override
		public void setItemView(View view, int position) {
			// The cast assumes getWatchList fills the page with Device objects.
			Device item = (Device) lvhEquipment.getPageData().getList().get(position);
			TextView equipment_name = (TextView) view.findViewById(R.id.tv_equipment_name);
			equipment_name.setText(item.getDeviceName());
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, final int position,
												long id) {
			Device item = (Device) lvhEquipment.getPageData().getList().get(position);
			openGlobaleye(item.getUsername(), item.getPassword());
		}
	}
}
