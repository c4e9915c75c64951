/*
 * Shows a parent entity's child entities as a vertical stack of tiles inside one gray container.
 * init reads the child list from the entity held by the base class and builds one child tile per
 * entry through EntityTileFactory. It passes along the tile width and click listener stored
 * earlier, so setTileWidth and setOnTileClickListener must be called before init. recycle and
 * reload forward to every child built, while the image, audio, long-click and sizing hooks do
 * nothing at group level.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.R;
import com.garmeren.model.Entity;
import com.garmeren.view.adaptor.EntityTileFactory;

import java.util.ArrayList;
import java.util.List;

public class EntityGroupTile  extends EntityTile {
    /**
     * Child tiles in display order, filled by init and walked by recycle and reload.
     */
    private List<EntityTile> entityTiles;
    private LinearLayout container;
    private int tileWidth;
    private OnTileClickListener onTileClickListener;

    public EntityGroupTile(Context context) {
        super(context);
        this.entityTiles = new ArrayList<EntityTile>();
    }

    public EntityGroupTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.entityTiles = new ArrayList<EntityTile>();
    }

    public EntityGroupTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.entityTiles = new ArrayList<EntityTile>();
    }

    @Override
    public void setContainer(EntityScrollView container) {

    }

    @Override
    public void setOnTileClickListener(OnTileClickListener onTileClickListener) {
        this.onTileClickListener = onTileClickListener;
    }

    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    /**
     * Each call adds a fresh container and appends to entityTiles, so init is meant to run once
     * per tile.
     */
    @Override
    public void init(Boolean loadImageFlag) {
        container = new LinearLayout(getContext());
        addView(container);
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        container.setBackgroundResource(R.color.gray);
        container.setOrientation(LinearLayout.VERTICAL);
        if (entity.getEntities() != null) {
            for (int i = 0; i < entity.getEntities().size(); i++) {
                Entity en = entity.getEntities().get(i);
                LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                EntityTile entityTile;
                // Only the first child gets factory mode 1, and only when its type is 0 or 1. For
                // example, a first child of type 2, or any later child, gets mode 2.
                if (i == 0 && (en.getType() == 0 || en.getType() == 1)) {
                    entityTile = EntityTileFactory.getEntityTile(getContext(), en, tileWidth, loadImageFlag, 1);
                } else {
                    entityTile = EntityTileFactory.getEntityTile(getContext(), en, tileWidth, loadImageFlag, 2);
                }

                // A 1-pixel top gap before every tile but the first lets the gray container
                // background show through as a divider line.
                if (i > 0) {
                    paras.setMargins(0, 1, 0, 0);
                }
                entityTile.setOnTileClickListener(onTileClickListener);
                entityTiles.add(entityTile);
                container.addView(entityTile);
                entityTile.setLayoutParams(paras);
            }
        }
    }

    @Override
    public void setImage(boolean loadImageFlag, String photoUrl, int defaultResId, int imageWidth) {

    }

    @Override
    public void setAudioBtn(String audioUrl) {

    }

    @Override
    public void configOnLongClickListener(View.OnLongClickListener onLongClickListener) {

    }

    @Override
    public void setImageSize(int imageSize) {

    }

    @Override
    public void recycle() {
        if (entityTiles != null) {
            for (EntityTile et : entityTiles) {
                et.recycle();
            }
        }
    }

    @Override
    public void reload() {
        if (entityTiles != null) {
            for (EntityTile et : entityTiles) {
                et.reload();
            }
        }
    }
}
