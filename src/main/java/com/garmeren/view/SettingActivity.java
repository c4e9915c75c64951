/*
 * Settings screen that loads stored preferences into spinners and radio groups, writes each user
 * change back through SettingDao, and forwards location and cache toggles to their background
 * services. onCreate binds the views and sets the radio states once, while onResume refreshes the
 * profile labels and rebuilds every spinner adapter, picking premium or free option lists, before
 * restoring the saved positions and attaching listeners. Spinner positions turn into stored values
 * through parallel label and number arrays, so a label array and its number array must stay in the
 * same order. A language change persists the index, switches the resources' locale, clears cached
 * data and relaunches MainActivity.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.service.CacheService;
import com.garmeren.service.LocationService;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.component.BackButton;

import java.io.File;
import java.util.Locale;

/**
 * Acts as the click listener for the buttons and the checked-change listener for all five radio
 * groups, telling the sources apart by view id.
 */
public class SettingActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private Spinner timeinView, distanceView, photoQualityView,
			audioQualityView, languageView;
	private BackButton backBtn;
	private Button logBtn, switchBtn;
	private TextView pointView, emailView, expireDateView;
	private RadioGroup bootupRadio, locationRadio, cacheRadio,
			wifiUploadRadio, photoLocationRadio;
	private LinearLayout photoQualityRow, audioQualityRow, photoLocationRow;
	private ArrayAdapter<String> timeinAdapter, distanceAdapter,
			photoQualityAdapter, audioQualityAdapter, languageAdapter;

	/**
	 * Labels line up index for index with timeinNums, so position 4 ("5" plus the minute string)
	 * is saved as 300.
	 */
	private final String[] premiumTimein = {"15" + ApplicationContext.getResString(R.string.SECOND),
			"30" + ApplicationContext.getResString(R.string.SECOND),
			"45" + ApplicationContext.getResString(R.string.SECOND),
			"1"	+ ApplicationContext.getResString(R.string.MINUTE),
			"5" + ApplicationContext.getResString(R.string.MINUTE),
			"10" + ApplicationContext.getResString(R.string.MINUTE),
			"30" + ApplicationContext.getResString(R.string.MINUTE),
			"1" + ApplicationContext.getResString(R.string.HOUR),
			"2" + ApplicationContext.getResString(R.string.HOUR),
			"6" + ApplicationContext.getResString(R.string.HOUR),
			"12" + ApplicationContext.getResString(R.string.HOUR),
			"24" + ApplicationContext.getResString(R.string.HOUR)};

	/**
	 * Holds the first four premium labels in the same order, so free positions 0 to 3 still index
	 * timeinNums correctly, e.g. position 3 saves 60.
	 */
	private final String[] freeTimein = {"15" + ApplicationContext.getResString(R.string.SECOND),
			"30" + ApplicationContext.getResString(R.string.SECOND),
			"45" + ApplicationContext.getResString(R.string.SECOND),
			"1" + ApplicationContext.getResString(R.string.MINUTE)};

	/**
	 * Values are seconds, matching the labels: 60 for one minute, 3600 for one hour, 86400 for 24
	 * hours.
	 */
	private final Integer[] timeinNums = {15, 30, 45, 60, 300, 600, 1800, 3600,
			7200, 21600, 43200, 86400};

	private final String[] premiumDistance = {"50" + ApplicationContext.getResString(R.string.METER),
			"75" + ApplicationContext.getResString(R.string.METER),
			"100" + ApplicationContext.getResString(R.string.METER),
			"200" + ApplicationContext.getResString(R.string.METER),
			"300" + ApplicationContext.getResString(R.string.METER),
			"500" + ApplicationContext.getResString(R.string.METER),
			"700" + ApplicationContext.getResString(R.string.METER),
			"1" + ApplicationContext.getResString(R.string.KILOMETER)};

	/**
	 * Holds the first three premium distance labels in order, so free positions map to 50, 75 and
	 * 100 in distanceNums.
	 */
	private final String[] freeDistance = {"50" + ApplicationContext.getResString(R.string.METER),
			"75" + ApplicationContext.getResString(R.string.METER),
			"100" + ApplicationContext.getResString(R.string.METER)};
	/**
	 * Values are meters, with 1000 matching the one-kilometer label.
	 */
	private final Integer[] distanceNums = {50, 75, 100, 200, 300, 500, 700,
			1000};
	/**
	 * Shared by the photo and audio spinners: position 0 (high) saves the first entry of
	 * photoQualityNums or audioQualityNums, and position 2 (low) saves the last.
	 */
	private final String[] qualityNames = {ApplicationContext.getResString(R.string.HIGH),
			ApplicationContext.getResString(R.string.MEDIUM),
			ApplicationContext.getResString(R.string.LOW)};
	private final Integer[] photoQualityNums = {900, 700, 500};
	private final Integer[] audioQualityNums = {22050, 11025, 8000};

	public final String[] LANGUAGE_NAMES = {
			ApplicationContext.getResString(R.string.SYSTEM_DEFAULT), "中文简体",
			"中文繁體", "English"};
	/**
	 * Parallel to LANGUAGE_NAMES; entry 0 is whatever Locale.getDefault() returns when this
	 * activity instance is constructed.
	 */
	public final Locale[] LANGUAGE_LOCALES = {Locale.getDefault(),
			Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE,
			Locale.ENGLISH};
	/**
	 * Cleared by the first language callback and set back to true on every onResume, so the
	 * callback from each resume's initial selection is not taken as a user choice.
	 */
	private Boolean initFlag = true;

	/**
	 * View lookup and the radio initial states happen only here, so radio states are not re-read
	 * from SettingDao on later resumes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
		initView();
	}

	/**
	 * Runs on every return to the screen, so the account labels and the spinner adapters always
	 * reflect the current premium status and stored values.
	 */
	@Override
	public void onResume() {
		super.onResume();
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.SETTING));
		emailView.setText((CharSequence) SettingDao.getProfile(SettingActivity.this).get("email"));
		if (CommonDao.getInstance(this).getExpireDate() != null) {
			expireDateView.setText(DateUtils.parseDateString(CommonDao.getInstance().getExpireDate(), null));
		} else {
			expireDateView.setText("N/A");
		}

		// A total of zero is shown as N/A, the same as a missing total.
		if (CommonDao.getInstance().getTotalPoint() != null && CommonDao.getInstance().getTotalPoint().intValue() != 0) {
			pointView.setText(CommonDao.getInstance().getTotalPoint().toString());
		} else {
			pointView.setText("N/A");
		}
		// A fresh adapter is set each time; setting it again resets the spinner, which is why
		// initFlag is re-armed before the selection below.
		languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, LANGUAGE_NAMES);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageView.setAdapter(languageAdapter);
		initFlag = true;
		languageView.setSelection(SettingDao.getLanguageIndex(SettingActivity.this));
		languageView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// the first callback comes from the initial setSelection, not the user
				if (initFlag) {
					initFlag = false;
				} else {
					// The stored index is written first, then the new locale is applied to this
					// activity's resources via updateConfiguration.
					SettingDao.setLanguageIndex(SettingActivity.this, position);
					Locale locale = LANGUAGE_LOCALES[position];
					Configuration configuration = SettingActivity.this.getResources().getConfiguration();
					configuration.locale = locale;
					SettingActivity.this.getResources().updateConfiguration(configuration, null);

					// Sync time, recent channels, recent stickers, the database tables and the
					// in-memory cache are all cleared before dealCache is asked for
					// "get_all_event", so that request does not start from the previously cached
					// data.
					SettingDao.setSyncDataTime(SettingActivity.this, null);
					SettingDao.setRecentChannels(SettingActivity.this, "");
					SettingDao.setRecentStickers(SettingActivity.this, null);
					DatabaseManager.getInstance(SettingActivity.this).deleteAll();
					DataCache.clearAllCache();
					CommonDao.getInstance().dealCache(SettingActivity.this, "get_all_event");

					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, MainActivity.class);
					// With CLEAR_TOP, any activities above an existing MainActivity in the task,
					// this one included, are finished, so the user lands back on the main screen
					// under the new locale.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SettingActivity.this.startActivity(intent);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Premium users get the full time and distance lists plus photo and audio quality rows;
		// free users get the shorter lists, and both quality rows are hidden and their adapters
		// are not built.
		if (CommonDao.getInstance().isPremium()) {
			ArrayAdapter<String> tmpTimeinAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, premiumTimein);
			timeinAdapter = tmpTimeinAdapter;
			ArrayAdapter<String> tmpDistanceAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					premiumDistance);
			distanceAdapter = tmpDistanceAdapter;
			ArrayAdapter<String> tmpPhotoQualityAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, qualityNames);
			photoQualityAdapter = tmpPhotoQualityAdapter;
			ArrayAdapter<String> tmpAudioQualityAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, qualityNames);
			audioQualityAdapter = tmpAudioQualityAdapter;
			photoQualityRow.setVisibility(View.VISIBLE);
			audioQualityRow.setVisibility(View.VISIBLE);

			photoQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			photoQualityView.setAdapter(photoQualityAdapter);
			audioQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioQualityView.setAdapter(audioQualityAdapter);
		} else {
			ArrayAdapter<String> tmpTimeinAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, freeTimein);
			timeinAdapter = tmpTimeinAdapter;
			ArrayAdapter<String> tmpDistanceAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, freeDistance);
			distanceAdapter = tmpDistanceAdapter;
			photoQualityRow.setVisibility(View.GONE);
			audioQualityRow.setVisibility(View.GONE);
		}

		// Common to both branches, because timeinAdapter and distanceAdapter are always assigned
		// above.
		timeinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		distanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeinView.setAdapter(timeinAdapter);
		distanceView.setAdapter(distanceAdapter);

		try {
			// A stored value missing from timeinNums gives arr.length (12), which fails the count
			// check and falls back to position 0. A free user with a stored premium value such as
			// 300 gets index 4, which is not below the free count of 4, so position 0 (15 seconds)
			// is shown. Any exception while reading the stored value also falls back to 0.
			int timeindex = getIndexInArray(timeinNums, SettingDao.getShakeTimein(SettingActivity.this));
			if (timeindex >= timeinAdapter.getCount()) {
				timeinView.setSelection(0);
			} else {
				timeinView.setSelection(timeindex);
			}
		} catch (Exception e) {
			timeinView.setSelection(0);
		}

		try {
			int distanceindex = getIndexInArray(distanceNums, SettingDao.getShakeDistance(SettingActivity.this));
			if (distanceindex >= distanceAdapter.getCount()) {
				distanceView.setSelection(0);
			} else {
				distanceView.setSelection(distanceindex);
			}
		} catch (Exception e) {
			distanceView.setSelection(0);
		}

		// The position indexes timeinNums directly, which works for both lists because the free
		// labels are a prefix of the premium ones.
		timeinView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				SettingDao.setShakeTimein(SettingActivity.this, timeinNums[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The same prefix rule lets free positions 0 to 2 index distanceNums.
		distanceView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				SettingDao.setShakeDistance(SettingActivity.this, distanceNums[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Guarded by premium status because photoQualityAdapter is only assigned in the premium
		// branch above.
		if (CommonDao.getInstance().isPremium()) {
			try {
				int photoQualityindex = getIndexInArray(photoQualityNums, SettingDao.getPhotoQuality(SettingActivity.this));
				if (photoQualityindex >= photoQualityAdapter.getCount()) {
					photoQualityView.setSelection(0);
				} else {
					photoQualityView.setSelection(photoQualityindex);
				}
			} catch (Exception e) {
				photoQualityView.setSelection(0);
			}
			photoQualityView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					SettingDao.setPhotoQuality(SettingActivity.this, photoQualityNums[position]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		// Same guard as the photo block: audioQualityAdapter exists only for premium users.
		if (CommonDao.getInstance().isPremium()) {
			try {
				int audioQualityindex = getIndexInArray(audioQualityNums, SettingDao.getAudioQuality(SettingActivity.this));
				if (audioQualityindex >= audioQualityAdapter.getCount()) {
					audioQualityView.setSelection(0);
				} else {
					audioQualityView.setSelection(audioQualityindex);
				}
			} catch (Exception e) {
				audioQualityView.setSelection(0);
			}

			audioQualityView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					SettingDao.setAudioQuality(SettingActivity.this, audioQualityNums[position]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// returns arr.length when num is not found
	private int getIndexInArray(Integer arr[], Integer num) {
		// Uses equals, so boxed Integers compare by value. A null num never matches and yields
		// arr.length. For example, searching distanceNums for 200 returns 3.
		int index = 0;
		for (; index < arr.length; index++) {
			if (arr[index].equals(num)) {
				break;
			}
		}
		return index;
	}

	private void initView() {
		this.timeinView = (Spinner) this.findViewById(R.id.shakeTimeinView);
		this.distanceView = (Spinner) this.findViewById(R.id.shakeDistanceView);
		this.backBtn = (BackButton) this.findViewById(R.id.backBtn);

		// The back button shows the navigate text CommonDao holds at creation time, which onResume
		// later overwrites with the setting title.
		this.backBtn.setText(CommonDao.getInstance().getNavigate());
		this.backBtn.setOnClickListener(this);
		this.logBtn = (Button) this.findViewById(R.id.logBtn);
		this.logBtn.setOnClickListener(this);
		this.switchBtn = (Button) this.findViewById(R.id.switchBtn);
		this.switchBtn.setOnClickListener(this);

		this.locationRadio = (RadioGroup) this.findViewById(R.id.locationRadio);
		this.cacheRadio = (RadioGroup) this.findViewById(R.id.cacheRadio);
		this.bootupRadio = (RadioGroup) this.findViewById(R.id.bootupRadio);
		this.wifiUploadRadio = (RadioGroup) this.findViewById(R.id.wifiUploadRadio);
		this.photoLocationRadio = (RadioGroup) this.findViewById(R.id.photoLocationRadio);

		boolean power = SettingDao.getKeyPower(SettingActivity.this);
		// Each group is checked before its listener is registered, so restoring the stored state
		// does not call onCheckedChanged or start any service.
		this.locationRadio.check(power ? R.id.locationRadioOn : R.id.locationRadioOff);
		this.locationRadio.setOnCheckedChangeListener(this);
		this.cacheRadio.check(SettingDao.getSmartCache(SettingActivity.this) ? R.id.cacheRadioOn : R.id.cacheRadioOff);
		this.cacheRadio.setOnCheckedChangeListener(this);
		// The boot setting is read through getRootUp and written back through setRootUp in
		// onCheckedChanged.
		boolean bootup = SettingDao.getRootUp(this);
		this.bootupRadio.check(bootup ? R.id.bootupRadioOn : R.id.bootupRadioOff);

		this.bootupRadio.setOnCheckedChangeListener(this);
		this.photoLocationRadio.check(SettingDao.getPhotoLocation(SettingActivity.this) ? R.id.photoLocationRadioOn : R.id.photoLocationRadioOff);
		this.photoLocationRadio.setOnCheckedChangeListener(this);
		this.wifiUploadRadio.check(SettingDao.getWifiUpload(SettingActivity.this) ? R.id.wifiUploadRadioOn : R.id.wifiUploadRadioOff);
		this.wifiUploadRadio.setOnCheckedChangeListener(this);
		emailView = (TextView) this.findViewById(R.id.emailView);
		pointView = (TextView) this.findViewById(R.id.pointView);
		photoQualityRow = (LinearLayout) this.findViewById(R.id.photoQualityRow);
		audioQualityRow = (LinearLayout) this.findViewById(R.id.audioQualityRow);
		photoLocationRow = (LinearLayout) this.findViewById(R.id.photoLocationRow);
		photoQualityView = (Spinner) this.findViewById(R.id.photoQualityView);
		languageView = (Spinner) this.findViewById(R.id.languageView);
		audioQualityView = (Spinner) this.findViewById(R.id.audioQualityView);
		expireDateView = (TextView) this.findViewById(R.id.expireDateView);

		// The photo-location row is only offered while location is on.
		if (power) {
			photoLocationRow.setVisibility(View.VISIBLE);
		} else {
			photoLocationRow.setVisibility(View.GONE);
			// The photoLocationRadio listener is already registered at this point, so if the
			// stored state was on, this check fires onCheckedChanged with photoLocationRadioOff
			// and stores false. That group starts no service.
			this.photoLocationRadio.check(R.id.photoLocationRadioOff);
		}
	}

	/**
	 * Back finishes this screen; switch opens LoginActivity on top without finishing this one; log
	 * mails the log file.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.switchBtn:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.logBtn:
			// The log is expected at the fixed path garmeren/garmeren.txt under the external storage
			// root.
			String logfile = FileManager.getInstance().getSDPath() + "/garmeren/garmeren.txt";
			sendLogMail(logfile);
			break;
		default:
			break;
		}
	}

	/**
	 * The first switch stores the new state by checked button id and fills paras. Unknown ids
	 * return early, so nothing is sent. The second switch starts a service only for the location
	 * and cache groups; the other groups just persist.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Bundle paras;
		paras = new Bundle();
		switch (checkedId) {
		case R.id.locationRadioOn:
			SettingDao.setKeyPower(this, true);
			// The location service gets only a "mode" flag, while the cache service also gets
			// command "set_mode".
			paras.putBoolean("mode", true);
			photoLocationRow.setVisibility(View.VISIBLE);
			break;
		case R.id.locationRadioOff:
			SettingDao.setKeyPower(this, false);
			paras.putBoolean("mode", false);
			photoLocationRow.setVisibility(View.GONE);

			// This check re-enters onCheckedChanged with photoLocationRadioOff, which stores
			// false. The explicit save on the next line then writes the same value again, and no
			// service is started for that group.
			this.photoLocationRadio.check(R.id.photoLocationRadioOff);
			SettingDao.setPhotoLocation(SettingActivity.this, false);
			break;
		case R.id.cacheRadioOn:
			SettingDao.setSmartCache(SettingActivity.this, true);
			paras.putBoolean("mode", true);
			paras.putString("command", "set_mode");
			break;
		case R.id.cacheRadioOff:
			SettingDao.setSmartCache(SettingActivity.this, false);
			paras.putBoolean("mode", false);
			paras.putString("command", "set_mode");
			break;
		case R.id.bootupRadioOn:
			SettingDao.setRootUp(this, true);
			break;
		case R.id.bootupRadioOff:
			SettingDao.setRootUp(this, false);
			break;
		case R.id.photoLocationRadioOn:
			SettingDao.setPhotoLocation(SettingActivity.this, true);
			break;
		case R.id.photoLocationRadioOff:
			SettingDao.setPhotoLocation(SettingActivity.this, false);
			break;
		case R.id.wifiUploadRadioOn:
			SettingDao.setWifiUpload(SettingActivity.this, true);
			break;
		case R.id.wifiUploadRadioOff:
			SettingDao.setWifiUpload(SettingActivity.this, false);
			break;
		default:
			return;
		}

		// notify the service behind the changed group
		switch (group.getId()) {
		// paras was built by the first switch for the same change, so the service receives the
		// mode matching the button just checked.
		case R.id.locationRadio:
			Intent locationPowerIntent = new Intent(this, LocationService.class);
			locationPowerIntent.putExtras(paras);
			startService(locationPowerIntent);
			break;
		case R.id.cacheRadio:
			Intent cacheIntent = new Intent(this, CacheService.class);
			cacheIntent.putExtras(paras);
			startService(cacheIntent);
			break;
		}
	}

	/**
	 * Sends the log as a file Uri in EXTRA_STREAM with subject "garmeren log" and launches the
	 * chooser target for request code 2. The path is passed as given, without checking that the
	 * file exists.
	 */
	private void sendLogMail(String path) {
		File logFile = new File(path);
		Uri data = Uri.parse("mailto:");

		Intent intent = new Intent(Intent.ACTION_SEND, data);
		intent.putExtra(Intent.EXTRA_TEXT, "");
		intent.putExtra(Intent.EXTRA_SUBJECT, "garmeren log");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
		intent.setType("application/octet-stream");
		startActivityForResult(intent, 2);
	}
}
