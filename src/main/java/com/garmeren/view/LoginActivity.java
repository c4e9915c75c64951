/*
 * Runs the login screen: a cycling background of two images sits behind a main panel, from which
 * the user slides to a sign-in form or a sign-up form, or types a guest name. onClick swaps panels
 * through two shared animation listeners, whose target view is reassigned just before each
 * animation starts, and hands validated input to SignInTask or SignUpTask. Each task calls MeDao
 * off the UI thread. On success it clears the cached events, the local database and the sync time,
 * stores the returned profile, records the optional channel keyword and opens MainActivity. On
 * failure it shows the server's error in a toast.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MeDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.OperationResult;

public class LoginActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Background flipper; initView fills it with two full-size images and starts it cycling.
	 */
	private ViewFlipper bgContainer;
	private RelativeLayout mainView;
	private Button signInBtn, signUpBtn, facebookBtn;
	/**
	 * Optional channel name, read by setStartUpParams and by SignInTask when sign-in succeeds.
	 */
	private EditText mainKeywordView;
	private TextView welcomeView, guestText;
	/**
	 * Guest name field; its editor action triggers a guest sign-in in onEditorAction.
	 */
	private EditText guestView;

	private LinearLayout signinView;
	private EditText nameInView, pwdInView;
	private ImageButton cancelBtn1;
	private Button loginBtn;

	private LinearLayout signupView;
	private EditText nameUpView, pwdUpView, firstView, lastView;
	private ImageButton cancelBtn2;
	private Button regBtn;

	/**
	 * One listener per direction, shared by all four animations: the two "in" animations report to
	 * inAnimationListener and the two "out" ones to outAnimationListener. onClick sets each
	 * listener's view right before starting the pair, so each listener acts only on the panels of
	 * the latest transition.
	 */
	private InAnimationListener inAnimationListener;
	private OutAnimationListener outAnimationListener;
	private Animation leftInAnimation;
	private Animation leftOutAnimation;
	private Animation rightInAnimation;
	private Animation rightOutAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		// initView must run first, because initPara uses guestView, guestText and welcomeView,
		// which initView looks up.
		initView();
		initPara();
	}

	/**
	 * Looks up the widgets, registers this activity as click and editor listener, loads the slide
	 * animations and fills the background flipper.
	 */
	public void initView() {
		welcomeView = (TextView) findViewById(R.id.welcomeView);

		guestText = (TextView) findViewById(R.id.guestText);
		guestView = (EditText) findViewById(R.id.guestView);
		guestView.setOnEditorActionListener(this);

		mainKeywordView = (EditText) findViewById(R.id.mainKeywordView);
		// The hint is the channel label followed by the "optional" label in parentheses, both
		// taken from resources.
		mainKeywordView.setHint(ApplicationContext.getResString(R.string.CHANNEL_NAME) + "(" + ApplicationContext.getResString(R.string.OPTIONAL) + ")");
		
		inAnimationListener = new InAnimationListener();
		outAnimationListener = new OutAnimationListener();

		leftInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		leftInAnimation.setAnimationListener(inAnimationListener);
		
		rightInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		rightInAnimation.setAnimationListener(inAnimationListener);
		
		leftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		leftOutAnimation.setAnimationListener(outAnimationListener);
		
		rightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		rightOutAnimation.setAnimationListener(outAnimationListener);
		
		bgContainer = (ViewFlipper) findViewById(R.id.bgContainer);
		
		// One params object is shared by both images, so each fills the flipper and is
		// center-cropped.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		ImageView image1 = new ImageView(this);
		image1.setImageResource(R.drawable.bg1);
		bgContainer.addView(image1);
		image1.setLayoutParams(params);
		image1.setScaleType(ImageView.ScaleType.CENTER_CROP);

		ImageView image3 = new ImageView(this);
		image3.setImageResource(R.drawable.bg3);
		bgContainer.addView(image3);
		image3.setLayoutParams(params);
		image3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// Flipping starts at once and uses the flipper's own interval.
		bgContainer.setAutoStart(true);
		bgContainer.startFlipping();

		mainView = (RelativeLayout) findViewById(R.id.mainView);

		signInBtn = (Button) findViewById(R.id.signInBtn);
		signInBtn.setOnClickListener(this);

		signUpBtn = (Button) findViewById(R.id.signUpBtn);
		signUpBtn.setOnClickListener(this);

		facebookBtn = (Button) findViewById(R.id.facebookBtn);
		facebookBtn.setOnClickListener(this);

		signinView = (LinearLayout) findViewById(R.id.signinView);
		nameInView = (EditText) findViewById(R.id.nameInView);
		pwdInView = (EditText) findViewById(R.id.pwdInView);

		cancelBtn1 = (ImageButton) findViewById(R.id.cancelBtn1);
		cancelBtn1.setOnClickListener(this);
		
		loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(this);

		signupView = (LinearLayout) findViewById(R.id.signupView);
		nameUpView = (EditText) findViewById(R.id.nameUpView);
		pwdUpView = (EditText) findViewById(R.id.pwdUpView);
		firstView = (EditText) findViewById(R.id.firstView);
		lastView = (EditText) findViewById(R.id.lastView);

		cancelBtn2 = (ImageButton) findViewById(R.id.cancelBtn2);
		cancelBtn2.setOnClickListener(this);
		regBtn = (Button) findViewById(R.id.regBtn);
		regBtn.setOnClickListener(this);
	}

	/**
	 * For a user who is already a guest, the guest field is hidden and guestText becomes a back
	 * link. Its click listener is set only here, so the guestText case in onClick is reachable
	 * only for guests.
	 */
	private void initPara() {
		if (CommonDao.getInstance().isGuest()) {
			guestView.setVisibility(View.GONE);

			guestText.setText("<< " + ApplicationContext.getResString(R.string.GO_BACK));
			guestText.setOnClickListener(this);
			
			welcomeView.setText(ApplicationContext.getResString(R.string.TIP_SIGN_IN_ADD_EVENT));
		}
		else {
			guestView.setVisibility(View.VISIBLE);
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (null != extras && extras.containsKey("welcomeString")) {
		}
	}

	@Override
	public void onClick(View v) {

		// Sign-in slides the panels right and sign-up slides them left, and each cancel button
		// reverses its own direction. The leaving panel is hidden when its animation ends, and the
		// arriving one is shown when its animation starts.
		switch (v.getId()) {
		case R.id.guestText:
			finish();
			break;
		case R.id.signInBtn:
			outAnimationListener.setView(mainView);
			inAnimationListener.setView(signinView);
			mainView.startAnimation(rightOutAnimation);
			signinView.startAnimation(rightInAnimation);
			break;
		case R.id.signUpBtn:
			outAnimationListener.setView(mainView);
			inAnimationListener.setView(signupView);
			mainView.startAnimation(leftOutAnimation);
			signupView.startAnimation(leftInAnimation);
			break;
		case R.id.facebookBtn:
			// Opens a browser page with a sign-in action and this device's id as query parameters.
			CommonDao.getInstance(this).gotoBrowser(this,
					"http://www.service.example/Mobile",
					"action=FBSignIn&udid=" + CommonDao.getInstance(this).getDevice_id());
			break;
		case R.id.cancelBtn1:
			outAnimationListener.setView(signinView);
			inAnimationListener.setView(mainView);
			signinView.startAnimation(leftOutAnimation);
			mainView.startAnimation(leftInAnimation);
			// Clearing both forms keeps typed credentials from reappearing the next time either
			// form slides in.
			clearForm();
			break;
		case R.id.loginBtn:
			// The network check comes before validation and returns without starting a task.
			if(!CommonDao.getInstance(this).hasConnectInternet()) {
				Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
				return;
			}
			if (validateSignIn()) {
				// A null username selects a regular email and password sign-in.
				new SignInTask(nameInView.getText().toString(), pwdInView.getText().toString(), null).execute();
			}
			break;
		case R.id.cancelBtn2:
			outAnimationListener.setView(signupView);
			inAnimationListener.setView(mainView);
			signupView.startAnimation(rightOutAnimation);
			mainView.startAnimation(rightInAnimation);
			clearForm();
			break;
		case R.id.regBtn:
			if(!CommonDao.getInstance(this).hasConnectInternet()) {
				Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
				return;
			}
			if (validateSignUp()) {
				new SignUpTask().execute();
			}
			break;
		}
	}

	public void clearForm() {
		nameInView.setText("");
		pwdInView.setText("");
		nameUpView.setText("");
		pwdUpView.setText("");
		firstView.setText("");
		lastView.setText("");
	}

	/**
	 * Runs its checks in order: email not empty, email format via CodeUtils.isEmail, then password
	 * not empty. Only the first failing check shows its tip and the method returns false. For
	 * example, if both fields are empty, only the "enter email" tip appears.
	 */
	public boolean validateSignIn() {
		boolean valid = false;
		if (null == nameInView.getText() || 0 == nameInView.getText().toString().length()) {
			showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_EMAIL));
		}
		else if (!CodeUtils.isEmail(nameInView.getText().toString())) {
			showMessage(ApplicationContext.getResString(R.string.TIP_NOT_EMAIL));
		}
		else if (null == pwdInView.getText() || 0 == pwdInView.getText().toString().length()) {
			showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_PASSWORD));
		}
		else
			valid = true;
		return valid;
	}

	/**
	 * Uses the same ordered chain as validateSignIn, then adds non-empty first and last names. One
	 * tip is shown per call.
	 */
	public boolean validateSignUp() {
		boolean valid = false;
		if (null == nameUpView.getText() || 0 == nameUpView.getText().toString().length()) {
			showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_EMAIL));
		}
		else if (!CodeUtils.isEmail(nameUpView.getText().toString())) {
			showMessage(ApplicationContext.getResString(R.string.TIP_NOT_EMAIL));
		}
		else if (null == pwdUpView.getText() || 0 == pwdUpView.getText().toString().length()) {
			showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_PASSWORD));
		}
		else if (null == firstView.getText() || 0 == firstView.getText().toString().length()) {
			showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_FIRST_NAME));
		}
		else if (null == lastView.getText() || 0 == lastView.getText().toString().length()) {
			showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_LAST_NAME));
		}
		else
			valid = true;
		return valid;
	}

	/**
	 * A null or empty message is ignored, so a blank server error shows no toast.
	 */
	public void showMessage(String msg) {
		if (null == msg || 0 == msg.length()) {
			return;
		}
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private class SignUpTask extends
			AsyncTask<Object, Integer, Object> {

		OperationResult result;

		@Override
		protected Object doInBackground(Object... params) {
			// The four field values are read when the task runs on its worker thread. SignInTask,
			// by contrast, gets its values passed in when it is created.
			result = MeDao.getInstance().signUp(nameUpView.getText().toString(), pwdUpView.getText().toString(), firstView.getText().toString(), lastView.getText().toString());
			return null;
		}

		protected void onPostExecute(Object value) {
			// Hides the keyboard for every sign-up field before showing the outcome.
			CommonDao.getInstance().hideSoftKeyboard(nameUpView);
			CommonDao.getInstance().hideSoftKeyboard(pwdUpView);
			CommonDao.getInstance().hideSoftKeyboard(firstView);
			CommonDao.getInstance().hideSoftKeyboard(lastView);

			// On success, the local state is reset before the new account is stored: the event
			// cache, all database rows and the sync time are cleared. Then the UserID, FirstName
			// and LastName returned in the result parameters become the device email and the
			// profile.
			if (result.getRet()) {
				DataCache.eventCache.clear();
				DatabaseManager.getInstance(LoginActivity.this).deleteAll();
				SettingDao.setSyncDataTime(LoginActivity.this, null);
				CommonDao.getInstance().setDevice_email(result.getParams().get("UserID"));
				SettingDao.setProfile(LoginActivity.this, result.getParams().get("FirstName"), result.getParams().get("LastName"), result.getParams().get("UserID"));
				// setStartUpParams clears the sync time a second time, clears recent stickers and
				// records the keyword. After that, dealCache is asked to fetch all events.
				setStartUpParams();
				CommonDao.getInstance(LoginActivity.this).dealCache(LoginActivity.this, "get_all_event");

				Intent openMain = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(openMain);
				// Finishing removes the login screen, so pressing back from MainActivity does not
				// return to it.
				finish();
			} else {
				showMessage(result.getError());
			}
		}
	}

	/**
	 * Holds its credentials from construction, so the values sent are the ones present when the
	 * task was created.
	 */
	private class SignInTask extends AsyncTask<Object, Integer, Object> {

		private String email;
		private String password;
		private String username;

		OperationResult result;
		
		/**
		 * Regular sign-in passes an email and password with a null username. Guest sign-in passes
		 * a built email, a null password and the guest name.
		 */
		public SignInTask(String email, String password, String username) {
			this.email = email;
			this.password = password;
			this.username = username;
		}

		@Override
		protected Object doInBackground(Object... params) {
			result = MeDao.getInstance().signIn(email, password, username);
			return null;
		}

		protected void onPostExecute(Object value) {
			CommonDao.getInstance().hideSoftKeyboard(nameInView);
			CommonDao.getInstance().hideSoftKeyboard(pwdInView);
			CommonDao.getInstance().hideSoftKeyboard(mainKeywordView);
			CommonDao.getInstance().hideSoftKeyboard(guestView);

			// Runs the same reset and profile steps as SignUpTask's success branch.
			if (result.getRet()) {
				DataCache.eventCache.clear();
				DatabaseManager.getInstance(LoginActivity.this).deleteAll();
				SettingDao.setSyncDataTime(LoginActivity.this, null);
				CommonDao.getInstance().setDevice_email(result.getParams().get("UserID"));
				SettingDao.setProfile(LoginActivity.this, result.getParams().get("FirstName"), result.getParams().get("LastName"), result.getParams().get("UserID"));
				setStartUpParams();
				CommonDao.getInstance(LoginActivity.this).dealCache(LoginActivity.this, "get_all_event");

				Intent mainIn = new Intent(LoginActivity.this, MainActivity.class);
				
				// If the user entered a channel keyword, MainActivity receives it under "keyword",
				// with the value 7 under "action".
				if (null != mainKeywordView.getText().toString() && mainKeywordView.getText().toString().length() > 0) {
					Bundle para = new Bundle();
					para.putInt("action", 7);
					para.putString("keyword", mainKeywordView.getText().toString());
					mainIn.putExtras(para);
				}
				
				startActivity(mainIn);
				finish();
			} else {
				showMessage(result.getError());
			}
		}
	}

	/**
	 * Only guestView registers this listener, so every editor action here comes from the guest
	 * field. Every path returns false, which leaves the default handling of the editor action in
	 * place.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
		if(!CommonDao.getInstance(this).hasConnectInternet()) {
			Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
			return false;
		}
		// An empty guest name does nothing, and no message is shown.
		if (null != guestView.getText() && guestView.getText().toString().length() > 0) {
			// The guest's email is this device's id followed by a fixed domain suffix.
			new SignInTask(CommonDao.getInstance().getDevice_id() + "@service.example", null, guestView.getText().toString()).execute();
		}
		
		return false;
	}
	
	// Remembers the entered channel and resets the sync time and recent stickers
	public void setStartUpParams() {
		// The keyword is read at call time, after sign-in or sign-up has succeeded. An empty
		// keyword is not added to the recent list.
		String keyword = mainKeywordView.getText().toString();
		if (null != keyword && keyword.length() > 0) {
			SettingDao.addRecentChannel(this, keyword);
		}

		SettingDao.setSyncDataTime(this, null);

		SettingDao.setRecentStickers(this, null);
	}
	
	/**
	 * Shows its current view when an "in" animation starts, so the panel that was hidden stays
	 * visible while it slides in. No action is needed at the end or on repeat.
	 */
	private class InAnimationListener implements Animation.AnimationListener {

		private View view;
		
		private InAnimationListener() {}
		
		/**
		 * This constructor sets the target view up front; onClick instead uses the no-argument one
		 * plus setView.
		 */
		private InAnimationListener(View view) {
			super();
			this.view = view;
		}

		public View getView() {
			return view;
		}

		public void setView(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Throws if setView has not been called, because view starts out null.
			view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
	}
	
	/**
	 * Hides its current view with GONE when an "out" animation ends, so the panel that slid away
	 * no longer takes up layout space or receives clicks.
	 */
	private class OutAnimationListener implements Animation.AnimationListener {
		
		private View view;
		
		private OutAnimationListener() {}
		
		private OutAnimationListener(View view) {
			super();
			this.view = view;
		}
		
		public View getView() {
			return view;
		}
		
		public void setView(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// As in InAnimationListener, setView must have run before any animation that reports
			// here.
			view.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
