/*
 * Picks and builds one of four tile views for an entity. getEntityTile is the only public entry
 * point: it chooses a builder from the entity's type and itemFlag, and each builder creates its
 * view, hands it the entity, calls init(loadImageFlag) and then sets images. The three inflating
 * builders share the same image step. A non-empty photo URL gets one setImage call, and a type-1
 * entity gets a further setImage call with a static-map URL built from its lat and log, so an
 * entity with both gets two calls, the map one last.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.LayoutInflater;

import com.garmeren.R;
import com.garmeren.model.Entity;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.component.EntityGroupTile;
import com.garmeren.view.component.EntityItemTile;
import com.garmeren.view.component.EntityOnlyTile;
import com.garmeren.view.component.EntitySingleTile;
import com.garmeren.view.component.EntityTile;

public class EntityTileFactory {

    /**
     * A type-5 entity with exactly one child becomes an only-tile for that child, not for the
     * group itself. A type-5 entity with any other child count gets a group tile. Other types go
     * by itemFlag: 1 or 2 gives an item tile and any other value a single tile, so for example
     * type 3 with itemFlag 0 ends in getSingleTile.
     */
    public static EntityTile getEntityTile(Context context, Entity entity, int tileWidth, boolean loadImageFlag, int itemFlag) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        if (entity.getType() == 5) {
            if (entity.getEntities().size() == 1) {
                return getOnlyTile(mInflater, entity.getEntities().get(0), loadImageFlag, tileWidth);
            } else {
                return getGroupTile(context, entity, tileWidth, loadImageFlag);
            }
        } else {
            if (itemFlag == 1 || itemFlag == 2) {
                return getItemTile(mInflater, entity, loadImageFlag, tileWidth, itemFlag);
            } else {
                return getSingleTile(mInflater, entity, loadImageFlag, tileWidth);
            }
        }
    }

    private static EntityTile getSingleTile(LayoutInflater mInflater, Entity entity, boolean loadImageFlag, int tileWidth) {
        // Inflating with a null root returns a view not attached to any parent, so the caller must
        // place it.
        EntitySingleTile onePostSingleTile = (EntitySingleTile) mInflater.inflate(R.layout.entity_frame, null);
        onePostSingleTile.setEntity(entity);
        onePostSingleTile.init(loadImageFlag);
        if (entity.getPhotoUrl() != null && entity.getPhotoUrl().length() > 0) {
            onePostSingleTile.setImage(loadImageFlag, entity.getPhotoUrl(), R.drawable.blank_picture, tileWidth);
        }
        if (entity.getType() == 1) {
            onePostSingleTile.setImage(loadImageFlag, CodeUtils.parseStaticMapUrl(entity.getLat(), entity.getLog()), R.drawable.icon_map, tileWidth);
        }
        return onePostSingleTile;
    }

    private static EntityTile getOnlyTile(LayoutInflater mInflater, Entity entity, boolean loadImageFlag, int tileWidth) {
        EntityOnlyTile entityOnlyTile = (EntityOnlyTile) mInflater.inflate(R.layout.entity_only_item, null);
        entityOnlyTile.setEntity(entity);
        entityOnlyTile.init(loadImageFlag);
        if (entity.getPhotoUrl() != null && entity.getPhotoUrl().length() > 0) {
            entityOnlyTile.setImage(loadImageFlag, entity.getPhotoUrl(), R.drawable.blank_picture, tileWidth);
        }
        if (entity.getType() == 1) {
            entityOnlyTile.setImage(loadImageFlag, CodeUtils.parseStaticMapUrl(entity.getLat(), entity.getLog()), R.drawable.icon_map, tileWidth);
        }
        return entityOnlyTile;
    }

    /**
     * getEntityTile only calls this with itemFlag 1 or 2; 1 inflates the picture layout and any
     * other value the text layout.
     */
    private static EntityTile getItemTile(LayoutInflater mInflater, Entity entity, boolean loadImageFlag, int tileWidth, int itemFlag) {
        EntityItemTile itemTile;
        if (itemFlag == 1) {
            itemTile = (EntityItemTile) mInflater.inflate(R.layout.entity_pic_item, null);
        } else {
            itemTile = (EntityItemTile) mInflater.inflate(R.layout.entity_text_item, null);
        }
        itemTile.setEntity(entity);
        itemTile.init(loadImageFlag);
        // text items are shown without an image size
        int imgWidth = 0;
        if (itemFlag == 1) {
            imgWidth = tileWidth;
        }
        if (entity.getPhotoUrl() != null && entity.getPhotoUrl().length() > 0) {
            itemTile.setImage(loadImageFlag, entity.getPhotoUrl(), R.drawable.blank_picture, imgWidth);
        }
        if (entity.getType() == 1) {
            itemTile.setImage(loadImageFlag, CodeUtils.parseStaticMapUrl(entity.getLat(), entity.getLog()), R.drawable.icon_map, imgWidth);
        }
        return itemTile;
    }

    /**
     * Built in code from the context rather than inflated, and setTileWidth runs before init,
     * whereas the inflated tiles receive the width only through setImage.
     */
    private static EntityTile getGroupTile(Context context, Entity entity, int tileWidth, boolean loadImageFlag) {
        EntityGroupTile entityGroupTile = new EntityGroupTile(context);
        entityGroupTile.setEntity(entity);
        entityGroupTile.setTileWidth(tileWidth);
        entityGroupTile.init(loadImageFlag);
        return entityGroupTile;
    }

}
