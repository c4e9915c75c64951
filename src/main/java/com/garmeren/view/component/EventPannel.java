/*
 * Inflates an event_tile layout and fills it from one DeviceLocationInfo: author and distance,
 * address, description, an info line built from the invite flag, times and share flag, a host
 * photo that falls back to the type image, and the title. The startup flag decides whether the map
 * container or the theme view is visible. A null event returns null after the layout has already
 * been inflated.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;

public class EventPannel
{

    public static LinearLayout createEventPannel(Context ctx, final DeviceLocationInfo event)
    {
        LinearLayout tile = (LinearLayout) (LayoutInflater.from(ctx)).inflate(R.layout.event_tile, null);
        TextView titleTag = (TextView) tile.findViewById(R.id.titleTag);
        TextView timeTag = (TextView) tile.findViewById(R.id.timeTag);
        TextView addressTag = (TextView) tile.findViewById(R.id.addressTag);
        TextView descriptionTag = (TextView) tile.findViewById(R.id.descriptionTag);
        TextView infoTag = (TextView) tile.findViewById(R.id.infoTag);
        PhotoView iconTag = (PhotoView) tile.findViewById(R.id.profileView);
        ThemeTileGroup themeView = (ThemeTileGroup) tile.findViewById(R.id.themeView);
        LinearLayout mapContainer = (LinearLayout) tile.findViewById(R.id.mapContainer);

        if (event == null)
        {
            tile = null;
        }
        else
        {
            String desc = "";
            // The author prefix is added only when both names are present, but the distance text
            // from CodeUtils is always appended, so getLat and getLog must not be null.
            if (event.getFirstName() != null && event.getLastName() != null)
            {
                desc = ApplicationContext.getResString(R.string.AUTHOR_IS) + " " + event.getFirstName() + " " + event.getLastName();
            }
            desc += CodeUtils.parseMeterToMile(CommonDao.getInstance().distanceBetween(event.getLat().doubleValue(), event.getLog().doubleValue()), " ");
            timeTag.setText(desc);

            // Addresses that contain "http" anywhere are hidden, along with empty ones.
            if (event.getAddress() != null && event.getAddress().length() > 0 && event.getAddress().indexOf("http") < 0)
            {
                addressTag.setVisibility(View.VISIBLE);
                addressTag.setText(event.getAddress());
            }
            else
            {
                addressTag.setVisibility(View.GONE);
            }
            if (event.getDescription() != null && event.getDescription().length() > 0)
            {
                descriptionTag.setVisibility(View.VISIBLE);
                descriptionTag.setText(event.getDescription());
            }
            else
            {
                descriptionTag.setVisibility(View.GONE);
            }

            String info = "";
            // A positive invite flag adds the auto check-in label at the start.
            if (event.getInviteFlag().byteValue() > 0)
            {
                info += ApplicationContext.getResString(R.string.AUTO_CHECK_IN) + " ";
            }

            // Times appear only when both are positive. Social and public shares show the full
            // date and time, while a share flag from Monday to weekend shows clock times followed
            // by that day's label.
            if (event.getCheckInTime() > 0 && event.getCheckOutTime() > 0)
            {
                if (DeviceLocationInfo.WEEKFLAG_SOCIAL.equals(event.getShareFlag()) || DeviceLocationInfo.WEEKFLAG_PUBLIC.equals(event.getShareFlag()))
                {
                    info += ApplicationContext.getResString(R.string.BEGIN) + ":" + DateUtils.parseDateString(event.getCheckInTime(), "yyyy-MM-dd HH:mm");
                    info += " - " + ApplicationContext.getResString(R.string.END) + ":" + DateUtils.parseDateString(event.getCheckOutTime(), "yyyy-MM-dd HH:mm");
                }
                else if (event.getShareFlag().byteValue() >= DeviceLocationInfo.WEEKFLAG_MONDAY.byteValue() && event.getShareFlag().byteValue() <= DeviceLocationInfo.WEEKFLAG_WEEKEND.byteValue())
                {
                    info += ApplicationContext.getResString(R.string.BEGIN) + ":" + DateUtils.parseDateString(event.getCheckInTime(), "HH:mm");
                    info += " - " + ApplicationContext.getResString(R.string.END) + ":" + DateUtils.parseDateString(event.getCheckOutTime(), "HH:mm");
                    // weekFlags is indexed from zero, so a share flag byte of n reads weekFlags[n
                    // - 1].
                    info += " " + DeviceLocationInfo.weekFlags[event.getShareFlag().byteValue() - 1];
                }
            }
            if (info != null && info.length() > 0)
            {
                infoTag.setVisibility(View.VISIBLE);
                infoTag.setText(info);
            }
            else
            {
                infoTag.setVisibility(View.GONE);
            }

            // The type image is set first as the default, so the icon is filled even when no host
            // photo exists or loading it fails.
            event.setTypeImage(iconTag);
            if (event.getHostPhotoUrl() != null && event.getHostPhotoUrl().length() > 0)
            {
                String photoUrl = event.getHostPhotoUrl();
                // The URL is rewritten by CodeUtils.parseUrl with the "photo" label and the event
                // ID before it is loaded.
                photoUrl = CodeUtils.parseUrl(photoUrl, "photo", event.getID().toString());
                iconTag.setPhotoUrl(photoUrl);
                iconTag.setOnPhotoFailedListener(new PhotoView.OnPhotoFailedListener()
                {

                    @Override
                    public void onFailed(PhotoView view)
                    {
                        // On failure, the type image is put back on the view that failed.
                        event.setTypeImage(view);
                    }
                });
                iconTag.load();
            }

            if (event.getThemeImageUrl() != null)
            {
                // A black shadow keeps the title readable when a theme image is set.
                titleTag.setShadowLayer(1.0f, 0.0f, 0.0f, CodeUtils.convertColor("ff000000"));
            }
            titleTag.setText(event.getDeviceName());
            // INVISIBLE rather than GONE keeps the hidden view's space in the layout.
            if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_MAP.byteValue())
            {
                mapContainer.setVisibility(View.VISIBLE);
                themeView.setVisibility(View.INVISIBLE);
            }
            else
            {
                mapContainer.setVisibility(View.INVISIBLE);
                themeView.setVisibility(View.VISIBLE);
            }
        }
        return tile;
    }
}
