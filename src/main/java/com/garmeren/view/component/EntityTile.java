/*
 * Base class for feed tiles that each hold one Entity and turn a tap into a detail screen.
 * goEntity switches on entity type 0 to 4 and opens a photo, map, chat, like or quiz activity,
 * passing ids in a Bundle. Subclasses supply the rest of the tile's life through the abstract
 * methods. setEntity must be called before goEntity or any subclass setup that reads entity.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garmeren.model.Entity;
import com.garmeren.view.ChatDetailActivity;
import com.garmeren.view.LikeDetailActivity;
import com.garmeren.view.MapDetailActivity;
import com.garmeren.view.PhotoDetailActivity;
import com.garmeren.view.QuizDetailActivity;

public abstract class EntityTile extends RelativeLayout {

    public final static int ITEM_STYLE_NONE = 0;

    public final static int ITEM_STYLE_PIC = 1;

    public final static int ITEM_STYLE_TEXT = 2;

    /**
     * Shared with subclasses and null until setEntity is called.
     */
    protected Entity entity;

    /**
     * In EntitySingleTile, a listener that is set handles tile taps in place of goEntity.
     */
    public interface OnTileClickListener {
        public void onTileClick(EntityTile tile);
    }

    public EntityTile(Context context) {
        super(context);
    }

    public EntityTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntityTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * Unknown types open nothing. Each screen gets the entity ID under its own key and, except for
     * likes, the following ID as the event id.
     */
    public void goEntity() {
        switch (entity.getType()) {
        case 0:
            goPhoto();
            break;
        case 1:
            goMap();
            break;
        case 2:
            goChat();
            break;
        case 3:
            goLike();
            break;
        case 4:
            goQuiz();
            break;
        default:
            break;
        }
    }

    private void goPhoto() {
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), PhotoDetailActivity.class);
        // Keys differ per screen: "id" and "photoId" here, "chatId" and "eventId" for chat. Each
        // target activity must read its own names.
        paras.putInt("id", entity.getFollowingID());
        paras.putInt("photoId", entity.getID());
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }

    private void goMap() {
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), MapDetailActivity.class);
        paras.putInt("id", entity.getFollowingID());
        paras.putInt("itemId", entity.getID());
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }

    private void goChat() {
        Intent in = new Intent(getContext(), ChatDetailActivity.class);
        Bundle paras = new Bundle();
        paras.putInt("chatId", entity.getID());
        paras.putInt("eventId", entity.getFollowingID());
        in.putExtras(paras);
        getContext().startActivity(in);
    }

    private void goLike() {
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), LikeDetailActivity.class);
        // Only the like id is passed, with no event id.
        paras.putInt("likeId", entity.getID());
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }

    private void goQuiz() {
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), QuizDetailActivity.class);
        paras.putInt("eventId", entity.getFollowingID());
        paras.putInt("quizId", entity.getID());
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }

    /**
     * Subclasses implement these. EntitySingleTile expects setEntity, then init, then setImage;
     * recycle and reload work as a pair to release and restore the photo.
     */
    public abstract void recycle();

    public abstract void setContainer(EntityScrollView scrollView);

    public abstract void setOnTileClickListener(OnTileClickListener onTileClickListener);

    public abstract void init(Boolean flag);

    public abstract void setImage(boolean flag, String photoUrl, int resId, int lengthPx);

    public abstract void setAudioBtn(String url);

    public abstract void reload();

    public abstract void setImageSize(int size);

    public abstract void configOnLongClickListener(View.OnLongClickListener focusable);

}
