/*
 * Shows the last step of forwarding or sending an item: a read-only preview built from a JSON
 * "memo" extra, plus an optional voice note the user can record. init parses the extras and closes
 * the screen if any required piece is missing. The record dialog's Handler stores the new
 * recording's path, fileName, duration and size in fields. On done, submit collects any text the
 * user typed and starts UploadAudioFileTask. That task uploads a new recording if there is one,
 * then starts ForwardItemTask or SendItemTask depending on action. On success the activity returns
 * RESULT_OK with the itemId to its caller.
 */
package com.garmeren.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.Constants;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ExMediaRecorder;
import com.garmeren.view.component.MapComponent;
import com.garmeren.view.component.PhotoView;
import com.garmeren.view.component.PlayButton;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.task.ForwardItemTask;
import com.garmeren.view.task.SendItemTask;
import com.google.android.maps.MapActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardAndSendActivity extends MapActivity implements View.OnClickListener, View.OnLongClickListener {

	private TextView formNameView;
	private BackButton backBtn;
	private Button doneBtn;
	private PhotoView sampleView;
	private EditText titleView;
	private EditText descriptionView;
	private EditText messageView;
	private ImageButton recordBtn;
	private PlayButton playBtn;

	private MapComponent mapView;

	private ProgressDialog progress;

	/**
	 * Read from the extras: 14 selects the forward label and ForwardItemTask, 15 selects the send
	 * label and SendItemTask, and any other value starts no task.
	 */
	private Integer action;
	/**
	 * Stays -1 unless the extras contain "secondAction", in which case it becomes 16. With 16, the
	 * upload folder and fname use eventId instead of the collection ID from DataCache.
	 */
	private int secondAction = -1;
	private Integer itemType;

	private String selection;
	private String eventId;
	private String email;
	private String timer;
	private String linkto;
	private Integer itemId;
	private String title;
	private String photoUrl;
	private Double lat;
	private Double log;
	private Double radius;
	private String address;
	private String description;
	private String message;
	private String audioUrl;
	/**
	 * Starts equal to audioUrl. A new recording replaces it, and UploadAudioFileTask compares the
	 * two to decide whether anything needs uploading.
	 */
	private String path;
	private String fileName;
	private Long duration = 0L;
	private Long size = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forwar_send_form);

		init();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void init() {
		formNameView = (TextView) findViewById(R.id.formName);
		sampleView = (PhotoView) findViewById(R.id.sampleView);

		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);
		titleView = (EditText) findViewById(R.id.titleView);
		descriptionView = (EditText) findViewById(R.id.descriptionView);
		messageView = (EditText) findViewById(R.id.messageView);
		recordBtn = (ImageButton) findViewById(R.id.recordBtn);
		recordBtn.setOnClickListener(this);
		playBtn = (PlayButton) findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);

		mapView = (MapComponent) findViewById(R.id.mapView);
		mapView.setDisallowView((ViewGroup) findViewById(R.id.scrollView));
		mapView.setStatic();

		Intent in = getIntent();
		Bundle para = in.getExtras();
		// No extras, no "memo" key, or unparsable memo JSON all close the screen.
		if (para != null) {
			if (para.containsKey("memo")) {
				JSONObject memo = null;
				try {
					memo = new JSONObject(para.getString("memo"));
				} catch (JSONException jsone) {
					jsone.printStackTrace();
					// The return is needed because finish does not stop this method, and the code
					// below would otherwise dereference a null memo.
					finish();
					return;
				}
				if (para.containsKey("action") && para.containsKey("itemType")) {
					action = para.getInt("action");
					itemType = para.getInt("itemType");
					// For itemType 0 the photo preview is made square, with both sides set to the
					// device width, before its URL is loaded.
					if (itemType == 0) {// photo
						sampleView.getLayoutParams().width = CommonDao.getInstance().getDevice_width();
						sampleView.getLayoutParams().height = CommonDao.getInstance().getDevice_width();
						sampleView.setVisibility(View.VISIBLE);
						titleView.setVisibility(View.VISIBLE);

						try {
							if (memo.has("title")) {
								titleView.setText(memo.getString("title"));
								// Fields filled from the memo are disabled. submit treats disabled
								// fields as null, so only text the user adds here is sent.
								titleView.setEnabled(false);
							}
							sampleView.setPhotoUrl(memo.has("photoUrl") ? memo.getString("photoUrl") : null);
							sampleView.load();
						} catch (JSONException je) {
							je.printStackTrace();
						}
					} else if (itemType == 3) {// message
						titleView.setVisibility(View.VISIBLE);
						try {
							if (memo.has("title")) {
								titleView.setText(memo.getString("title"));
								titleView.setEnabled(false);
							}
						} catch (JSONException je) {
							je.printStackTrace();
						}

						messageView.getLayoutParams().width = CommonDao.getInstance().getDevice_width();
						messageView.getLayoutParams().height = CommonDao.getInstance().getDevice_width();
						messageView.setVisibility(View.VISIBLE);

						try {
							if (memo.has("message")) {
								messageView.setText(memo.getString("message"));
								messageView.setEnabled(false);
							}
						} catch (JSONException je) {
							je.printStackTrace();
						}
					} else if (itemType == 4) {// location lat, log, radius,
												// title, description, address
						mapView.getLayoutParams().width = CommonDao.getInstance().getDevice_width();
						mapView.getLayoutParams().height = CommonDao.getInstance().getDevice_width();
						mapView.setVisibility(View.VISIBLE);
						titleView.setVisibility(View.VISIBLE);
						descriptionView.setVisibility(View.VISIBLE);

						try {
							if (memo.has("title")) {
								titleView.setText(memo.getString("title"));
								titleView.setEnabled(false);
							}
							if (memo.has("description")) {
								descriptionView.setText(memo.getString("description"));
								descriptionView.setEnabled(false);
							}
							// A missing coordinate or radius defaults to 0.0, and a missing
							// address or title defaults to null.
							mapView.setItem(memo.has("lat") ? memo.getDouble("lat") : 0.0, memo.has("log") ? memo.getDouble("log") : 0.0,
									memo.has("radius") ? memo.getDouble("radius") : 0.0, memo.has("address") ? memo.getString("address") : null,
									memo.has("title") ? memo.getString("title") : null, null);
						} catch (JSONException je) {
							je.printStackTrace();
						}
					}
					if (action == 14) {
						formNameView.setText(ApplicationContext.getResString(R.string.FORWARD));
					} else if (action == 15) {
						formNameView.setText(ApplicationContext.getResString(R.string.SEND));
					}
				} else {
					finish();
				}

				// Only the presence of the key matters; its value is never read.
				if (para.containsKey("secondAction")) {
					secondAction = 16;
				}
				try {
					eventId = memo.has("eventId") ? memo.getString("eventId") : null;
					email = memo.has("email") ? memo.getString("email") : null;
					timer = memo.has("timer") ? memo.getString("timer") : null;
					selection = memo.has("selection") ? memo.getString("selection") : null;
					linkto = memo.has("linkto") ? memo.getString("linkto") : null;
					itemId = memo.has("itemId") ? memo.getInt("itemId") : null;
					audioUrl = memo.has("audioUrl") ? memo.getString("audioUrl") : null;
					// Because path equals audioUrl here, the existing audio can be played and is
					// not uploaded again unless a new recording replaces path.
					path = audioUrl;
					if (audioUrl != null) {
						playBtn.setVisibility(View.VISIBLE);
						recordBtn.setVisibility(View.GONE);
						// The label is the duration parsed from the URL followed by a double
						// quote, the same format the record handler uses.
						playBtn.setText(CodeUtils.parseDuration(audioUrl) + "\"");
					}
				} catch (JSONException je) {
					je.printStackTrace();
				}
			} else {
				finish();
			}
		} else {
			finish();
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			// Releases the recorder and stops any playback before the screen closes or the upload
			// begins.
			ExMediaRecorder.recycle();
			AudioSwitchPlayer.forceStop();
			finish();
			break;
		case R.id.doneBtn:
			ExMediaRecorder.recycle();
			AudioSwitchPlayer.forceStop();
			submit();
			break;
		case R.id.recordBtn:
			showRecordDialog();
			break;
		case R.id.playBtn:
			// Playback is attempted only when a path exists and is non-empty.
			if (path != null && path.length() > 0) {
				AudioSwitchPlayer.playOrStopAudio(this, path, playBtn);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Asks for confirmation before opening the recorder again, because a new recording
		// overwrites path, fileName, duration and size.
		Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_REPLACE_AUDIO),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showRecordDialog();
					}
				});
		return false;
	}

	private void showRecordDialog() {
		AudioRecordDialog.show(this, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// The recording results arrive in the message data. Once path is set to the new
				// file, it no longer equals audioUrl, so submit will upload it.
				duration = msg.getData().getLong("duration");
				path = msg.getData().getString("path");
				fileName = msg.getData().getString("fileName");
				size = msg.getData().getLong("size");
				playBtn.setVisibility(View.VISIBLE);
				recordBtn.setVisibility(View.GONE);
				playBtn.setText(String.valueOf(duration) + "\"");
			}
		}, false, false);
	}

	public void submit() {
		progress = Alert.showProgress(this);

		// A disabled or empty field yields null. For example, a photo memo with the title "Beach"
		// leaves titleView disabled, so title is null.
		title = titleView.isEnabled() && titleView.getText() != null && titleView.getText().toString().length() > 0 ? titleView.getText().toString() : null;
		description = descriptionView.isEnabled() && descriptionView.getText() != null && descriptionView.getText().toString().length() > 0 ? descriptionView
				.getText().toString() : null;
		message = messageView.isEnabled() && messageView.getText() != null && messageView.getText().toString().length() > 0 ? messageView.getText().toString()
				: null;
		// The progress dialog opened above is dismissed either by the task callback or by the
		// upload-failure branch.
		new UploadAudioFileTask().execute();
	}

	public class UploadAudioFileTask extends AsyncTask {
		private boolean ret = false;
		/**
		 * Any non-empty callback arguments count as success: the itemId is returned with RESULT_OK
		 * and the screen closes. The progress dialog is dismissed in both cases.
		 */
		private CallbackHandler callbackHandler = new CallbackHandler() {
			@Override
			public void callback(Object... paras) {
				if (paras != null && paras.length > 0) {
					Intent retIn = new Intent();
					Bundle para = new Bundle();
					para.putInt("itemId", itemId);
					retIn.putExtras(para);

					setResult(RESULT_OK, retIn);
					finish();
				}
				progress.dismiss();
			}
		};

		@Override
		protected Object doInBackground(Object... objects) {
			// An upload happens only when there is a path that differs from the memo's audioUrl.
			// Otherwise there is nothing new to send, and ret is set to true.
			if (path != null && !path.equals(audioUrl)) {
				// The folder ID is eventId parsed as an int when secondAction is 16, otherwise the
				// collection ID. For example, eventId "42" with secondAction stores the file under
				// 42.
				ret = HttpClientManager.uploadFile(secondAction == 16 ? Integer.parseInt(eventId) : DataCache.myCollection.getID(), fileName, path, "file/");
				if (ret) {
					audioUrl = "http://files.photo-host.example/file/" + (secondAction == 16 ? Integer.parseInt(eventId) : DataCache.myCollection.getID()) + "/"
							+ fileName;
					// Records which local path the uploaded remote URL came from.
					DatabaseManager.getInstance(ForwardAndSendActivity.this).insertFile(audioUrl, path);
				}
			} else {
				ret = true;
			}
			// Success is carried in the ret field rather than in the returned value, which is
			// always null.
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			if (ret) {
				String fname = null;
				if (fileName != null && fileName.length() > 0) {
					// fileName is set only by the record handler, so fname is non-null only when
					// audio was recorded on this screen. For example, eventId "42", secondAction
					// 16 and fileName "rec1" give "/42/rec1".
					fname = (secondAction == 16 ? "/" + eventId : "/" + DataCache.myCollection.getID().toString()) + "/" + fileName;
				}
				if (action == 14) {
					new ForwardItemTask(eventId, itemId, itemType, timer, selection, linkto, title, message, description, fname, callbackHandler).execute();
				} else if (action == 15) {
					// SendItemTask receives itemType mapped through Constants.CONVERT_SHARE, so
					// itemType must be a valid index into that array.
					new SendItemTask(title, email, eventId, itemId, Constants.CONVERT_SHARE[itemType], timer, message, description, fname, callbackHandler)
							.execute();
				}
			} else {
				// When the upload fails, no item task starts and the screen stays open, so the
				// user can submit again.
				progress.dismiss();
				Alert.showMessage("Cannot upload the audio!");
			}
		}
	}
}
