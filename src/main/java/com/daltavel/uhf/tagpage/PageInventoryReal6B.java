/*
 * Runs a repeating 6B tag inventory from a page view and keeps its tag list current. The
 * start/stop button toggles the running flag in the AppState instance, sends one inventory6B
 * command at once and schedules two 2-second loops: commandTask resends the command and
 * refreshTask redraws the tag list. Refresh broadcasts that carry a reply code push the next
 * command back to 2 seconds after that reply, and writeLog broadcasts append to the log list. The
 * constructor registers the receiver and resumes list refresh if the reader is already running.
 * Detaching from the window stops both loops, clears the running flag and unregisters the
 * receiver.
 */
package com.daltavel.uhf.tagpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.reader.state.AppState;
import app.serial.SerialLink;
import app.state.Config;
import app.state.LinkState;

import com.daltavel.uhf.LogList;
import com.daltavel.uhf.TagReal6BList;

import otl.uhf.R;

// PageInventoryReal6B 是一个自定义的视图组件，用于展示实时的 6B 标签盘点页面
public class PageInventoryReal6B extends LinearLayout {
	/**
	 * Static like linkState, so all instances share both fields, and each constructor overwrites
	 * them from AppState.
	 */
	private static Config readerConfig;
	private TextView startStopButton;
	private TagReal6BList tagList;
	private AppState reader;
	/**
	 * Null when AppState has no serial link or getting it threw; toggleInventory checks this
	 * before any command is sent or commandTask is posted.
	 */
	private SerialLink readerControl;
	private static LinkState linkState;
	private Context context;
	// 日志列表
	private LogList logList;
	// handler 循环查询
	private Handler refreshHandler = new Handler();
	// 定时对标签列表进行刷新，间隔2秒
	private Runnable refreshTask = new Runnable() {
		@Override
		// 定时更新标签列表并重新安排下一次更新
		public void run() {
			refreshTagList();
			// Reposts itself, so it keeps running every 2 seconds until a removeCallbacks call
			// cancels it.
			refreshHandler.postDelayed(this, 2000);
		}
	};
	// 定时发送 M 命令，间隔2秒
	private Handler commandHandler = new Handler();
	// 定时发送 M 命令，间隔2秒
	private Runnable commandTask = new Runnable() {
		@Override
		public void run() {
			readerControl.inventory6B(readerConfig.readerId);
			// Resends even when no reply arrives, so the loop keeps going without replies; replies
			// only reset this timer through commandReceiver.
			commandHandler.postDelayed(this, 2000);
		}
	};
	private LocalBroadcastManager broadcastManager;
	// 启动/停止按钮的点击事件监听器
	private OnClickListener startStopListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.startstop6b:
				toggleInventory();
				break;
			}
		}
	};
	// 广播接收器
	private final BroadcastReceiver commandReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.reader.helper.refresh.ISO180006B")) {
				// A missing cmd extra reads as 0x00 and is handled like that code.
				switch(intent.getByteExtra("cmd", (byte) 0x00)){
				// 如果命令是 0x00, 0x01, 0x02，则刷新标签显示；盘点进行中时重新计划命令任务，否则取消命令任务
				case 0x00:
				case 0x01:
				case 0x02:
					refreshTagDisplay();
					if(!reader.isActive()){
						commandHandler.removeCallbacks(commandTask);
						break;
					}
					// Removing first keeps at most one commandTask pending. For example, a reply
					// 1.5 s after a send moves the next send from 2 s to 3.5 s instead of adding a
					// second one.
					commandHandler.removeCallbacks(commandTask);
					commandHandler.postDelayed(commandTask, 2000);
					break;
				// 如果命令是 0xB0，则刷新标签显示并重新计划命令任务
				case (byte) 0xB0:
					// Unlike the codes above, this one reschedules without checking isActive.
					refreshTagDisplay();
					commandHandler.removeCallbacks(commandTask);
					commandHandler.postDelayed(commandTask, 2000);
					break;
				}
			}else if (intent.getAction().equals("com.reader.helper.writeLog")) {
				// The log type defaults to 16 when the intent carries none.
				logList.writeLog(intent.getStringExtra("log"),intent.getIntExtra("type", 16));
			}
		}
	};
	// 清空标签列表的方法
	private void clearTagList(){
		tagList.clearList();
	}
	// 刷新标签列表的方法
	private void refreshTagList(){
		tagList.refreshList();
	}
	// 更新按钮状态的方法
	private void updateButtonState(boolean isActive){
		if(isActive){ // 如果处于活动状态
			// 设置开始/停止按钮的背景为禁用状态
			startStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_disenabled_background));
			// 设置开始/停止按钮的文本为停止盘点
			startStopButton.setText(getResources().getString(R.string.stop_inventory));
		}else{ // 如果处于非活动状态
			// 设置开始/停止按钮的背景为正常状态
			startStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			// 设置开始/停止按钮的文本为开始盘点
			startStopButton.setText(getResources().getString(R.string.start_inventory));
		}
	}
	// 刷新标签显示的方法
	private void refreshTagDisplay(){
		// 刷新标签列表的显示
		tagList.refreshDisplay();
	}
	// 切换盘点状态的方法
	private void toggleInventory() {
		// readerControl is set only in the constructor, so a page built without a serial link can
		// never start.
		if (readerControl == null) { // 读卡器未连接
			Toast.makeText(context, R.string.rs232_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// The running state is read from the button label, so updateButtonState must keep the
		// label in step: the start text means start, and any other text means stop.
		boolean inventoryStatus = false;
		// 如果开始/停止按钮的文本是"开始盘点"
		if (startStopButton.getText().toString().equals(getResources().getString(R.string.start_inventory))) {
			inventoryStatus = true;
			// 设置读卡器为活动状态
			reader.setRunning(true);
			// 发送 M 命令给串行链接
			readerControl.inventory6B(readerConfig.readerId);
			// 移除命令 Task 对象的回调函数并重新设置它
			commandHandler.removeCallbacks(commandTask);
			// The first resend comes 2 seconds after this immediate send, unless a reply moves it
			// later.
			commandHandler.postDelayed(commandTask, 2000);
			// 移除刷新 Task 对象的回调函数并重新设置它
			refreshHandler.removeCallbacks(refreshTask);
			refreshHandler.postDelayed(refreshTask, 2000);
		} else {
			// 设置读卡器为非活动状态
			reader.setRunning(false);
			// 移除命令 Task 对象的回调函数
			commandHandler.removeCallbacks(commandTask);
			// 移除刷新 Task 对象的回调函数
			refreshHandler.removeCallbacks(refreshTask);
		}
		// 更新按钮状态
		updateButtonState(inventoryStatus);
		// 刷新标签列表
		refreshTagList();
	}
	public PageInventoryReal6B(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// 使用布局加载器从布局文件中解析实时 6B 标签页视图
		LayoutInflater.from(context).inflate(R.layout.page_inventory_real_6b, this);
		try {
			reader = AppState.getInstance();
			readerControl = reader.getSerialLink();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		readerConfig = reader.getConfig();
		linkState = reader.getLinkState();
		logList = (LogList) findViewById(R.id.log_list);
		startStopButton = (TextView) findViewById(R.id.startstop6b);
		tagList = (TagReal6BList) findViewById(R.id.tag_real_6b_list);
		startStopButton.setOnClickListener(startStopListener);
		broadcastManager = LocalBroadcastManager.getInstance(this.context);
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction("com.reader.helper.writeLog");
		commandFilter.addAction("com.reader.helper.refresh.ISO180006B");
		// Registered once per instance; onDetachedFromWindow is the only place it is unregistered.
		broadcastManager.registerReceiver(commandReceiver, commandFilter);
		// If the reader is already started, list refresh resumes without sending a command; the
		// button follows isActive too.
		if (reader.isActive()) {
			// 移除刷新任务
			refreshHandler.removeCallbacks(refreshTask);
			// 延迟执行刷新任务
			refreshHandler.postDelayed(refreshTask, 2000);
		}
		updateButtonState(reader.isActive());
	}
	// 重置函数
	public void reset(){
		// The tag list is refreshed and redrawn before clearList runs, so the list ends empty.
		linkState.reset(); // 调用读取器助手上的重置方法
		refreshTagList(); // 刷新标签列表
		refreshTagDisplay(); // 刷新标签显示
		clearTagList(); // 清空标签列表
	}
	// The pager drops a page only for good (another menu item, or the screen closes): its
	// inventory, tasks and receiver end with it.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The flag lives in the AppState instance, so isActive reads false for any caller after
		// this.
		reader.setRunning(false);
		// Both tasks repost themselves, so they must be removed here or they would keep firing
		// after the view is gone.
		commandHandler.removeCallbacks(commandTask);
		refreshHandler.removeCallbacks(refreshTask);
		// Without this, the local broadcast manager would keep delivering to the detached view.
		broadcastManager.unregisterReceiver(commandReceiver);
	}
	// 按键事件处理函数
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果按下了返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果日志列表处理了返回键
			if (logList.handleBack()) {
				// 把事件消费掉
				return true;
			}
		}
		// 否则继续传递事件
		return super.onKeyDown(keyCode, event);
	}
}
