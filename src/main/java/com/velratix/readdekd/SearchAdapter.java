/*
 * Supplies story titles or alias names from the local database as suggestions to a filterable
 * view. getFilter lazily starts a load of the chosen field for the chosen site and builds a
 * VenueFilter over the shared list. When the load finishes it refills list under its lock and
 * clears filter, so the next getFilter call loads again. Filtering copies list, keeps the entries
 * matching any typed token and replaces the adapter's items with them.
 */
package com.velratix.readdekd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SearchAdapter extends ArrayAdapter<String> {
    /**
     * webIdx selects the site condition in getDataList. byKey indexes byKeys, so it must be 0 or
     * 1.
     */
    int webIdx = 0;
    int byKey = 0;
    /**
     * Shared with VenueFilter and guarded by synchronizing on itself, because the load refills it
     * while filtering copies it.
     */
    public ArrayList<String> list = new ArrayList<>();
    private final String[] byKeys = new String[] { "title", "aliasname" };

    private DBOpt DB = MainActivity.DB;
    private LayoutInflater mInflater;

    private myAsyncTask getDataTk;

    private Filter filter;

    SearchAdapter(Context ctx, int textViewResourceId) {
        super(ctx, textViewResourceId);
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

    /**
     * Cancels any earlier task before replacing it with a load for the new site and key.
     */
    void setWebList(int iSite, int byKey) {
        webIdx = iSite;
        this.byKey = byKey;
        if (getDataTk != null) {
            getDataTk.cancel(true);
            getDataTk = null;
        }
        getDataTk = new getDataList();
        getDataTk.run();
    }

    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is given. The tag carries the item string.
        if(convertView == null) convertView = mInflater.inflate(R.layout.search_item, parent, false);

        TextView itm = (TextView) convertView.findViewById(R.id.search_item_name);
        String venue = getItem(position);
        convertView.setTag(venue);
        try { itm.setText(venue); } catch(Exception e){e.printStackTrace();}
        return convertView;
    }

    private class getDataList extends myAsyncTask {
        List<String> Args = new ArrayList<>();
        String[] args;
        ArrayList<JsonObject> all;
        String WC;

        getDataList() {
            List<String> WCs = new ArrayList<>();
            // Site 0 excludes the three named sites, 1 to 3 each match one, and any other index
            // adds no condition. Example: webIdx 2 gives WC " where mc_name=?" with Args
            // ["Niyay"], while webIdx 5 gives WC "" and every story.
            switch(webIdx) {
                case 0:
                    WCs.add("mc_name not in (?,?,?)");
                    Args.add("Hongsamut");
                    Args.add("Niyay");
                    Args.add("Tunwalai");
                    break;
                case 1:
                    WCs.add("mc_name=?");
                    Args.add("Hongsamut");
                    break;
                case 2:
                    WCs.add("mc_name=?");
                    Args.add("Niyay");
                    break;
                case 3:
                    WCs.add("mc_name=?");
                    Args.add("Tunwalai");
                    break;
            }
            args = new String[Args.size()];
            WC = WCs.size()>0?" where "+ TextUtils.join(" and ", WCs):"";
        }

        @Override
        protected Void doInBackground(Void... params) {
            all = DB.getStories(Arrays.asList(byKeys), WC, Args.toArray(args));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            synchronized (list) {
                list.clear();
                for(JsonObject j : all) list.add(j.get(byKeys[byKey]).getAsString());
            }
            // Clearing filter makes the next getFilter call reload and build a fresh filter over
            // the same list.
            filter = null;
        }
    }

    public @NonNull Filter getFilter() {
        // A load and a filter are created only when none exists. The filter holds list itself, so
        // later refills are visible to it.
        if (filter == null) {
            setWebList(webIdx, byKey);
            filter = new VenueFilter(byKey, list, this);
        }
        return filter;
    }

    @SuppressWarnings("unused")
    private class VenueFilter extends Filter {
        ArrayList<String> venues;
        SearchAdapter adpList; int byKey = 0;

        VenueFilter(int byKey, ArrayList<String> venues, SearchAdapter adpList) {
            this.byKey = byKey;
            this.venues = venues;
            this.adpList = adpList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> list;
            // Copied under the lock so a concurrent refill cannot change it while it is scanned.
            synchronized (venues) { list = new ArrayList<>(venues); }
            FilterResults result = new FilterResults();
            String substr = constraint==null?null:constraint.toString().toLowerCase();
            if (substr == null || substr.length() == 0) {
                result.values = list;
                result.count = list.size();
            } else {
                ArrayList<String> retList = new ArrayList<>();
                // The lowercased input is split on runs of commas, dots and whitespace, and a
                // venue is kept once if it contains any token. Example: "ab cd" keeps "xAby". A
                // leading separator yields an empty first token, which every venue contains.
                String[] sStr = substr.split("[,\\.\\s]+");
                for (String venue : list) {
                    try {
                        for (String s : sStr)
                            if (venue.toLowerCase().contains(s) && retList.indexOf(venue)<0)
                                retList.add(venue);
                    }
                    catch(Exception e) { e.printStackTrace(); }
                }
                result.values = retList;
                result.count = retList.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the adapter's items with the filtered strings; an empty result leaves the
            // adapter empty.
            adpList.clear();
            if (results.count > 0) {
                try {
                    for (Object o : (ArrayList)results.values)
                        adpList.add((String)o);
                }
                catch(Exception ignored) {}
            }
        }
    }

}
