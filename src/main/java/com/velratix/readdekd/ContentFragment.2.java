package com.velratix.readdekd;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.apmem.tools.layouts.FlowLayout;

public class ContentFragment extends Fragment implements Parcelable{
	// DekD Content List
	static Context ctx = null;
	static TextView speakView;
	static TextView speakViewNext;
	static Speaker mSpeaker = null;
	public static ArrayList<String> ttsEngineList = new ArrayList<String>();
	public static String ttsEngineName = null;
	public static boolean speakNow = false;
	public static boolean speakNextChapter = false;
	public static ArrayList<BookFragment> ctnBooks = new ArrayList<BookFragment>();
	public static ArrayList<BookFragment> catBooks = new ArrayList<BookFragment>();
	public static ArrayList<BookFragment> searchBooks = new ArrayList<BookFragment>();
	public static Bundle rBook = new Bundle();
	public static JsonObject rBookBk = null;
	public static int cat_offset = 0, cat_total = 1000, cat_max_page = 1, cat_page = 1, story_per_page = 30;
	public static int ctn_max_page = 1, ctn_page = 1, ctn_offset = 0, ctn_total = 1000;
	public static int search_offset = 0, chainId = 0;
	static DBOpt DB;
	static getChDetails chDt;
	public View mView;
	
	public void catGoSelectPage() {
		int n;
		final String[] items=new String[cat_max_page];
		for (n=0; n<cat_max_page; n++) {
			// Each label shows the 1-based range of stories on that page, capped at the total.
			// With 30 per page and a total of 75, page 3 shows [61-75].
			items[n]=ctx.getString(R.string.cat_page)+" "+(n+1)+"  --  ["+(story_per_page*n+1)+"-"+Math.min((n+1)*story_per_page,cat_total)+"]";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.pageList))
			.setIconAttribute(R.attr.ctmIconList).setCancelable(true)
			.setSingleChoiceItems(items, cat_page-1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The offset comes from the chosen 0-based row, and the page number is stored
					// 1-based.
					cat_offset = story_per_page * item;
					cat_page=item+1;
					try {
						retrieveContentItems(false);
					} catch (ExecutionException | InterruptedException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void ctnGoPreviousPage() {
		// The earlier page is loaded only if the offset stays at or above 0. Otherwise a
		// first-page notice is posted instead.
		if (ctn_offset-story_per_page>=0) {
			ctn_offset -= story_per_page;
			try {
				retrieveContentItems(false);
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			DownloadStoryService.publishResults(ctx,
					129, null, null, null,
					ctx.getString(R.string.first_page));
		}
	}
	
	public void ctnGoNextPage() {
		// The next page is loaded only if its first story falls before ctn_total.
		if (ctn_offset+story_per_page<ctn_total) {
			ctn_offset += story_per_page;
			try {
				retrieveContentItems(false);
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			DownloadStoryService.publishResults(ctx,
					129, null, null, null,
					ctx.getString(R.string.last_page));
		}
	}
	
	public void ctnGoSelectPage() {
		int n;
		final String[] items=new String[ctn_max_page];
		for (n=0; n<ctn_max_page; n++) {
			items[n]=ctx.getString(R.string.ctn_page)+" "+(n+1)+"  --  ["+(story_per_page*n+1)+"-"+Math.min((n+1)*story_per_page,ctn_total)+"]";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.pageList))
		.setIconAttribute(R.attr.ctmIconList).setCancelable(true)
		.setSingleChoiceItems(items, ctn_page-1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				ctn_offset = story_per_page * item;
				ctn_page=item+1;
				try {
					retrieveContentItems(false);
				} catch (ExecutionException | InterruptedException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void readGoPreviousPage() {
		if (rBook != null && rBookBk != null) {
			// Only the chapter number changes here, with no lower limit. readSpeakPrevChapter
			// checks for > 0 before calling.
			rBookBk.addProperty("read_chapter", rBookBk.get("read_chapter").getAsInt()-1);
			reRenderView();
		}
	}
	
	public void readGoNextPage() {
		if (rBook != null && rBookBk != null) {
			rBookBk.addProperty("read_chapter", rBookBk.get("read_chapter").getAsInt()+1);
			reRenderView();
		}
	}
	
	public void readGoSelectPage() {
		if (rBook == null || rBookBk == null) return;
		Bundle chs = rBook.getBundle("chs");
		if (chs == null || chs.size() <= 0) return;

		// The highest chapter is the larger of the book's "chapter" count and the largest numeric
		// key in chs. Keys that are not numbers are skipped.
		int n, maxCh = rBookBk.get("chapter").getAsInt();
		for (String key: chs.keySet()) {
			try {
				int cn = Integer.parseInt(key);
				if (cn > maxCh) maxCh = cn;
			} catch (Exception ignored) { }
		}
		// readSpeakNextChapter uses this stored value as its upper limit, so it is only set once
		// the chapter list has been opened.
		rBook.putInt("maxChapters", maxCh);
		// The list covers chapters 0 to maxCh inclusive. Chapters missing from chs still get a row
		// with placeholder name and date, so the row index equals the chapter number.
		final String[] items=new String[maxCh+1];
		for (n=0; n<=maxCh; n++) {
			String ch=String.valueOf(n);
			Bundle c = chs.getBundle(ch);
			if (c==null) c=new Bundle();
			items[n]=ch+". "+c.getString("name","???")+"\n     "+c.getString("date","---");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.chapterList))
		.setIconAttribute(R.attr.ctmIconList).setCancelable(true)
		.setSingleChoiceItems(items, rBookBk.get("read_chapter").getAsInt(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				rBookBk.addProperty("read_chapter", item);
				reRenderView();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void readScrollUp() {
		ListView sc=(ListView) mView.findViewById(R.id.read_flow);
		if (sc!=null) sc.smoothScrollByOffset(-5);
	}
	
	public void readScrollDown() {
		ListView sc=(ListView) mView.findViewById(R.id.read_flow);
		if (sc!=null) sc.smoothScrollByOffset(5);
	}

	public void readLoadChapterFromWeb() {
		if (rBook == null || rBookBk == null) return;
		rBook.putBoolean("saveToDB", true);
		rBook.putBoolean("retryWeb", true);
		String ch = rBook.getString("curChapter");
		// A locked chapter is not fetched from the web. The check only happens when curChapter is
		// set.
		if (ch != null && DB.isChapterLockedV5(rBookBk, Integer.parseInt(ch))) {
			MainActivity.msg("Current chapter " + ch + " is LOCKED!");
		} else {
			// When no current chapter is stored, the read position is used, falling back to
			// chapter 0.
			if (ch == null) ch = rBookBk.get("read_chapter").getAsString();
			if (ch == null) ch = "0";
			Bundle chsB = rBook.getBundle("chs");
			Bundle chB = null;
			if (chsB != null) chB = chsB.getBundle(ch);
			if (chB == null) chB = findChapterDetails(rBookBk, ch, true, false);
			// An earlier web read is cancelled so only one runs at a time.
			if (MainActivity.rdWeb != null) MainActivity.rdWeb.cancel(true);
			MainActivity.rdWeb = new MainActivity.readWeb(ctx, rBookBk, Integer.parseInt(ch),
					chB.getString("url"), chB.getString("name"));
			MainActivity.rdWeb.run();
		}
	}
	
	public static Bundle findChapterDetails(JsonObject bk, String ch) {
		return findChapterDetails(bk, ch, false, false);
	}
	
	public static Bundle findChapterDetails(JsonObject bk, String ch, boolean fromWeb, boolean ignoreUpdateDB) {
		Bundle chB = new Bundle();
		// Chapter -1 is handled as chapter 0.
		if (ch.equals("-1")) ch = "0";
		switch (bk.get("mc_name").getAsString()) {
			case "Hongsamut":
			case "Niyay":
			case "Tunwalai":
				if (chDt != null) chDt.cancel(true);
				// Any lookup still in progress is cancelled first, so only one getChDetails runs
				// at a time. get() then blocks the caller until it finishes.
				chDt = new getChDetails(ctx, bk, ch, fromWeb, ignoreUpdateDB);
				chDt.run ();
				try {
					chDt.get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
				if (chDt.chs != null) chB = chDt.chs.getBundle(ch);
				break;
			default :
				chB.putInt("ch", Integer.parseInt(ch));
				chB.putString("name", "???");
				chB.putString("date", "???");
				// Type 1 books and chapter 0 point to the story's main page. Every other chapter
				// gets the long-chapter page with its number.
				chB.putString("url", (bk.get("type").getAsInt()!=1 && !ch.equals("0") ?
						ctx.getString(R.string.webDekDWriter)+bk.get("username").getAsString()+"/story/viewlongc.php?id="+bk.get("id").getAsString()+"&chapter="+ch :
						ctx.getString(R.string.webDekDWriter)+bk.get("username").getAsString()+"/story/view.php?id="+bk.get("id").getAsString()));
				break;
		}
		// A failed lookup reports an error but still returns a Bundle with a placeholder name, so
		// callers never get null.
		if (chB == null) {
			DownloadStoryService.publishResults(ctx,
					129, null, null, null,
					"Error: Cannot find chapter "+ch+" details! "+bk.get("title").getAsString());
			chB = new Bundle();
			chB.putString("name", "???");
		}
		return chB;
	}
	
	public static void stopSpeak() {
		speakNow = false;
		if (mSpeaker != null) {
			mSpeaker.stop();
		} else {
			speakerInit();
		}
		cleanAllTts();
		sendBroadcastAction (131, null, null);
	}
	
	public TextView findCurrentReadTextView() {
		TextView c = null;
		if (getContentId() == R.layout.fragment_read) {
			ListView sc=(ListView) mView.findViewById(R.id.read_flow);
			readViewAdapter adp = (readViewAdapter) sc.getAdapter();
			View v = getViewByPosition(adp.getLastHighlightPosition(), sc);
			if (v instanceof TextView) {
				c = (TextView)v;
			} else {
				c = findNextTextView(v);
			}
		}
		return c;
	}
	
	public void readSpeakNow() {
		// Without a book loaded, speaking is turned off, so control falls through to stopSpeak
		// below.
		if (rBook == null || rBookBk == null) speakNow = false;
		if (mSpeaker == null) speakerInit();
		// The TTS-unavailable notice is shown only when no engine is listed and the speaker could
		// not be created.
		if (ttsEngineList.size() <= 0 && mSpeaker == null) {
			DownloadStoryService.publishResults(ctx,
					129, null, null, null,
					ctx.getString(R.string.tts_notAvailable));
		} else {
			if (speakNow && MainActivity.getPref.getBoolean("enable_tts", true) && ttsEngineName != null) {
				speakView = findCurrentReadTextView();
				mSpeaker.speak();
				((MainActivity) ctx).updateMenu();
			} else {
				stopSpeak();
				if (!MainActivity.getPref.getBoolean("enable_tts", true))
					DownloadStoryService.publishResults(ctx,
							129, null, null, null,
							ctx.getString(R.string.tts_disabled));
			}
		}
	}
	
	public void readSpeakPrevChapter() {
		if (getContentId() == R.layout.fragment_read && rBook != null && rBookBk != null && rBookBk.get("read_chapter").getAsInt() > 0) {
			speakNextChapter = true;
			readGoPreviousPage();
		}
	}
	
	public void autoReadSpeakNextChapter() {
		if (MainActivity.getPref.getBoolean("speak_next_chapter", true)) {
			readSpeakNextChapter();
		}
	}

	public void readSpeakNextChapter() {
		if (getContentId() == R.layout.fragment_read && rBook != null && rBookBk != null) {
			int maxCh = rBook.getInt("maxChapters", rBookBk.get("chapter").getAsInt());
			if (rBookBk != null && rBookBk.get("read_chapter").getAsInt() < maxCh) {
				speakNextChapter = true;
				readGoNextPage();
			}
		}
	}
	
	public void speakNext(int curPos) {
		// A view queued in speakViewNext takes priority over simply moving to the following row.
		if (speakViewNext != null) {
			speakViewAt(speakViewNext);
		} else if (speakView !=null && mSpeaker != null) {
			ListView sc=(ListView) mView.findViewById(R.id.read_flow);
			// A negative curPos means "use the position stored in the tag of the view being
			// spoken". Looking the view up again by position gets the current row object after the
			// list has been scrolled.
			int curTag = curPos < 0 ? (int) speakView.getTag() : curPos;
			speakView = (TextView) getViewByPosition(curTag, sc);
			if (speakView != null) speakView.setBackgroundResource(R.color.Transparent);

			if (speakNow) {
				speakView = findNextTextView(speakView);
				// There is no further text row, so the chapter has been spoken to the end.
				if (speakView == null) {
					stopSpeak();
					((MainActivity) ctx).endChapterBell();
				} else {
					try {
						mSpeaker.speak();
					} catch (Exception e) {
						e.printStackTrace();
						stopSpeak();
					}
				}
			} else {
				stopSpeak();
			}
		} else {
			if (speakNow) readSpeakNow();
		}
    }

	public int changeSpeechVolume(int vol) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Without an AudioManager, 1 is returned whatever vol asks for.
		int curVol = 1;  // 1 default in case am=null
		if (am != null) {
			int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (vol < 0) {
				// Reading mode (vol < 0) returns the volume as a percentage. For example, 7 of a
				// maximum of 15 gives 7*100/15 = 46.
				curVol = curVol*100/maxVol;
			} else {
				// Values above 100 are capped. The target is scaled into the stream range, so 50
				// with a maximum of 15 sets 15*50/100 = 7. In this mode the raw level from before
				// the change is returned.
				if (vol > 100) vol = 100;
				am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol*vol/100, 0);
			}
		}
		return curVol;
	}

	public void speakViewAt (TextView v) {
		// Any current speech is stopped before starting at the new view. The queued view is always
		// cleared at the end.
		stopSpeak();
		if (MainActivity.getPref.getBoolean("enable_tts", true) && v != null) {
			speakView = v;
			speakNow = true;
			if (mSpeaker != null) mSpeaker.speak();
			else stopSpeak();
			((MainActivity) ctx).updateMenu();
		} else if (!MainActivity.getPref.getBoolean("enable_tts", true)) {
			DownloadStoryService.publishResults(ctx,
					129, null, null, null,
					ctx.getString(R.string.tts_disabled));
		}
		speakViewNext = null;
	}
	
	public static void sendSpeechDone(String utteranceId) {
		Intent intent = new Intent();
		intent.setAction(MainActivity.BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("result", 200);
		intent.putExtra("result message.", utteranceId);
		ctx.sendBroadcast(intent);
	}
	
	public TextView findNextTextView (View v) {
		View nxt = null;
		if (v != null && getContentId() == R.layout.fragment_read) {
			ListView sc = (ListView) mView.findViewById(R.id.read_flow);
			if (sc != null) {
				// The walk depends on every row view carrying its list position as an Integer tag;
				// a missing tag fails here.
				int pos = (int) v.getTag();
				// Rows that are not TextViews are skipped. The loop ends at the first TextView, or
				// with null once past the last row.
				do {
					pos += 1;
					nxt = getViewByPosition(pos, sc);
				} while (nxt != null && !(nxt instanceof TextView));
			}
		}
		return (TextView)nxt;
	}
	
	/**
	 * Gets the View object at the given position of the listView.
	 * @param pos can be any position, even larger than the number of entries in the ListView
	 * @param listView the ListView which contains the view at the position
	 * @return the view at the given position, or null if the listView is null or the pos argument
	 * is out of range
	 */
	public static View getViewByPosition(int pos, ListView listView) {
		View view = null;
		if (listView != null) {
			// Positions outside 0..count-1 yield null, so callers such as findNextTextView stop
			// walking at either end of the list.
			if (pos >= 0 && pos < listView.getAdapter().getCount()) {
				int firstListItemPosition = listView.getFirstVisiblePosition();
				int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

				// A visible row is taken from the ListView's live children; any other row is built
				// fresh by the adapter with no convert view. That new view is detached from the
				// screen, so changing its background does not show.
				if (pos >= firstListItemPosition && pos <= lastListItemPosition) {
					int childIndex = pos - firstListItemPosition;
					view = listView.getChildAt(childIndex);
				} else {
					view = listView.getAdapter().getView(pos, null, listView);
				}
			}
		}
		return view;
	}
	
	public void reRenderGrid () {
		reRenderGrid (true);
	}
	
	public void reRenderGrid (boolean animated) {
		FlowLayout flow = null;
		MainActivity mAct = (MainActivity) ctx;
		ArrayList<BookFragment> books = null;
		switch (getContentId()) {
			case R.layout.fragment_category:
				flow = (FlowLayout) mView.findViewWithTag("catFlow");
				books = catBooks;
				// The title shows the range of books on screen. The category range starts at the
				// 0-based offset, while content and search add 1.
				mAct.mTitle = getArguments().getString("layoutTitle")+"  ["+cat_offset+"-"+(cat_offset+catBooks.size())+"]";
				mAct.restoreActionBar();
				break;
			case R.layout.fragment_content:
				flow = (FlowLayout) mView.findViewWithTag("ctnFlow");
				books = ctnBooks;
				mAct.mTitle = getArguments().getString("layoutTitle")+"  ["+(ctn_offset+1)+"-"+(ctn_offset+ctnBooks.size())+"]";
				break;
			case R.layout.fragment_search:
				flow = (FlowLayout) mView.findViewWithTag("searchFlow");
				books = searchBooks;
				flow.requestLayout();
				mAct.mTitle = getArguments().getString("layoutTitle")+"  ["+(search_offset+1)+"-"+(search_offset+searchBooks.size())+"]";
				break;
			default:
				break;
		}
		mAct.restoreActionBar();
		if (flow != null && books != null) {
			if (animated) {
				// A new random chain id marks the newest animated render. An earlier chain with an
				// older id can then tell it has been replaced.
				chainId = new Random().nextInt();
				reRenderGridChain (chainId, getContentId(), books, flow, 0);
			} else {
				// The non-animated path only resizes the icons already in the flow; it does not
				// rebuild the grid.
				int idx, nChild = flow.getChildCount();
				ImageView v;
				for (idx=0; idx < nChild; idx++) {
					try {
						v=(ImageView) flow.getChildAt(idx).findViewById(R.id.Icon);
						BookFragment.updateIconSize (v);
						v.requestLayout();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
