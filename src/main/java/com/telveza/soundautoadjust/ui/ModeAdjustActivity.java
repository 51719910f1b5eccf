/*
 * Lets the user pick one of six named sound profiles and apply it to the device's audio stream
 * volumes and ringer mode. Names live in the "Modes" preferences under keys "0" to "5", and each
 * profile's volumes live in a separate preferences file named by its index, which setAudios reads
 * and which AudioManageActivity is started with. A confirmed tap or the long-press menu applies a
 * profile only while the switch is on, posting an ongoing notification with id 4 that the
 * switch-off listener cancels. The name list, current-mode label and switch state are kept in
 * memory and written back in onStop, and onCreate restores them on the next visit.
 */
package com.telveza.soundautoadjust.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.soundautoadjust.R;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceOne;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceThree;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceTwo;

import java.util.ArrayList;
import java.util.List;

public class ModeAdjustActivity extends AppCompatActivity {
	private static final String TAG = "ModeAdjustActivity";
	private Switch modeSwitch;
	private TextView currentMode;
	private Toolbar toolbar;
	private ListView modeLists;

	private ModeListAdapter modeListAdapter;
	private LinearLayout background; //背景

	private ArrayAdapter<String> arrayAdapter;
	/**
	 * The index of each name is its profile slot, shared by the adapter, both dialogs, setAudios
	 * and onStop.
	 */
	private ArrayList<String> arrayList; // 情景模式集合
	private AudioManager audioManager; // 音频管理器
	private boolean firstInFlag = true; // 是否是第一次进来
	private SparseBooleanArray checkedItems;
	// 定义通知栏对象
	Notification notification;
	// 定义通知管理对象
	NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_adjust);

		// 初始化
		initActionBar();

		// 第一次进该activity显示说明文字
		SharedPreferences sharedFirstIn = getSharedPreferences("ModeFirstIn", Context.MODE_PRIVATE);
		// Defaults to true, so the help dialog appears when the flag has never been stored.
		firstInFlag = sharedFirstIn.getBoolean("firstInFlag", true);

		if (firstInFlag) {// 第一次进该activity显示说明文字
			// 弹窗显示说明文字
			showHelpDialog();

			// The flag is stored as false as soon as the dialog is shown, so the help appears once
			// even if the user leaves without dismissing it.
			firstInFlag = false;
			SharedPreferences.Editor editor = sharedFirstIn.edit();// 实例化SharedPreferences.Editor对象
			editor.putBoolean("firstInFlag", firstInFlag);// 用putBoolean的方法保存数据
			editor.apply();// 提交当前数据
		}

		// 背景布局
		background = findViewById(R.id.ll_mode_adjust);

		// 获取音频管理器
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// 找到listView控件
		modeLists = findViewById(R.id.lv_modes);

		// 找到当前情景模式
		currentMode = findViewById(R.id.tv_current_mode);

		// 找到开关
		modeSwitch = findViewById(R.id.sw_mode);

		// 初始化情景模式
		arrayList = new ArrayList<>();

		// 取出之前设置好的情景模式
		SharedPreferences sharedPreferences = getSharedPreferences("Modes", Context.MODE_PRIVATE);

		// Defaults to 0 and can be -1, which onStop stores when the label text is not one of the
		// names.
		int modePosition = sharedPreferences.getInt("modePosition", 0);

		// Defaults to off, so a first visit shows the closed label and the plain background.
		boolean ismodeSw = sharedPreferences.getBoolean("modeSwitch", false);

		// Saved names are read once slot "0" has been saved, an empty name included. Otherwise the
		// six default names are used. Every slot 0 to 5 keeps its place, so each name stays at the
		// index of its volume file.
		if (sharedPreferences.contains(String.valueOf(0))) {// 判断内存中是否之前有设置的情景模式

			for (int i = 0; i < 6; i++) {
				arrayList.add(sharedPreferences.getString(String.valueOf(i), new String()));
			}
		} else {
			// Reached only when no names were ever saved, and it fills the list with the six
			// defaults in place.
			getModeListsContents(); // 初始化情景模式的内容
		}

		modeListAdapter = new ModeListAdapter(this);

		modeLists.setAdapter(modeListAdapter);

		if (ismodeSw) {
			// 设置开关选中
			modeSwitch.setChecked(true);

			background.setBackground(getResources().getDrawable(R.drawable.bg_mode_adjust_new));

			// 显示当前情景模式
			if (modePosition != -1) {
				// For example, a stored modePosition of 2 shows the third name.
				currentMode.setText(arrayList.get(modePosition));
			} else {
				currentMode.setText("未选择模式");
			}

		} else {
			modeSwitch.setChecked(false);

			background.setBackground(getResources().getDrawable(R.drawable.bg_mode_adjust));
			// 显示当前模式已关闭
			currentMode.setText("情景模式已关闭");
		}

		// 设置开关的监听
		modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (!isChecked) {
					background.setBackground(getResources().getDrawable(R.drawable.bg_mode_adjust));
					// 显示当前模式已关闭
					currentMode.setText("情景模式已关闭");

					// 取消状态栏图标
					NotificationManager manager = (NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
					// Id 4 is the same id the tap and menu paths post with, so this removes the
					// current-mode notification.
					manager.cancel(4);
				} else {
					background.setBackground(getResources().getDrawable(R.drawable.bg_mode_adjust_new));
					// Turning the switch on applies no profile, and if nothing is picked onStop
					// stores -1 for this label text.
					currentMode.setText("未选择模式");
				}
			}
		});

		// 长按listView每一项显示对话框
		modeLists.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

				// 显示弹窗
				showMenu(i);
				// Returning true consumes the long press, so the tap listener does not also fire.
				return true;
			}
		});
		modeLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// With the switch off, a tap only shows a toast and no volume changes.
				if (modeSwitch.isChecked()) {
					// 【1】弹窗
					AlertDialog.Builder builder = new AlertDialog.Builder(ModeAdjustActivity.this);
					builder.setTitle("提示");
					builder.setMessage("启动该模式？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// 【2】显示模式
							if (arrayList != null) {
								currentMode.setText(arrayList.get(position));
							}

							// 判断是否有定时情景调整正在进行
							SharedPreferences sharedTimeSwitch = getSharedPreferences("TimeSwitch", Context.MODE_PRIVATE);

							// 关闭定时
							boolean isTimeOpened = sharedTimeSwitch.getBoolean("timeSw", false);

							// Each timed service whose slot is checked is stopped, so it cannot
							// override the chosen profile. The "timeSw" flag itself is not changed
							// here.
							if (isTimeOpened) {// 定时已打开
								SharedPreferences shared1 = getSharedPreferences("Time1", Context.MODE_PRIVATE);
								SharedPreferences shared2 = getSharedPreferences("Time2", Context.MODE_PRIVATE);
								SharedPreferences shared3 = getSharedPreferences("Time3", Context.MODE_PRIVATE);

								boolean check1 = shared1.getBoolean("check1", false);
								boolean check2 = shared2.getBoolean("check2", false);
								boolean check3 = shared3.getBoolean("check3", false);

								if (check1) {
									Intent intent = new Intent(ModeAdjustActivity.this, TimeAdjustServiceOne.class);
									intent.putExtra("timePosition", 0);
									stopService(intent);
								}

								if (check2) {
									Intent intent = new Intent(ModeAdjustActivity.this, TimeAdjustServiceTwo.class);
									intent.putExtra("timePosition", 1);
									stopService(intent);
								}

								if (check3) {
									Intent intent = new Intent(ModeAdjustActivity.this, TimeAdjustServiceThree.class);
									intent.putExtra("timePosition", 2);
									stopService(intent);
								}
							}

							// 【3】状态栏提醒已进入该模式
							//【1】创建一个通知
							NotificationCompat.Builder mBuilder =
									(NotificationCompat.Builder) new NotificationCompat.Builder(ModeAdjustActivity.this)
											.setSmallIcon(R.drawable.app_icon)
											.setContentTitle("音量自适应助手")
											.setContentText("当前模式：" + arrayList.get(position));

							// Ongoing keeps the notification from being swiped away, so it stays
							// until the switch-off listener cancels id 4.
							mBuilder.setOngoing(true);
							//点击通知执行返回音量自适应助手页面
							Intent resultIntent = new Intent(ModeAdjustActivity.this, MainActivity.class);

							// TaskStackBuilder可以创造一系列的activity Stack
							TaskStackBuilder stackBuilder = TaskStackBuilder.create(ModeAdjustActivity.this);

							// 添加这个intent的所有返回栈activity,这些都是跟父activity有关系的
							stackBuilder.addParentStack(MainActivity.class);

							//addNextIntent加入最顶部的activity
							stackBuilder.addNextIntent(resultIntent);
							// Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse one
							// PendingIntent and refresh its extras.
							PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
							mBuilder.setContentIntent(resultPendingIntent);
							mNotificationManager =
									(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							//【2】通过通知管理器来发起通知，使用相同的ID以覆盖之前的通知
							notification = mBuilder.build();
							// Replaces the defaults so that posting the notification plays the
							// default sound.
							notification.defaults = Notification.DEFAULT_SOUND;

							// 发送该通知
							mNotificationManager.notify(4, notification);

							// 【4】调整至该模式的音量大小
							setAudios(position);
						}
					});

					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					builder.show();
				} else {
					Toast.makeText(ModeAdjustActivity.this, "请先开启情景模式开关", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Applies the profile stored in the preferences file named by the position, for example file
	 * "2" for the third name.
	 */
	private void setAudios(int position) {
		// 取出数据
		SharedPreferences shared = getSharedPreferences(String.valueOf(position), Context.MODE_PRIVATE);
		// Keys that were never saved read as 0, so an unset profile sets each stream to volume 0.
		int sysVolume = shared.getInt("sys", 0);
		int callVolume = shared.getInt("call", 0);
		int mediaVolume = shared.getInt("media", 0);
		int clockVolume = shared.getInt("clock", 0);
		int ringVolume = shared.getInt("ring", 0);
		int notifyVolume = shared.getInt("notify", 0);

		boolean isSilent = shared.getBoolean("silent", false);
		boolean isVibrate = shared.getBoolean("vibrate", false);


		//音量设置----系统

		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
				sysVolume,
				AudioManager.FLAG_PLAY_SOUND);
		//音量设置----通话
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				callVolume,
				AudioManager.FLAG_PLAY_SOUND);
		//音量设置----多媒体
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, AudioManager.FLAG_PLAY_SOUND);
		//音量设置----闹铃
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
				clockVolume,
				AudioManager.FLAG_PLAY_SOUND);
		//音量设置----铃声
		audioManager.setStreamVolume(AudioManager.STREAM_RING,
				ringVolume,
				AudioManager.FLAG_PLAY_SOUND);
		//音量设置----通知
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
				notifyVolume,
				AudioManager.FLAG_PLAY_SOUND);

		// Ringer mode is applied after the stream volumes. When both flags are true, vibrate is
		// applied last and wins over silent; with neither, the phone rings normally.
		if (!isSilent && !isVibrate) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
		if (isSilent) { // 静音

			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		if (isVibrate) { // 震动

			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}

	}

	private void showMenu(final int position) {
		// 【1】弹窗

		AlertDialog.Builder builder = new AlertDialog.Builder(ModeAdjustActivity.this);

		// The item index passed to onClick matches the switch cases below: 0 applies the profile,
		// 1 renames it, 2 opens its settings.
		final String[] items = new String[]{"启动该模式", "重命名", "设置"};

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case 0:// 【1】启动该模式
						// Unlike the tap path, this branch asks for no confirmation, stops no
						// timed service and sets no notification sound.
						if (modeSwitch.isChecked()) {
							// 【2】显示模式
							if (arrayList != null) {
								currentMode.setText(arrayList.get(position));
							}

							// 【3】状态栏提醒已进入该模式
							NotificationCompat.Builder mBuilder =
									(NotificationCompat.Builder) new NotificationCompat.Builder(ModeAdjustActivity.this)
											.setSmallIcon(R.drawable.app_icon)
											.setContentTitle("音量自适应助手")
											.setContentText("当前模式：" + arrayList.get(position));

							mBuilder.setOngoing(true);
							//点击通知执行返回音量自适应助手页面
							Intent resultIntent = new Intent(ModeAdjustActivity.this, MainActivity.class);

							// TaskStackBuilder可以创造一系列的activity Stack
							TaskStackBuilder stackBuilder = TaskStackBuilder.create(ModeAdjustActivity.this);

							// 添加这个intent的所有返回栈activity,这些都是跟父activity有关系的
							stackBuilder.addParentStack(MainActivity.class);

							//addNextIntent加入最顶部的activity
							stackBuilder.addNextIntent(resultIntent);
							PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
							mBuilder.setContentIntent(resultPendingIntent);
							NotificationManager mNotificationManager =
									(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							// 通知的ID
							int notifyId = 4;

							//【2】通过通知管理器来发起通知，使用相同的ID以覆盖之前的通知
							mNotificationManager.notify(notifyId, mBuilder.build());

							// 【4】调整至该模式的音量大小
							setAudios(position);
						} else {

							Toast.makeText(ModeAdjustActivity.this, "请先开启情景模式开关", Toast.LENGTH_SHORT).show();
						}

						break;
					case 1:// 【2】重命名
						// The rename is written to preferences only later, in onStop.
						showEditNameDialog(position);
						break;
					case 2:// 【3】设置
						// Same target and extra as the settings icon in each row, so both routes
						// edit the same slot.
						Intent intent = new Intent(ModeAdjustActivity.this, AudioManageActivity.class);
						intent.putExtra("modePosition", position);
						startActivity(intent);
						break;
				}
			}
		});

		builder.show();
	}

	/**
	 * 重命名对话框
	 *
	 * @param i
	 */
	private void showEditNameDialog(final int i) {
		// 【1】设置一个editText
		final EditText et = new EditText(this);
		// The field starts with the trimmed name, so the text saved on confirm has no leading or
		// trailing spaces unless the user types them.
		et.setText(arrayList.get(i).trim());
		// 【2】对话框
		new AlertDialog.Builder(this).setTitle("请输入")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(et)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The rename changes only the in-memory list. It reaches the "Modes"
						// preferences in onStop; a shown current mode takes the new name.
						if (currentMode.getText().toString().equals(arrayList.get(i))) {
							currentMode.setText(et.getText().toString());
						}
						// The list is updated after the label check so that the check compares
						// against the old name.
						arrayList.set(i, et.getText().toString());
						// The adapter reads arrayList directly, so this refresh is enough to
						// redraw the renamed row.
						modeListAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	@Override
	protected void onStop() {
		// Saving in onStop also covers leaving through the toolbar arrow, since that path calls
		// finish.
		super.onStop();
		// 保存已设置的情景模式
		SharedPreferences sharedPreferences = getSharedPreferences("Modes", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// 保存当前情景模式
		if (!currentMode.getText().toString().isEmpty() && !currentMode.getText().toString().equals("情景模式已关闭")) {
			// indexOf returns the first match, so with two rows named "A" and the second one
			// active, 0 is saved. A label such as "未选择模式" that is not in the list saves -1.
			editor.putInt("modePosition", arrayList.indexOf(currentMode.getText().toString()));
		}

		// 保存各个模式
		if (arrayList != null) {
			// Writes one key per list entry, "0" to "5" for the six slots, which is what onCreate
			// reads back.
			for (int i = 0; i < arrayList.size(); i++) {
				editor.putString(String.valueOf(i), arrayList.get(i));
			}
		}

		// 保存开关状态
		editor.putBoolean("modeSwitch", modeSwitch.isChecked());
		// apply writes in the background, so onStop does not wait on disk.
		editor.apply();
	}

	/**
	 * 初始化listView
	 *
	 * @return 数据源
	 */
	private List<String> getModeListsContents() {
		// Fills only an empty list, so a repeat call cannot add the defaults twice.
		if (arrayList.size() == 0) {
			arrayList.add("在家");
			arrayList.add("教室");
			arrayList.add("公司");
			arrayList.add("户外");
			arrayList.add("菜市场");
			arrayList.add("其他");
		}

		// Returns the same list instance the field holds.
		return arrayList;
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		toolbar = findViewById(R.id.tb_toolbar);

		setTitle("情景自适应");
		setSupportActionBar(toolbar);
		// A transparent toolbar lets the background drawable that shows the switch state show
		// through.
		toolbar.setBackgroundColor(Color.TRANSPARENT);
		toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
		// The arrow closes this screen, and onStop still runs and saves its state.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//点击左箭头返回
				ModeAdjustActivity.this.finish();
			}
		});
	}

	/**
	 * Shows the one-time explanation that onCreate triggers on the first visit.
	 */
	private void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(R.drawable.app_icon);
		builder.setTitle("情景自适应");
		builder.setMessage("该模式下您可以事先设置好各种情景下（如公司等）的音量信息，然后随时一键切换各种情景，做到音量的情景化自适应");
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Holds a row's views and is stored as the row's tag, so a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView modeName, line;
		ImageView set; //设置情景
	}

	/**
	 * Reads arrayList directly, so the list and the rows always have the same count and order.
	 */
	class ModeListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ModeListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			// A row is inflated only when there is no recycled view, and otherwise the cached
			// holder is reused.
			if (view == null) {
				// 获得View
				view = mInflater.inflate(R.layout.item_mode_lists, null);
				holder = new ViewHolder();
				holder.modeName =view.findViewById(R.id.tv_mode_name);

				holder.line = view.findViewById(R.id.tv_line);
				holder.set = view.findViewById(R.id.iv_set);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.modeName.setText(arrayList.get(i));

			// The listener is set again on every bind, so a recycled row opens the settings of its
			// current position i rather than the slot it was first made for.
			holder.set.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ModeAdjustActivity.this, AudioManageActivity.class);
					intent.putExtra("modePosition", i);
					startActivity(intent);
				}
			});
			return view;
		}
	}
}
