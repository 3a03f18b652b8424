/*
 * Shows and edits the signed-in user's profile: avatar, sex, birthday, email, two phone numbers
 * and a signature. initData loads a UserFile from MemberService on a worker thread and posts
 * updateHandler, which fills the form on the UI thread. The camera and gallery buttons go through
 * ObtainPicturesCall, and onActivityResult chains the result into a 192x192 crop whose bitmap
 * lands in photo. TbSubmit validates the form, copies it into mUserFile through saveUserFile and
 * uploads it with any new photo. saveInstanceState and restoreInstanceState carry the half-edited
 * form across recreation, and isRestoreInstanceState stops a fresh server load from overwriting
 * it.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.album.TouchImageActivity;
import com.selritia.jxhd.client.yxt.datamodel.user.UserFile;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.MemberService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.io.URLConnectionDownloader;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonImageActivity extends BaseActivity implements NLTopbar.OnSubmitListener, BaseActivity.SaveInstance,
		NLTopbar.OnReloadListener {
	/**
	 * Request code for the crop activity; onActivityResult reads the cropped bitmap only for this
	 * code.
	 */
	public static final int PHOTORESOULT = 2;

	private ImageView ivFace;
	private RadioButton rbMale;
	private RadioButton rbFemale;
	private NLEditText etBirthday;
	private NLEditText etEmail;
	private NLEditText etTelephone1;
	private NLEditText etTelephone2;
	private NLEditText etSign;
	private Button btnCamera;
	private Button btnPhoto;

	/**
	 * Taken from UserInfoService.UserInfo_2; its telephones and sign fill the form before the
	 * server data arrives and are updated after a successful save.
	 */
	private UserInfo mUserInfor;
	/**
	 * Latest cropped avatar; while it is non-null, TbSubmit uploads it and clears the old cached
	 * images.
	 */
	private Bitmap photo;
	/**
	 * Server profile; stays null until the load thread or a restored state sets it, and the click,
	 * crop and save paths depend on it.
	 */
	private UserFile mUserFile = null;
	private MemberService service = new MemberService();
	private ObtainPicturesCall mPicturesCall = new ObtainPicturesCall(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);

		ApplicationUtils.saveLastActivity(PersonImageActivity.class);

		initView();
		initWidget();
		initWidgetEvent();
		initData();
	}

	private void initView() {
		setContentView(R.layout.panel_person_image);
		mNLTopbar.setSubmitListener("保存", this);
	}

	private void initWidget() {
		ivFace = (ImageView) findViewById(R.id.face);
		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnPhoto = (Button) findViewById(R.id.btnPhoto);

		rbMale = (RadioButton) findViewById(R.id.rbMale);
		rbFemale = (RadioButton) findViewById(R.id.rbFemale);
		etBirthday = (NLEditText) findViewById(R.id.etBirthday);
		etEmail = (NLEditText) findViewById(R.id.etEmail);
		etTelephone1 = (NLEditText) findViewById(R.id.etTelephone1);
		etTelephone2 = (NLEditText) findViewById(R.id.etTelephone2);
		etSign = (NLEditText) findViewById(R.id.etSign);

		etEmail.setDividerVisible(View.GONE);
	}

	private void initData() {
		mUserInfor = UserInfoService.UserInfo_2;
		// 保存instanceState回来的，不用加载
		if (!isRestoreInstanceState && mUserInfor != null) {
			showPhoneNumber(mUserInfor.telephones);
			etSign.setContent(mUserInfor.sign);
			Utils.showProgressDialog(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mUserFile = service.get(mUserInfor.getUserId());
						if (mUserFile == null) {
							ApplicationUtils.toastMakeTextLong("加载个人信息失败！");
							// Routes the failure into the catch below, so doErrorReload shows the
							// reload option, which leads back here through errorReload.
							throw new UnCatchException();
						}
						URLConnectionDownloader.download(mUserFile.getImageUrl());
						updateHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						mNLTopbar.doErrorReload(e);
					} finally {
						Utils.dismissProgressDialog();
					}
				}
			}).start();
		}
	}

	protected Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is 0 for a fresh load (sendEmptyMessage) and 1 when sent by
			// restoreInstanceState.
			if (msg.what == 0 && mUserFile != null) {
				etBirthday.setContent(mUserFile.getBirthday());
				etEmail.setContent(mUserFile.getEmail());
				// Sex code 1 checks the female button and 2 the male one; any other value leaves
				// both as they are, matching saveUserFile's mapping.
				if (mUserFile.getSax() == 1) {
					rbFemale.setChecked(true);
				} else if (mUserFile.getSax() == 2) {
					rbMale.setChecked(true);
				}
				// The phone fields are overwritten only on a fresh load (arg1 0), when the server's
				// mobile string differs from the locally cached telephones.
				if (msg.arg1 == 0 && !mUserFile.getMobile().equals(mUserInfor.telephones)) {
					showPhoneNumber(mUserFile.getMobile());
				}
				AsyncImageLoader.loadDrawable(ivFace, mUserFile.getImageUrl(), false);
			}
		}
	};

	private void initWidgetEvent() {
		ivFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserFile != null) {
					Bundle bundle = new Bundle();
					bundle.putString("imageUrl", mUserFile.getImageUrl());
					Utils.startActivity(PersonImageActivity.this, TouchImageActivity.class, bundle);
				}
			}
		});

		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPicturesCall.cameraPictures();
			}
		});

		btnPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPicturesCall.systemPictures();
			}
		});

		etBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.createDatePicker(PersonImageActivity.this, etBirthday.getContent(), etBirthday.getEditText());
			}
		});
	}

	private boolean isValidEmail() {
		String email = etEmail.getContent();
		// Empty input is accepted below, so email stays optional; only non-empty text must match
		// the pattern.
		String check = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(email);
		boolean isMatched = matcher.matches();
		// 邮箱输入不为空，并且不符合邮箱正则格式
		if (!"".equals(email) && !isMatched) {
			ApplicationUtils.toastMakeTextLong("邮箱格式不正确!");
			etEmail.requestFocus();
			etEmail.getEditText().selectAll();
			return false;
		}
		return true;
	}

	private boolean isValidPhoneNumber() {
		String phoneNumber1 = etTelephone1.getContent();
		String phoneNumber2 = etTelephone2.getContent();
		// Accepts exactly 11 digits starting 13, 15 or 18: "13812345678" passes, "12812345678" and
		// "1381234567" fail. Because of the anchors, find behaves like a full match.
		String regExp = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
		Pattern p = null;
		Matcher m1 = null;
		Matcher m2 = null;

		p = Pattern.compile(regExp);
		m1 = p.matcher(phoneNumber1);
		m2 = p.matcher(phoneNumber2);

		// Disabled or empty fields are skipped, and only the first bad field is reported and
		// focused.
		if (etTelephone1.isEnabled() && !"".equals(phoneNumber1) && !m1.find()) {
			ApplicationUtils.toastMakeTextLong("手机号码输入有误!");
			etTelephone1.requestFocus();
		} else if (etTelephone2.isEnabled() && !"".equals(phoneNumber2) && !m2.find()) {
			ApplicationUtils.toastMakeTextLong("手机号码输入有误!");
			etTelephone2.requestFocus();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * After a new avatar is uploaded, removes the local files for both the old profile image URL
	 * and the user's photo URL and drops their loader cache entries, so the new image gets
	 * fetched. Errors are only logged.
	 */
	private void deleteImageFile() {
		try {
			File file = new File(Utils.getpath(mUserFile.getImageUrl()));
			if (file.exists()) {
				file.delete();
			}
			file = new File(Utils.getpath(mUserInfor.getPhotoUrl()));
			if (file.exists()) {
				file.delete();
			}

			AsyncImageLoader.clear(mUserFile.getImageUrl());
			AsyncImageLoader.clear(mUserInfor.getPhotoUrl());
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	/**
	 * Splits a comma-joined string such as "13800000000,13900000000" into the two fields. Enabled
	 * fields get the raw number and disabled ones get Tools.formatPhoneNumPartition's form. A null
	 * string fails the split and is only logged.
	 */
	private void showPhoneNumber(String phoneNumber) {
		try {
			String[] telephones = phoneNumber.split(",");
			if (telephones.length > 0) {
				if (etTelephone1.isEnabled()) {
					etTelephone1.setContent(telephones[0]);
				} else {
					etTelephone1.setContent(Tools.formatPhoneNumPartition(telephones[0]));
				}
			}
			if (telephones.length > 1) {
				if (etTelephone2.isEnabled()) {
					etTelephone2.setContent(telephones[1]);
				} else {
					etTelephone2.setContent(Tools.formatPhoneNumPartition(telephones[1]));
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// A result that arrives after the activity was recreated is treated as RESULT_OK, and
			// the flag is cleared so later results are checked normally.
			if (isRestoreInstanceState) {
				resultCode = RESULT_OK;
				isRestoreInstanceState = false;
			}
			if (resultCode == RESULT_OK) {
				if (requestCode == PHOTORESOULT) {
					Bitmap temp = photo;
					// The crop intent asks for return-data, so the bitmap comes back in the "data"
					// extra. The previous bitmap is recycled only after the new one has been shown
					// and saved.
					photo = (Bitmap) data.getParcelableExtra("data");

					if (photo != null) {
						ivFace.setImageBitmap(photo);
						String path = Tools.getBlankImageFile().getAbsolutePath();
						mUserFile.setImageUrl(path);
						Utils.saveBitmapToLocal(path, photo);
						Utils.imageRecycled(temp);
					}
				} else if (requestCode == 1) {
					doCropPhoto();
				} else if (requestCode == 3) {
					mPicturesCall.getImagePath(data);
					doCropPhoto();
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	protected void doCropPhoto() {
		// Nothing happens if no picture file was obtained or it no longer exists.
		if (mPicturesCall.mFilePictures != null && mPicturesCall.mFilePictures.exists()) {
			Intent intent = getCropImageIntent(Uri.fromFile(mPicturesCall.mFilePictures));
			if (intent != null) {
				this.startActivityForResult(intent, PHOTORESOULT);
			}
		}
	}

	/**
	 * Constructs an intent for image cropping.
	 */
	public Intent getCropImageIntent(Uri photoUri) {
		// Square 1:1 crop scaled to 192x192, with the bitmap returned inline rather than written
		// to a URI.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 192);
		intent.putExtra("outputY", 192);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Copies the form into mUserFile: male becomes 2, female 1 and neither 0. Hyphens are removed
	 * from both phone fields so the stored numbers carry no display formatting.
	 */
	private void saveUserFile() {
		if (mUserFile != null) {
			if (rbMale.isChecked()) {
				mUserFile.setSax(2);
			} else if (rbFemale.isChecked()) {
				mUserFile.setSax(1);
			} else {
				mUserFile.setSax(0);
			}

			mUserFile.telephotone1 = etTelephone1.getContent().replaceAll("-", "");
			mUserFile.telephotone2 = etTelephone2.getContent().replaceAll("-", "");
			mUserFile.sign = etSign.getContent();

			mUserFile.setEmail(etEmail.getContent());
			mUserFile.setBirthday(etBirthday.getContent());
		}
	}

	/** 保存资料 */
	@Override
	public void TbSubmit() {
		if (mUserInfor != null) {
			// Phone validation runs first, and by short-circuit the email is checked only if the
			// phones pass.
			if (isValidPhoneNumber() && isValidEmail()) {
				Utils.showSubmitProgressDialog(this);

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							try {
								byte[] image = null;
								saveUserFile();
								if (photo != null) {
									image = Utils.Bitmap2Bytes(photo);
								}

								if (service.update(mUserFile, image)) {
									if (photo != null) {
										deleteImageFile();
									}

									// Stored comma-joined so that showPhoneNumber splits it back
									// into the same two fields next time.
									mUserInfor.telephones = mUserFile.telephotone1 + "," + mUserFile.telephotone2;
									mUserInfor.sign = mUserFile.sign;
									mUserInfor.saveUserInfo();

									Utils.showSubmitSuccessToast();
									MainPanelActivity.refreshPanel(PersonImageActivity.this, 2);
									finish();
								} else {
									ApplicationUtils.toastMakeTextLong("保存个人信息失败！");
								}
							} catch (Exception e) {
								Tools.printStackTrace(PersonImageActivity.this, e);
							}
						} finally {
							Utils.dismissProgressDialog();
						}
					}
				}).start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.imageRecycled(photo);
	}

	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		// Flushes the current edits into mUserFile first, so the serialized object matches what is
		// on screen.
		saveUserFile();

		mPicturesCall.saveInstance(savedInstanceState);
		savedInstanceState.putSerializable("mUserFile", mUserFile);

		savedInstanceState.putString("PersonImageActivity_etTelephone1", etTelephone1.getContent());
		savedInstanceState.putString("PersonImageActivity_etTelephone2", etTelephone2.getContent());
		savedInstanceState.putString("PersonImageActivity_etBirthday", etBirthday.getContent());
		savedInstanceState.putString("PersonImageActivity_etEmail", etEmail.getContent());
		savedInstanceState.putString("PersonImageActivity_etSign", etSign.getContent());
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		mPicturesCall.restoreInstance(savedInstanceState);

		// Form fields are restored only when a profile was saved. The handler message is delayed
		// 500 ms and carries arg1 1, so the saved phone text is not replaced by the server's
		// mobile value.
		mUserFile = (UserFile) savedInstanceState.getSerializable("mUserFile");
		if (mUserFile != null) {
			updateHandler.sendMessageDelayed(updateHandler.obtainMessage(0, 1, 0), 500);

			etTelephone1.setText(savedInstanceState.getString("PersonImageActivity_etTelephone1"));
			etTelephone2.setText(savedInstanceState.getString("PersonImageActivity_etTelephone2"));
			etBirthday.setText(savedInstanceState.getString("PersonImageActivity_etBirthday"));
			etEmail.setText(savedInstanceState.getString("PersonImageActivity_etEmail"));
			etSign.setText(savedInstanceState.getString("PersonImageActivity_etSign"));
		}
	}

	@Override
	public void errorReload() {
		initData();
	}
}
