/*
 * Shows the chats of one event as swipeable pages in a ViewPager, and drives the bottom toolbar,
 * share and menu actions, shake gestures and voice recording for whichever chat is on screen.
 * onCreate reads the event id and an optional starting chat id from the intent, looks the event up
 * in DataCache.eventCache, and DataLoadTask builds one ChatPage per entry of DataCache.chatList.
 * Page changes then run onPageSelected, setCurrentPic and showPic, which loads the page, sets the
 * shared chat field and reconfigures the toolbar; most handlers read that chat field. Child
 * activities report back through onActivityResult by request code, and two Handler subclasses
 * deliver recorded audio and typed messages to the current page.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.ChatPagerAdapter;
import com.garmeren.view.component.AddItemPanel;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ChatPage;
import com.garmeren.view.component.HoldTalkButton;
import com.garmeren.view.component.MessageEditView;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.PressHoldTextButton;
import com.garmeren.view.component.PromoteAlertDialog;
import com.garmeren.view.component.ShakeDialog;
import com.garmeren.view.component.ShareDialog;
import com.garmeren.view.handler.AddEventHandler;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.LikeChatTask;
import com.garmeren.view.task.UpdateChatAudioTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements several listener interfaces so the sensor manager, the unlock button, the pager,
 * PopMenu and the pages can all call back into this one activity; PopMenu gets this activity as
 * its callback target, so menu picks arrive in callback.
 */
public class ChatDetailActivity extends Activity implements SensorEventListener,
		PressHoldTextButton.OnHoldListener,
		RefreshHandler, CallbackHandler,
		ViewPager.OnPageChangeListener, AddEventHandler {
	private BackButton backBtn;
	private TextView indexView;
	private ImageButton sendBtn;
	private Button likeBtn, trashBtn;
	private ImageButton operaBtn, jfyBtn;
	private ViewGroup bottomBar;
	private PressHoldTextButton unlockBtn;
	private ViewPager chatContainer;
	/**
	 * The chat on the current page, reassigned by showPic and deleteChat; it is null until the
	 * first page is shown, which is why the click and sensor handlers check it before use.
	 */
	private Chat chat;
	/**
	 * Looked up in DataCache.eventCache by eventId; when nothing is cached for that id, onCreate
	 * finishes before any view is set up.
	 */
	private DeviceLocationInfo event;
	/**
	 * May hold a negative local id until setEventId swaps in the real one.
	 */
	private Integer eventId;
	private AudioRecordHandler handler;
	private HoldTalkButton holdTalkBtn;
	private MessageEditView messageBtn;
	private AddItemPanel addItemPanel;
	private MessagePostHandler msgHandler;

	private ChatPagerAdapter pagerAdapter;
	/**
	 * Read only in showPic, where it decides whether operaBtn is re-enabled after refresh disabled
	 * it.
	 */
	private Boolean showUIFlag = true;
	/**
	 * Kept in step with the pager position: setCurrentPic assigns it and changePic adds relative
	 * steps to it.
	 */
	private Integer currIndex = 0;
	/**
	 * Chat ID that DataLoadTask should open on; set from the intent's "chatId", from the
	 * two-argument form of refresh, or by changePic. When it is null or matches no chat, the first
	 * page is shown.
	 */
	private Integer initId = null;
	/**
	 * Set by the mere presence of the "closeFlag" extra, not its value; finish then returns
	 * RESULT_OK carrying the same extra to the caller.
	 */
	private Boolean closeFlag = false;

	/**
	 * Dialog listener that dismisses its dialog and then opens the shake dialog for the current
	 * chat.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			dialogInterface.cancel();
			toShake();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// initParas must run first because the event it looks up decides whether any views are
		// built at all.
		initParas();
		if (event == null) {
			finish();
		} else {
			initView();
			initListener();
			// Passing one argument makes refresh create DataLoadTask with remoteFlag false.
			refresh(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shake detection is registered here and unregistered in onPause and onStop, so it runs
		// only while the activity is in the foreground.
		CommonDao.getInstance(this).registerSensor(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.stop();
		CommonDao.getInstance(this).unregisterSensor(this);
	}

	@Override
	public void finish() {
		// Every exit path goes through here, so audio playback is stopped and all pages are
		// recycled before the activity closes.
		AudioSwitchPlayer.forceStop();
		if (pagerAdapter != null) {
			pagerAdapter.recycle();
		}
		if (closeFlag) {
			Intent closeIntent = new Intent();
			closeIntent.putExtra("closeFlag", closeFlag);
			setResult(Activity.RESULT_OK, closeIntent);
		}
		super.finish();
	}

	@Override
	public void setEventId(Integer localId, Integer eventId) {
		// Replaces the id only while the current one is negative and equals localId. Example:
		// eventId -3 and setEventId(-3, 42) gives 42; a later setEventId(-3, 50) does nothing
		// because the id is no longer negative.
		if (this.eventId < 0 && localId.equals(this.eventId)) {
			this.eventId = eventId;
		}
	}

	@Override
	public void refresh(Object... paras) {
		// Disabled until showPic re-enables it for a chat with a non-negative ID. The argument
		// count chooses the mode: none gives remoteFlag true, one gives false, two keeps true and
		// also records the previous page's chat as initId so the reload lands there.
		operaBtn.setEnabled(false);
		Boolean tmp = true;
		if (paras != null) {
			if (paras.length == 1) {
				tmp = false;
			}
			// The page before the current one, by adapter position.
			if (paras.length == 2 && pagerAdapter.getCount() > 0) {
				// On the first page (index 0) nothing is recorded and initId keeps its earlier
				// value.
				int index = chatContainer.getCurrentItem();
				if (index > 0) {
					ChatPage prevPhoto = pagerAdapter.getIndexView(index - 1);
					initId = prevPhoto.getChat().getID();
				}
			}
		}
		DataLoadTask task = new DataLoadTask(tmp);
		task.execute();
	}

	@Override
	public void onStop() {
		super.onStop();
		AudioSwitchPlayer.forceStop();
		CommonDao.getInstance(this).unregisterSensor(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initParas() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Bundle.getInt yields 0 when the key is absent, so a missing "eventId" looks up event 0.
		eventId = bundle.getInt("eventId");
		event = DataCache.eventCache.get(eventId);
		// initId stays null unless the caller named a chat, in which case DataLoadTask opens on
		// that chat.
		if (bundle.containsKey("chatId")) {
			initId = bundle.getInt("chatId");
		}
		if (bundle.containsKey("closeFlag")) {
			closeFlag = true;
		}
	}

	private void initView() {
		unlockBtn = (PressHoldTextButton) findViewById(R.id.unlockBtn);
		sendBtn = (ImageButton) findViewById(R.id.sendBtn);
		jfyBtn = (ImageButton) findViewById(R.id.jfyBtn);
		operaBtn = (ImageButton) findViewById(R.id.operaBtn);
		likeBtn = (Button) findViewById(R.id.likeBtn);

		trashBtn = (Button) findViewById(R.id.trashBtn);
		RelativeLayout.LayoutParams trashLayout = (RelativeLayout.LayoutParams) trashBtn
				.getLayoutParams();
		// The trash button's right margin and the like button's left margin are each half the
		// device width, so each button sits in its own half of the bar.
		trashLayout.setMargins(5, 5,
				CommonDao.getInstance().getDevice_width() / 2, 5);

		likeBtn = (Button) findViewById(R.id.likeBtn);
		RelativeLayout.LayoutParams likeLayout = (RelativeLayout.LayoutParams) likeBtn
				.getLayoutParams();
		likeLayout.setMargins(CommonDao.getInstance().getDevice_width() / 2, 5,
				5, 5);

		backBtn = (BackButton) findViewById(R.id.backBtn);
		// showPic stores its "n/m" position text through setNavigate, so this label shows the
		// position text of the screen that opened this one.
		backBtn.setText(CommonDao.getInstance().getNavigate());

		chatContainer = (ViewPager) findViewById(R.id.chatContainer);
		// The adapter starts empty; DataLoadTask fills its page list and calls
		// notifyDataSetChanged.
		pagerAdapter = new ChatPagerAdapter();
		chatContainer.setAdapter(pagerAdapter);
		chatContainer.setOnPageChangeListener(this);
		bottomBar = (ViewGroup) findViewById(R.id.bottomBar);
		indexView = (TextView) findViewById(R.id.indexView);
		messageBtn = (MessageEditView) findViewById(R.id.messageBtn);
		holdTalkBtn = (HoldTalkButton) findViewById(R.id.holdTalkBtn);

		handler = new AudioRecordHandler();
		msgHandler = new MessagePostHandler();
		// Typed messages arrive in MessagePostHandler and hold-to-talk recordings in
		// AudioRecordHandler; both add to whichever page is current when the message is handled.
		messageBtn.setCallbackHandler(msgHandler);
		holdTalkBtn.setCallbackHandler(handler);

		holdTalkBtn.setMainView(chatContainer);

		addItemPanel = (AddItemPanel) findViewById(R.id.addItemPanel);
	}

	private void initListener() {
		// The three listeners, in order, start camera capture (request 0), the add-chat form
		// (request 13) and the add-map form (request 19); onActivityResult acts on each code.
		addItemPanel.setAllOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				Uri uri = null;
				try {
					uri = Uri.fromFile(FileManager.getInstance().createFile(
							FileManager.getInstance().getCameraCapturePath()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// When file creation throws, the stack trace is printed and the capture intent is
				// still started, with a null output Uri.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

				// On RESULT_OK, onActivityResult forwards the capture path to
				// AddPhotoFormActivity.
				startActivityForResult(intent, 0);
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent addChatIntent = new Intent(ChatDetailActivity.this,
						AddChatFormActivity.class);
				Bundle addChatPara = new Bundle();

				addChatPara.putInt("eventId", event.getID());
				// Both forms are addressed to the account of the chat currently shown.
				addChatPara.putString("to", chat.getAccountID());

				addChatIntent.putExtras(addChatPara);
				startActivityForResult(addChatIntent, 13);
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle mapPara = new Bundle();
				Intent mapIntent = new Intent(ChatDetailActivity.this,
						AddMapActivity.class);

				mapPara.putInt("eventId", event.getID());
				mapPara.putString("to", chat.getAccountID());
				mapIntent.putExtras(mapPara);
				startActivityForResult(mapIntent, 19);
			}
		});
		// One listener serves seven buttons and branches on the view id; tapping the index label
		// closes the activity just like the back button.
		View.OnClickListener prevNextListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.backBtn
						|| view.getId() == R.id.indexView) {
					finish();
				} else if (view.getId() == R.id.likeBtn) {
					likeIt();
				} else if (view.getId() == R.id.trashBtn) {
					deleteChat();
				} else if (view.getId() == R.id.sendBtn) {
					if (chat != null) {
						// The ShareDialog type chooses the action: 0 opens the nudge form, 1 asks
						// about pinning via showFollowAlert, 2 opens the shake dialog and 3 opens
						// the tag form.
						ShareDialog.show(ChatDetailActivity.this,
								new ShareDialog.CallbackHandler() {
									@Override
									public void callback(int type) {
										switch (type) {
										case 0:
											Intent sendNudgeIntent = new Intent(
													ChatDetailActivity.this,
													NudgeFormActivity.class);
											Bundle para = new Bundle();
											para.putInt("eventId", event.getID());
											para.putInt("itemId",
													chat.getID());
											para.putInt("itemType", 3);
											para.putString("memo", chat.getPartJson().toString());
											sendNudgeIntent.putExtras(para);
											startActivity(sendNudgeIntent);
											break;
										case 1:
											String alertTitle = null;
											// Example: points 5 gives "Earn 5 pts...", points -5
											// gives "Pay 5 pts...", and points 0 leaves the title
											// null, so showFollowAlert opens the forward form
											// without asking.
											if (chat.getPoints() > 0) {
												alertTitle = "Earn "
														+ chat.getPoints()
														+ " pts to pin it into your event";
											} else if (chat.getPoints() < 0) {
												alertTitle = "Pay "
														+ Math.abs(chat
																.getPoints())
														+ " pts to pin it into your event";
											}
											showFollowAlert(alertTitle);
											break;
										case 2:
											toShake();
											break;
										case 3:
											toTag();
											break;
										}

									}
								}, sendBtn);
					}

				} else if (view.getId() == R.id.jfyBtn) {
					showJustForYouDialog();
				} else if (view.getId() == R.id.operaBtn) {
					if (chat != null) {
						showMoreOption();
					}
				}
			}
		};
		backBtn.setOnClickListener(prevNextListener);
		indexView.setOnClickListener(prevNextListener);
		sendBtn.setOnClickListener(prevNextListener);
		jfyBtn.setOnClickListener(prevNextListener);
		operaBtn.setOnClickListener(prevNextListener);
		likeBtn.setOnClickListener(prevNextListener);
		trashBtn.setOnClickListener(prevNextListener);

		unlockBtn.setOnHoldListener(this);

	}

	/**
	 * A non-null message is shown as a confirmation first; a null message goes straight to
	 * ForwardFormActivity with the same extras.
	 */
	private void showFollowAlert(String message) {
		if (message != null) {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(
							ApplicationContext
									.getResString(R.string.PIN))
					.setMessage(message)
					.setPositiveButton(
							ApplicationContext
									.getResString(R.string.YES),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									Intent forwardIntent = new Intent(
											ChatDetailActivity.this,
											ForwardFormActivity.class);
									Bundle para = new Bundle();
									para.putInt("itemId",
											chat.getID());
									para.putInt("itemType", 3);
									para.putString("memo", chat.getPartJson().toString());
									forwardIntent.putExtras(para);
									startActivity(forwardIntent);
								}
							})
					.setNegativeButton(
							ApplicationContext
									.getResString(R.string.NO),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();
		} else {
			Intent forwardIntent = new Intent(ChatDetailActivity.this,
					ForwardFormActivity.class);
			Bundle para = new Bundle();
			para.putInt("itemId", chat.getID());
			para.putInt("itemType", 3);
			para.putString("memo", chat.getPartJson().toString());
			forwardIntent.putExtras(para);
			startActivity(forwardIntent);
		}
	}

	/**
	 * Reached from onPageSelected and from DataLoadTask after a rebuild.
	 */
	public void setCurrentPic(Integer index) {
		currIndex = index;
		showPic();
	}

	/**
	 * Steps by arg relative to the pager's current item and ignores steps that would leave the
	 * range. Example: at item 2 of 4 pages, arg 1 moves to 3, while arg 2 would reach 4 and is
	 * ignored. The bounds test uses the pager position but the move adds to currIndex, so the two
	 * must agree, as setCurrentPic keeps them.
	 */
	public void changePic(Integer arg) {
		if (pagerAdapter.getListViews() == null
				|| pagerAdapter.getListViews().size() == 0)
			return;
		int prevIndex = chatContainer.getCurrentItem();
		if (arg + prevIndex >= 0 && arg + prevIndex < pagerAdapter.getCount()) {
			currIndex += arg;
			chatContainer.setCurrentItem(currIndex);
			showPic();
			// showPic has already set chat to the newly shown page, so a later reload reopens this
			// chat.
			initId = chat.getID();
		}
	}

	private void showPic() {
		ChatPage currView = pagerAdapter.getIndexView(chatContainer
				.getCurrentItem());
		// The label is the 1-based position of the current page in the adapter list over the page
		// count. Example: the third of five pages shows "3/5".
		indexView.setText((pagerAdapter.getListViews().indexOf(currView) + 1)
				+ "/" + pagerAdapter.getListViews().size());
		CommonDao.getInstance().setNavigate(indexView.getText().toString());
		currView.load();
		// chat must be updated before configBottomBar, which reads it.
		chat = currView.getChat();
		configBottomBar(currView.getUnlockFlag());
		// Chats with a negative ID hide the whole bottom bar and leave operaBtn disabled from
		// refresh; an ID of 0 takes the else branch, although configBottomBar has already hidden
		// the bar for it.
		if (chat.getID() < 0) {
			bottomBar.setVisibility(View.GONE);
		} else {
			if (showUIFlag) {
				operaBtn.setEnabled(true);
			}
			// Overrides the share button visibility that configBottomBar just set: it is hidden
			// when the event has UI flag 4 or the chat's original or from id is negative.
			if ((event != null && event.hasUiFlags(4))
					|| (chat.getOriginalID() != null && chat.getOriginalID() < 0)
					|| (chat.getFromID() != null && chat.getFromID() < 0)) {
				sendBtn.setVisibility(View.INVISIBLE);
			} else {
				sendBtn.setVisibility(View.VISIBLE);
			}
		}
		// Any audio from the previous page is stopped first; the new page's audio plays
		// automatically only when the chat is not a nudge.
		AudioSwitchPlayer.forceStop();
		if (!Entity.checkNudge(chat.getOriginalID(), chat.getFromID(),
				chat.getAccountID())) {
			currView.playPhotoAudio();
		}
	}

	/**
	 * Chooses one of three toolbar layouts for a chat with a positive ID. A nudge hides share,
	 * like and trash, and unlockFlag picks between the unlock button and the add-item panel; a
	 * chat with originalID below -2 and an absolute fromID above 2 shows the just-for-you, like
	 * and trash buttons; any other chat shows talk, message, menu and share. Example: originalID
	 * -5 and fromID -7, not a nudge, gives the second layout.
	 */
	public void configBottomBar(Boolean unlockFlag) {
		if (chat.getID() > 0) {
			bottomBar.setVisibility(View.VISIBLE);
			if (Entity.checkNudge(chat.getOriginalID(), chat.getFromID(),
					chat.getAccountID())) {
				jfyBtn.setVisibility(View.GONE);
				sendBtn.setVisibility(View.GONE);

				if (unlockFlag) {
					unlockBtn.setVisibility(View.VISIBLE);
					holdTalkBtn.setVisibility(View.GONE);
					operaBtn.setVisibility(View.GONE);
					messageBtn.setVisibility(View.GONE);
					addItemPanel.setVisibility(View.GONE);
				} else {
					unlockBtn.setVisibility(View.GONE);
					holdTalkBtn.setVisibility(View.GONE);
					operaBtn.setVisibility(View.GONE);
					messageBtn.setVisibility(View.GONE);
					addItemPanel.setVisibility(View.VISIBLE);
				}
				trashBtn.setVisibility(View.GONE);
				likeBtn.setVisibility(View.GONE);
			} else if (chat.getOriginalID() < -2
					&& Math.abs(chat.getFromID()) > 2) {
				jfyBtn.setVisibility(View.VISIBLE);
				sendBtn.setVisibility(View.GONE);
				trashBtn.setVisibility(View.VISIBLE);
				likeBtn.setVisibility(View.VISIBLE);

				unlockBtn.setVisibility(View.GONE);
				holdTalkBtn.setVisibility(View.GONE);
				operaBtn.setVisibility(View.GONE);
				messageBtn.setVisibility(View.GONE);
				addItemPanel.setVisibility(View.GONE);
			} else {
				jfyBtn.setVisibility(View.GONE);
				sendBtn.setVisibility(View.VISIBLE);
				unlockBtn.setVisibility(View.GONE);
				trashBtn.setVisibility(View.GONE);
				likeBtn.setVisibility(View.GONE);
				holdTalkBtn.setVisibility(View.VISIBLE);
				operaBtn.setVisibility(View.VISIBLE);
				messageBtn.setVisibility(View.VISIBLE);
				addItemPanel.setVisibility(View.GONE);
			}
		} else {
			bottomBar.setVisibility(View.GONE);
			jfyBtn.setVisibility(View.GONE);
			sendBtn.setVisibility(View.GONE);
			addItemPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens NestedActivity with the chat's event id and item id as strings; only the Track menu
	 * action calls it, with type 11.
	 */
	private void goNested(Integer type, String action, String title) {
		Bundle paras = new Bundle();
		Intent intent = new Intent(this, NestedActivity.class);
		paras.putInt("nestedType", type);
		paras.putString("id", chat.getFollowingID().toString());
		paras.putString("itemId", chat.getID().toString());
		paras.putString("backText", "Back");
		paras.putString("action", action);
		paras.putInt("viewtype", 2);
		paras.putString("titleText", title);
		intent.putExtras(paras);
		startActivity(intent);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// checkSensor decides whether the event counts as a shake; the dialog then opens only for
		// chats whose original id is non-negative and whose from id is null or non-negative.
		if (CommonDao.getInstance(this).checkSensor(sensorEvent)) {
			if (chat != null && chat.getOriginalID() >= 0
					&& (chat.getFromID() == null || chat.getFromID() >= 0)) {
				toShake();
			}
		}
	}

	private void toTag() {
		Intent sendNudgeIntent = new Intent(ChatDetailActivity.this,
				TagFormActivity.class);
		Bundle para = new Bundle();
		para.putInt("eventId", event.getID());
		para.putInt("itemId", chat.getID());
		para.putInt("itemType", 6);
		sendNudgeIntent.putExtras(para);
		startActivity(sendNudgeIntent);
	}

	/**
	 * Mobile-type and private events ask only for a passcode, so their message leaves out the
	 * distance; the current latitude and longitude go to ShakeDialog as strings.
	 */
	private void toShake() {
		String msg = null;
		if (DeviceLocationInfo.DEVICETYPE_MOBILE.equals(event.getType())
				|| DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event
						.getWeekendFlag())) {
			msg = "Send this chat to shaker in "
					+ SettingDao.getShakeTimein(this) + " secs with passcode.";
		} else {
			msg = "Send this chat to shaker in "
					+ SettingDao.getShakeTimein(this) + " secs within "
					+ SettingDao.getShakeDistance(this) + " meters or with passcode.";
		}
		ShakeDialog.show(this, null, msg,
				chat.getFollowingID().toString(), chat.getID().toString(), "20",
				(CommonDao.getInstance().getLat()) + "",
				(CommonDao.getInstance().getLog()) + "",
				SettingDao.getShakeTimein(this).toString(), SettingDao
						.getShakeDistance(this).toString(), null);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	/**
	 * Both swipes and programmatic setCurrentItem calls reach showPic through here.
	 */
	@Override
	public void onPageSelected(int position) {
		setCurrentPic(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onHoldStart() {
		// While the unlock button is held the current page shows its nudge, and releasing it hides
		// the nudge again.
		ChatPage currView = pagerAdapter.getIndexView(chatContainer
				.getCurrentItem());
		if (currView != null) {
			currView.showNudge();
		}
	}

	@Override
	public void onHoldEnd() {
		ChatPage currView = pagerAdapter.getIndexView(chatContainer
				.getCurrentItem());
		if (currView != null) {
			currView.hideNudge();
		}
	}

	/**
	 * Builds two parallel lists in which the name and action at the same index belong together;
	 * Track and Report are always added last. Promote depends on sendBtn visibility, so it
	 * reflects what showPic last configured, and Delete is offered to the event owner, the chat
	 * owner, or when the event rank is at least 10000 and checkRank holds.
	 */
	private void showMoreOption() {
		if (chat != null) {
			List<String> nameList = new ArrayList<String>();
			List<Integer> actionList = new ArrayList<Integer>();
			if (chat.getPageUrl() != null && chat.getPageUrl().length() > 0) {
				nameList.add(ApplicationContext
						.getResString(R.string.OPEN_IN_BROWSER));
				actionList.add(CALLBACK_ACTION_BROWSER);
			}
			if (sendBtn.getVisibility() == View.VISIBLE
					&& CommonDao.getInstance().isPremium()) {
				nameList.add(ApplicationContext
						.getResString(R.string.PROMOTE));
				actionList.add(CALLBACK_ACTION_PROMOTE);
			}
			if (CommonDao.getInstance().isOwner(null, chat.getAccountID())) {
				nameList.add(ApplicationContext.getResString(R.string.EDIT));
				actionList.add(CALLBACK_ACTION_EDIT);
			}
			if (event != null
					&& (CommonDao.getInstance().isOwner(
							event != null ? event.getEMail() : "",
							event.getAccountID())
							|| CommonDao.getInstance().isOwner(null,
									chat.getAccountID()) || (event.getRank() >= 10000 && event
							.checkRank()))) {
				nameList.add(ApplicationContext.getResString(R.string.DELETE));
				actionList.add(CALLBACK_ACTION_DELETE);
			}
			if (CommonDao.getInstance(this)
					.isOwner(null, chat.getAccountID())) {
				nameList.add(ApplicationContext
						.getResString(R.string.RECORD_NEW_AUDIO));
				actionList.add(CALLBACK_ACTION_RECORDAUDIO);
			}
			if (CommonDao.getInstance(this)
					.isOwner(null, chat.getAccountID())) {
				nameList.add(ApplicationContext
						.getResString(R.string.USE_RECENT_AUDIO));
				actionList.add(CALLBACK_ACTION_RECENTAUDIO);
			}
			if (CommonDao.getInstance(this)
					.isOwner(null, chat.getAccountID())
					&& chat.getAudioUrl() != null
					&& chat.getAudioUrl().length() > 0) {
				nameList.add(ApplicationContext
						.getResString(R.string.DELETE_AUDIO));
				actionList.add(CALLBACK_ACTION_DELETEAUDIO);
			}
			nameList.add(ApplicationContext.getResString(R.string.TRACK));
			actionList.add(CALLBACK_ACTION_TRACK);

			nameList.add(ApplicationContext.getResString(R.string.REPORT));
			actionList.add(CALLBACK_ACTION_REPORT);

			PopMenu.show(this, this, Gravity.BOTTOM | Gravity.RIGHT, nameList,
					null, actionList, operaBtn);
		}
	}

	/**
	 * Menu picks arrive as an Integer action id in the first parameter; an empty array or a
	 * non-Integer first value is ignored.
	 */
	@Override
	public void callback(Object... paras) {
		if (paras != null && paras.length > 0) {
			if (paras[0] instanceof Integer) {
				Integer action = ((Integer) paras[0]).intValue();
				switch (action) {
				case CALLBACK_ACTION_PROMOTE:
					PromoteAlertDialog.show(this, chat.getFollowingID(),
							chat.getID(), 6);
					break;
				case CALLBACK_ACTION_EDIT:
					Intent intent = new Intent(this, ChatFormActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("eventId", chat.getFollowingID());
					bundle.putInt("chatId", chat.getID());
					bundle.putString("message", chat.getMessage());
					bundle.putString("pageUrl", chat.getPageUrl());
					bundle.putInt("originalId", chat.getOriginalID());
					bundle.putString("audioUrl", chat.getAudioUrl());
					bundle.putInt("points", chat.getPoints());
					bundle.putInt("subType", chat.getSubType());
					bundle.putDouble("lat", chat.getLat());
					bundle.putDouble("log", chat.getLog());
					bundle.putDouble("radius", chat.getRadius());
					bundle.putString("address", chat.getAddress());
					intent.putExtras(bundle);
					// Request code 5 makes onActivityResult reload the current page when the form
					// returns a true "flag".
					startActivityForResult(intent, 5);
					break;
				case CALLBACK_ACTION_DELETE:
					deleteChat();
					break;
				case CALLBACK_ACTION_TRACK:
					goNested(11,
							ApplicationContext
									.getResString(R.string.TRACK),
							ApplicationContext
									.getResString(R.string.TRACK));
					break;
				case CALLBACK_ACTION_BROWSER:
					Intent viewIntent = new Intent("android.intent.action.VIEW",
							Uri.parse(chat.getPageUrl()));
					startActivity(viewIntent);
					break;
				case CALLBACK_ACTION_DELETEAUDIO:
					Alert.showConfirmAlert(
							this,
							ApplicationContext
									.getResString(R.string.WARNING),
							ApplicationContext
									.getResString(R.string.QUESTION_DELETE_CHAT_AUDIO),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// The confirm listener starts the task only on a positive
									// answer; the recent-audio case below passes the most recently
									// visited audio url instead.
									new UpdateChatAudioTask(
											ChatDetailActivity.this, chat, "")
											.execute();
								}
							});
					break;
				case CALLBACK_ACTION_RECENTAUDIO:
					Alert.showConfirmAlert(
							this,
							ApplicationContext
									.getResString(R.string.WARNING),
							ApplicationContext
									.getResString(R.string.QUESTION_USE_CHAT_RECENT_AUDIO),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									new UpdateChatAudioTask(
											ChatDetailActivity.this,
											chat,
											CommonDao.getInstance()
													.getLastestVisitAudioUrl())
											.execute();
								}
							});
					break;
				case CALLBACK_ACTION_RECORDAUDIO:
					// The finished recording comes back to AudioRecordHandler as a "close"
					// message.
					AudioRecordDialog.show(this, handler, false);
					break;
				case CALLBACK_ACTION_REPORT:
					CommonDao.getInstance().goBrowser(
							this,
							CodeUtils.parseReportUrl(event.getID(),
									chat.getID(), 6),
							ApplicationContext
									.getResString(R.string.REPORT));
					break;
				}
			}
		}
	}

	/**
	 * Calls updateChat synchronously in the click handler, passing the absolute value of fromID;
	 * on success the local chat gets the same value and showPic redraws the toolbar. Example:
	 * fromID -7 is sent and stored as 7; a null result or an exception shows an "operation failed"
	 * alert.
	 */
	private void likeIt() {
		try {
			if (chat != null) {
				Chat temp = ChatDao.getInstance().updateChat(
						chat.getFollowingID().toString(),
						chat.getID().toString(), null, null, null, null, null,
						null, null, null, Math.abs(chat.getFromID()) + "",
						null, null);
				if (temp != null) {
					chat.setFromID(Math.abs(chat.getFromID()));
					showPic();
				} else {
					Alert.showTextAlert(
							this,
							ApplicationContext
									.getResString(R.string.OPERATION_FAILED));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Alert.showTextAlert(this, ApplicationContext
					.getResString(R.string.OPERATION_FAILED));
		}
	}

	/**
	 * After confirmation, a positive ID is deleted on the server and any other ID only from the
	 * local operation store; a failed server delete shows a toast and returns without dismissing
	 * the dialog or changing the pages.
	 */
	private void deleteChat() {
		new AlertDialog.Builder(ChatDetailActivity.this)
				.setCancelable(false)
				.setTitle(
						ApplicationContext.getResString(R.string.DELETE))
				.setMessage(
						ApplicationContext
								.getResString(R.string.QUESTION_DELETE))
				.setPositiveButton(
						ApplicationContext.getResString(R.string.YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								if (chat.getID() > 0) {
									if (!ChatDao.getInstance().deleteChat(
											event.getID().toString(),
											null, chat.getID().toString())) {
										showMessage(ApplicationContext
												.getResString(R.string.OPERATION_FAILED));
										return;
									}
								} else {
									DatabaseManager.getInstance(
											ChatDetailActivity.this)
											.deleteOpera(chat.getID());
								}

								// Marks the event so other screens know its chat list changed.
								event.setUpdateChatFlag(true);

								// With more than one cached chat, the chat is removed from
								// DataCache.chatList and its page from the adapter, and the
								// adapter is set again so the pager rebuilds; with only one left,
								// the activity closes instead.
								if (DataCache.chatList.size() > 1) {
									int index = DataCache.getIndexInChat(chat
											.getID());
									Chat c = chat;
									chat = DataCache.chatList.get(index);
									DataCache.chatList.remove(c);

									ChatPage p = pagerAdapter.getIndexView(index);
									pagerAdapter.getListViews().remove(p);
									chatContainer.removeAllViews();
									chatContainer.setAdapter(pagerAdapter);

									indexView.setText(chatContainer
											.getCurrentItem() + 1
											+ "/"
											+ pagerAdapter.getListViews().size());
									// After the adapter is reset the pager's current item may
									// point at another page, so chat is taken from that page.
									if (chatContainer.getCurrentItem() >= 0) {
										ChatPage inPage = pagerAdapter.getIndexView(chatContainer.getCurrentItem());
										if (inPage != null) {
											chat = inPage.getChat();
										}
									}
									// Keeps the same position, or steps back one when the last
									// page was removed. Example: deleting index 3 of 4 leaves 3
									// pages, 3 is not below 3, so item 2 is shown.
									if (pagerAdapter.getCount() > 0) {
										if (index < pagerAdapter.getCount()) {
											chatContainer.setCurrentItem(index);
										} else {
											chatContainer
													.setCurrentItem((index - 1));
										}
									}
								} else {
									finish();
								}
								dialog.cancel();
							}
						})
				.setNegativeButton(
						ApplicationContext.getResString(R.string.NO),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Null or empty messages are ignored; anything else is a long toast centred on screen.
	 */
	public void showMessage(String msg) {
		if (msg != null && msg.length() != 0) {
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Only RESULT_OK is handled: code 5 reloads the edited page, 0 and 1 open the photo form with
	 * request 12, and 12, 13 and 19 mean an item was added, so this screen closes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			if (requestCode == 5) {
				if (intent.getExtras().containsKey("flag")
						&& intent.getExtras().getBoolean("flag")) {
					pagerAdapter.getIndexView(chatContainer.getCurrentItem()).load();
				}
			} else if (requestCode == 0 || requestCode == 1) {
				// 0: camera capture, 1: gallery pick
				Intent addPhotoIntent = new Intent(ChatDetailActivity.this,
						AddPhotoFormActivity.class);
				Bundle addPhotoPara = new Bundle();

				addPhotoPara.putInt("eventId", event.getID());
				addPhotoPara.putString("to", chat.getAccountID());
				if (requestCode == 0) {
					addPhotoPara.putString("filePath", FileManager
							.getInstance().getCameraCapturePath());
				} else if (requestCode == 1) {
					addPhotoPara.putString("filePath", FileManager
							.getInstance().getPickPhotoPath(this, intent));
				}
				addPhotoPara.putInt("requestCode", requestCode);
				addPhotoIntent.putExtras(addPhotoPara);
				startActivityForResult(addPhotoIntent, 12);
			} else if (requestCode == 12
					|| requestCode == 13
					|| requestCode == 19) {
				finish();
			}
		}
	}

	/**
	 * Only the page of the chat currently shown is reconfigured; a pid for any other chat is
	 * ignored.
	 */
	public void removeChatAudio(Integer pid) {
		if (chat.getID().equals(pid)) {
			pagerAdapter.getIndexView(chatContainer.getCurrentItem()).config();
		}
	}

	private void showJustForYouDialog() {
		String alertMsg = "";
		// Example: points -3 gives "Pay 3x CybPoints...", while 0 or a positive value gives "Earn
		// ..." with the absolute value.
		if (chat.getPoints() < 0) {
			alertMsg += "Pay " + Math.abs(chat.getPoints());
		} else {
			alertMsg += "Earn " + Math.abs(chat.getPoints());
		}
		alertMsg += "x CybPoints and keep in the event if you like it.";
		Alert.showSelectAlert(
				this,
				"Just For You Notification",
				alertMsg,
				ApplicationContext
						.getResString(R.string.IGNORE),
				new DialogInterface.OnClickListener() {
					// Ignore goes through the same delete confirmation as the trash button, and
					// the second choice starts LikeChatTask.
					public void onClick(final DialogInterface dialog, int id) {
						deleteChat();
						dialog.cancel();
					}
				},
				ApplicationContext
						.getResString(R.string.I_LIKE_IT),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						new LikeChatTask(ChatDetailActivity.this, chat).execute();
						dialog.cancel();
					}
				});
	}

	/**
	 * Handles two kinds of recorder messages by bundle flag: "commentFlag" adds a voice comment to
	 * the current page together with the typed text, and "close" stores a new recording as the
	 * chat's own audio.
	 */
	class AudioRecordHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().containsKey("commentFlag")
					&& msg.getData().getBoolean("commentFlag")) {
				pagerAdapter.getIndexView(chatContainer.getCurrentItem())
						.addComment(messageBtn.getTextAndReset(),
								msg.getData().getString("fileName"));
			} else if (msg.getData().containsKey("close")
					&& msg.getData().getBoolean("close")) {
				// Recordings shorter than a duration of 1 are dropped. An existing pending voice
				// operation for this event and chat is updated, with its url cleared to null,
				// rather than a second one being created.
				if (msg.getData().getLong("duration") >= 1) {
					Operation op = DatabaseManager.getInstance().getOperation(
							event.getID(), chat.getID(),
							Operation.ACTION_CHAT_VOICE);
					if (op == null) {
						op = new Operation();
						op.setParas(msg.getData().getString("fileName"));
						op.setLocalPath(msg.getData().getString("path"));
						op.setAction(Operation.ACTION_CHAT_VOICE);
						op.setEventId(chat.getFollowingID());
						op.setTime(System.currentTimeMillis());
						op.setDuration(msg.getData().getLong("duration"));
						op.setItemId(chat.getID());

						// The chat points at the local file right away so the page can play it
						// before upload.
						chat.setAudioUrl(op.getLocalPath());
						chat.setDuration(op.getDuration().toString());
					} else {
						op.setUrl(null);
						op.setParas(msg.getData().getString("fileName"));
						op.setLocalPath(msg.getData().getString("path"));
						op.setDuration(msg.getData().getLong("duration"));

						chat.setAudioUrl(op.getLocalPath());
						chat.setDuration(op.getDuration().toString());
					}
					DatabaseManager.getInstance(ChatDetailActivity.this)
							.saveOrUpdateOpera(op);
					// After saving, the operation queue is processed and the file path is
					// registered in the database under itself as both values.
					CommonDao.getInstance(ChatDetailActivity.this).dealCache(
							ChatDetailActivity.this, "excute_operation");
					DatabaseManager.getInstance(ChatDetailActivity.this)
							.insertFile(op.getLocalPath(), op.getLocalPath());
					pagerAdapter.getIndexView(chatContainer.getCurrentItem())
							.setPlayerBtnEnable(true);
				}
			}
		}
	}

	/**
	 * Adds the text under "message" as a comment on the page current when the message is handled,
	 * with no attached file.
	 */
	class MessagePostHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			pagerAdapter.getIndexView(chatContainer.getCurrentItem())
					.addComment(msg.getData().getString("message"), null);
		}
	}

	/**
	 * Rebuilds every page from DataCache.chatList. Almost all the work runs in onPostExecute on
	 * the UI thread, because ChatPage views and the pager may only be touched there.
	 * doInBackground only takes a reference to the shared list, so later changes to
	 * DataCache.chatList show through. The old pages stay in the adapter until onPostExecute
	 * recycles and replaces them.
	 */
	private class DataLoadTask extends AsyncTask {
		/**
		 * New pages are collected here and swapped into the adapter only in onPostExecute.
		 */
		private List<ChatPage> pages = new ArrayList<ChatPage>();
		/**
		 * Position of the chat matching initId; stays 0, the first page, when initId is null or
		 * not found.
		 */
		private int index = 0;
		private Boolean remoteFlag = false;
		private List<Chat> chats = new ArrayList<Chat>();

		DataLoadTask(Boolean remoteFlag) {
			this.remoteFlag = remoteFlag;
		}

		@Override
		protected Object doInBackground(Object... objects) {
			try {
				chats = DataCache.chatList;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error err) {
				err.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (DataCache.chatList != null
						&& DataCache.chatList.size() != 0) {
					int i = 0;
					for (Chat c : chats) {
						// A pending local voice recording overrides the chat's audio url, so a
						// recording not yet uploaded still plays on its page.
						String path = DatabaseManager.getInstance(
								ChatDetailActivity.this).getOperationPath(
								c.getFollowingID(), c.getID(),
								Operation.ACTION_CHAT_VOICE);
						if (path != null && path.length() > 0) {
							c.setAudioUrl(path);
						}
						ChatPage page = ChatPage.createPage(
								ChatDetailActivity.this, event, c, chatContainer,
								handler);
						page.setCallbackHandler(fromChatPageCallback);
						pages.add(page);
						// Example: when initId is 42 and the chat with ID 42 is third in the list,
						// index becomes 2.
						if (initId != null && c.getID().equals(initId)) {
							index = i;
						}
						i++;
					}
					chatContainer.removeAllViews();

					for (ChatPage view : pagerAdapter.getListViews()) {
						view.recycle();
					}
					pagerAdapter.getListViews().clear();
					for (ChatPage pv : pages) {
						pagerAdapter.getListViews().add(pv);
					}
					// The adapter must be notified of the list change before setCurrentItem, or
					// the pager would still use the old page count.
					pagerAdapter.notifyDataSetChanged();
					chatContainer.setCurrentItem(index);
					// Called directly so showPic runs whether or not the pager reports a page
					// change for this index.
					setCurrentPic(index);
				} else {
					// An empty or null cached list leaves nothing to show, so the activity closes.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pages report their chat ID and unlock state here; the toolbar changes only when the ID
	 * matches the chat on screen. Example: a neighbouring page reporting (17, true) while chat 12
	 * is shown does nothing.
	 */
	private CallbackHandler fromChatPageCallback = new CallbackHandler() {
		@Override
		public void callback(Object... paras) {
			if (chat != null && paras != null && paras.length > 1) {
				if (paras[0] instanceof Integer) {
					Integer callbackId = (Integer) paras[0];
					Boolean unlockFlag = (Boolean) paras[1];
					if (callbackId.intValue() == chat.getID().intValue()) {
						configBottomBar(unlockFlag);
					}
				}
			}
		}
	};

	/**
	 * Action ids stored in actionList by showMoreOption and compared in callback; each value must
	 * stay distinct for the switch to work.
	 */
	private final int CALLBACK_ACTION_PROMOTE = 0;
	private final int CALLBACK_ACTION_EDIT = 1;
	private final int CALLBACK_ACTION_DELETE = 2;
	private final int CALLBACK_ACTION_TRACK = 3;
	private final int CALLBACK_ACTION_BROWSER = 4;
	private final int CALLBACK_ACTION_DELETEAUDIO = 5;
	private final int CALLBACK_ACTION_RECENTAUDIO = 6;
	private final int CALLBACK_ACTION_RECORDAUDIO = 7;
	private final int CALLBACK_ACTION_REPORT = 8;


}
