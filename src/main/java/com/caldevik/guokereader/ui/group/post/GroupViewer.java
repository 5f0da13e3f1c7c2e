/*
 * Hosts the group post list for the group id and name passed in the intent, under a custom action
 * bar, and lets the user swipe from the left edge to go back. The bar switches between a normal
 * mode (back button, title, other buttons) and a search mode in which only the search editor
 * shows. A search looks up the typed name through the group suggestion provider and either opens
 * the matching group or offers the closest one it found. Leaving search mode follows from losing
 * focus: every path that ends a search calls clearFocus, and the focus listener restores the
 * normal bar and hides the keyboard. An id of -1 opens the screen straight into search mode.
 */
package com.caldevik.guokereader.ui.group.post;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.UIUtils;
import com.caldevik.common.page.Util;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.provider.GroupSharedProvider;
import com.caldevik.trd.SearchEditor;

import me.drakeet.materialdialog.MaterialDialog;
import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class GroupViewer extends SwipeBackActivity {

    private GroupFragment mGroupFragment;
    private SearchEditor mSearchEditor;
    private boolean mFocusFirstTime = true;

    private MaterialDialog mDialog;
    private View mBackButton;
    private View mTitleView;
    private View mOtherButtons;


    public static final String TAG = GroupViewer.class.getSimpleName();

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing id defaults to 0, which closes the screen at once; -1 is let through for
        // search mode.
        int id = getIntent().getIntExtra("groupId", 0);
        String name = getIntent().getStringExtra("groupName");

        if(id == 0) {
            LogUtils.LOGD(getClass().getSimpleName(), "Invalied group id.");
            finish();
            return;
        }

        // Must run before updateActionLayout() and the search calls in onPostCreate(), which use the views and
        // the editor it assigns.
        initActionBar(name);

        // The fragment gets its group before it is attached, because its UI setup and first load
        // depend on the id being above 0.
        mGroupFragment = new GroupFragment();
        mGroupFragment.init(id, name);
        // The fragment fills the whole content area, replacing any earlier content.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mGroupFragment).commit();

        mSwipeBackLayout = getSwipeBackLayout();
        // Swipe-back is tracked from the left edge only.
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // After the swipe-back layout has re-parented the content, which takes the focus away.
        super.onPostCreate(savedInstanceState);

        // The -1 group is just for search !
        if (getIntent().getIntExtra("groupId", 0) == -1) {
            // Entering search mode needs the editor that initActionBar set up in onCreate.
            LogUtils.LOGD(getClass().getSimpleName(), "Find group!!!");
            updateActionLayout(true);
            mSearchEditor.requestFocus();
            mSearchEditor.tryFiltering();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; the animated finish follows it.
        super.onBackPressed();
        UIUtils.finishWithAnimation(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        Util.activityEvent(this, Util.EVENT_RESUME);
    }

    @Override
    public void onPause(){
        super.onPause();
        Util.activityEvent(this, Util.EVENT_PAUSE);
    }

    private void initActionBar(String name) {
        ActionBar actionBar = getActionBar();
        View customView = getLayoutInflater().inflate(R.layout.actionbar_group_viewer_layout, null);
        // The custom bar fills the whole action bar, and setDisplayOptions keeps only the custom
        // view visible.
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mBackButton = customView.findViewById(R.id.ab_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupViewer.this.onBackPressed();
            }
        });

        mTitleView = customView.findViewById(R.id.ab_title);
        ((TextView)mTitleView).setText(name);

        // The search button switches the bar to search mode and focuses the editor, as
        // onPostCreate does for a -1 id.
        View v = customView.findViewById(R.id.goto_group);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateActionLayout(true);
                mSearchEditor.requestFocus();
                mSearchEditor.tryFiltering();
            }
        });

        // The tapped view is passed on as the anchor for the fragment's popup menu.
        v = customView.findViewById(R.id.option);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show menu...
                mGroupFragment.onOption(v);
            }
        });

        // The container of the other bar buttons, hidden as a whole in search mode.
        mOtherButtons = customView.findViewById(R.id.linearLayout);
        initSearchEditor(customView);
    }

    private void initSearchEditor(View view) {
        mSearchEditor = (SearchEditor) view.findViewById(R.id.editTextSearch);
        // Picking a suggestion runs the search on its text and then clears focus, which returns
        // the bar to normal mode.
        mSearchEditor.init(this,
                new SearchEditor.OnSuggestionItemClickListener() {
                    @Override
                    public void onSuggestionItemClick(String query, boolean fromRecentSuggestion) {
                        executeGroupSearch(query);
                        mSearchEditor.clearFocus();
                    }
                },
                new SearchEditor.OnBackKeyPressedListener() {
                    @Override
                    public void onBackKeyPressed() {
                        // Back in the editor only clears focus; the focus listener then ends
                        // search mode.
                        mSearchEditor.clearFocus();
                    }
                });

        mSearchEditor.setThreshold(1);
        mSearchEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtils.LOGD(TAG, "SearchEditor onFocusChange() hasFocus => " + hasFocus);
                SearchEditor view = (SearchEditor)v;

                if (hasFocus) {
                    // The first time the editor gains focus the drop-down is not shown; every
                    // later focus gain shows it.
                    if (mFocusFirstTime) {
                        mFocusFirstTime = false;
                    } else {
                        view.showDropDown();
                    }
                    mSearchEditor.setCursorVisible(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchEditor, 0);
                } else {
                    // Losing focus hides the cursor, the drop-down and the keyboard, and puts back
                    // the normal bar.
                    mSearchEditor.setCursorVisible(false);
                    mSearchEditor.dismissDropDown();
                    updateActionLayout(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEditor.getWindowToken(),0);
                }
            }
        });
        mSearchEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs on the keyboard's search action or on Enter; the event can be null for
                // keyboard actions, hence the check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    executeGroupSearch(mSearchEditor.getText().toString());
                    mSearchEditor.clearFocus();

                    return true;
                }

                return false;
            }
        });
    }

    private void executeGroupSearch(String group) {
        LogUtils.LOGD(TAG, "executeGroupSearch() : " + group);
        // Only the trimmed text decides whether the query is empty; the untrimmed text is saved,
        // sent to the provider and compared below.
        String query = group.trim();
        String groupId;
        String groupName;
        if (TextUtils.isEmpty(query)) {
            UIUtils.showMessage(this, R.string.group_search_empty);
        } else {
            mSearchEditor.saveQuery(group);

            // The query text goes to the provider as the only selection argument, and only the
            // first row is read.
            Cursor cursor = getContentResolver()
                    .query(GroupSharedProvider.CONTENT_URI_SUGGESTION,
                            null, null, new String[] {group}, null);
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                groupId = cursor.getString(cursor.getColumnIndex("id"));
                groupName = cursor.getString(cursor.getColumnIndex("name"));
                LogUtils.LOGD(TAG, "executeGroupSearch() Found group: " + groupName + " ID: " + groupId);
            } else {
                groupName = null;
                groupId = null;
            }
            if (cursor != null) {
                cursor.close();
            }

            // Only a case-insensitive match of the whole name opens the group at once: "science"
            // finds "Science" and opens it, while finding "Science Club" leads to the dialog.
            if (groupName != null && groupName.equalsIgnoreCase(group)) {
                ExManager.startGroupViewer(this, groupName, groupId);
            } else {
                LogUtils.LOGD(TAG, "executeGroupSearch() can't found the right group id : " + group);
                StringBuilder message = new StringBuilder(
                        "(๑¯∀¯๑) 竟然没找到小组【" + group + "】");
                // The message offers the found group only when the provider returned one;
                // otherwise it just says nothing was found.
                if (groupName != null) {
                    message.append("\n 要不就逛一逛 【" + groupName + "】，反正差不多啦。");
                }
                // The found values are copied into finals so the button listener can use them.
                final String foundName = groupName;
                final String foundId = groupId;
                mDialog = new MaterialDialog(this)
                        .setTitle(R.string.group_search_hint)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mDialog.dismiss();
                                        // With no alternative found, the positive button only
                                        // closes the dialog.
                                        if (foundName != null) {
                                            mSearchEditor.clearFocus();
                                            ExManager.startGroupViewer(GroupViewer.this, foundName, foundId);
                                        }
                                    }
                                }
                        )
                        .setCanceledOnTouchOutside(true);
                // A negative button is added only when there is a group to decline.
                if (groupName != null) {
                    mDialog.setNegativeButton(android.R.string.no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                }
                mDialog.show();
            }
        }
    }

    private void updateActionLayout(boolean isSearching) {
        // Search mode hides the back button, title and other buttons so the editor can use the
        // whole bar; normal mode does the reverse.
        if (isSearching) {
            mOtherButtons.setVisibility(View.GONE);
            mBackButton.setVisibility(View.GONE);
            mTitleView.setVisibility(View.GONE);
            mSearchEditor.setVisibility(View.VISIBLE);
        } else {
            mOtherButtons.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.VISIBLE);
            mTitleView.setVisibility(View.VISIBLE);
            mSearchEditor.setVisibility(View.GONE);
        }
    }

}
