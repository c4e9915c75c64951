/*
 * Fills a grid of portal tiles, each showing the icon and text of one Portlat item. Unlike the
 * prebuilt-row adapters, getView reuses the view the grid passes back. It keeps the looked-up
 * child views in a ViewHolder tag and rebinds both fields on every call.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.Portlat;

import java.util.List;

public class PortalGridAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
	private List<Portlat> portlats;

	public PortalGridAdapter(Context activityContext, List<Portlat> portlats)
	{
		mInflater =  LayoutInflater.from(activityContext);
		this.portlats = portlats;
	}

	public List<Portlat> getPortlats() {
		return portlats;
	}

	/**
	 * Only swaps the reference. The grid redraws after the caller invokes notifyDataSetChanged.
	 */
	public void setPortlats(List<Portlat> portlats) {
		this.portlats = portlats;
	}

	public int getCount()
	{
		return portlats.size();
	}

	public Object getItem(int position)
	{
		return portlats.get(position);
	}
	
	/**
	 * Returns the action code stored on the item at this position, unchanged.
	 */
	public int getAction(int position)
	{
		return portlats.get(position).getAction();
	}

	public long getItemId(int i)
	{
		return i;
	}

	public Portlat getPortlat(int position)
	{
		return portlats.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A new view is inflated only when the grid has none to reuse; otherwise the holder comes
		// back from the tag set at inflation.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.main_portal, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.portal_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.portal_icon);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		// Both fields are set on every call, so a reused view never keeps the previous tile's icon
		// or text.
		holder.icon.setImageResource(portlats.get(position).getIconResId());
		holder.text.setText(portlats.get(position).getText());
		return convertView;
	}

	static class ViewHolder
	{
		ImageView icon;
		TextView text;
	}
}
