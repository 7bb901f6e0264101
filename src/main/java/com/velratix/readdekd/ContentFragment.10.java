package com.velratix.readdekd;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentFragment extends Fragment implements Parcelable {

    private Integer resourceId;

    static Context ctx;

    public static String webUrl;
    public static boolean firstLayout = false;
    public static Bitmap tempPic;

    // download tab
    private static class GroupItem {

        String title;
        ArrayList<String> items = new ArrayList<String>();
    }

    public static class loadViewAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private final Context ctx;
        private LayoutInflater mInflater;
        ArrayList<GroupItem> gList;

        loadViewAdapter(Context ctx) {
            this.ctx = ctx;

            syncData();

            mInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Only top-level stories (no "parent") become groups, in aStory order; their children come
         * from the "childNames" list.
         */
        void syncData() {
            gList = new ArrayList<GroupItem>();

            for (String t : DownloadStoryService.aStory) {
                Bundle b = DownloadStoryService.hStory.get(t);
                if (b != null) {
                    String pName = b.getString("parent");
                    if (pName == null) {
                        GroupItem nGroup = new GroupItem();
                        nGroup.title = t;
                        gList.add(nGroup);
                        // Writes the default explicitly so that showChildList is always present in
                        // the bundle.
                        b.putBoolean("showChildList", b.getBoolean("showChildList", false));

                        if (b.getStringArrayList("childNames") != null)
                            nGroup.items.addAll(b.getStringArrayList("childNames"));
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            return gList.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition,
                                     boolean isLastChild, View nv, ViewGroup parent) {

            String tName = getChild(groupPosition, childPosition);
            Bundle b = DownloadStoryService.hStory.get(tName);

            View view;

            view = mInflater.inflate(R.layout.download_child_list, parent, false);
            view.setTag(tName);

            // A chapter of -1 or a missing bundle shows no number; otherwise it shows as "N.".
            String ch = (b==null)?null:String.valueOf(b.getInt("ch"));
            ch = (ch == null || ch.equals("-1"))?"":ch+".";
            // A child with no bundle shows placeholders instead of failing.
            if (b == null) {
                b = new Bundle();
                b.putString("ch_name","???");
                b.putString("ch_date","???");
                b.putString("ch_status","");
            }
            ((TextView) view.findViewById(R.id.chNumber)).setText(ch);
            ((TextView) view.findViewById(R.id.chName)).setText(b.getString("ch_name"));
            ((TextView) view.findViewById(R.id.chDate)).setText(b.getString("ch_date"));
            ((TextView) view.findViewById(R.id.chStatus)).setText(b.getString("ch_status"));

            // A child name no longer queued in aStory asks the fragment to refresh its remove
            // list.
            if (DownloadStoryService.aStory.indexOf(tName) < 0)
                MainActivity.ctnFt.loadRemoveList(tName);

            return view;
        }
        @Override
        public int getRealChildrenCount(int groupPosition) {
            return gList.get(groupPosition).items.size();
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
            return (gList.size() > groupPosition) ? gList.get(groupPosition) : null;
        }

        @Override
        public int getGroupCount() {
            return gList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                                 View nv, ViewGroup parent) {
            String tName = (gList.size() > groupPosition) ? gList.get(groupPosition).title : null;
            Bundle b = (tName == null) ? null : DownloadStoryService.hStory.get(tName);

            View view;

            view = mInflater.inflate(R.layout.downloadlist, parent, false);
            if (view != null) {
                if (tName != null) {
                    view.setTag(tName);
                }
            }

            // A group whose story bundle is gone is dropped from the list and reported for
            // removal; the view is still returned blank.
            if (b == null) {
                if (tName != null) {
                    removeGroupItem(gList, tName);
                    MainActivity.ctnFt.loadRemoveList(tName);
                }

            } else {
                if (view != null) {
                    // Assumes hBk has an entry with a "title" for every story that has a bundle.
                    JsonObject bk = DownloadStoryService.hBk.get(tName);
                    ((TextView) view.findViewById(R.id.Name))
                            .setText(bk.get("title").getAsString());
                    ((ImageView) view.findViewById(R.id.Icon))
                            .setImageBitmap(BookFragment.StringToBitMap(DBOpt.JsDefault(bk, "img",
                                    DownloadStoryService.bmpReadNiyaiStr)));

                    final View finalNv = view;
                    final String s = tName;
                    final Bundle bundle = b;

                    ((TextView) view.findViewById(R.id.textMsg))
                            .setText(b.getString("textMsg",ctx.getString(R.string.queuing)));
                    ((TextView) view.findViewById(R.id.progressMsg))
                            .setText(b.getString("progMsg", ""));
                    ((TextView) view.findViewById(R.id.progressNum))
                            .setText(String.valueOf(b.getInt("val")) + "/" +
                                    String.valueOf(b.getInt("max")));
                    ProgressBar bar = (ProgressBar) view
                            .findViewById(R.id.ProgressBar);
                    // Maximum is set before progress so the value isn't clamped to the old
                    // maximum.
                    bar.setMax(Integer.parseInt(String.valueOf(b.getInt("max"))));
                    bar.setProgress(b.getInt("val"));

                    view.findViewById(R.id.button_cancelDwn)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<String> names = new ArrayList<String>();

                                    names.add(s);
                                    Bundle pB = DownloadStoryService.hStory.get(s);
                                    if (pB != null) {
                                        ArrayList<String> aChild = pB.getStringArrayList("childNames");
                                        if (aChild != null && aChild.size() > 0) {
                                            names.addAll(aChild);
                                        }

                                        for (String n : names) {
                                            // The thread is looked up by the group name s, not by
                                            // n, so each pass checks the same parent thread;
                                            // children are marked only through their status.
                                            Thread t = DownloadStoryService.hThread.get(s);
                                            if (t != null && t.isAlive()) {
                                                t.interrupt();
                                            }
                                            // Assumes every child name is still a key in hStory; a
                                            // missing child makes get(n) null here.
                                            DownloadStoryService.hStory.get(n).putString("status", "Cancelled");
                                        }
                                        ((TextView) finalNv.findViewById(R.id.textMsg))
                                                .setText(R.string.canceling);
                                    }else{
                                        ((TextView) finalNv.findViewById(R.id.textMsg))
                                                .setText(bundle.getString("textMsg"));
                                        ((TextView) finalNv.findViewById(R.id.progressMsg))
                                                .setText(bundle.getString("progMsg"));
                                        // Reached when the parent entry is gone: children are
                                        // found by their "parent" field instead of the parent's
                                        // childNames list.
                                        for (String n : DownloadStoryService.hStory.keySet()){
                                            Bundle b = DownloadStoryService.hStory.get(n);
                                            if (b.getString("parent") != null &&
                                                    b.getString("parent","").equals(s)) {
                                                b.putString("status", "Cancelled");
                                            }
                                        }
                                    }
                                }
                            });

                    // Assumes the group view's parent is always the AnimatedExpandableListView.
                    final AnimatedExpandableListView lv = (AnimatedExpandableListView) parent;

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean showList = !lv.isGroupExpanded(groupPosition);
                            // The expansion state is saved in the story bundle so getGroupView can
                            // restore it when the row is rebuilt.
                            bundle.putBoolean("showChildList", showList);
                            if (showList) {
                                lv.expandGroupWithAnimation(groupPosition);
                            } else {
                                lv.collapseGroupWithAnimation(groupPosition);
                            }
                        }
                    });

                    // The saved state is reapplied on each bind because the rows are reinflated
                    // each time.
                    if (b.getBoolean("showChildList", false))
                        lv.expandGroup(groupPosition);
                    else
                        lv.collapseGroup(groupPosition);
                }
            }

            return view;
        }
    }

    public static class readViewAdapter extends BaseAdapter {

        final List<String> str;

        private final Context ctx;
        private final Pattern httpPtn = Pattern.compile("(https?://\\S+)",Pattern.CASE_INSENSITIVE);
        private LayoutInflater mInflater;

        private final Pattern ptn = Pattern.compile("^IMG=([\\s\\S]+)");

        /**
         * The highlight state is static, so it is shared by all instances; the constructor resets
         * it for each new adapter.
         */
        static int hlPos = -1000;
        static int lastHlPos = 0;
        static int hlColorRid = R.color.Transparent;
        static int blankColorRid = R.color.Transparent;

        final int TEXT=1;
        final int IMAGE=2;

        static int txtSize;
        static float lineSpacing = 0;
        static int image_fit = 0;
        DisplayMetrics displayMetrics;
        int ivWidth, ivHeight;

        readViewAdapter(Context ctx,
                        List<String> str, int txtSize, float lineSpacing) {
            this.ctx = ctx;
            this.str = str;
            // txtSize and lineSpacing are static, so a new adapter also changes them for any other
            // instance still showing.
            this.txtSize = txtSize;
            this.lineSpacing = lineSpacing;
            hlPos = -1000;
            lastHlPos = 0;

            mInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            displayMetrics = this.ctx.getResources().getDisplayMetrics();
            image_fit = Integer.parseInt(MainActivity.getPref.getString("image_fit","0"));
            reCalculateMatrix();
        }
        void reCalculateMatrix(){
            // Images are bounded to 90% of screen width and 80% of screen height; on a 1080x1920
            // display that is 972x1536 px. Call again after the display metrics change.
            this.ivWidth = (int)(0.9 * displayMetrics.widthPixels);
            this.ivHeight = (int)(0.8 * displayMetrics.heightPixels);
        }
        /**
         * Keeps the text size between 8 and 72 inclusive; the constructor doesn't call this, so
         * callers must.
         */
        static void validateTextSize() {

            if (txtSize < 8)
                txtSize = 8;
            if (txtSize > 72)
                txtSize = 72;
        }

        int getHighlightPosition() {
            // A hlPos of 0 and the -1000 "none" value both report 0, so callers can't tell row 0
            // from no highlight.
            return (hlPos > 0) ? hlPos : 0;
        }
        int getLastHighlightPosition() {
            return lastHlPos;
        }
        /**
         * Positions outside 0..size-1 turn into the -1000 "no highlight" value, and lastHlPos then
         * keeps the last real position for restoring.
         */
        int setHighlightPosition(int pos) {
            if (pos < 0 || pos >= str.size())
                pos = -1000;

            hlPos = pos;
            if (hlPos != -1000)
                lastHlPos = pos;
            return hlPos;
        }
        void setHighlightColor(int rid) {
            hlColorRid = rid;
        }

        public int getCount() {
            return str.size();
        }

        public Object getItem(int position) {
            return str.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows whose text starts with "IMG=" become image rows; everything after the prefix,
            // across lines too, is the encoded image.
            Matcher m = ptn.matcher(str.get(position));
            return (m.find()) ? IMAGE : TEXT;
        }

        void adjustImageSize(ImageView iv, Bitmap img) {
            // With no bitmap given, the one already on the ImageView is used, which must be a
            // BitmapDrawable.
            if (img == null)
                img = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            // image_fit comes from the "image_fit" preference: 0 centers without scaling and caps
            // height at the image's own height; 1 fills the width; 2 fills the height and crops
            // images wider than the bound; 3 caps both sides and fills the height only for tall
            // images. Other values leave the view as it is.
            switch (image_fit) {
                case 0: {
                    if (img.getHeight() < ivHeight) {
                        iv.setMaxHeight(img.getHeight());
                    }
                    iv.setScaleType(ImageView.ScaleType.CENTER);
                    break;
                }
                case 1: {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    iv.setMaxWidth(ivWidth);
                    break;
                }
                case 2: {
                    if (img.getWidth() > ivWidth) {
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    iv.setMaxHeight(ivHeight);
                    break;
                }
                case 3: {
                    if (img.getHeight() > ivHeight) {
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    iv.setMaxWidth(ivWidth);
                    iv.setMaxHeight(ivHeight);
                    break;
                }
            }
            iv.setLayoutParams(lp);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            // The upper bound allows position == str.size(), for which str.get throws; inside the
            // list only 0..size-1 reach here.
            if (position >= 0 && position <= str.size()) {

                String itm = str.get(position);
                Matcher m = ptn.matcher(itm);

                // Vertical padding is half the text size times the line spacing, shared by text
                // and image rows; with size 18 and spacing 1.5 it is (int)(27.0)/2 = 13 px above
                // and below.
                int pd = (int)(txtSize*lineSpacing)/2;

                if (m.find()) {

                    Bitmap img = BookFragment.StringToBitMap(m.group(1));

                    itemView = mInflater.inflate(R.layout.read_image, parent, false);
                    ImageView iv = (ImageView) itemView.findViewById(R.id.readImg);

                    // Returns null when the payload yields no bitmap or the layout lacks readImg,
                    // so a row with an undecodable image gets no view.
                    if (img == null || iv == null)
                        return null;

                    adjustImageSize(iv,img);

                    iv.setTag(position);
                    iv.setImageBitmap(img);

                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ImageView img = (ImageView)v;
                            if (img != null) {
                                // The long-pressed bitmap is held in static tempPic so it is still
                                // there after the permission dialog.
                                tempPic = ((BitmapDrawable) img.getDrawable()).getBitmap();
                                // From Android M, write storage permission is requested at run
                                // time; request code 100 must match the activity's result handler,
                                // which is then responsible for showing tempPic.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ((MainActivity) ctx).requestPermissions(
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                100);
                                    }else{
                                        showTempPic();
                                    }
                                }else{
                                    showTempPic();
                                }
                            }
                            return true;
                        }
                    });

                    iv.setPadding(0,pd,0,pd);
                    iv.requestLayout();
                } else {

                    itemView = mInflater.inflate(R.layout.read_text, parent, false);

                    TextView tv = (TextView) itemView.findViewById(R.id.readText);
                    tv.setTag(position);

                    Matcher m1 = httpPtn.matcher(itm);

                    if (m1.find()) {

                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        // SPANNABLE makes getText() return a Spannable, so the cast below and the
                        // link spans can work.
                        tv.setText(itm, TextView.BufferType.SPANNABLE);
                        Spannable mSpan = (Spannable) tv.getText();

                        // A second matcher rescans from the start, since m1 has already moved past
                        // the first link.
                        Matcher m2 = httpPtn.matcher(itm);

                        while (m2.find()) {
                            // final => lockdown str to avoid pointing changed string
                            final String link = m2.group();
                            ClickableSpan mClick = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    webUrl = link;
                                    // The tapped link is kept in the static webUrl and firstLayout
                                    // flags the next web view layout as its first.
                                    firstLayout = true;
                                    ((MainActivity) ctx).openWeb(webUrl);
                                }
                            };

                            mSpan.setSpan(mClick, m2.start(), m2.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            mSpan.setSpan(
                                    new ForegroundColorSpan(((MainActivity) ctx)
                                            .getColorAttribute(R.attr.ctmTextLinkColor)),
                                    m2.start(), m2.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    } else {
                        tv.setText(itm);
                    }

                    tv.setTextSize(txtSize);
                    tv.setLineSpacing(1.0f, lineSpacing);
                    tv.setPadding(0,pd,0,pd);
                    tv.requestLayout();
                }

                // Every row background is reset, so recycled or reinflated rows never keep an old
                // highlight.
                itemView.setBackgroundResource((hlPos == position) ? hlColorRid : blankColorRid);
            }
            return itemView;
        }
    }
}
