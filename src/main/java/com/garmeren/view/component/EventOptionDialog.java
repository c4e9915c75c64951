/*
 * Shows a pop-up menu of actions for one event and carries out the one the user picks. The static
 * entry points create an instance and call init. init decides which options to offer from the
 * event's type, confirm flag, weekend flag and rank, and from whether the current user owns or
 * administers the event. It records each decision in bools, indexed by option code, and loads the
 * matching labels and images into a PopMenu. PopMenu reports taps back through onItemClick, and
 * execute calls onItemClick directly without building a menu. Each option starts an activity,
 * opens a browser page, shows a confirmation dialog or calls a DAO, and most report back to the
 * caller's CallbackHandler with the option code as the first argument.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.FollowingDao;
import com.garmeren.dao.MeDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.OperationResult;
import com.garmeren.view.CheckInMapActivity;
import com.garmeren.view.EventEditActivity;
import com.garmeren.view.EventFollowerActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.PhotoSyncActivity;
import com.garmeren.view.SearchActivity;
import com.garmeren.view.adaptor.SpellComparator;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.task.ShareToFriendTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EventOptionDialog implements PopMenu.OnItemClickListener{    
	/**
	 * Option codes double as indexes into OPTION_NAMES, OPTION_IMAGES and bools. Each code must
	 * equal its entry's position, and the three arrays must stay 21 entries long and in the same
	 * order.
	 */
	public static final int OPTION_IGNORE = 0;    
	public static final int OPTION_JOIN = 1;
	public static final int OPTION_EDIT = 2;
	public static final int OPTION_LEAVE = 3;
	public static final int OPTION_INVITE = 4;
	public static final int OPTION_OPEN = 5;
	public static final int OPTION_RETRY = 6;
    public static final int OPTION_SENDCHECK = 7;
    public static final int OPTION_CHECKIN = 8;    
    public static final int OPTION_DELETE = 9;    
    public static final int OPTION_SHAKE = 10;    
	public static final int OPTION_SYNC = 11;
	public static final int OPTION_CHANNEL = 12;
	public static final int OPTION_FAVORITE = 13;
	public static final int OPTION_CLEAR = 14;
	public static final int OPTION_SORT = 15;
	public static final int OPTION_RECOMMEND = 16;
	public static final int OPTION_PUSH = 17;
	public static final int OPTION_LIKETO = 18;
	public static final int OPTION_LISTING = 19;
	public static final int OPTION_GOTO = 20;
	
	/**
	 * Labels are read from resources once, when the class is initialised. init appends today's
	 * counts to the recommend and push labels when it builds the menu.
	 */
	public static final String[] OPTION_NAMES = {
		ApplicationContext.getResString(R.string.IGNORE),
		"+"+ApplicationContext.getResString(R.string.FOLLOW),
		ApplicationContext.getResString(R.string.EDIT),
		ApplicationContext.getResString(R.string.LEAVE),
		ApplicationContext.getResString(R.string.INVITE),
		ApplicationContext.getResString(R.string.OPEN),
		ApplicationContext.getResString(R.string.RESUBMIT),
		ApplicationContext.getResString(R.string.SEND),
		ApplicationContext.getResString(R.string.CHECK_IN),	
		ApplicationContext.getResString(R.string.DELETE),
		"?",
		ApplicationContext.getResString(R.string.PHOTO_SYNC),
		ApplicationContext.getResString(R.string.CHANNEL),
		ApplicationContext.getResString(R.string.FAVORITE),
		ApplicationContext.getResString(R.string.CLEAN_UP),
		ApplicationContext.getResString(R.string.SORT),
		ApplicationContext.getResString(R.string.DAILY_RECOMMEND),
		ApplicationContext.getResString(R.string.DAILY_PUSH),
		"Add to Briefcases",
		"Add to Listing",
		ApplicationContext.getResString(R.string.SHOW_DETAIL)
	};
	
	/**
	 * Every entry is the same arrow, but each option still needs an image id at its own index
	 * because init reads this array by option code.
	 */
	public static final int[] OPTION_IMAGES = {
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,	
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right,
		R.drawable.arrow_right
	};
	
	private CallbackHandler callbackHandler;
	private ProgressDialog progress;
	private Context context;
	private DeviceLocationInfo event;
	/**
	 * Which options the menu will offer, one entry per option code. init fills it through
	 * setOption in a fixed order, so a later rule can undo an earlier one.
	 */
	private Boolean[] bools = {
		false,false,false,false,false,
		false,false,false,false,false,
		false,false,false,false,false,
		false,false,false,false,false,
		false
	};
	/**
	 * Code of the option being handled; anonymous listeners that fire after onItemClick returns
	 * read it when they call back.
	 */
	private Integer option;
	private PopMenu popMenu;
	/**
	 * Result of a delete, set inside the confirm listener just before the callback.
	 */
	private Boolean ret = false;
	private Integer[] options;
	private String[] names;

	/**
	 * Private: instances come only from show, showOut and execute, which call init or onItemClick
	 * straight after construction.
	 */
	private EventOptionDialog(Context _context,CallbackHandler _callbackHandler,DeviceLocationInfo _event){
		callbackHandler = _callbackHandler;
		context = _context;
		event = _event;
	}

	/**
	 * Builds the menu from layered rules: type-specific rules first, then sign-in, retry and
	 * ownership overrides, then rules that only add options. gravity is passed through to PopMenu,
	 * and outFlag allows the goto option.
	 */
	private void init(int gravity,boolean outFlag){
		// Mobile-type events: owners and admins may edit, and the event's rank then decides
		// between invite and a check option; everyone else gets leave, ignore or join, depending
		// on the confirm flag.
		if(event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue()){
			if((CommonDao.getInstance().getDevice_email() != null)){
				if(CommonDao.getInstance(context).isAdmin(event.getM_AdminFlag(),4) || CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID())){
					setOption(OPTION_EDIT, true);
					// Ranks at or above the WEEKFLAG_FACEBOOK value get invite. Ranks from the
					// WEEKFLAG_IPHONE value to the WEEKFLAG_WINDOWPHONE value get a check option,
					// and any other rank gets neither.
					if(event.getRank().intValue() >= DeviceLocationInfo.WEEKFLAG_FACEBOOK.byteValue())
					{
						setOption(OPTION_INVITE, true);
					}else if(event.getRank().intValue() >= DeviceLocationInfo.WEEKFLAG_IPHONE.byteValue() && event.getRank().intValue() <= DeviceLocationInfo.WEEKFLAG_WINDOWPHONE.byteValue()){
						// If the event's device id equals this device's id, the option is sending
						// a check; otherwise it is check-in. Either one is kept only while
						// SettingDao.getKeyPower returns true.
						if(CommonDao.getInstance(context).getDevice_id().equals(event.getDeviceID())){
							setOption(OPTION_SENDCHECK, true);
							if(!SettingDao.getKeyPower(context)){
								setOption(OPTION_SENDCHECK, false);
							}else{
								setOption(OPTION_SENDCHECK, true);
							}
						}else{
							setOption(OPTION_CHECKIN, true);
							if(!SettingDao.getKeyPower(context)){
								setOption(OPTION_CHECKIN, false);
							}else{
								setOption(OPTION_CHECKIN, true);
							}
						}
					}
				}else if(event.getm_ConfirmFlag().byteValue() == 2){
					setOption(OPTION_LEAVE, true);
				}else{
					if(event.getm_ConfirmFlag().byteValue() == 1)
					{
						setOption(OPTION_IGNORE, true);
					}
					if(event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()){
						setOption(OPTION_JOIN, true);
					}
				}
			}else{
				// With no device email, a mobile event offers edit and the send-check option, the
				// latter subject to the same key-power setting.
				setOption(OPTION_EDIT, true);
				setOption(OPTION_SENDCHECK, true);
				if(!SettingDao.getKeyPower(context)){
					setOption(OPTION_SENDCHECK, false);
				}else{
					setOption(OPTION_SENDCHECK, true);
				}
			}
		}else if(event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_LOCATION.byteValue()){
			if(CommonDao.getInstance(context).isAdmin(event.getM_AdminFlag(),4) || CommonDao.getInstance(context).isOwner(event.getEMail(),event.getAccountID())){
				setOption(OPTION_EDIT, true);
				setOption(OPTION_INVITE, true);
			}else{
				if(!DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event.getWeekendFlag())){
					setOption(OPTION_INVITE, true);
				}
				if(event.getm_ConfirmFlag().byteValue() == 2){
					setOption(OPTION_LEAVE, true);
				}else{
					if(event.getm_ConfirmFlag().byteValue() == 1)
					{
						setOption(OPTION_IGNORE, true);
					}
					if(event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()){
						setOption(OPTION_JOIN, true);
					}
				}
			}
		}else if(event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_DOMAIN.byteValue()){
			if(event.getm_ConfirmFlag().byteValue() == 2){
				setOption(OPTION_LEAVE, true);
			}else{
				if(event.getm_ConfirmFlag().byteValue() == 1)
				{
					setOption(OPTION_IGNORE, true);
				}
				if(event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()){
					setOption(OPTION_JOIN, true);
				}
			}	
			setOption(OPTION_INVITE, true);
		}

		// Without a non-empty device email, ignore and join are removed whatever the type rules
		// chose. Join was only offered for non-public events, so clearing it only for those
		// removes it in every case.
		if((CommonDao.getInstance(context).getDevice_email() == null) || (CommonDao.getInstance(context).getDevice_email().length() <= 0)){
			setOption(OPTION_IGNORE, false);
			if(event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()){
				setOption(OPTION_JOIN, false);
			}
		}
		
		// With UI flag 4 set, edit is forced on and retry appears once the retry count reaches 3.
		// For example, a retry count of 2 hides retry and 3 shows it.
		if(!event.hasUiFlags(4)){
			setOption(OPTION_RETRY, false);
		}else{
			setOption(OPTION_EDIT, true);
			if(event.getRetry().intValue() < 3){
				setOption(OPTION_RETRY, false);
			}else{
				setOption(OPTION_RETRY, true);
			}
		}
		
		if(event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_LOCATION.byteValue()){
			if(!CommonDao.getInstance().isAdmin(event.getM_AdminFlag(),4) && !CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID()) &&
					event.getm_ConfirmFlag().byteValue() == 2 && !DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event.getWeekendFlag())){
			}
		}else if(event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_DOMAIN.byteValue()){
			if(event.getm_ConfirmFlag().byteValue() == 2){
			}
		}
		// The rules from here on only add options, so they cannot hide anything chosen above.
		if(event.canPostDataByRank()){
			setOption(OPTION_SYNC, true);
		}
		// Favorite appears only for location-type events whose rank is exactly 2.
		if(event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_LOCATION.byteValue() && event.getRank().intValue() == 2){
			setOption(OPTION_FAVORITE, true);
		}
		// Clean-up appears only while the database holds auto items for this event id.
		if(DatabaseManager.getInstance(context).hasAutoItems(event.getID())){
			setOption(OPTION_CLEAR, true);
		}

		// Sort needs a positive id and ownership. Negative ids are the ones the delete handler
		// removes only from local storage.
		if(event.getID().intValue() > 0){
			if(CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID())){
				setOption(OPTION_SORT, true);
			}
		}
		if(event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()){
			setOption(OPTION_RECOMMEND, true);
		}
		// && binds tighter than ||, so an owner always gets push. Anyone else needs a non-public
		// event, canPostDataByRank and more than one follower.
		if(CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID())
			|| event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue() && event.canPostDataByRank() && event.getTotalFollower() > 1){
			setOption(OPTION_PUSH, true);
		}
		setOption(OPTION_LIKETO, true);
		if(CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID()))
		    setOption(OPTION_LISTING, true);
		
		// outFlag is true only through showOut, so show never offers goto.
		if(outFlag && CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID())){
			setOption(OPTION_GOTO, true);
		}
		// Scans bools in code order, so the menu lists options in the order of their constants.
		// For example, with recommend on and a recommend count of 4, the label gets "(4)"
		// appended.
		List<Integer> optionList = new ArrayList<Integer>();
		List<String> nameList = new ArrayList<String>();
		List<String> imageList = new ArrayList<String>();
		for(int i=0;i<bools.length;i++){
			if(bools[i] == true){
				if(i == OPTION_RECOMMEND){
					nameList.add(OPTION_NAMES[i]+"("+event.getM_RcCount()+")");
				}else if(i == OPTION_PUSH){
					nameList.add(OPTION_NAMES[i]+"("+event.getM_NtCount()+")");
				}else{
					nameList.add(OPTION_NAMES[i]);
				}
				imageList.add(OPTION_IMAGES[i]+"");
				optionList.add(i);
			}
		}
		// The menu reports a tap as the option code stored in optionList, which onItemClick
		// dispatches on.
		popMenu = new PopMenu(context,gravity);
		popMenu.addItems(nameList,imageList,optionList);
		popMenu.setOnItemClickListener(this);
	}
	
	/**
	 * option must be a valid code from 0 to 20, or the array write throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setOption(int option,boolean flag){
		bools[option] = flag;
	}

	@Override
	public void onItemClick(int item) {
		option = item;
		Bundle paras = new Bundle();
		switch(option){
		// Sorting is left to the caller; this only reports the code with true.
		case OPTION_SORT:
			callbackHandler.callback(option,true);
			break;
		// At 3 pushes the count goes no further and only an alert shows. Otherwise a progress
		// dialog stays up until ShareToFriendTask, run with 2 and no recipients, calls back and
		// the local count is incremented.
		case OPTION_PUSH:{
			if(event.getM_NtCount() >= 3){
				Alert.showTextAlert(context, "You have reached the limit today");
				break;
			}
			final ProgressDialog progress = Alert.showProgress(context);
			new ShareToFriendTask(new CallbackHandler() {
				@Override
				public void callback(Object... paras) {
					event.setM_NtCount(event.getM_NtCount()+1);
					progress.dismiss();
				}
			},event,2,null).execute();
			}
			break;
		case OPTION_RECOMMEND:{
			// Recommend has its own cap of 10, checked against the event's recommend count.
			if(event.getM_RcCount() >= 10){
				Alert.showTextAlert(context, "You have reached the limit today");
				break;
			}
			
			// Recipients are followed events from DataCache.getEventByUI(1), sorted with
			// SpellComparator. One is kept only if its account id is in the friend map and not
			// already listed, and its name is the map's value.
			final Map<String,String> friendIds = DatabaseManager.getInstance(context).queryFriendId();
			List<DeviceLocationInfo> followings = DataCache.getEventByUI(1);
			List<CharSequence> nameList = new ArrayList<CharSequence>();
			final List<String> idList = new ArrayList<String>();
			Collections.sort(followings,new SpellComparator());
			for(DeviceLocationInfo following: followings){
				if(friendIds.containsKey(following.getAccountID()) && !idList.contains(following.getAccountID())){
					nameList.add(friendIds.get(following.getAccountID()));
					idList.add(following.getAccountID());
				}
			}
			// When no followed account is a friend, nothing is shown.
			if(idList.size() == 0) break;
			// flags holds each checkbox state; index i matches idList and nameList.
			final boolean[] flags = new boolean[idList.size()];
			Arrays.fill(flags, false);
			new AlertDialog.Builder(context)
			.setTitle("Select friends below")
			.setMultiChoiceItems(nameList.toArray(new CharSequence[idList.size()]), flags, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(
						DialogInterface dialogInterface,
						int i, boolean b) {
					flags[i] = b;
				}
			})
			.setPositiveButton(R.string.CONFIRM, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialogInterface,
						int i) {
					// Checked ids are joined with commas, so checking "a" and "c" gives "a,c".
					// Once the task calls back, the recommend count grows by the number selected.
					final ProgressDialog progress = Alert.showProgress(context);
					final List<String> selects = new ArrayList<String>();
					for(int ii=0;ii<flags.length;ii++){
						if(flags[ii]) selects.add(idList.get(ii));
					}
					String to = CodeUtils.join(selects, ",");
					new ShareToFriendTask(new CallbackHandler() {
						@Override
						public void callback(Object... paras) {
							event.setM_RcCount(event.getM_RcCount()+selects.size());
							progress.dismiss();
						}
					},event,3,to).execute();
				}
			})
			.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialogInterface,
						int i) {
					dialogInterface.dismiss();
				}
			})
			.show();
			}
			break;
		// After the user confirms, the event's auto items are deleted and the caller is told true
		// so it can refresh.
		case OPTION_CLEAR:Alert.showConfirmAlert(context, ApplicationContext.getResString(R.string.WARNING),"Are you sure to clean up the auto response?",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				DatabaseManager.getInstance().deleteAutoItems(event.getID());
				callbackHandler.callback(option,true);
			}
		});
			break;
		// Ignoring confirms with CONFIRMFLAG_ALL, which also makes confirmEvent drop the event
		// from DataCache.eventCache.
		case OPTION_IGNORE:confirmEvent(DeviceLocationInfo.CONFIRMFLAG_ALL);
			break;
		// The message is non-null here, so showFollowAlert always asks before joining.
		case OPTION_JOIN:showFollowAlert(ApplicationContext.getResString(R.string.FOLLOW),ApplicationContext.getResString(R.string.QUESTION_JOIN));
			break;
		case OPTION_EDIT:{
			// Ranks of 100 or more are edited on the portal through a URL signed by
			// CodeUtils.getSigatureUrl; lower ranks open EventEditActivity with an "eventId"
			// extra.
			if(event.getRank() >= 100){
				CommonDao.getInstance().goBrowser(context, CodeUtils.getSigatureUrl("http://www.eventportal.example/Mobile", "action=EditLink&udid="+CommonDao.getInstance().getDevice_id()+"&id="+event.getID().toString()), ApplicationContext.getResString(R.string.EDIT_EVENT));
			}else{
				Intent intent = new Intent(context,EventEditActivity.class);
				paras.putInt("eventId",event.getID());
				intent.putExtras(paras);
				context.startActivity(intent);
			}
			}
			break;
		case OPTION_LEAVE:
			String leaveMsg;
			// The leave warning depends on whether the event has points. Confirming leaves through
			// the relation id, not the event id.
			if(event.getPoints().intValue() > 0){
				leaveMsg = ApplicationContext.getResString(R.string.ANSWER_LEAVE_EVENT_1);
			}else{
				leaveMsg = ApplicationContext.getResString(R.string.ANSWER_LEAVE_EVENT_2);
			}
			Alert.showConfirmAlert(context, ApplicationContext.getResString(R.string.CANCEL),leaveMsg ,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					leaveEvent(event.getm_RelationID().toString());
				}
			});
			break;
		case OPTION_INVITE:
			// An owner of a mobile or private event opens the follower list; every other case
			// opens ShareAlertDialog for the event.
			if((DeviceLocationInfo.DEVICETYPE_MOBILE.equals(event.getType())||DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event.getWeekendFlag())) && CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID())){				
				goFollower();
			}else{
				new ShareAlertDialog(context,event.getID().toString(),event.getDeviceName(),"",event.getType().toString(),"0","1","","","").show();
			}
			break;
		// Check-in and send-check both open CheckInMapActivity and differ only in the "wantto"
		// extra, "check" or "send".
		case OPTION_CHECKIN:{
			Intent intent= new Intent(context,CheckInMapActivity.class);
			paras.putInt("eventId", event.getID());
			paras.putString("wantto", "check");
			intent.putExtras(paras);
			context.startActivity(intent);
			}
			break;
		// init never offers this option, so only execute reaches it. A WEEKFLAG_FACEBOOK event
		// opens a VIEW intent built from its phone field; any other event opens the portal link
		// page.
		case OPTION_OPEN:
			if(DeviceLocationInfo.WEEKFLAG_FACEBOOK.equals(event.getWeekendFlag())){
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.facebook.com/"+event.getPhone()));
				context.startActivity(intent);
			}else{
				CommonDao.getInstance(context).gotoBrowser(context,"http://www.eventportal.example/Mobile","action=link&udid="+CommonDao.getInstance(context).getDevice_id()+"&id="+event.getID());
			}
			break;
		// Resets the retry count of pending add-event operations to 0, both in the database and on
		// the event, so the next menu hides retry again. It then passes "excute_operation" to
		// dealCache and reports true.
		case OPTION_RETRY:
			DatabaseManager.getInstance(context).updateOperaRetryByAction(Operation.ACTION_ADD_EVENT,0);
			event.setRetry(0);
			CommonDao.getInstance(context).dealCache(context,"excute_operation");
			callbackHandler.callback(option,new Boolean(true));
			break;
		case OPTION_SENDCHECK:{
			Intent intent = new Intent(context, CheckInMapActivity.class);
			paras.putInt("eventId", event.getID()); 	
			paras.putString("wantto", "send");
			intent.putExtras(paras);
			context.startActivity(intent);
			}
			break;
		// The dialog is not cancelable, so the user must answer yes or no.
		case OPTION_DELETE:{
			new AlertDialog.Builder(context)
			.setCancelable(false)
			.setTitle(ApplicationContext.getResString(R.string.DELETE))
			.setMessage(ApplicationContext.getResString(R.string.QUESTION_DELETE))
			.setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Negative ids are handled only locally: the event's queued operations are
					// deleted by id and by local id, the event list is reloaded, and the result is
					// true.
					if(event.getID().intValue() < 0){
						DatabaseManager.getInstance(context).deleteOpera(event.getID());
						DatabaseManager.getInstance(context).deleteOperaByLocalId(event.getID());
						EventDao.getInstance(context).getAllEventList(false,null);
						ret = true;
					}else{
						// Positive ids are deleted through MeDao. On success, the user info is
						// cleared if the event belongs to this device, and the event's queued
						// operations are removed; a failure that returns an error text shows a
						// toast.
						OperationResult result = MeDao.getInstance().deleteEvent(event.getID().toString());
						if(result.getRet()){
							if(CommonDao.getInstance(context).getDevice_id().equals(event.getDeviceID())){
								CommonDao.getInstance(context).clearUserInfo();
							}
							DatabaseManager.getInstance(context).deleteOperaByEventId(event.getID());
						}else if(result.getError() != null && result.getError().length() > 0){
							Toast.makeText(context, ApplicationContext.getResString(R.string.OPERATION_FAILED), 2000).show();
						}
						ret = result.getRet();
					}
					// The event cache is refreshed whether or not the delete succeeded, and the
					// caller then gets ret.
					CommonDao.getInstance(context).dealCache(context,"get_all_event",true);
					callbackHandler.callback(option,ret);
				}
			}).setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
			}
			break;
		// Like sort, shaking is left to the caller.
		case OPTION_SHAKE:callbackHandler.callback(option,true);
			break;
		// PhotoSyncActivity receives the event id and name.
		case OPTION_SYNC:{
			Intent syncIn = new Intent(context,PhotoSyncActivity.class);
			Bundle syncPara = new Bundle();
			syncPara.putInt("eventId", event.getID());
			syncPara.putString("eventName",event.getDeviceName());
			syncIn.putExtras(syncPara);
			context.startActivity(syncIn);
			}
			break;
		// Opens a signed channel page for the event, titled with the event's title.
		case OPTION_CHANNEL:{
			String urlPara = "action=Channel&id="+event.getID()+"&udid="+CommonDao.getInstance().getDevice_id();
			String url = CodeUtils.getSigatureUrl("http://www.eventportal.example/Mobile", urlPara);
			CommonDao.getInstance().goBrowser(context,url,event.getTitle());
		}
			break;
		// The owner sees their own favorite list in EventListActivity. Anyone else gets
		// SearchActivity searching by the event's email and titled with the owner's name.
		case OPTION_FAVORITE:{
			Intent fansIn = new Intent();
			Bundle fansPara = new Bundle();
			if(CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID())){
				fansIn.setClass(context,EventListActivity.class);
				fansPara.putInt("action",36);
				fansPara.putString("title", ApplicationContext.getResString(R.string.FAVORITE));
			}else{
				fansIn.setClass(context,SearchActivity.class);
				fansPara.putInt("action",9);
				fansPara.putString("keyword", event.getEMail());
				fansPara.putString("title",CodeUtils.getUserName(event.getFirstName(),event.getLastName()));
			}
			fansIn.putExtras(fansPara);
			context.startActivity(fansIn);
			}
			break;
		// EventSummaryActivity reads the id under the key "id", not the "eventId" key the other
		// screens use.
		case OPTION_GOTO:{
			Bundle eparas = new Bundle();
			Intent eintent= new Intent(context, EventSummaryActivity.class);
			eparas.putInt("id", event.getID());
			eintent.putExtras(eparas);
			context.startActivity(eintent);
			}
			break;
		// Both briefcase and listing are handled entirely by Alert.
		case OPTION_LIKETO:{
			Alert.showBriefcase(context,event.getID());
			}
			break;
		case OPTION_LISTING:{
			Alert.showListingTo(context,event);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Needs popMenu, so init must run first.
	 */
	private void show(View targetView){
		popMenu.showAtLocation(targetView);
	}
	
	/**
	 * Passes false for outFlag, so goto is never offered here.
	 */
	public static void show(Context context,CallbackHandler callbackHandler,DeviceLocationInfo event,View targetView,int gravity){
		EventOptionDialog alert = new EventOptionDialog(context,callbackHandler,event);
		alert.init(gravity,false);
		alert.show(targetView);		
	}
	
	/**
	 * Passes true for outFlag, so the event's owner also gets goto.
	 */
	public static void showOut(Context context,CallbackHandler callbackHandler,DeviceLocationInfo event,View targetView,int gravity){
		EventOptionDialog alert = new EventOptionDialog(context,callbackHandler,event);
		alert.init(gravity,true);
		alert.show(targetView);		
	}
	
	/**
	 * Runs one option at once, with no menu and no init, so it can trigger any code, including the
	 * ones init never offers.
	 */
	public static void execute(Context context,CallbackHandler callbackHandler,DeviceLocationInfo event,int option){
		EventOptionDialog alert = new EventOptionDialog(context,callbackHandler,event);
		alert.onItemClick(option);
	}
	
	/**
	 * On success, stores the new flag on the event. CONFIRMFLAG_ALL also removes the event from
	 * the cache, and CONFIRMFLAG_YES removes UI flag 0. On failure nothing changes and the caller
	 * is not called back.
	 */
	private void confirmEvent(Byte confirm){
		OperationResult result = FollowingDao.getInstance().confirmFollow(confirm.toString(), event.getID());
		if(result.getRet()){
			event.setm_ConfirmFlag(confirm);
			if(confirm.byteValue() == DeviceLocationInfo.CONFIRMFLAG_ALL.byteValue()){
				DataCache.eventCache.remove(event.getID());
			}else if(DeviceLocationInfo.CONFIRMFLAG_YES.byteValue() == confirm.byteValue()){
				event.getUiFlags().remove(new Integer(0));
			}
			CommonDao.getInstance(context).dealCache(context,"get_all_event",true);
			callbackHandler.callback(option,result.getRet());
		}
	}
	
	/**
	 * A null message skips the dialog and confirms straight away.
	 */
	private void showFollowAlert(String title,String message){
		if(message != null){
			new AlertDialog.Builder(context)
			.setCancelable(false)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					confirmEvent(DeviceLocationInfo.CONFIRMFLAG_YES);
				}
			}).setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
		}else{
			confirmEvent(DeviceLocationInfo.CONFIRMFLAG_YES);
		}
    }
	
	/**
	 * Unlike confirmEvent, this always calls back: false after a failure toast, true after the
	 * confirm flag is set to CONFIRMFLAG_NOT.
	 */
	private void leaveEvent(String rid){
		OperationResult result = FollowingDao.getInstance().deleteFollow(rid);
		if(result.getRet()){
			event.setm_ConfirmFlag(DeviceLocationInfo.CONFIRMFLAG_NOT);
			CommonDao.getInstance(context).dealCache(context,"get_all_event");
		}else{
			Toast.makeText(context, ApplicationContext.getResString(R.string.OPERATION_FAILED), 2000).show();
		}
		callbackHandler.callback(option,result.getRet());
	}
	
	/**
	 * Negative ids do nothing; non-negative ids open EventFollowerActivity with the event name as
	 * back text.
	 */
	private void goFollower(){
		if(event.getID() >= 0){
			Bundle paras = new Bundle();
			Intent intent = new Intent(context,EventFollowerActivity.class);
			paras.putInt("id",event.getID());
			paras.putString("backText",event.getDeviceName());
			intent.putExtras(paras);
			context.startActivity(intent);
		}
	}
}
