/*
 * Shows one photo of an event as a scrollable page with title, author and distance, age, address,
 * description, a voice-note button and a comment list. createPage inflates the layout, stores the
 * event, photo, container and recording handler, then binds the child views; load then runs config
 * to fill them, starts the image and audio fetch and loads the comments. For items where
 * Entity.checkNudge holds, the image stays behind placeholder drawables, and each comment load
 * decides whether the page is unlocked, reporting that through callbackHandler. showNudge opens
 * such an item in NudgeItemWindow while viewing time remains and keeps the remaining and seek time
 * it hands back.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Comment;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.model.User;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.ImageActivity;
import com.garmeren.view.handler.CallbackHandler;

import java.util.List;

public class PhotoPage extends ScrollView implements View.OnClickListener, View.OnLongClickListener{
	private Photo photo;
	private DeviceLocationInfo event;
	private PhotoView photoView;
	private PlayButton playerBtn;
	private ImageButton addAudioBtn;
	private TextView authorView;
	private TextView titleView;
	private TextView addressView;
	private TextView descriptionView;
	private TextView timeView;
	private TextView infoView;
	private CommentListView commentListView;
	private Handler recordHandler;
	private ViewGroup container;
	public CallbackHandler callbackHandler;
	/**
	 * Set true only by a comment load that leaves a checkNudge item viewable; showNudge and
	 * getUnlockFlag read it.
	 */
	public Boolean unlockFlag = false;
	/**
	 * Reset to true by each config and cleared only by a comment load that does not lock the page,
	 * so the stricter first-load rule applies until then.
	 */
	public Boolean firstFlag = true;
	/**
	 * Viewing time left, starting at the photo's points and replaced by the value NudgeItemWindow
	 * reports on close.
	 */
	private int remainTime = 0;
	/**
	 * Position handed back by NudgeItemWindow and passed in again, so the next opening can resume
	 * from it.
	 */
	private int seekTime = 0;
	public PhotoPage(Context context) {
		super(context);
	}

	public PhotoPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEvent(DeviceLocationInfo event) {
		this.event = event;
	}

	public void setPhoto(Photo photo) {
		// Calling this again resets remainTime to the full points value, and it must come before
		// config or showNudge, which both dereference photo.
		this.photo = photo;
		this.remainTime = photo.getPoints();
	}
	
	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	public Photo getPhoto() {
		return photo;
	}

	public DeviceLocationInfo getEvent() {
		return event;
	}

	public static PhotoPage createPage(Context context, DeviceLocationInfo event,
			Photo photo, ViewGroup container, Handler audioHandler) {
		// The root of photo_item must be a PhotoPage or this cast fails; config is not run here,
		// so the caller must call load before the page shows any data.
		PhotoPage page = (PhotoPage) LayoutInflater.from(context).inflate(
				R.layout.photo_item, null);
		page.setEvent(event);
		page.setPhoto(photo);
		page.setContainer(container);
		page.setAudioHandler(audioHandler);
		page.init();
		return page;
	}

	/**
	 * onLoaded calls this handler without a null check for checkNudge items, so it must be set
	 * before load on such pages.
	 */
	public void setCallbackHandler(CallbackHandler handler) {
		this.callbackHandler = handler;
	}
	
	private void setAudioHandler(Handler handler) {
		recordHandler = handler;
	}

	/**
	 * Binds the children of the inflated layout and registers click listeners once; photoView gets
	 * its click listener later in config, and only for items that are not locked.
	 */
	public void init() {
		titleView = (TextView) findViewById(R.id.titleView);
		titleView.setOnClickListener(this);
		authorView = (TextView) findViewById(R.id.authorView);
		timeView = (TextView) findViewById(R.id.timeView);
		infoView = (TextView) findViewById(R.id.infoView);
		addressView = (TextView) findViewById(R.id.addressView);
		addressView.setOnClickListener(this);

		descriptionView = (TextView) findViewById(R.id.descriptionView);
		descriptionView.setOnClickListener(this);
		photoView = (PhotoView) findViewById(R.id.photoView);
	    addAudioBtn = (ImageButton) findViewById(R.id.addAudioBtn);
	    addAudioBtn.setOnClickListener(this);
	    playerBtn = (PlayButton) findViewById(R.id.playerBtn);
		playerBtn.setOnClickListener(this);
		commentListView = (CommentListView) findViewById(R.id.commentListView);
	}

	public void config() {
		this.firstFlag = true;
		
		// Private items get a send or receive prefix in place of their own title.
		if ( Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID()) ) { 
			String prex;
			if(CommonDao.getInstance().isOwner(null, photo.getAccountID())) {
				prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
			} else {
				prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
			}	
			// The user is looked up by the absolute original ID as a string, so an original ID of
			// -42 looks up "42".
			User user = DatabaseManager.getInstance(getContext()).getUser(
					""+Math.abs(photo.getOriginalID()));
			// The recipient name is appended only when the current account owns the photo and that
			// user exists.
			String s = "";
			if (user != null)
				if(CommonDao.getInstance().isOwner(null, photo.getAccountID()))
				{
					s = " to "+user.accountName;
				}
			titleView.setText(prex + " " + ApplicationContext.getResString(R.string.PHOTO)+s);	
			titleView.setVisibility(View.VISIBLE);
			
		}
		else {
			// A page URL adds a ">>" marker, so a null title with a URL gives ">>", while null
			// title and URL give "", which hides the view.
			String pt = (photo.getTitle() != null ? photo.getTitle() : "")+ (photo.getPageUrl() != null ? ">>" : "");
			if (pt != null && pt.length() > 0) {
				titleView.setText(pt);
				titleView.setVisibility(View.VISIBLE);
				// The title is drawn in a different colour when it leads to a page.
				if (photo.getPageUrl() != null) 			
					titleView.setTextColor(CodeUtils.convertColor("ff0000ff"));
				else
					titleView.setTextColor(CodeUtils.convertColor("ff000000"));
			} else {
				titleView.setVisibility(View.GONE);
			}
		}
		if (photo.getDescription() != null
				&& photo.getDescription().length() > 0) {
		    descriptionView.setText(CodeUtils.fromHtml(photo.getDescription()));
			descriptionView.setVisibility(View.VISIBLE);
		} else {
			descriptionView.setVisibility(View.GONE);
		}
		
		// The address line appears only when CommonDao accepts the coordinates.
		if(CommonDao.getInstance().validateLocation(photo.getLat(), photo.getLog()))
		{
			addressView.setText("Near "+photo.getAddress());
			addressView.setVisibility(View.VISIBLE);
		}else{
			addressView.setVisibility(View.GONE);
		}
		authorView.setText(ApplicationContext.getResString(R.string.AUTHOR_IS)+" "+photo.getM_FirstName()+" "+
				photo.getM_LastName()+
				CodeUtils.parseMeterToMile(
						CommonDao.getInstance().distanceBetween(photo.getLat(), photo.getLog()),
						" "));
		
		// Age is measured from the taken time; when that yields nothing, createDate is passed to
		// the formatter as is rather than as a difference.
		String agoTime = DateUtils.parseBetweenTime(System.currentTimeMillis() - photo.getTakenTime());
		if(agoTime == null || agoTime.length() == 0){
			agoTime = DateUtils.parseBetweenTime(photo.getCreateDate());
		}
		timeView.setText(agoTime);
		// Runs before the button checks so that a locally stored voice note makes the play button
		// visible.
		setAudioUrlFromCache();
		
	    if ( Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID()) ) { 
	    	playerBtn.setVisibility(View.GONE);
	    	addAudioBtn.setVisibility(View.GONE);	    	
	    	unlockFlag = false;	  
	    	commentListView.setNudgeFlag(true);
	    } else {
	    	// Without audio the owner gets the add-audio button; with audio only the owner can
	    	// long-click to re-record.
	    	playerBtn.setVisibility(photo.getAudioUrl()!=null && photo.getAudioUrl().length() > 0 ? View.VISIBLE : View.GONE);
	    	unlockFlag = false;
		    if (playerBtn.getVisibility() == View.GONE) {
		    	if(CommonDao.getInstance().isOwner(null, photo.getAccountID())) {
		    		addAudioBtn.setVisibility(View.VISIBLE);
		    	} else {
		    		addAudioBtn.setVisibility(View.GONE);
		    	}
		    } else {
		    	addAudioBtn.setVisibility(View.GONE);
		    	if(photo.getDuration() != null)
		    		playerBtn.setText(photo.getDuration()+"\"");
		    	else
		    		playerBtn.setText("");	    	
		    	if(CommonDao.getInstance().isOwner(null, photo.getAccountID())) {
		    		playerBtn.setOnLongClickListener(this);
		    	}
		    	else
		    		playerBtn.setOnLongClickListener(null);
		  	}
	    }
		
		// A provisional count from the photo; onLoaded replaces it once the comments arrive.
		infoView.setText(photo.getCommentCount()+" "+ApplicationContext.getResString(R.string.COMMENTS));
	    if ( Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID()) ) {
			// Using the placeholder as the error image keeps it shown even if the real image
			// fails, and no click listener means a locked photo cannot open ImageActivity.
			photoView.setErrorResId(R.drawable.nudge_before);
			photoView.setImageResource(R.drawable.nudge_before);
			photoView.setLockFlag(true);
	    }
		else
		{
			photoView.setLockFlag(false);
			photoView.setImageResource(R.drawable.blank_picture);
			photoView.setOnClickListener(this);
		}
		photoView.setPhotoUrl(photo.getUrl());
		commentListView.setEvent(event, photo.getID(), 2);
		// Runs on every comment load and writes the count back into the photo, and load later uses
		// that count to decide how to load the comments.
		commentListView.setOnLoadedListener(new CommentListView.OnLoadedListener(){

			@Override
			public void onLoaded(List<Comment> list) {
				if(list != null) {
					infoView.setText(list.size()+" "+ApplicationContext.getResString(R.string.COMMENTS));
					photo.setCommentCount(list.size());
				}
				else {
					infoView.setText("0 "+ApplicationContext.getResString(R.string.COMMENTS));
					photo.setCommentCount(0);
				}
				
				// A private item is locked once the current user has commented on it
				// (after the first load, only when no viewing time remains).
				if ( Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID()) ) {
					if( firstFlag ) 
					{
						// Each lock path returns before firstFlag is cleared, so a locked page
						// keeps using the first-load rule on the next load.
						if (list != null)
						for(Comment comment : list) {
							if(comment.getAccountID().equals(CommonDao.getInstance().getAccountId())) {	
								photoView.setImageResource(R.drawable.nudge_after);
								photoView.setErrorResId(R.drawable.nudge_after);	
								titleView.setText(ApplicationContext.getResString(R.string.MESSAGE_PRIVATE_ITEM_REJECT));
								unlockFlag = false;
								callbackHandler.callback(photo.getID(), unlockFlag);
								return;
							}
						}
					}
					else
					{
						if (list != null)
						for(Comment comment : list) {
							if(comment.getAccountID().equals(CommonDao.getInstance().getAccountId())) {
								if( remainTime <= 0 )
								{
									photoView.setImageResource(R.drawable.nudge_after);
									photoView.setErrorResId(R.drawable.nudge_after);	
									titleView.setText(ApplicationContext.getResString(R.string.MESSAGE_PRIVATE_ITEM_REJECT));
									unlockFlag = false;
									callbackHandler.callback(photo.getID(), unlockFlag);
									return;
								}
							}
						}
					}
					// Reaching here means no lock applied: the page is marked unlocked and the
					// title is rebuilt, since a previous load may have replaced it with the reject
					// message.
					firstFlag = false;
					unlockFlag = true;
					photoView.setImageResource(R.drawable.nudge_before);
					photoView.setErrorResId(R.drawable.nudge_before);
					
					String prex;
					if(CommonDao.getInstance().isOwner(null, photo.getAccountID())) {
						prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
					} else {
						prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
					}	
					User user = DatabaseManager.getInstance().getUser(
							""+Math.abs(photo.getOriginalID()));		
					String s = "";
					if (user != null)
						if(CommonDao.getInstance().isOwner(null, photo.getAccountID()))
						{
							s = " to "+user.accountName;
						}
					titleView.setText(prex + " " + ApplicationContext.getResString(R.string.PHOTO)+s);	
					callbackHandler.callback(photo.getID(), unlockFlag);
				}
			}
			
		});
	}

	/**
	 * A voice path stored locally for this photo, found through its following ID, photo ID and
	 * voice action, overrides the photo's audio URL, and the duration is parsed from that path.
	 */
	private void setAudioUrlFromCache() {
		String audioUrl = DatabaseManager.getInstance(getContext())
				.getOperationPath(photo.getFollowingID(), photo.getID(),
						Operation.ACTION_PHOTO_VOICE);
		if (audioUrl != null && audioUrl.length() > 0) {
			photo.setAudioUrl(audioUrl);
			photo.setDuration(CodeUtils.parseDuration(audioUrl));
		}
	}

	/**
	 * Does nothing before init binds photoView; it changes the existing layout params in place.
	 */
	public void setImageSize(int width, int height) {
		if(photoView!=null){
			photoView.getLayoutParams().width = width;
			photoView.getLayoutParams().height = height;
		}
	}

	public void load() {
		// config runs first so the views and the onLoaded listener are in place before image,
		// audio or comment data arrive.
		config();
		photoView.load();
		if(photo.getAudioUrl() != null && photo.getAudioUrl().length() > 0)
			AudioSwitchPlayer.downloadAudioFile(photo.getAudioUrl());
		commentListView.loadData(photo.getCommentCount() > 0);
	}
	
	public void recycle(){
		// Null checks let this run safely on a page whose views were never bound.
		if(photoView!=null){
			photoView.recycle();
		}
		if(commentListView!=null){
			commentListView.recycle();
		}
	}

	public void addComment(String message, String audioUrl) {
		commentListView.addComment(message, audioUrl);
	}
	
	public void setPlayerBtnEnable(Boolean b) {
		// Enabling hides the add button and allows long-click re-recording whatever the ownership;
		// disabling only hides the play button and leaves the add button as it was.
		playerBtn.setVisibility(b ? View.VISIBLE : View.GONE);
		if(b != false) {
			addAudioBtn.setVisibility(View.GONE);
			playerBtn.setOnLongClickListener(this);
			if(photo.getDuration() != null)
				playerBtn.setText(photo.getDuration()+"\"");
			else
				playerBtn.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleView:
			if(photo.getID()>0 && photo.getPageUrl() != null){
				if(photo.getPageUrl().indexOf("://") < 0){
					photo.setPageUrl("http://" + photo.getPageUrl());
				}
				CommonDao.getInstance().goBrowser(getContext(), photo.getPageUrl(), null);
			}
			else
			{
				// Otherwise, after three or more retries, the retry count of every pending
				// add-photo operation is reset to 0 and cache processing is triggered, so the
				// upload is attempted again.
				if( photo.getRetry() >= 3 ) {
					DatabaseManager.getInstance(getContext()).updateOperaRetryByAction(Operation.ACTION_ADD_PHOTO, 0);
					photo.setRetry(0);
					CommonDao.getInstance(getContext()).dealCache(getContext(), "excute_operation");
					titleView.setText(ApplicationContext.getResString(R.string.WAIT_FOR_UPLOAD));
				}
			}
			break;
		case R.id.playerBtn:
			AudioSwitchPlayer.playOrStopAudio(getContext(), photo.getAudioUrl(), playerBtn);
			break;
		case R.id.photoView:
			Intent showImageIntent = new Intent(getContext(), ImageActivity.class);
			Bundle paras = new Bundle();
			// Uses the URL held by photoView, which config set from the photo.
			paras.putString("url", photoView.getPhotoUrl());
			showImageIntent.putExtras(paras);
			getContext().startActivity(showImageIntent);
			break;
		case R.id.addAudioBtn:
			AudioRecordDialog.show(getContext(), recordHandler, false, false);
			break;
		case R.id.addressView:
			Intent locationIntent = new Intent(getContext(), EventMapActivity.class);
			Bundle locationPara = new Bundle();
			locationPara.putInt("id", photo.getFollowingID());
			locationPara.putDouble("lat", photo.getLat());
			locationPara.putDouble("log", photo.getLog());
			// The radius is optional and is only passed when the photo has one.
			if(photo.getRadius() != null)
				locationPara.putDouble("radius", photo.getRadius());
			locationPara.putString("title", photo.getTitle());
			locationPara.putString("address", photo.getAddress());
			locationIntent.putExtras(locationPara);
			getContext().startActivity(locationIntent);
			break;
		default:
			break;
		}
	}

	public void showNudge() {
		// Opening is allowed when unlocked, when the photo has no points, or while time remains;
		// for example, 30 points with remainTime 0 and unlockFlag false shows the alert instead.
		if ( unlockFlag || photo.getPoints() <= 0 || ( photo.getPoints()>0 && remainTime > 0 ) ) { 
			NudgeItemWindow.showPhoto(container, photo.getUrl(), photo.getAudioUrl(), photo.getPoints(),remainTime, seekTime, new NudgeItemWindow.OnCloseWindowListener() {				
				@Override
				public void onClose(int remain, int seek) {
					// The first close adds a "Read it" comment and later closes ask the list to
					// reload, so onLoaded can check the lock again against the new remaining time.
					remainTime = remain;
					seekTime = seek;
					if(!commentListView.hasCommented())
						commentListView.addComment("Read it", null);
					else
						commentListView.triggerReload();
				}
			});
		}
		else {
			Alert.showMessage("You have saw this photo. Can't do again.");
		}
	}
	
	public Boolean getUnlockFlag(){
		return unlockFlag;
	}
	
	public void hideNudge() {
		NudgeItemWindow.closeWindow();
	}

	@Override
	public boolean onLongClick(View v) {
		// Re-recording asks for confirmation first, and returning true consumes the long click so
		// the normal click does not also play the audio.
		Alert.showConfirmAlert(getContext(), ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_NEW_AUDIO_IN_PHOTO),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						AudioRecordDialog.show(getContext(), recordHandler, false, false);
					}
			
		});
		return true;
	}

	public void playPhotoAudio() {
		// Auto play starts the audio only when the page shows its play button.
		if (playerBtn.getVisibility() == View.VISIBLE) {
			AudioSwitchPlayer.playOrStopAudio(getContext(), photo.getAudioUrl(), playerBtn);
		}
	}
	
	public void resetPhoto()
	{
		if(photoView!=null){
			// Only delegates to photoView and does nothing before init has bound it.
			photoView.enforceReset();
		}
	}

}
