/*
 * A vertically scrolling Android view that shows a theme page area above a set of equal-width
 * columns of tiles for events, portal shortcuts and channels, and opens other activities when a
 * tile is tapped. setColumn must run first, because it builds columnList and sets the tileWidth
 * that every tile size is derived from. The setEventList variants reset the view, sort the
 * incoming events and rebuild the theme page. addMoreEvents, addBasePortlat and addChannelTile
 * then append tiles, each to the column holding the fewest children. After a touch is released, a
 * delayed handler message reports the scroll position to the registered OnScrollListener.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Channel;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Item;
import com.garmeren.model.Portlat;
import com.garmeren.view.BrowserActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.HomeActivity;
import com.garmeren.view.LoginActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.SearchActivity;
import com.garmeren.view.adaptor.MCreateDateComparator;
import com.garmeren.view.handler.RefreshHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiles are attached with this view as their click listener, and each tile's tag (a Portlat or a
 * Channel) selects which activity onClick opens.
 */
public class EventScrollView extends ScrollView implements View.OnClickListener{
    /**
     * Callbacks for the scroll position, as judged shortly after a touch is released; the handler
     * calls onBottom, onTop or onScroll.
     */
    public interface OnScrollListener
    {
        public void onTop();

        public void onLeaveTop();

        public void onBottom();

        public void onScroll();
    }

    private OnScrollListener onScrollListener;
    /**
     * Handed to every EventTile created in addMoreEvents.
     */
    private RefreshHandler refreshHandler;
    /**
     * Created in init; the touch listener posts message 1 to it, and the tile-adding methods post
     * message 2.
     */
    private Handler handler;
    /**
     * First child of this scroll view, stored only by getView(); scroll position reports stay off
     * until it has been set.
     */
    private View view;

    private LinearLayout columnContainer;
    
    private ThemeTileGroup pageContainer;
    
    private LayoutInflater mInflater;
    
    /**
     * Events backing the columns, consumed one page at a time by addMoreEvents; the setEventList
     * variants replace it with the caller's list.
     */
    private List<DeviceLocationInfo> eventList = new ArrayList<DeviceLocationInfo>();
    private List<LinearLayout> columnList;
    
    /**
     * Photo views of every event tile added so far, kept so that toFront, toBack and
     * removeAllChildren can load or recycle their images.
     */
    private List<PhotoView> photoViewList = new ArrayList<PhotoView>();
    
    /**
     * pageNum counts the pages of pagesize events already turned into tiles; removeAllChildren
     * resets it to 0.
     */
    private Integer pagesize = 30;
    private Integer pageNum = 0;
    
    /**
     * Set by setColumn; stays 0 until then, so any tile sized from it before that call gets zero
     * width or height.
     */
    public int tileWidth = 0;
    /**
     * Gap in pixels: a right margin on every column except the last, and a top margin above every
     * tile.
     */
    public int offset = 10;
    /**
     * Passed to each event tile and sent as "backBtnText" to the summary screen.
     */
    private String from = "";
    
    public int columnCount = 0;
    
    /**
     * Example: count 2 and w 720 give tileWidth 720/2 - 10 = 350, and the theme page height
     * becomes 350*2/3 = 233 (integer division). The columns get weight 1 each, so they share the
     * container width evenly.
     */
    public void setColumn(int count, int w){
        columnCount = count;
        tileWidth = w/count - offset;
        columnList = new ArrayList<LinearLayout>();
        
        for(int i = 0; i< count; i++){
            LinearLayout column = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            
            layoutParams.weight=1;
            if(i < count - 1){
                layoutParams.setMargins(0,0,offset,0);
            }
            column.setOrientation(LinearLayout.VERTICAL);
            columnContainer.addView(column);
            columnList.add(column);
            column.setLayoutParams(layoutParams);
        }

        // Reads the left margin set on the theme page by the inflated layout and applies it to
        // both sides, so the page keeps its horizontal inset while its height follows tileWidth.
        LinearLayout.LayoutParams oldlayout = (LinearLayout.LayoutParams)pageContainer.getLayoutParams();
        int margin = oldlayout.leftMargin;
        
        LinearLayout.LayoutParams pagelayout = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, tileWidth*2/3);
        
        pagelayout.setMargins(margin, 0, margin, 0);
        pageContainer.setLayoutParams(pagelayout);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
    
    /**
     * Reports that the view can scroll in either direction, whatever its content or position.
     */
    public boolean canScrollVertically(int direction) {  
        return true;
    } 
    
    public EventScrollView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }
    
    public EventScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }
    
    public EventScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public RefreshHandler getRefreshHandler() {
        return refreshHandler;
    }

    public void setRefreshHandler(RefreshHandler refreshHandler) {
        this.refreshHandler = refreshHandler;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
    
    public void addDisallowView(ViewGroup container){
        
    }
    
    public int computeVerticalScrollRange() {
        return super.computeHorizontalScrollRange();
    }
    
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
    
    /**
     * Clears the event list, the tiles in every column and all tracked photo views, then sends the
     * theme page back and recycles it. Needs setColumn to have built columnList first. Resetting
     * pageNum makes the next addMoreEvents start again from the first event.
     */
    public void removeAllChildren(){
        pageNum = 0;
        eventList.clear();
        for(LinearLayout column : columnList){
            column.removeAllViews();
        }
        for(PhotoView pv : photoViewList){
            pv.recycle();
        }
        photoViewList.clear();
        pageContainer.toBack();
        pageContainer.recycle();
    }

    /**
     * Brings the theme page forward and reloads the images that toBack or removeAllChildren
     * released.
     */
    public void toFront(){
        pageContainer.toFront();
        if(photoViewList != null){
            for(PhotoView photoView : photoViewList){
                photoView.load();
            }
        }
    }
    
    public void toBack(){
        pageContainer.toBack();
        if(photoViewList != null){
            for(PhotoView photoView : photoViewList){
                photoView.recycle();
            }
        }
    }
    
    /**
     * The inflated layout holds the theme page and the column container. The listener is set here,
     * before any caller runs, so every touch release can post a position check.
     */
    private void init()
    {
        View container = mInflater.inflate(R.layout.event_waterfall_container,null);
        pageContainer = (ThemeTileGroup)container.findViewById(R.id.photoContainer);
        columnContainer = (LinearLayout)container.findViewById(R.id.columnContainer);;
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        this.setOnTouchListener(onTouchListener);

        // Message 1: after touch release, report whether the view is at the bottom, top or in between
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        
                        // Bottom is tested first. Example: child height 2000, view height 800 and
                        // scrollY 1200 give 2000 <= 2000, so onBottom. When the content is shorter
                        // than the view, this test also wins at scrollY 0, so onTop is not
                        // reported.
                        if (view.getMeasuredHeight() <= getScrollY() + getHeight()){
                            if(onScrollListener != null){
                                onScrollListener.onBottom();
                            }
                        }else if (getScrollY() == 0){
                            if(onScrollListener != null){
                                onScrollListener.onTop();
                            }
                        }else{
                            if(onScrollListener != null){
                                onScrollListener.onScroll();
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Must be called after the content is attached; until then the touch listener posts no
     * position checks.
     */
    public void getView(){
        view = getChildAt(0);
        if(view != null){
            
        }
    }

    OnTouchListener onTouchListener = new OnTouchListener(){

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_UP:
                    if (EventScrollView.this.view != null && onScrollListener != null)
                    {
                        handler.sendMessageDelayed(handler.obtainMessage(1), 200);
                    }
                    break;
            } 
            return false;
        }};
        
    /**
     * Portlat actions 0, 1 and 2 open the event list with that same action and a fixed title; 5
     * opens the collection summary; 6 opens profiles (action 6) or, for a guest, the login screen;
     * any other action is passed straight through with the portlat's own text as the title.
     */
    public void onClick(View view) {
        if(view.getTag() instanceof Portlat){
            Portlat portlat  = (Portlat)view.getTag();
            switch (portlat.getAction()) {
            case 0:
                goEventList(0, ApplicationContext.getResString(R.string.INCOMINGS));
                break;
            case 1:
                goEventList(1, ApplicationContext.getResString(R.string.ALL));
                break;
            case 2:
                goEventList(2, ApplicationContext.getResString(R.string.ME));
                break;
            case 5:{
                    goCollection();
                }
                break;
            case 6:{
                if(CommonDao.getInstance().isGuest()) {
                    getContext().startActivity(new Intent(getContext(),LoginActivity.class));
                } else {
                    Intent intent = new Intent(getContext(), EventListActivity.class);
                    Bundle para = new Bundle();
                    para.putInt("action", 6);
                    para.putString("title",  ApplicationContext.getResString(R.string.PROFILES));
                    intent.putExtras(para);
                    getContext().startActivity(intent);
                }
                }
                break;
            default:
                goEventList(portlat.getAction(), portlat.getText());
                break;
            }
        }else if(view.getTag() instanceof Channel){
            // Channel actions map to other screens as follows: 0 is home (login for a guest), 1 is
            // MainActivity with action 7 and the channel's names, 2 is search with action 3, 3 is
            // profiles (login for a guest), 4 is the browser, 5 is the event list with action 37,
            // and 6 is the event list with action 0. A channel with any other action does nothing.
            Channel channel = (Channel)view.getTag();
            Intent intent = null;
            switch (channel.getAction()) {
            case 0:{
                if (CommonDao.getInstance().isGuest()) {
                    getContext().startActivity(new Intent(getContext(), LoginActivity.class));
                } else {
                    getContext().startActivity(new Intent(getContext(), HomeActivity.class));
                }
            
            }
                break;
                
            case 1:{
                intent = new Intent(getContext(), MainActivity.class);
                Bundle para = new Bundle();
                para.putInt("action", 7);
                para.putString("keyword", channel.getShortName());
                // The reserve value is stored under the key "reverse".
                para.putString("reverse", channel.getReserve());
                intent.putExtras(para);
                getContext().startActivity(intent);
            }
                break;
                
            case 2:{
                Intent nearbyIntent = new Intent(getContext(), SearchActivity.class);
                Bundle para = new Bundle();
                para.putInt("action", 3);
                nearbyIntent.putExtras(para);
                getContext().startActivity(nearbyIntent);
            }
                break;
            case 3:{
                if(CommonDao.getInstance().isGuest()){
                    getContext().startActivity(new Intent(getContext(), LoginActivity.class));
                }else{
                    intent = new Intent(getContext(), EventListActivity.class);
                    Bundle para = new Bundle();
                    para.putInt("action", 6);
                    para.putString("title",  ApplicationContext.getResString(R.string.PROFILES));
                    intent.putExtras(para);
                    getContext().startActivity(intent);
                }
            }
                break;
            case 4:
                getContext().startActivity(new Intent(getContext(), BrowserActivity.class));
                break;
                
            case 5:
                goEventList(37, ApplicationContext.getResString(R.string.MY_FAVORITES));
                break;
                
            case 6:
                goEventList(0, ApplicationContext.getResString(R.string.INCOMINGS));
                break;
            }
        }
        
    }
    
    public void setOnScrollListener(OnScrollListener onScrollListener){
        this.onScrollListener = onScrollListener;
    }
    
    /**
     * tileList becomes the paged column data, while only topList is used to build the theme page.
     * A sort failure is ignored, so the list is then used in its incoming order. No tiles are
     * added here; the caller has to call addMoreEvents to fill the columns.
     */
    public void setEventList(List<DeviceLocationInfo> topList, List<DeviceLocationInfo> tileList) {
        removeAllChildren();
        eventList = tileList;
        
        try {
            MCreateDateComparator.sort(eventList);
        } catch (Exception e) {
            
        }
        
        try {
            MCreateDateComparator.sort(topList);
        } catch (Exception e) {
            
        }
        configThemeList(null,topList);
    }
    
    public void setEventList(List<DeviceLocationInfo>  list) {
        removeAllChildren();
        eventList = list;
        
        try {
            MCreateDateComparator.sort(eventList);
        } catch (Exception e) {
            
        }
        configThemeList(null,eventList);
    }
    
    /**
     * Same as setEventList(list), except that the ordering comes from sortOriginal.
     */
    public void setEventListOriginal(List<DeviceLocationInfo>  list) {
        removeAllChildren();
        eventList = list;
        
        try {
            MCreateDateComparator.sortOriginal(eventList);
        } catch (Exception e) {
            
        }
        configThemeList(null,eventList);
    }
    
    /**
     * Replaces and sorts the list without rebuilding the theme page, which stays empty because
     * removeAllChildren already recycled it.
     */
    public void setEventListWithoutConfig(List<DeviceLocationInfo>  list) {
        removeAllChildren();
        eventList = list;
        
        try {
            MCreateDateComparator.sort(eventList);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * The item list merges channels and events, with either input allowed to be null as the
     * callers pass it. An empty result gives init(null, null) rather than an empty list.
     */
    public void configThemeList(List<Channel> channelList, List<DeviceLocationInfo> eventList){
        List<Item> itemList = Item.generateItemList(channelList, eventList);
        if(itemList.size() > 0){
            pageContainer.init(null, itemList);
        }else {
            pageContainer.init(null, null);
        }
    }
    
    public List<DeviceLocationInfo> getEventList() {
        return eventList;
    }
    
    /**
     * Balancing uses child count, not pixel height; a tie goes to the earliest column. Example:
     * counts 3, 2, 2 select the second column. Returns null if columnList is empty.
     */
    public LinearLayout getMinHeightContainer(){
        LinearLayout min = null;

        for(LinearLayout temp : columnList){
            if(min == null){
                min = temp;
            }else{
                if(min.getChildCount() > temp.getChildCount()){
                    min = temp;
                }
            }
        }
        return min;
    }
    
    /**
     * Adds the next page of up to 30 events. Example with 45 events: the first call covers indexes
     * 0-29, the second covers 30-44, and the third sees 45 > 60 is false and adds nothing. Null
     * and user-type events are skipped but still use up their slot in the page.
     */
    public void addMoreEvents(){
        int currentCount = pageNum * pagesize;
        if(eventList.size() > currentCount){
            int maxSize = (pagesize + currentCount);

            for(int i = currentCount;i < maxSize; i++){
                if(i >= eventList.size()){
                    break;
                }
                
                LinearLayout.LayoutParams paras;
                DeviceLocationInfo event = eventList.get(i);
                if(event != null && !DeviceLocationInfo.DEVICETYPE_USER.equals(event.getType()))
                {
                    // These events get a fixed short tile of tileWidth/2: those with transfer
                    // info, virtual start-up events with a description, or a negative source id.
                    // Every other event wraps its content.
                    if((event.getTransferInfo() != null && event.getTransferInfo().length() > 0)
                            || (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_VIRTUAL.byteValue()
                            && event.getDescription() != null && event.getDescription().length() > 0)
                            || event.getFromID() < 0){
                        paras = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, tileWidth/2);
                        
                    }else{
                        paras = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                    
                    paras.setMargins(0, offset, 0, 0);
                    
                    // Only tiles that have a photo view are tracked and sized to tileWidth, so
                    // that toBack and toFront can release and reload their images later.
                    EventTile frame = EventTile.createTile(getContext(), event,from,refreshHandler);
                    if(frame.getPhotoView()!=null){
                        photoViewList.add(frame.getPhotoView());
                        frame.setImageSize(tileWidth);
                        frame.loadImage();
                    }
                    frame.setTag(event);

                    getMinHeightContainer().addView(frame);
                    frame.setLayoutParams(paras);
                }
                
            }
            // Incremented only when there were events past the current page, so calls made once
            // the list is used up leave pageNum unchanged.
            pageNum++;
        }
        
        handler.sendMessageDelayed(handler.obtainMessage(2), 200);
    }
    
    /**
     * Each portal tile has a fixed size of tileWidth by tileWidth/2 and is spread over the columns
     * by child count.
     */
    public void addBasePortlat(){
        List<Portlat> portlats = Portlat.getPortals();
        for (Portlat portlat : portlats)
        {
            RelativeLayout convertView = (RelativeLayout) mInflater.inflate(R.layout.main_portal, null);

            TextView textView = (TextView) convertView.findViewById(R.id.portal_text);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.portal_icon);
            LinearLayout grid = (LinearLayout) convertView.findViewById(R.id.portal_grid);

            grid.setBackgroundResource(R.drawable.home_tile);

            textView.setText(portlat.getText());
            iconView.setImageResource(portlat.getIconResId());
            convertView.setTag(portlat);
            
            LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(
                    tileWidth, tileWidth/2);
            paras.setMargins(0, offset, 0, 0);

            getMinHeightContainer().addView(convertView);
            convertView.setLayoutParams(paras);
            convertView.setOnClickListener(this);
        }
        
        handler.sendMessageDelayed(handler.obtainMessage(2), 200);
    }
    
    /**
     * Rebuilds the theme page from the channels together with the current eventList, then adds one
     * tile per channel at full column width and half tileWidth height.
     */
    public void addChannelTile(){
        // The recent channel names from settings are passed together with the cached channel list
        // to Channel.generateList.
        List<String> recents = SettingDao.getRecentChannels(getContext());
        List<Channel> channels = Channel.generateList(DataCache.channelList, recents);

        configThemeList(channels,eventList);
        
        for (Channel channel : channels)
        {
            RelativeLayout convertView = (RelativeLayout) mInflater.inflate(R.layout.main_portal, null);

            TextView textView = (TextView) convertView.findViewById(R.id.portal_text);
            TextView moreView = (TextView) convertView.findViewById(R.id.portal_more);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.portal_icon);
            LinearLayout grid = (LinearLayout) convertView.findViewById(R.id.portal_grid);

            // The action-6 channel gets a red background while DataCache reports one or more
            // invite events.
            if (channel.getAction() == 6 && DataCache.inviteEventCount > 0) {
                grid.setBackgroundResource(R.drawable.red_tile);
            } else {
                grid.setBackgroundResource(R.drawable.home_tile);
            }

            textView.setText(channel.getM_ChannelTitle());
            
            if (channel.getResId() > 0) {
                iconView.setImageResource(channel.getResId());
            } else {
                iconView.setVisibility(View.GONE);
            }

            // Show the short name only when it is not numeric
            if (channel.getAction() == 1) {
                // parseInt also throws on a null short name, so a null name shows as "(@null)".
                // Example: "42" stays hidden, while "news" shows "(@news)".
                try {
                    Integer.parseInt(channel.getShortName());
                } catch (Exception ex) {
                    moreView.setText("(@" + channel.getShortName() + ")");
                    moreView.setVisibility(View.VISIBLE);
                }
            }
            convertView.setTag(channel);
            
            LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, tileWidth/2);
            paras.setMargins(0, offset, 0, 0);

            getMinHeightContainer().addView(convertView);
            convertView.setLayoutParams(paras);
            convertView.setOnClickListener(this);
        }
        
        handler.sendMessageDelayed(handler.obtainMessage(2), 200);
    }
    
    /**
     * Both the action and the title travel as extras; EventListActivity receives the action under
     * the key "action".
     */
    public void goEventList(int action, String title){
        Intent intent = new Intent(getContext(), EventListActivity.class);
        Bundle para = new Bundle();
        para.putInt("action", action);
        para.putString("title", title);
        intent.putExtras(para);
        getContext().startActivity(intent);
    }
    
    /**
     * Opens the summary for the cached collection, using the id of DataCache.myCollection.
     */
    public void goCollection(){
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), EventSummaryActivity.class);
        paras.putInt("id", DataCache.myCollection.getID());
        paras.putString("backBtnText", from);
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }
    
    /**
     * Opens the first event in the current list; the list must not be empty, because get(0) throws
     * on an empty list.
     */
    public void goFirst() {
        DeviceLocationInfo e = eventList.get(0);
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), EventSummaryActivity.class);
        paras.putInt("id", e.getID());
        paras.putString("backBtnText", from);
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }
}
