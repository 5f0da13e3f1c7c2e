/*
 * A search box built on AutoCompleteTextView that shows a clear icon on the right while it has
 * focus and text, and a drop-down of suggestions. When the box is empty, the suggestions are
 * recent queries from the recent-suggestion provider, newest first and at most 15, framed by a
 * header row and a footer row. Otherwise they are group names that the group provider matches to
 * the input. Callers must call init before anything else: it installs the adapter, the
 * recent-query store, the listeners and the clear icon. Filtering reads the providers in the
 * adapter's Filter, and publishResults swaps the list and mode that getCount, getItem and getView
 * read.
 */
package com.caldevik.trd;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.caldevik.common.page.LogUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.provider.GroupSharedProvider;
import com.caldevik.guokereader.data.provider.RecentSuggestionProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

public class SearchEditor extends AutoCompleteTextView implements View.OnTouchListener {

  /**
   * The tag is taken from AutoCompleteTextView, so log lines appear under that name rather than
   * this class's name.
   */
  public static final String TAG = AutoCompleteTextView.class.getSimpleName();
  /**
   * Caps both the rows read in getRecentSuggestions and the result count that the filter reports
   * for the empty-text case.
   */
  public static final int MAX_SUGGESTION_COUNT = 15;

  /** 更新或者清空提示图标 */
  private Drawable mClearDrawable = null;
  /**
   * Set in init and may be null; the item click handler checks it before calling.
   */
  private OnSuggestionItemClickListener mSuggestionItemClickListener;
  private OnBackKeyPressedListener mOnBackKeyPressedListener;

  /**
   * Stays null until init runs, and saveQuery and clearHistory dereference it, so both depend on
   * init having been called.
   */
  private SearchRecentSuggestions mSearchRecentSuggestions;

  protected DisplayImageOptions mDisplayImageOptions;

  public SearchEditor(Context context) {
    super(context);

    // Image settings.
    mDisplayImageOptions = new DisplayImageOptions.Builder() //
            .cacheInMemory(true) //
            .resetViewBeforeLoading(true) //
            .cacheOnDisc(true) //
            .build();
  }

  public SearchEditor(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Image settings.
    mDisplayImageOptions = new DisplayImageOptions.Builder() //
            .cacheInMemory(true) //
            .resetViewBeforeLoading(true) //
            .cacheOnDisc(true) //
            .build();
  }

  public SearchEditor(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Image settings.
    mDisplayImageOptions = new DisplayImageOptions.Builder() //
            .cacheInMemory(true) //
            .resetViewBeforeLoading(true) //
            .cacheOnDisc(true) //
            .build();
  }

  /**
   * Returning true lets filtering run with zero characters typed, which is how an empty box gets
   * its recent-history list.
   */
  @Override
  public boolean enoughToFilter() {
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);

    // The clear icon shows only while focused and non-empty; losing focus always hides it.
    if (focused) {
      setClearIconVisible(!TextUtils.isEmpty(getText()));
    } else {
      setClearIconVisible(false);
    }

    // Refiltering on focus refreshes the drop-down for the current text, so empty text reloads
    // history. The adapter check covers focus arriving before init.
    if (focused && getAdapter() != null) {
      performFiltering(getText(), 0);
    }
  }

  public void init(Context context,
                   OnSuggestionItemClickListener onSuggestionItemClickListener,
                   OnBackKeyPressedListener onBackKeyPressedListener) {
    // Filtering and item positions both go through this adapter, and onItemClick casts
    // getAdapter() back to AutoCompleteAdapter.
    setAdapter(new AutoCompleteAdapter(context, R.layout.list_item_suggestion));

    mSearchRecentSuggestions =
            new SearchRecentSuggestions(context,
                    RecentSuggestionProvider.AUTHORITY, RecentSuggestionProvider.MODE);

    mSuggestionItemClickListener = onSuggestionItemClickListener;
    mOnBackKeyPressedListener = onBackKeyPressedListener;
    mClearDrawable = getResources().getDrawable(R.drawable.ic_delete);
    // setCompoundDrawables draws a drawable using its bounds, so the bounds must be set before
    // setClearIconVisible can show the icon.
    mClearDrawable.setBounds(0, 0, mClearDrawable.getMinimumWidth(),
            mClearDrawable.getMinimumHeight());
    setClearIconVisible(false);

    // Registers onTouch so taps on the clear icon are handled; a later setOnTouchListener call
    // would replace it.
    super.setOnTouchListener(SearchEditor.this);

    addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Mirrors the focus rule so that text changes made while unfocused, such as setText from
        // code, do not show the icon.
        if (isFocused()) {
          setClearIconVisible(!TextUtils.isEmpty(getText()));
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // Default always show AutoCompleteDropDown.
    setDropDownAlwaysVisible(this, true);

    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AutoCompleteAdapter adapter = (AutoCompleteAdapter) getAdapter();

        // In recent mode, position 0 is the header row, which holds no query.
        if (adapter.isRecentSuggestion() && position == 0) {
          // Click the header of recent suggestion list. Ignore the click.
          return;
        }

        // The footer is the last position: with 3 recent queries getCount is 5, the queries sit at
        // 1 to 3, and 4 is the footer.
        if (adapter.isRecentSuggestion() && (position == adapter.getCount() - 1)) {
          // Remove the search history.
          final MaterialDialog dialog = new MaterialDialog(SearchEditor.this.getContext()) //
                  .setTitle(R.string.group_clear_hint) //
                  .setMessage(R.string.group_clear_history) //
                  .setCanceledOnTouchOutside(true);

          dialog.setPositiveButton(android.R.string.yes, new OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();

              // Deletes the stored queries. clearData then empties the adapter's list, so getCount
              // returns 0 and the drop-down empties.
              SearchEditor.this.clearHistory();

              adapter.clearData();
              adapter.notifyDataSetChanged();
            }
          });

          dialog.setNegativeButton(android.R.string.no, new OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });

          dialog.show();
        } else {
          // getItem shifts past the header, so the listener receives the query text and whether it
          // came from history.
          if (mSuggestionItemClickListener != null) {
            // Click the suggestion text. Start search.
            mSuggestionItemClickListener.onSuggestionItemClick(adapter.getItem(position),
                    adapter.isRecentSuggestion());
          }
        }
      }
    });

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping an empty box shows the drop-down even when no typing has triggered a filter.
        if (TextUtils.isEmpty(getText())) {
          showDropDown();
        }
      }
    });
  }

  /**
   * Calls AutoCompleteTextView's setDropDownAlwaysVisible through reflection after making it
   * accessible. Any exception, such as the method being missing, is swallowed, which leaves the
   * drop-down setting unchanged.
   */
  public void setDropDownAlwaysVisible(AutoCompleteTextView target, boolean isAlwaysVisible) {
    Object[] params = new Object[1];
    params[0] = isAlwaysVisible;

    try {
      Class<?> clz = Class.forName("android.widget.AutoCompleteTextView");

      Method setDropDownAlwaysVisible =
              clz.getDeclaredMethod("setDropDownAlwaysVisible", new Class[]{boolean.class});
      setDropDownAlwaysVisible.setAccessible(true);
      setDropDownAlwaysVisible.invoke(target, params);
    } catch (Exception e) {
      // Ignore exception here.
    }
  }

  public void saveQuery(String query) {
    // Adds the query to the same provider that getRecentSuggestions reads, with no second display
    // line.
    mSearchRecentSuggestions.saveRecentQuery(query, null);
  }

  public void clearHistory() {
    mSearchRecentSuggestions.clearHistory();
  }

  public void tryFiltering() {
    performFiltering(getText(), 0);
  }

  /**
   * Walks the cursor from its last row backwards, so the last stored rows come first, and stops at
   * MAX_SUGGESTION_COUNT. With 20 rows, rows 20 down to 6 are returned. Returns null, not an empty
   * list, when the cursor has no rows.
   */
  public List<String> getRecentSuggestions() {
    List<String> recentHistories = null;

    Cursor cursor =
            getContext().getContentResolver().query(RecentSuggestionProvider.CONTENT_URI, null,
                    null, null, null);

    if (cursor.getCount() != 0) {
      recentHistories = new ArrayList<String>();
      // Starting at the last row and moving backwards ends the loop when moveToPrevious passes the
      // first row.
      cursor.moveToLast();

      while (!cursor.isBeforeFirst()) {
        final String query =
                cursor.getString(cursor.getColumnIndex("display1"));

        LogUtils.LOGD(TAG, "getRecentSuggestions() => " + query);

        recentHistories.add(query);

        if (recentHistories.size() == MAX_SUGGESTION_COUNT) {
          break;
        } else {
          cursor.moveToPrevious();
        }
      }
    }

    cursor.close();

    return recentHistories;
  }

  /**
   * Passes the input as the only selection argument with a null selection, so matching is left to
   * the provider. Results come back in reverse cursor order with no count limit, or null when the
   * cursor is null or empty.
   */
  public List<String> getGroupSuggestions(String inputText) {
    List<String> suggestions = null;

    final Cursor cursor =
            getContext().getContentResolver().query(GroupSharedProvider.CONTENT_URI_SUGGESTION,
                    null, null, new String[]{inputText}, null);

    if (cursor == null || cursor.getCount() == 0) {
      // No match to the input text.
      if (cursor != null) {
        cursor.close();
      }
      return null;
    }

    suggestions = new ArrayList<String>();
    cursor.moveToLast();

    while (!cursor.isBeforeFirst()) {
      final String suggestion = cursor.getString(cursor.getColumnIndex("name"));

      suggestions.add(suggestion);

      LogUtils.LOGD(TAG, "getGroupSuggestions() => " + suggestion);

      cursor.moveToPrevious();
    }

    cursor.close();

    return suggestions;
  }

  /**
   * 监听Back键抬起事件并通知监听器, 事件随后仍交由父类处理.
   */
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Acting only on ACTION_UP fires the listener once per press instead of on both down and up.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      LogUtils.LOGD(TAG, "onKeyPreIme() => Back key press.");
      if (mOnBackKeyPressedListener != null) {
        mOnBackKeyPressedListener.onBackKeyPressed();
      }
    }

    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Slot 2 is the right drawable, which is non-null only while setClearIconVisible has shown the
    // clear icon.
    if (getCompoundDrawables()[2] != null) {
      // The hit area is the strip at the right edge, the icon width plus the right padding. With
      // width 600, padding 16 and a 48-pixel icon, touches with x greater than 536 count.
      final boolean inRange =
              event.getX() > (getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth());

      if (inRange) {
        // Text is cleared only on the up event, but every event in range is consumed, so a down in
        // the icon area does not move the cursor.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          setText("");
        }

        return true;
      }
    }

    // Returning false leaves touches outside the icon to normal text handling.
    return false;
  }

  /** 控制clear键的显示与隐藏 */
  private void setClearIconVisible(boolean visible) {
    // Keeps the left, top and bottom drawables and replaces only the right slot.
    setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
            visible ? mClearDrawable : null, getCompoundDrawables()[3]);
  }

  public void updateUI(TextView view, String text) {
    view.setText(text);
  }

  /**
   * getCount, getItem and getView read resultList and the mode flag rather than ArrayAdapter's own
   * list. In recent mode, row 0 is the header and the last row is the footer.
   */
  private class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private LayoutInflater mLayoutInflater;

    /**
     * Set to null by publishResults when a filter finds nothing, which is why each reader checks
     * for null.
     */
    private List<String> resultList = new ArrayList<String>();
    private boolean mIsRecentSuggestion = false;

    public AutoCompleteAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);

      mLayoutInflater = LayoutInflater.from(context);
    }

    public boolean isRecentSuggestion() {
      return mIsRecentSuggestion;
    }

    public void clearData() {
      if (resultList != null) {
        resultList.clear();
      }
    }

    @Override
    public int getCount() {
      if (resultList == null) {
        return 0;
      } else {
        // The header and footer exist only for a non-empty recent list; an empty history shows no
        // rows at all.
        if (mIsRecentSuggestion && resultList.size() != 0) {
          // Add header and footer.
          return resultList.size() + 2;
        } else {
          return resultList.size();
        }
      }
    }

    @Override
    public boolean isEnabled(int position) {
      // Only the header is disabled; the footer stays enabled because clicking it opens the
      // clear-history dialog.
      if (mIsRecentSuggestion && position == 0) {
        // Disable the header of recent suggestion list.
        return false;
      } else {
        return true;
      }
    }

    /**
     * Returns "" for the header, the footer and any out-of-range index. With 2 queries, index 3
     * gives index - 1 = 2, which is not below 2, so the footer yields "".
     */
    @Override
    public String getItem(int index) {
      if (resultList == null) {
        return "";
      } else {
        if (mIsRecentSuggestion) {
          // Header and footer.
          if (resultList.size() == 0) {
            // Recent suggestion is empty.
            return "";
          } else {
            if (index == 0) {
              return "";
            } else {
              // Exclude header and footer.
              if (index - 1 < resultList.size()) {
                return resultList.get(index - 1);
              } else {
                return "";
              }
            }
          }
        } else {
          return index >= resultList.size() ? "" : resultList.get(index);
        }
      }
    }

    @Override
    public Filter getFilter() {
      return new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence inputText) {
          FilterResults filterResults = new FilterResults();

          if (inputText != null) {
            if (TextUtils.isEmpty(inputText)) {
              final List<String> recentSuggestions = getRecentSuggestions();

              filterResults.values = recentSuggestions;
              // Since getRecentSuggestions already stops at MAX_SUGGESTION_COUNT, the count here
              // is the list size, or 0 when there is no history.
              filterResults.count = //
                      Math.min(recentSuggestions != null ? recentSuggestions.size() : 0,
                              MAX_SUGGESTION_COUNT);
            } else {
              final List<String> groupSuggestions = getGroupSuggestions(inputText.toString());

              if (groupSuggestions == null || groupSuggestions.size() == 0) {
                LogUtils.LOGD(SearchEditor.class.getSimpleName(),
                        "No suggestion or no focus for " + inputText.toString() + " .");

                filterResults.values = null;
                filterResults.count = 0;
              } else {
                filterResults.count = groupSuggestions.size();
                filterResults.values = groupSuggestions;
              }
            }
          }

          return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // This flag selects the header/footer layout in getCount, getItem and getView. It is set
          // here, on the UI thread, together with the list it describes.
          mIsRecentSuggestion = TextUtils.isEmpty(constraint);
          // An empty result sets the list to null and invalidates the data instead of keeping the
          // previous list on screen.
          if (results != null && results.count > 0) {
            // The cast holds because performFiltering only stores List<String> values.
            resultList = (List<String>) results.values;
            notifyDataSetChanged();
          } else {
            resultList = null;
            notifyDataSetInvalidated();
          }
        }
      };
    }

    @Override
    public long getItemId(int position) {
      return super.getItemId(position);
    }

    @Override
    public int getPosition(String item) {
      return super.getPosition(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View resultView = null;

      // A new row is inflated on every call. The history icon is hidden in group mode and shown on
      // recent rows, while header and footer rows use their own layouts.
      if (!mIsRecentSuggestion) {
        resultView = mLayoutInflater.inflate(R.layout.list_item_suggestion, parent, false);

        resultView.findViewById(R.id.imageViewHistory).setVisibility(View.GONE);
        ((TextView) resultView.findViewById(R.id.title)).setText(getItem(position));
      } else {
        // recent history
        if (position == 0) {
          // header view
          resultView =
                  mLayoutInflater.inflate(R.layout.list_item_suggestion_header, parent, false);
        } else if (position == getCount() - 1) {
          // footer view
          resultView =
                  mLayoutInflater.inflate(R.layout.list_item_suggestion_footer, parent, false);
        } else {
          // content view
          resultView = mLayoutInflater.inflate(R.layout.list_item_suggestion, parent, false);

          resultView.findViewById(R.id.imageViewHistory).setVisibility(View.VISIBLE);
          ((TextView) resultView.findViewById(R.id.title)).setText(getItem(position));
        }
      }

      return resultView;
    }
  }

  public interface OnBackKeyPressedListener {
    public void onBackKeyPressed();
  }

  public interface OnSuggestionItemClickListener {
    /**
     * clickHistory is true when the query came from the recent-history list rather than from a
     * group match.
     */
    public void onSuggestionItemClick(String query, boolean clickHistory);
  }
}
