/*
 * Shows one cached Like as a web page, with a bottom bar of actions for it. onCreate binds the
 * views, looks up the Like (and its event) from DataCache by the intent's likeId, and calls
 * refresh. refresh loads the page and sets which buttons are enabled or visible from the Like's
 * IDs, ownership and audio. Prev, next and trash swap the like field for another entry of
 * DataCache.likeList and call refresh again. A voice note recorded in AudioRecordView comes back
 * through AudioRecordHandler, which saves it as an Operation. A shake sensor is registered in
 * onResume and unregistered in onPause and onStop, and a shake opens the shake dialog.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.component.AudioRecordView;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.PromoteAlertDialog;
import com.garmeren.view.component.ShakeDialog;
import com.garmeren.view.component.ShareDialog;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.DeleteLikeAudioTask;
import com.garmeren.view.task.LikeLikeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the callback target that showMoreOption hands to PopMenu, together with the
 * action codes that callback switches on.
 */
public class LikeDetailActivity extends Activity implements SensorEventListener, RefreshHandler, CallbackHandler,
		View.OnClickListener {
	/**
	 * The Like on screen; goOther and trash replace it, and refresh finishes the activity when it
	 * is null.
	 */
	private Like like;
	/**
	 * The event looked up by the Like's following ID; it may be null, in which case toShake and
	 * the nudge share option do nothing.
	 */
	private DeviceLocationInfo event;
	private BackButton backBtn;
	private ImageButton playerBtn;
	private ImageButton prevBtn;
	private ImageButton nextBtn;
	private ImageButton recorderBtn;
	private ImageButton operaBtn;
	private ImageButton forwardBtn;
	private ImageButton jfyBtn;
	private ImageButton likeItBtn;
	private ImageButton trashBtn;
	private TextView titleView;
	private WebView container;
	/**
	 * Set whenever the launching intent holds a closeFlag key, whatever its value; finish then
	 * reports RESULT_OK with closeFlag true to the caller.
	 */
	private Boolean closeFlag = false;
	private AudioRecordView recordView;
	private AudioRecordHandler handler;
	private TableLayout bottombar;
	/**
	 * Cancels the dialog before starting the shake flow.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
			toShake();
		}
	};

	/**
	 * These codes are both the entries of showMoreOption's action list and the case labels in
	 * callback, so they must stay distinct.
	 */
	private final int CALLBACK_ACTION_PROMOTE = 0;
	private final int CALLBACK_ACTION_TRACK = 1;
	private final int CALLBACK_ACTION_DELETEAUDIO = 2;
	private final int CALLBACK_ACTION_REPORT = 3;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like);
		// initView must come before any finish call, because finish calls recordView.release, and
		// before refresh, which writes into the bound views.
		initView();
		initParas();
		// event is only set when like is found, so in practice this finishes when the likeId is
		// missing or not in the cache.
		if (event == null && like == null)
			finish();
		else
			refresh();
	}

	public void onResume() {
		super.onResume();
		// Stores the current title as the navigation text, the same value initView reads into
		// backBtn's label.
		CommonDao.getInstance().setNavigate(titleView.getText().toString());
		// Paired with the unregister calls in onPause and onStop, so shakes are only handled while
		// the screen is in front.
		CommonDao.getInstance(this).registerSensor(this);
	}

	public void onStop() {
		// Audio is stopped before the activity leaves the screen, so playback does not continue
		// behind another screen.
		AudioSwitchPlayer.forceStop();
		super.onStop();
		CommonDao.getInstance(this).unregisterSensor(this);
	}

	public void onPause() {
		super.onPause();
		CommonDao.getInstance(this).unregisterSensor(this);
	}

	public void finish() {
		AudioSwitchPlayer.forceStop();
		// Frees the recorder on every exit path, including the early finish in onCreate and when
		// trash empties the list.
		recordView.release();
		if (closeFlag) {
			Intent closeIntent = new Intent();
			closeIntent.putExtra("closeFlag", closeFlag);
			setResult(RESULT_OK, closeIntent);
		}
		super.finish();
	}

	private void initView() {
		bottombar = (TableLayout) this.findViewById(R.id.bottombar);
		backBtn = (BackButton) this.findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		playerBtn = (ImageButton) this.findViewById(R.id.playerBtn);
		playerBtn.setOnClickListener(this);
		recorderBtn = (ImageButton) this.findViewById(R.id.recorderBtn);
		recorderBtn.setOnClickListener(this);
		prevBtn = (ImageButton) this.findViewById(R.id.prevBtn);
		prevBtn.setOnClickListener(this);
		nextBtn = (ImageButton) this.findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);
		operaBtn = (ImageButton) this.findViewById(R.id.operaBtn);
		operaBtn.setOnClickListener(this);
		forwardBtn = (ImageButton) this.findViewById(R.id.forwardBtn);
		forwardBtn.setOnClickListener(this);
		jfyBtn = (ImageButton) this.findViewById(R.id.jfyBtn);
		jfyBtn.setOnClickListener(this);
		likeItBtn = (ImageButton) this.findViewById(R.id.likeItBtn);
		likeItBtn.setOnClickListener(this);
		trashBtn = (ImageButton) this.findViewById(R.id.trashBtn);
		trashBtn.setOnClickListener(this);
		titleView = (TextView) this.findViewById(R.id.titleView);
		titleView.setOnClickListener(this);
		recordView = (AudioRecordView) this.findViewById(R.id.recordView);
		handler = new AudioRecordHandler();
		recordView.setCallbackHandler(handler);
        container = (WebView) this.findViewById(R.id.container);
        // Lets the loaded pages run their scripts.
        container.getSettings().setJavaScriptEnabled(true);
	}

	private void initParas() {
		Intent in = getIntent();
		Bundle paras = in.getExtras();
		// Only the key's presence is checked; its stored value is never read.
		if (paras.containsKey("closeFlag"))
			closeFlag = true;
		if (paras.containsKey("likeId")) {
			like = DataCache.getLikeById(paras.getInt("likeId"));
			if (like != null)
				event = DataCache.eventCache.get(like.getFollowingID());
		}
	}

	public void refresh(Object... objs) {
		if(like == null)
            finish();
		else
		{
			// A locally recorded voice note for this Like, if one is stored as an operation, takes
			// priority over the audio URL the Like already has.
			String path = DatabaseManager.getInstance(this).getOperationPath(like.getFollowingID(), like.getID(),
		        Operation.ACTION_LIKE_VOICE);
			if (path != null && path.length() > 0)
				like.setAudioUrl(path);
			titleView.setText(like.getTitle());
			
			String url;
			// Uses the Like's own URL when it is non-empty, otherwise the page URL.
			if (like.getUrl() != null && like.getUrl().length() > 0)
				url = like.getUrl();
			else
				url = like.getM_PageUrl();
			if (url.indexOf("http") != 0)
				url = "http://" + url;
	        // Downloads are not handled in the WebView; they are handed to whatever app answers an
	        // ACTION_VIEW intent for the URL.
	        container.setDownloadListener(new DownloadListener() {
	
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition,
						String mimetype,  long contentLength) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
					startActivity(intent);
				}
			});
			container.loadUrl(url);
	        // Keeps links tapped inside the page in this WebView by loading them here and
	        // returning true.
	        container.setWebViewClient(new WebViewClient(){
	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String url){  
	        		view.loadUrl(url);  
	        		return true;  
	        	}  
	        });
	
			// Recording is allowed only when the event is known, the current user owns the Like,
			// and the original ID is neither 0 nor -2.
			if (event != null && CommonDao.getInstance().isOwner(event.getEMail(), like.getAccountID())
					&& (like.getOriginalID().intValue() != 0 && like.getOriginalID().intValue() != -2))
				recorderBtn.setEnabled(true);
			else
				recorderBtn.setEnabled(false);
			// Playback is possible only when there is a non-empty audio URL, including one just
			// taken from a stored operation.
			if (like.getAudioUrl() == null || like.getAudioUrl().length() == 0)
				playerBtn.setEnabled(false);
			else
				playerBtn.setEnabled(true);
			// Forwarding is hidden when either the original ID or the from ID is negative.
			if (like.getOriginalID().intValue() < 0)
				forwardBtn.setVisibility(View.INVISIBLE);
			else if (like.getFromID() != null && like.getFromID().intValue() < 0)
				forwardBtn.setVisibility(View.INVISIBLE);
			else
				forwardBtn.setVisibility(View.VISIBLE);
			// Position in the shared list drives prev and next; for example, at index 0 of 3 prev
			// is disabled and next enabled, and at index 2 next is disabled.
			int index = DataCache.likeList.indexOf(like);
			if (index == 0)
				prevBtn.setEnabled(false);
			else
				prevBtn.setEnabled(true);
			if (index + 1 == DataCache.likeList.size()) {
				nextBtn.setEnabled(false);
			} else {
				nextBtn.setEnabled(true);
			}
	
			// A negative from ID switches the bar to the just-for-you layout: jfy, like-it and
			// trash appear, while recorder and operations are removed from the layout.
			if (like.getFromID() != null && like.getFromID().intValue() < 0) {
				jfyBtn.setVisibility(View.VISIBLE);
				recorderBtn.setVisibility(View.GONE);
				operaBtn.setVisibility(View.GONE);
				likeItBtn.setVisibility(View.VISIBLE);
				trashBtn.setVisibility(View.VISIBLE);
			} else {
				jfyBtn.setVisibility(View.GONE);
				recorderBtn.setVisibility(View.VISIBLE);
				operaBtn.setVisibility(View.VISIBLE);
				likeItBtn.setVisibility(View.GONE);
				trashBtn.setVisibility(View.GONE);
			}
		}
	}

	public void onClick(View view) {
		// While recording, every tap only asks whether to stop; the tapped action itself is not
		// run.
		if (recordView.isRecording()) {
			AlertDialog.Builder alert = generateAlert();
			alert.show();
		} else
			switch (view.getId()) {
			case R.id.backBtn:
			case R.id.titleView:
				finish();
				break;
			case R.id.nextBtn:
				goOther(1);
				break;
			case R.id.playerBtn:
				AudioSwitchPlayer.playOrStopAudio(this, like.getAudioUrl(), playerBtn, R.drawable.note_audio,
						R.drawable.audiostop);
				break;
			case R.id.prevBtn:
				goOther(-1);
				break;
			case R.id.jfyBtn:
				this.showJustForYouDialog();
				break;
			case R.id.operaBtn:
				showMoreOption();
				break;
			case R.id.trashBtn:
				trash();
				break;
			case R.id.forwardBtn:
				// Share types: 0 sends a nudge, 1 pins through the forward form, 2 starts a shake
				// and 3 opens tagging.
				ShareDialog.show(this, new ShareDialog.CallbackHandler() {
					public void callback(int type) {
						switch (type) {
						case 0:
							// A nudge needs the event ID, so nothing opens without an event.
							if (event == null)
								break;
							Intent sendNudgeIntent = new Intent(LikeDetailActivity.this, NudgeFormActivity.class);
							Bundle para = new Bundle();
							para.putInt("eventId", event.getID());
							para.putInt("itemId", like.getID());
							para.putInt("itemType", 1);
							sendNudgeIntent.putExtras(para);
							startActivity(sendNudgeIntent);
							break;
						case 1:
							String alertTitle = null;
							// Positive points read as "Earn N", negative as "Pay N"; zero leaves
							// the title null, so showFollowAlert skips its confirm dialog.
							if (like.getPoints().intValue() > 0) {
								alertTitle = "Earn " + like.getPoints()
										+ " pts to pin it into your event";
							}
							if (like.getPoints().intValue() < 0) {
								alertTitle = "Pay "
										+ Math.abs(like.getPoints().intValue()) + " pts to pin it into your event";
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
				}, forwardBtn);
				break;
			case R.id.recorderBtn:
				// toggle's return value becomes the WebView's visibility, and the bottom bar
				// copies it, so both hide or show together with the recorder.
				container.setVisibility(recordView.toggle());
				bottombar.setVisibility(container.getVisibility());
				break;
			case R.id.likeItBtn:
				this.showJustForYouDialog();
				break;
			default:
				break;
			}
	}

	/**
	 * The index is taken before removal, so the item that slides into that slot is shown next. For
	 * example, deleting index 1 of 4 shows the former index 2; deleting index 3 of 4 gives tmp 3
	 * equal to the new size 3, so index 2 is shown.
	 */
	private void trash() {
		if (LikeDao.getInstance(this).deleteLike(like.getID().toString())) {
			int tmp = DataCache.getIndexInLike(like.getID());
			DataCache.likeList.remove(like);
			if (DataCache.likeList.size() == 0)
				finish();
			else if (tmp == DataCache.likeList.size()) {
				like = DataCache.likeList.get(DataCache.likeList.size() - 1);
				refresh();
			} else {
				like = DataCache.likeList.get(tmp);
				refresh();
			}
		}
	}

	/**
	 * A null message means no points are involved, and the forward form opens without
	 * confirmation.
	 */
	private void showFollowAlert(String message) {
		if (message != null) {
			new AlertDialog.Builder(this).setCancelable(false).setTitle("Pin")
					.setMessage(message).setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent forwardIntent = new Intent(LikeDetailActivity.this, ForwardFormActivity.class);
							Bundle para = new Bundle();
							para.putInt("itemId", like.getID());
							para.putInt("itemType", 1);
							forwardIntent.putExtras(para);
							startActivity(forwardIntent);
						}
					}).setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).show();
		} else {
			Intent forwardIntent = new Intent(this, ForwardFormActivity.class);
			Bundle para = new Bundle();
			para.putInt("itemId", like.getID());
			para.putInt("itemType", 1);
			forwardIntent.putExtras(para);
			startActivity(forwardIntent);
		}
	}

	/**
	 * op is +1 for next or -1 for previous; audio stops first, a target outside the list is
	 * ignored, and event is looked up again for the new Like.
	 */
	private void goOther(Integer op) {
		AudioSwitchPlayer.forceStop();
		Integer index = DataCache.getIndexInLike(like.getID());
		Integer targetIndex = index + op;
		if (targetIndex >= 0 && targetIndex < DataCache.likeList.size()) {
			like = DataCache.likeList.get(targetIndex);
			event = DataCache.eventCache.get(like.getFollowingID());
			refresh();
		}
	}

	public void onSensorChanged(SensorEvent sensorEvent) {
		// Shakes are ignored for Likes with a negative original ID.
		if (CommonDao.getInstance(this).checkSensor(sensorEvent) && like.getOriginalID().intValue() >= 0) {
			toShake();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	/**
	 * Opens the tag form with item type 3; it reads event's ID directly.
	 */
	private void toTag() {
		Intent sendNudgeIntent = new Intent(this, TagFormActivity.class);
		Bundle para = new Bundle();
		para.putInt("eventId", event.getID());
		para.putInt("itemId", like.getID());
		para.putInt("itemType", 3);
		sendNudgeIntent.putExtras(para);
		startActivity(sendNudgeIntent);
	}

	/**
	 * Mobile-type or private events offer passcode-only sharing; other events also allow shakers
	 * within the configured distance, with the time and distance read from SettingDao.
	 */
	private void toShake() {
		if (event == null)
			return;
		String msg;
		if (DeviceLocationInfo.DEVICETYPE_MOBILE.equals(event.getType())
				|| DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event.getWeekendFlag()))
			msg = "Send this like to shaker in " + SettingDao.getShakeTimein(this)
					+ " secs with passcode.";
		else
			msg = "Send this like to shaker in " + SettingDao.getShakeTimein(this)
					+ " secs within " + SettingDao.getShakeDistance(this) + " meters or with passcode.";
		ShakeDialog.show(this, null, msg, like.getFollowingID().toString(), like.getID().toString(), "17",
				"" + CommonDao.getInstance().getLat(), ""
						+ CommonDao.getInstance().getLog(), SettingDao.getShakeTimein(this).toString(),
						SettingDao.getShakeDistance(this).toString(), null);
	}

	/**
	 * Names and action codes are added in pairs so their indexes stay aligned. Promote needs a
	 * visible forward button and a premium account, and delete-audio needs an event, ownership and
	 * an audio URL. Track and report are always offered.
	 */
	private void showMoreOption() {
		if (like != null) {
			List<String> nameList = new ArrayList<String>();
			List<Integer> actionList = new ArrayList<Integer>();
			if (forwardBtn.getVisibility() == View.VISIBLE && CommonDao.getInstance().isPremium()) {
				nameList.add(ApplicationContext.getResString(R.string.PROMOTE));
				actionList.add(CALLBACK_ACTION_PROMOTE);
			}
			if (event != null && CommonDao.getInstance(this).isOwner(null, like.getAccountID())
					&& like.getAudioUrl() != null && like.getAudioUrl().length() > 0) {
				nameList.add(ApplicationContext.getResString(R.string.DELETE_AUDIO));
				actionList.add(CALLBACK_ACTION_DELETEAUDIO);
			}
			nameList.add(ApplicationContext.getResString(R.string.TRACK));
			actionList.add(CALLBACK_ACTION_TRACK);
			nameList.add(ApplicationContext.getResString(R.string.REPORT));
			actionList.add(CALLBACK_ACTION_REPORT);
			PopMenu.show(this, this, Gravity.RIGHT | Gravity.BOTTOM, nameList, null, actionList, operaBtn);
		}
	}

	/**
	 * Ignores calls whose first argument is not an Integer action code.
	 */
	public void callback(Object... paras) {
		if (paras != null && paras.length > 0 && paras[0] instanceof Integer) {
			Integer action = (Integer) paras[0];
			switch (action.intValue()) {
			case CALLBACK_ACTION_PROMOTE:
				PromoteAlertDialog.show(this, like.getFollowingID(), like.getID(), 3);
				break;
			case CALLBACK_ACTION_DELETEAUDIO:
				new DeleteLikeAudioTask(like).execute();
				break;
			case CALLBACK_ACTION_TRACK:
				goNested(11, ApplicationContext.getResString(R.string.TRACK), ApplicationContext.getResString(R.string.TRACK));
				break;
			case CALLBACK_ACTION_REPORT:
				CommonDao.getInstance().goBrowser(this,
                        CodeUtils.parseReportUrl(event.getID(), like.getID(), 3),
                        ApplicationContext.getResString(R.string.REPORT));
				break;
			}
		}
	}

	/**
	 * Opens NestedActivity for this Like, passing the following ID as id and the Like's ID as
	 * itemId.
	 */
	private void goNested(Integer type, String action, String title) {
		Bundle paras = new Bundle();
		Intent intent = new Intent(this, NestedActivity.class);
		paras.putInt("nestedType", type);
		paras.putString("id", like.getFollowingID().toString());
		paras.putString("itemId", like.getID().toString());
		paras.putString("backText", "Back");
		paras.putString("action", action);
		paras.putInt("viewtype", 3);
		paras.putString("titleText", title);
		intent.putExtras(paras);
		startActivity(intent);
	}

	/**
	 * Runs when AudioRecordView reports back. A message flagged close with a duration of at least
	 * 1 is saved as a voice operation, becomes the Like's audio and enables playback. Any other
	 * message, such as one with duration 0, is dropped. In every case the recorder is hidden and
	 * the page and bottom bar are shown again.
	 */
	class AudioRecordHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.getData().containsKey("close") && msg.getData().getBoolean("close")) {
				Operation op = new Operation();
				op.setParas(msg.getData().getString("fileName"));
				op.setLocalPath(msg.getData().getString("path"));
				op.setAction(Operation.ACTION_LIKE_VOICE);
				op.setEventId(like.getFollowingID());
				op.setTime(System.currentTimeMillis());
				op.setDuration(msg.getData().getLong("duration"));
				op.setItemId(like.getID());
				if (op.getDuration() >= 1) {
					like.setAudioUrl(op.getLocalPath());
					DatabaseManager.getInstance(LikeDetailActivity.this).saveOrUpdateOpera(op);
					CommonDao.getInstance(LikeDetailActivity.this).dealCache(LikeDetailActivity.this,
							"excute_operation");
					DatabaseManager.getInstance(LikeDetailActivity.this).insertFile(op.getLocalPath(), op.getLocalPath());
					playerBtn.setEnabled(true);
				}
			}
			recordView.hide();
            container.setVisibility(View.VISIBLE);
			bottombar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Yes force-stops the recording; No just closes the dialog and leaves it running.
	 */
	private AlertDialog.Builder generateAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(ApplicationContext.getResString(R.string.WARNING))
				.setMessage(ApplicationContext.getResString(R.string.QUESTION_STOP_RECORDING))
				.setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						recordView.forceStop();
					}
				}).setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		return alert;
	}

	/**
	 * Builds, for example, "Pay 5x CybPoints..." for -5 points, or "Earn 0x..." for zero. Ignore
	 * trashes the Like through trash, which may move to another Like or finish, and I-like-it runs
	 * LikeLikeTask on the current Like.
	 */
	private void showJustForYouDialog() {
		String alertMsg = "";
		if (like.getPoints() < 0) {
			alertMsg += "Pay " + Math.abs(like.getPoints().intValue());
		} else {
			alertMsg += "Earn " + Math.abs(like.getPoints().intValue());
		}
		alertMsg += "x CybPoints and keep in the event if you like it.";
		Alert.showSelectAlert(this, "Just For You Notification", alertMsg, ApplicationContext.getResString(R.string.IGNORE),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						trash();
						dialog.cancel();
					}
				}, ApplicationContext.getResString(R.string.I_LIKE_IT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new LikeLikeTask(LikeDetailActivity.this, like).execute();
						dialog.cancel();
					}
				});
	}
}
