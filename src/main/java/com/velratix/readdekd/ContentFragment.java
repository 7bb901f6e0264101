package com.velratix.readdekd;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

public class ContentFragment extends Fragment implements Parcelable {
    private static int mLastId;
    static Speaker mSpeaker = null;
    static Context ctx;
    static DBOpt DB;
    public View mView;
    public static String webUrl;
    public static Bundle webViewBundle;
    public static ArrayList<BookFragment> catBooks = new ArrayList<>();
    private Integer resourceId;

    public static String[] aSort, aStatus, aType;

    public static String cat_cat = "0:0";
    public static int cat_web = 0, cat_status = 0, cat_type = 0, cat_sort = 0, cat_offset = 0, cat_total = 1000, story_per_page = 30, search_max_page = 1, search_page = 1,
            search_offset = 0, search_total = 1000, search_web = 0, search_type = 0;
    public static String search_ref = null, search_str = "";
    public static boolean firstLayout;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // resourceId is taken from getContentId() first and then overwritten from the saved state
        // when one exists; it becomes null if the saved bundle holds no fragment under
        // "state_this".
        resourceId = getContentId();
        MainActivity mAct = (MainActivity) ctx;
        if (savedInstanceState != null) {
            ContentFragment m = (ContentFragment) savedInstanceState.get("state_this");
            resourceId = m != null ? m.resourceId : null;
            mLastId = savedInstanceState.getInt("selected_last_id");
        }

        if (mSpeaker == null) {
            speakerInit();
        }

        mView = inflater.inflate(getContentId(), container, false);

        // Strips every non-digit from the stored preference and prefixes "0" so parseInt never
        // sees an empty string; "abc" becomes 0, "25 items" becomes 25. The clamp below then
        // raises anything under 5 to 5, which also keeps the page arithmetic from dividing by
        // zero.
        story_per_page = Integer.parseInt("0" + MainActivity.getPref.getString("story_per_page", "30").replaceAll("[^0-9]+", ""));
        if (story_per_page < 5)
            story_per_page = 5;

        switch (getContentId()) {
            case R.layout.fragment_category:
                getPrefUpdate();
                final Button btn_web = (Button) mView.findViewById(R.id.button_cat_weblist);
                final Button btn_cat = (Button) mView.findViewById(R.id.button_cat_category);
                final Button btn_sort = (Button) mView.findViewById(R.id.button_cat_sort);
                final Button btn_status = (Button) mView.findViewById(R.id.button_cat_status);
                final Button btn_type = (Button) mView.findViewById(R.id.button_cat_type);

                // Held in a one-element array so the anonymous listeners below can replace the
                // category list after a web change while the local reference stays final.
                final String[][] aCat = {DB.getCategoryForWeb(cat_web)};
                // An empty category list for this web only triggers a notice asking for a category
                // update; the category button still opens and reports the same condition on click.
                if (aCat[0].length == 0) {
                    DownloadStoryService.publishResults(ctx, 129, null, null, null, ctx.getString(R.string.needCatUpdate));
                }

                btn_web.setText(MainActivity.webList[cat_web]);

                btn_cat.setText(MainActivity.DB.getCategoryNameById(cat_cat));
                btn_sort.setText(aSort[cat_sort]);
                btn_status.setText(aStatus[cat_status]);
                btn_type.setText(aType[cat_type]);

                btn_web.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int s = MainActivity.getPref.getInt("cat_web", 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.cat_web)).setIconAttribute(R.attr.ctmIconQuestion).setSingleChoiceItems(MainActivity.webList, s, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                cat_web = item;
                                // Every filter change resets cat_offset to 0 so the new list
                                // starts at its first page.
                                cat_offset = 0;
                                MainActivity.setPref.putInt("cat_web", item).commit();
                                btn_web.setText(MainActivity.webList[item]);
                                getPrefUpdate();
                                // Categories belong to a web, so the list is reloaded after
                                // cat_web changes and getPrefUpdate has refreshed the per-web
                                // filter values.
                                aCat[0] = DB.getCategoryForWeb(cat_web);
                                String nCatText = DB.getCategoryNameById(cat_cat);
                                // When the current cat_cat has no name under the new web, the
                                // button shows the first category of that web instead; cat_cat
                                // itself is left unchanged until a category is picked.
                                if (nCatText.length() == 0 && aCat[0].length > 0)
                                    nCatText = aCat[0][0];
                                btn_cat.setText(nCatText);
                                btn_sort.setText(aSort[cat_sort]);
                                btn_status.setText(aStatus[cat_status]);
                                btn_type.setText(aType[cat_type]);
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
                });

                btn_cat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (aCat[0].length == 0)
                            MainActivity.alertBox("Categories", "No Category available, please update!");
                        else {
                            // The category preference key is suffixed with cat_web, so each web
                            // remembers its own choice; the default is the first category name of
                            // the list.
                            String tCat = DB.getCategoryNameById(MainActivity.getPref.getString("cat_cat" + cat_web, aCat[0][0]));
                            // indexOf returns -1 when the remembered name is not in the current
                            // list, and the next line maps that to the first entry so the dialog
                            // always has a valid checked item.
                            int s = (tCat == null || tCat.length() == 0) ? 0 : Arrays.asList(aCat[0]).indexOf(tCat);
                            if (s < 0) s = 0;
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(ctx.getString(R.string.cat_category)).setIconAttribute(R.attr.ctmIconQuestion).setCancelable(true).setSingleChoiceItems(aCat[0], s, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    btn_cat.setText(aCat[0][item]);
                                    cat_cat = DB.getCategoryIdByName(aCat[0][item]);
                                    cat_offset = 0;
                                    // Stored as the id returned for the name rather than the list
                                    // index, so the choice survives a reordered category list.
                                    MainActivity.setPref.putString("cat_cat" + cat_web, cat_cat).commit();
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
                    }
                });

                btn_sort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sort, status and type preferences are all keyed per web with cat_web
                        // appended, matching the keys written in their dialogs.
                        int s = MainActivity.getPref.getInt("cat_sort" + cat_web, 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.cat_sort)).setIconAttribute(R.attr.ctmIconQuestion).setSingleChoiceItems(aSort, s, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                cat_sort = item;
                                cat_offset = 0;
                                MainActivity.setPref.putInt("cat_sort" + cat_web, item).commit();
                                btn_sort.setText(aSort[item]);
                                getPrefUpdate();
                                // For web 1 with sort 1 this overrides type and status: type
                                // becomes the last entry of aType, and status becomes
                                // Calendar.MONTH, which is zero-based, so March gives index 2.
                                // aStatus must therefore have at least as many entries as the
                                // month index reached.
                                if (cat_web == 1 && cat_sort == 1) {
                                    // This sort picks the last type and the current month as status
                                    Calendar now = Calendar.getInstance();
                                    cat_type = aType.length - 1;
                                    cat_status = now.get(Calendar.MONTH);
                                    MainActivity.setPref.putInt("cat_type" + cat_web, cat_type).commit();
                                    MainActivity.setPref.putInt("cat_status" + cat_web, cat_status).commit();
                                }
                                // Status and type labels are refreshed after the sort change
                                // because getPrefUpdate and the web 1 branch can both alter
                                // cat_status and cat_type.
                                btn_status.setText(aStatus[cat_status]);
                                btn_type.setText(aType[cat_type]);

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
                });

                btn_status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int s = MainActivity.getPref.getInt("cat_status" + cat_web, 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.cat_status)).setIconAttribute(R.attr.ctmIconQuestion).setSingleChoiceItems(aStatus, s, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                cat_status = item;
                                cat_offset = 0;
                                MainActivity.setPref.putInt("cat_status" + cat_web, item).commit();
                                btn_status.setText(aStatus[item]);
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
                });

                btn_type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int s = MainActivity.getPref.getInt("cat_type" + cat_web, 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.cat_type)).setIconAttribute(R.attr.ctmIconQuestion).setSingleChoiceItems(aType, s, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                cat_type = item;
                                cat_offset = 0;
                                MainActivity.setPref.putInt("cat_type" + cat_web, item).commit();
                                btn_type.setText(aType[item]);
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
                });

                // Items are fetched only on a fresh start with nothing cached in the static
                // catBooks list; after a restore or when books are already loaded the view is
                // rebuilt from what is held.
                if (savedInstanceState == null && catBooks.size() <= 0) {
                    try {
                        retrieveContentItems(false);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    reRenderView();
                }

                break;

            case R.layout.fragment_content:
                if (savedInstanceState == null && catBooks.size() <= 0) {
                    try {
                        retrieveContentItems(false);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    reRenderView();
                }

                break;

            case R.layout.fragment_download:
                reRenderView();
                break;

            case R.layout.fragment_search:
                final ClearableAutoCompleteTextView searchBox = (ClearableAutoCompleteTextView) mView.findViewById(R.id.search_box);
                final Spinner sWeb = (Spinner) mView.findViewById(R.id.search_weblist);
                final Spinner sType = (Spinner) mView.findViewById(R.id.search_type);
                final SearchAdapter sAdp = new SearchAdapter(ctx, R.layout.search_item);
                searchBox.setAdapter(sAdp);
                sWeb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        search_web = position;
                        search_offset = 0;
                        // Changing web or search type resets search_offset and reruns the search
                        // with the current box text so results match the new selection.
                        sAdp.setWebList(position, sAdp.byKey);
                        mAct.doSearchStory(searchBox.getText().toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                sType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        search_type = position;
                        search_offset = 0;
                        sAdp.setWebList(sAdp.webIdx, position);
                        mAct.doSearchStory(searchBox.getText().toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });
                searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String txt = searchBox.getText().toString();
                            searchBox.dismissDropDown();
                            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                            }

                            // A search launched from the keyboard clears search_ref before
                            // searching; the spinner listeners leave it as it is.
                            search_ref = null;
                            mAct.doSearchStory(txt);
                            return true;
                        }
                        return false;
                    }
                });
                // The adapter state is set before setSelection so the listeners that fire on
                // selection see the restored web and type rather than the adapter defaults.
                sAdp.webIdx = search_web;
                sAdp.byKey = search_type;
                sWeb.setSelection(sAdp.webIdx);
                sType.setSelection(sAdp.byKey);

                searchBox.setText(search_str);
                break;

            case R.layout.fragment_web:
                WebView web = (WebView) mView.findViewById(R.id.webView);
                // A saved WebView state wins over a fresh load; the URL is loaded only once, on
                // the first layout, and firstLayout is cleared so a recreated view without saved
                // state stays blank instead of reloading.
                if (webViewBundle != null) {
                    web.restoreState(webViewBundle);
                } else if (firstLayout) {
                    WebSettings webSettings = web.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    web.loadUrl(webUrl);
                    firstLayout = false;
                }
                break;

            default:
                break;
        }

        return mView;
    }

    public void searchGoFirstPage() {
        // search_offset is normally never negative, so this branch almost always resets to the
        // first page and reloads even when already there.
        if (search_offset >=0){
            search_offset = 0;
            search_page = 1;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, 129, null, null, null, ctx.getString(R.string.first_page));
        }
    }

    public void searchGoPreviousPage() {
        // Moving back one page is allowed only if the offset stays at zero or above; with 30 per
        // page, offset 60 goes to 30 and page 2, while offset 0 shows the first-page notice.
        if (search_offset - story_per_page >= 0){
            search_offset = search_offset - story_per_page;
            search_page = search_offset/story_per_page + 1;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, 129, null, null, null, ctx.getString(R.string.first_page));
        }
    }

    public void searchGoNextPage() {
        // The next page is allowed only while its start offset is below search_total; with 30 per
        // page and 75 results, offsets 0, 30 and 60 are reachable and 90 is refused.
        if (search_offset + story_per_page < search_total){
            search_offset = search_offset + story_per_page;
            search_page = search_offset/story_per_page + 1;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, 129, null,  null, null, ctx.getString(R.string.last_page));
        }
    }

    public void searchGoSelectPage(){
        // One entry per page up to search_max_page, each showing its item range with the upper
        // bound clipped to search_total; with 30 per page and 75 results, page 3 reads [61-75].
        final String[] items = new String[search_max_page];
        for (int n = 0; n < search_max_page; n++)
            items[n] = ctx.getString(R.string.search_page) + " " + (n+1) + "  --  " + "[" + (story_per_page*n+1) + "-" + Math.min((n+1)*story_per_page, search_total) + "]";

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The checked item is search_page - 1, so search_page must lie between 1 and
        // search_max_page for the dialog to mark a valid row.
        builder.setTitle(ctx.getString(R.string.pageList)).setIconAttribute(R.attr.ctmIconList).setCancelable(true).setSingleChoiceItems(items, search_page-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                // Offset and page are recomputed from the chosen zero-based index, keeping
                // search_page equal to search_offset / story_per_page + 1.
                search_offset = story_per_page*item;
                search_page = item + 1;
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

    public void catGoPreviousPage(){
        // Category paging uses its own offset and total; cat_total starts at 1000 until something
        // else sets it, so the forward bound depends on that value being updated.
        if (cat_offset - story_per_page >= 0){
            cat_offset = cat_offset - story_per_page;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, 129, null, null, null, ctx.getString(R.string.first_page));
        }

    }

    public void catGoNextPage(){
        if (cat_offset + story_per_page < cat_total){
            cat_offset = cat_offset + story_per_page;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, 129, null,  null, null, ctx.getString(R.string.last_page));
        }
    }

}
