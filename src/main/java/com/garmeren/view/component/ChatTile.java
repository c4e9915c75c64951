/*
 * Renders one chat message of an event as a row with sender name, message text, elapsed time, a
 * type icon, an optional voice play button and a selection marker. createTile inflates a left- or
 * right-aligned layout depending on whether the message is the user's own, gives it the event and
 * chat, then calls init, which fills the child views from both and wires the handlers. Taps play
 * audio, follow a link or open the chat detail screen. Long presses toggle a local selection flag,
 * which isSelected reports.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.Operation;
import com.garmeren.model.User;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.ChatDetailActivity;

public class ChatTile extends LinearLayout implements View.OnClickListener,View.OnLongClickListener{

    private boolean select = false;
    private TextView userNameView;
    private TextView contentView;
    private ImageView iconView;
    private TextView timeView;
    private PlayButton playBtn;

    /**
     * Event the chat belongs to; init reads its type and onClick sends its ID, so it must be set
     * before either runs.
     */
    private DeviceLocationInfo event;

    private Chat chat;

    private ImageView selectTag;

    /**
     * Constructors only build the view. Child lookups happen in init, which needs the inflated
     * layout and both setChat and setEvent first, as createTile arranges.
     */
    public ChatTile(Context context) {
        super(context);
    }

    public ChatTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(){
        userNameView = (TextView) findViewById(R.id.userNameTag);
        // Other accounts' messages show the sender's name. A negative chat ID is treated like the
        // user's own message and gets the ME label, matching the right-hand layout createTile
        // picks for it.
        if(!CommonDao.getInstance().isOwner(null,chat.getAccountID()) && chat.getID().intValue() >= 0) {
            String who = "Some one";
            // Missing name parts become empty strings around a space, so first name "Ann" with no
            // last name shows "Ann ". The default label stays only when both parts are null.
            if (chat.getM_FirstName() != null || chat.getM_LastName() != null) {
                who = (chat.getM_FirstName() != null ? chat.getM_FirstName() : "") + " " + (chat.getM_LastName() != null ? chat.getM_LastName() : "");
            }
            userNameView.setText(who);
        }else{
            userNameView.setText(ApplicationContext.getResString(R.string.ME));
        }

        contentView = (TextView)findViewById(R.id.contentTag);

        if(Entity.checkNudge(chat.getOriginalID(),chat.getFromID(),chat.getAccountID())){
            String prex ;
            if(CommonDao.getInstance().isOwner(null,chat.getAccountID())){
                prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
            }else{
                prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
            }
            // The user is looked up by the absolute original ID as a string, so -42 looks up "42".
            // The " to name" suffix is added only for the owner's own private items.
            User user = DatabaseManager.getInstance(getContext()).getUser(""+Math.abs(chat.getOriginalID()));
            String s ="";
            if(user != null && CommonDao.getInstance().isOwner(null,chat.getAccountID())){
                s = " to "+user.accountName;
            }

            contentView.setText(prex+" "+ApplicationContext.getResString(R.string.CHAT)+s);
        }else {
            contentView.setText(CodeUtils.fromHtml(chat.getMessage()));
        }

        timeView = (TextView)findViewById(R.id.timeTag);
        // The elapsed time is computed once from the current clock, so the label does not update
        // on its own.
        timeView.setText(DateUtils.parseBetweenTime(System.currentTimeMillis()- chat.getTakenTime()));
        iconView = (ImageView)findViewById(R.id.iconTag);
        iconView.setTag(chat);

        selectTag = (ImageView)findViewById(R.id.selectedTag);

        playBtn = (PlayButton)findViewById(R.id.playBtn);

        // Icon priority is lock for nudge items, then website for domain events, then by sub type.
        // Sub type 0 shows the website icon only with a page URL and hides the icon otherwise; any
        // other sub type shows the file icon.
        if(Entity.checkNudge(chat.getOriginalID(),chat.getFromID(),chat.getAccountID())){
            iconView.setImageResource(R.drawable.icon_lock);
        }else if(DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(event.getType())){
            iconView.setImageResource(R.drawable.note_website);
        }else{
            switch (chat.getSubType()){
                case 0:
                    if(chat.getPageUrl() != null){
                        iconView.setImageResource(R.drawable.note_website);
                    }else{
                        iconView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    iconView.setImageResource(R.drawable.note_file);
                    break;
            }
        }
        if(chat.getID().intValue() < 0) {
            contentView.setTextColor(CodeUtils.convertColor("ffff0000"));
        }

        // Must run before the play-button check, because it may supply the audio URL and duration
        // from the local operation store.
        setAudioUrlFromCache();
        // Nudge items never show the play button. A duration of 5 is shown as 5".
        if(!Entity.checkNudge(chat.getOriginalID(),chat.getFromID(),chat.getAccountID()) && chat.getAudioUrl() != null && chat.getAudioUrl().length() > 0){
            playBtn.setVisibility(View.VISIBLE);
            playBtn.setTag(chat);
            if(chat.getDuration() != null){
                playBtn.setText(chat.getDuration()+"\"");
            }else {
                playBtn.setText("");
            }
        }else{
            playBtn.setVisibility(View.GONE);
        }

        // Every child and the tile share the same handlers, so a long press anywhere toggles
        // selection.
        contentView.setOnLongClickListener(this);
        iconView.setOnLongClickListener(this);
        playBtn.setOnLongClickListener(this);
        setOnLongClickListener(this);

        contentView.setOnClickListener(this);
        iconView.setOnClickListener(this);
        setOnClickListener(this);

        playBtn.setOnClickListener(this);
    }

    private void setAudioUrlFromCache(){
        // Looks up a locally stored path for this chat's voice operation. When one exists, it
        // overwrites the audio URL on the shared Chat object and the duration is parsed from that
        // path.
        String audioUrl = DatabaseManager.getInstance(getContext()).getOperationPath(chat.getFollowingID(),chat.getID(),Operation.ACTION_CHAT_VOICE);
        if(audioUrl != null && audioUrl.length() > 0 ){
            chat.setAudioUrl(audioUrl);
            chat.setDuration(CodeUtils.parseDuration(audioUrl));
        }
    }


    public String getUserName(){
        return userNameView.getText().toString();
    }

    public void toggleUser(boolean visible){
        userNameView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toggleTime(boolean visible){
        timeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public DeviceLocationInfo getEvent() {
        return event;
    }

    public void setEvent(DeviceLocationInfo event) {
        this.event = event;
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    /**
     * The null parent leaves adding the tile to a container to the caller. Both layouts must have
     * a ChatTile root for the cast to work.
     */
    public static ChatTile createTile(Context context, DeviceLocationInfo event, Chat chat){
        LayoutInflater mInflater = LayoutInflater.from(context);
        ChatTile tile;
        if(CommonDao.getInstance().isOwner(null,chat.getAccountID()) || chat.getID().intValue() < 0){
            tile = (ChatTile)mInflater.inflate(
                    R.layout.chat_item_msg_right, null);
        }else {
            tile = (ChatTile)mInflater.inflate(
                    R.layout.chat_item_msg_left, null);
        }
        tile.setEvent(event);
        tile.setChat(chat);
        tile.init();
        return tile;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.playBtn:
                AudioSwitchPlayer.playOrStopAudio(v.getContext(),chat.getAudioUrl(),playBtn);
                break;
            default:
                // A non-negative original ID with a from ID below -2 opens a link to the absolute
                // from ID, e.g. -7 opens target 7. Other messages open the detail screen with the
                // chat and event IDs as extras.
                if(chat.getOriginalID() >= 0 && chat.getFromID() < -2){
                    Entity.goLinkTo(getContext(),Math.abs(chat.getFromID()),chat.getTitle(),null);
                }else {
                    Intent in = new Intent(v.getContext(), ChatDetailActivity.class);

                    Bundle paras = new Bundle();
                    paras.putInt("chatId",chat.getID());
                    paras.putInt("eventId",event.getID());
                    in.putExtras(paras);
                    v.getContext().startActivity(in);
                }
                break;
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press so the tap handler does not also fire.
        toggleSelected();
        return true;
    }


    /**
     * Re-checks the play button after the audio URL or duration changes. Unlike init, it skips the
     * nudge check and does not set the button's tag.
     */
    public void trigger() {
        if(chat.getAudioUrl() != null && chat.getAudioUrl().length() > 0){
            playBtn.setVisibility(View.VISIBLE);
            if(chat.getDuration() != null){
                playBtn.setText(chat.getDuration()+"\"");
            }else {
                playBtn.setText("");
            }
        }else{
            playBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isSelected() {
        return select;
    }

    public void toggleSelected(){
        select = !select;
        selectTag.setVisibility(select ? View.VISIBLE :View.GONE);
    }
}
