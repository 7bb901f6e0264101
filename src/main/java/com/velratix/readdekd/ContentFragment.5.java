package com.velratix.readdekd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apmem.tools.layouts.FlowLayout;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ContentFragment extends Fragment implements Parcelable {
    static DBOpt DB;
    private static ProgressDialog mProgressDialog = null;

	public static ArrayList<BookFragment> ctnBooks = new ArrayList<BookFragment>();
	public static ArrayList<BookFragment> catBooks = new ArrayList<BookFragment>();
    public static int cat_offset = 0, cat_total = 1000, cat_max_page = 1, story_per_page = 30;
	public static int ctn_offset = 0;
    
    public static int tubelyReties = 0;
    public static String HongsamutSessID = null;
	
	// Builds the book list from the listing HTML returned by the ajax call
	public JsonArray dekdAjaxHtmlParser(String txt) {
		Element ar = null, a = null;
		Pattern ptnId = Pattern.compile("id=(\\d+)"), ptnUser = Pattern.compile("dek-d\\.com/(.*)/");
		Matcher m;
		JsonArray L = new JsonArray();
		for (Element art : Jsoup.parseBodyFragment(txt).select("article")) {
			ar = art;
      // Skip recommended items
      if ((ar == null) || !ar.select(".store-recommend").isEmpty()) continue;

      JsonObject bk = new JsonObject();
      
      // ---- Link/Id
      a = ar.select("a[href*=view.php]").last();
      if (a == null) continue;
      // The href is stored through DB.setBlobFlag under the "url" key before any id check, so the
      // blob is built even for entries that are skipped afterwards.
      bk.addProperty("blob", DB.setBlobFlag(null, "url", a.absUrl("href")));

      m = ptnId.matcher(a.absUrl("href"));
      // Any article whose link carries no numeric id= is dropped, as is one with no owner link or
      // no owner path below.
      if (!m.find() || (m.group(1).length() == 0)) continue;
      bk.addProperty("id", m.group(1));
      bk.addProperty("title", a.text().trim());
          		
      // ---- Owner
      a = ar.select(".owner a").first();
      if (a == null) continue;
      m = ptnUser.matcher(a.absUrl("href"));
      if (!m.find() || (m.group(1).length() == 0)) continue;
      bk.addProperty("username", m.group(1));
      bk.addProperty("aliasname", a.text().trim());
                      
      // ---- Info
      bk.addProperty("thumb", ar.select("img").first().absUrl("src"));
      bk.addProperty("abstract", ar.select(".desc").text().trim());
          		
      // Chapter count is the number before the word "ตอน" in the episode text; strToInt turns a
      // missing match into the stored value.
      bk.addProperty("chapter", strToInt(matchOne("(\\d+)\\s+ตอน", ar.select(".ep").text())));
      // The flag is 1 (ended) unless the episode text contains "ยังไม่จบ", in which case it is 0.
      bk.addProperty("is_end", matchOne("(ยังไม่จบ)", ar.select(".ep").text()) == null ? 1 : 0);
      // Type is 1 when the episode text contains "เรื่องสั้น" and 2 otherwise.
      bk.addProperty("type", matchOne("(เรื่องสั้น)", ar.select(".ep").text()) == null ? 2 : 1);
          		
      bk.addProperty("updated_datetime", ar.select(".time").text().trim());
      // The listing shows only one time string, so submit_date gets the same text as
      // updated_datetime; both become epoch millis later in showCatItems.
      bk.addProperty("submit_date", ar.select(".time").text().trim());
                  		
      // For view text such as "1,234 / 56,789", the number before the slash goes to view and the
      // one after it goes to view_all; commas stay in the captured text for strToInt.
      bk.addProperty("view", strToInt(matchOne("([\\d,]+)\\s*/", ar.select(".view").text())));
      bk.addProperty("view_all", strToInt(matchOne("/\\s+([\\d,]+)", ar.select(".view").text())));
      bk.addProperty("comment", strToInt(matchOne("([\\d,]+)", ar.select(".cm").text())));

      // ---- Category
      bk.addProperty("mc_name", ar.select(".breadcrumb a").first().text().trim());
      bk.addProperty("sc_name", ar.select(".breadcrumb a").last().text().trim());
      // mc and sc both come from the last breadcrumb link's URL, read from its main= and sub=
      // parameters.
      bk.addProperty("mc", strToInt(matchOne("main=(\\d+)", ar.select(".breadcrumb a").last().absUrl("href"))));
      bk.addProperty("sc", strToInt(matchOne("sub=(\\d+)", ar.select(".breadcrumb a").last().absUrl("href"))));
      bk.addProperty("user_id", 0);
      bk.addProperty("logo", 0);
      
			L.add(bk);
		}		
		return L;
	}
	
	public void showCatItems(boolean append, JsonObject JS) {
		if ((JS == null) || (getContentId() != R.layout.fragment_category)) {
			DownloadStoryService.publishResults(ctx, 129, null, null, null, ctx.getString(R.string.fail_get_content));
		} else {
		    JsonObject o = (JS.get("o") != null) ? (JS.get("o").getAsJsonObject()) : (new JsonObject());
		    JsonArray list = (o.get("list") != null) ? (o.get("list").getAsJsonArray()) : (new JsonArray());
		    // When the JSON carries no usable "o.list", the "html" field is parsed instead, and
		    // its "total" is copied into o so the count below can read it.
		    if (list.isJsonNull() || list.size() == 0) {
	          try {
                if (JS.get("html") != null) list = dekdAjaxHtmlParser(JS.get("html").getAsString());
                if (JS.get("total") != null) o.addProperty("total", JS.get("total").getAsInt());
	          } catch (Exception e) {
	            e.printStackTrace();
	          }
          
	          o.add("list", list);
	          JS.add("o", o);
          }
		    // Without a total the page size is used. Example: 95 items at 30 per page gives
		    // cat_max_page = 95/30 + 1 = 4. An exact multiple such as 90 also gives 4.
		    cat_total = (o.get("total") != null) ? (o.get("total").getAsInt()) : (list.size());
		    cat_max_page = cat_total / story_per_page + 1;
		    
		    // With append the new items join the current catBooks. Otherwise the old list is
		    // cleared first, so the title range starts again from cat_offset + 1.
		    if (!append) clearBook(catBooks); 
		    for(JsonElement itm : list) {
	        if ((itm == null) || itm.isJsonNull()) continue;
	    			JsonObject J = itm.getAsJsonObject(); 
            
		    		long d;
		    		// The date strings are read as UTC+07 and swapped for epoch millis. A missing
		    		// field passes "" to StringToDate. read_date takes the submit_date value.
		    		d = DB.StringToDate((J.get("updated_datetime") != null) ? (J.get("updated_datetime").getAsString()) : (""), "UTC+07").getTime();
		    		J.remove("updated_datetime");
		    		J.addProperty("updated_datetime", d);
		    		
		    		d = DB.StringToDate((J.get("submit_date") != null) ? (J.get("submit_date").getAsString()) : (""), "UTC+07").getTime();
		    		J.remove("submit_date");
		    		J.addProperty("submit_date", d);
		    		J.addProperty("read_date", d);
		    		
	        BookFragment newB = new BookFragment(J);
	        // Only books with a non-negative ID are kept in catBooks, but every book still gets a
	        // view added to the flow.
	        if (newB.ID >= 0) {
	          catBooks.add(newB);
	          newB.onCreate(null);        
	        }
	        ((FlowLayout) mView.findViewWithTag("catFlow")).addView(newB.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null));
        
        }
	      ((FlowLayout) mView.findViewWithTag("catFlow")).requestLayout();
      
		    ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (cat_offset + 1) + "-" + (cat_offset + catBooks.size()) + "]";
		    
		    ((MainActivity) ctx).updateMenu();
			  ((MainActivity) ctx).restoreActionBar();    
		}
		
		// The progress dialog is dismissed on both the success and the failure path.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		
		((ScrollView) mView.findViewById(R.id.cat_scrollView)).smoothScrollTo(0, 0);
	}
	
	public void showCtnItems(ArrayList<JsonObject> bks) {
		if (getContentId() == R.layout.fragment_content) {
			clearBook(ctnBooks);
			for(JsonObject J: bks) {
				if (J == null) continue;
				
				BookFragment newB = new BookFragment(J);				
				ctnBooks.add(newB);
				newB.onCreate(null);
				((FlowLayout) mView.findViewWithTag("ctnFlow")).addView(newB.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null));
			}
			((FlowLayout) mView.findViewWithTag("ctnFlow")).requestLayout();
				
    	((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (ctn_offset + 1) + "-" + (ctn_offset + ctnBooks.size()) + "]";
    		    
    	((MainActivity) ctx).updateMenu();
	  	((MainActivity) ctx).restoreActionBar();
    }
    
    if (mProgressDialog != null) mProgressDialog.dismiss();
    
    ((ScrollView) mView.findViewById(R.id.ctn_scrollView)).smoothScrollTo(0, 0);
    
    // An empty content list shows the help alert and opens the navigation drawer.
    if (ctnBooks.size() == 0) {
    	MainActivity.alertBox(ctx.getString(R.string.ctn_help_title), ctx.getString(R.string.ctn_help_message));
	  	((MainActivity) ctx).mNavigationDrawerFragment.openDrawer();
    }
	}
	
	public void loadRemoveList(String k) {
		if (getContentId() == R.layout.fragment_download) {
			AnimatedExpandableListView lFlow = (AnimatedExpandableListView) mView.findViewById(R.id.dwn_flow);
			loadViewAdapter adp = (loadViewAdapter) lFlow.getExpandableListAdapter();
			
			View v = mView.findViewWithTag(k);
			
			// A group whose title equals k is removed as a whole. Any other group loses only the
			// child whose value equals k.
			for (int i = 0; i < adp.gList.size(); i++) {
				GroupItem g = (GroupItem) adp.gList.get(i);
				if (g.title.equals(k)) {
					loadRemoveList(i, -1, v);
				} else { 
          int cp = g.items.indexOf(k);
          if (cp >= 0) loadRemoveList(i, cp, v);
				}
			}
			
			// The group entry is dropped from gList only when a view tagged k was found.
			if (v != null) {
        removeGroupItem(adp.gList, k);
        adp.notifyDataSetChanged();
      }
		}
	}
	
	public void loadRemoveList(int GroupPos, int ChildPos, View v) {
		// With no view, or a view already gone, the item is removed at once with no animation.
		if ((v == null) || (v.getVisibility() == View.GONE)) {
			loadRemoveList(GroupPos, ChildPos);			
		} else {
			final String tName = (String) v.getTag();			
			final int cp = ChildPos, gp = GroupPos;
			final View v2 = v;
			
			// Collapse and fade run together. The removal waits for the fade to end, so the row is
			// not pulled out of the adapter while it is still animating.
			collapse(v, null);
			v.animate().setDuration(500).alpha(0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v2.setVisibility(View.GONE);
					// After removing by position, the call by tag runs again. By then v2 is GONE,
					// so any later matches are removed without animating.
					loadRemoveList(gp, cp);
					loadRemoveList(tName);
				}
			});
		}
	}
	
  public void loadRemoveList(int GroupPos, int ChildPos) {
	  if (getContentId() == R.layout.fragment_download) {
	    AnimatedExpandableListView lFlow = (AnimatedExpandableListView) mView.findViewById(R.id.dwn_flow);
      loadViewAdapter adp = (loadViewAdapter) lFlow.getExpandableListAdapter();
      
      GroupItem g = adp.getGroup(GroupPos);
      if (g != null) {
      	if (ChildPos < 0) {
	        adp.gList.remove(GroupPos);
      	} else { 
	        // A group left with no children is itself removed, using its title view for the
	        // animation.
	        if (g.items.size() > ChildPos) g.items.remove(ChildPos);
	        if (g.items.size() <= 0) loadRemoveList(GroupPos, -1, mView.findViewWithTag(g.title));
      	}
      }
      adp.notifyDataSetChanged();
    }
  }
  
  static public void collapse(final View v, Animation.AnimationListener al) {
  	final int initialHeight = v.getMeasuredHeight();
    
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At the last frame the view is set GONE instead of being given zero height.
        if(interpolatedTime == 1){
          v.setVisibility(View.GONE);
        }else{
          v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
          v.requestLayout();
        }
      }
      
      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    if (al != null) a.setAnimationListener(al);
    // Duration is the height in dp, with at least 500 ms. Example: 900 px at density 2.0 gives
    // 450, so 500 ms is used.
    a.setDuration(Math.max(500, (int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density)));
    v.startAnimation(a);
  }
  
  static public void fadeIn(final View v, Animation.AnimationListener al) {
  	fadeIn(v, al, 250);
  }
  
  static public void fadeIn(final View v, Animation.AnimationListener al, int duration) {
  	// Alpha is set to 0 before the view is made visible, so it does not show at full opacity for a
  	// frame.
  	v.setAlpha(0);
  	v.setVisibility(View.VISIBLE);
  	
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime == 1){
          v.setAlpha(1);
        }else{
        	v.setAlpha(interpolatedTime);
          v.requestLayout();
        }
      }
      
      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    if (al != null) a.setAnimationListener(al);
    a.setDuration(duration);
    v.startAnimation(a);
  }
  
  static public void fadeOut(final View v, Animation.AnimationListener al) {
  	fadeOut(v, al, 250);
  }
  
  static public void fadeOut(final View v, Animation.AnimationListener al, int duration) {
    v.setAlpha(1);
  	v.setVisibility(View.VISIBLE);
  	
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The view is left GONE after the fade, and fadeIn is needed to show it again.
        if (interpolatedTime == 1){
          v.setAlpha(0);
          v.setVisibility(View.GONE);
        }else{
        	v.setAlpha(1 - interpolatedTime);
          v.requestLayout();
        }
      }
      
      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    if (al != null) a.setAnimationListener(al);
    a.setDuration(duration);
    v.startAnimation(a);
  }
  
  public void showDwnProgress(String tag, String syn, String msg, int max, int val) {
		View itm = mView.findViewWithTag(tag);
    if (itm != null) {
      if (syn != null) ((TextView) itm.findViewById(R.id.textMsg)).setText(syn);
      if (msg != null) ((TextView) itm.findViewById(R.id.progressMsg)).setText(msg);
      
      ProgressBar pb = ((ProgressBar) itm.findViewById(R.id.ProgressBar));
      // A max of 0 or less switches to indeterminate mode and clears the number text.
      if (max > 0) {
        pb.setIndeterminate(false);
        pb.setMax(max);
        pb.setProgress(val);
        ((TextView) itm.findViewById(R.id.progressNum)).setText(val + "/" + max);
      } else {
        pb.setIndeterminate(true);
        ((TextView) itm.findViewById(R.id.progressNum)).setText("");
      }
    }
  }
  
  public void updateDwnListStatus(String tag, String status) {	
  	try {
	    View itm = mView.findViewWithTag(tag);
	    if (itm != null) {
        TextView tv = ((TextView) itm.findViewById(R.id.chStatus));
        if (tv != null) {
			    tv.setText(DownloadStoryService.getLoadStatusText(status));
					if (MainActivity.ctnFt.getContentId() == R.layout.fragment_download) {
				    AnimatedExpandableListView lFlow = (AnimatedExpandableListView) mView.findViewById(R.id.dwn_flow);
				    loadViewAdapter adp = (loadViewAdapter) lFlow.getExpandableListAdapter();
				    
			    	adp.notifyDataSetChanged();
				  }
        }
	    }
	    // A "Done" status removes the row from the download list. Exceptions thrown in here are
	    // swallowed.
	    if (status.equals("Done")) loadRemoveList(tag);
	    
  	} catch (Exception e) {}
  }
  
  static Context ctx;
  public View mView;
  
  public static String getBaseUrl(int w) {
		String[] urls = ctx.getResources().getStringArray(R.array.webBaseUrl);
		// w indexes the webBaseUrl resource array, so a w outside it throws
		// ArrayIndexOutOfBoundsException.
		return urls[w];
	}
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("selected_last_id", getContentId());
    outState.putParcelable("state_this", (Parcelable) this);
  }
  
  @Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

    super.onViewStateRestored(savedInstanceState);
    
	}
	
	public static String getNiyayId(JsonObject bk) { 
  	JsonObject data = getNiyayDataRef(bk); 
  	// The ref_id from the "data" JSON string wins over a non-null ref_id on the book itself, and
  	// that wins over its "id".
  	return (data != null && data.get("ref_id") != null) ? (data.get("ref_id").getAsString()) : 
  												((bk.get("ref_id") != null && !bk.get("ref_id").isJsonNull()) ? (bk.get("ref_id").getAsString()) : (bk.get("id").getAsString()));
	}
  
  public static ArrayList<String> getNiyayAllChapterIds(JsonObject bk) { return getNiyayAllChapterIds(bk, false); }
  public static ArrayList<String> getNiyayAllChapterIds(JsonObject bk, boolean fromWeb) {
  	ArrayList<String> ids = null;
  	
  	if (fromWeb) {
  		try {
  			// The book is refetched from the story API. If that fails, the stack trace is printed
  			// and the ids come from the book passed in.
  			bk = loadNiyayBook(getJsonAjax(getBaseUrl(2) + "storyapi?story_id=" + getNiyayId(bk), "Niyay"), bk.get("sc").getAsInt(), bk.get("sc_name").getAsString());
			} catch (Exception e) {
				e.printStackTrace();
			}
  	}

  	JsonObject data = getNiyayDataRef(bk);
  	if (data != null && data.get("chapter_ref") != null) ids = new Gson().fromJson(data.get("chapter_ref").getAsJsonArray(), new TypeToken<ArrayList<String>>(){}.getType());
  	// Returns null when there is no data or no chapter_ref.
  	return ids;
  }
	
	public static JsonObject getNiyayDataRef(JsonObject bk) {
		JsonObject data = null;
		JsonElement elm = bk.get("data");
		if (elm != null) data = MainActivity.parseStringToJson(elm.getAsString());
		return data;
	}
	
	public static Map<String,String> getCookie(String url) throws IOException {
		Connection.Response res = Jsoup.connect(url).execute();
	  return res.cookies();
	}
	public static String getHongsamutSessID() {
		String SessID = HongsamutSessID;
		
		// A cached non-empty ID is reused. An empty ID triggers a new request each time.
		if ((SessID == null) || (SessID.length() < 1)) {
			SessID = "";
			try {
				Map<String,String> cookies = getCookie("http://www.hongsamut.com");
				
				if (cookies != null) SessID = cookies.get("PHPSESSID");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("SessID", "Error! " + SessID);
				// tubelyReties is never reset, so after five failed tries in the process's
				// lifetime the ID stays "".
				if (tubelyReties++ < 5) SessID = getHongsamutSessID();
			}
		}
		
		HongsamutSessID = SessID;
		return SessID;
	}
	
	public static JsonObject getJsonAjax(String surl, String origin) throws Exception { return getJsonAjax(surl, origin, null, null); }
	
	private static class GroupItem {
    String title;
    ArrayList<String> items = new ArrayList<String>();
	}
}
