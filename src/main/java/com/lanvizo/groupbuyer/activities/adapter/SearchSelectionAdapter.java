/*
 * Fills a RecyclerView with one of three selection lists (category, district, or the areas of one
 * region), showing each entry's name in the app language and coloring selected entries orange. Row
 * order comes from AppManager's key list for the current type, and names come from the JSON stored
 * under each key in the selection map. Taps rewrite the shared selectList, report it to
 * PaymentShopSearchActivity or ask it to build the area sublist, then redraw every row. For
 * district mode, setListView and setSubListView must be called before rows bind, because those
 * views are handed to the activity.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.PaymentShopSearchActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSelectionAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String DEBUG_TAG = SearchSelectionAdapter.class.getSimpleName();
    private Context _context;
    /**
     * Maps each selection id to a value whose string form is JSON with a "name" field, which in
     * turn holds JSON keyed by language name; getItemCount uses this map's size.
     */
    private HashMap<String, Object> _selection;
    /**
     * Compared with PaymentShopSearchActivity's SELECTION_CATEGORY, SELECTION_DISTRICT and
     * SELECTION_AREA to choose the key list, the tap rule and the activity callback.
     */
    private int _currentType;
    private AppManager appManager;
    /**
     * Ids currently chosen; when empty, row 0 is highlighted as the default.
     */
    private List<String> selectList;
    private RecyclerView _listView;
    private RecyclerView _subListView;
    /**
     * Region whose areas are listed in area mode, and the entry sent when the last area is
     * deselected.
     */
    private String _regionId;
    private String selectedRegion;

    public SearchSelectionAdapter(Context context, HashMap<String, Object> remoteData, int type){
        _context = context;
        _selection = remoteData;
        _currentType = type;
        selectList = new ArrayList<>();
        appManager = AppManager.getInstance(_context);
    }

    /**
     * Area mode needs this constructor, because _regionId keys getAreaList; the other constructor
     * leaves it null.
     */
    public SearchSelectionAdapter(Context context, HashMap<String, Object> remoteData, int type, String regionId){
        _context = context;
        _selection = remoteData;
        _currentType = type;
        _regionId = regionId;
        selectList = new ArrayList<>();
        appManager = AppManager.getInstance(_context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectionContentViewHolder(LayoutInflater.from(_context)
                .inflate(R.layout.adapter_row_selection, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder selectionHolder, int index) {
        // Stays empty when the JSON lookup fails, so that row shows blank text.
        String name = "";
        // type 1: region, 2: category, 3: area of the current region
        List<String> selectionKey = new ArrayList<>();
        // Each row index is looked up in AppManager's key list, so that list's order decides row
        // order.
        if (_currentType == PaymentShopSearchActivity.SELECTION_CATEGORY){
            selectionKey = appManager.getCategoryList();
        }
        if (_currentType == PaymentShopSearchActivity.SELECTION_DISTRICT){
            ((PaymentShopSearchActivity)_context).setSelectionListView(_listView, true);
            selectionKey = appManager.getRegionList();
        }
        if (_currentType == PaymentShopSearchActivity.SELECTION_AREA){
            selectionKey = appManager.getAreaList(_regionId);
        }

        final String id = selectionKey.get(index);
        try {
            // Concatenating with "" turns the map value into its string form before parsing.
            JSONObject jsonObject = new JSONObject(_selection.get(id) + "");
            // The "name" value is itself a JSON string; the current language's name picks the
            // translation.
            JSONObject nameObject = new JSONObject(jsonObject.getString("name"));
            name = nameObject.getString(appManager.getAppLanauage().getName());
        }catch (JSONException e){}

            ((SelectionContentViewHolder) selectionHolder)._selectionText.setText(name);

        // With nothing chosen yet, the first row is drawn as the default choice.
        if (selectList.size() == 0) {
            if (index == 0) {
                ((SelectionContentViewHolder) selectionHolder)._selectionText.setTextColor(_context.getResources().getColor(R.color.crOrangePlus));
            }else {
                ((SelectionContentViewHolder) selectionHolder)._selectionText.setTextColor(_context.getResources().getColor(R.color.crBlack));
            }
        }else {
            if (selectList.contains(id)) {
                ((SelectionContentViewHolder) selectionHolder)._selectionText.setTextColor(_context.getResources().getColor(R.color.crOrangePlus));
            } else {
                ((SelectionContentViewHolder) selectionHolder)._selectionText.setTextColor(_context.getResources().getColor(R.color.crBlack));
            }
            // District rows compare only the first character of the first chosen id; e.g. with
            // "A12" chosen, every id starting with "A" is highlighted and rebuilds the sublist.
            if (_currentType == PaymentShopSearchActivity.SELECTION_DISTRICT){
                String cat = selectList.get(0).substring(0, 1);
                if (id.startsWith(cat)) {
                    ((SelectionContentViewHolder) selectionHolder)._selectionText.setTextColor(_context.getResources().getColor(R.color.crOrangePlus));
                    ((PaymentShopSearchActivity)_context).createSubSelection(_listView, _subListView, id);
                }else {
                    ((SelectionContentViewHolder) selectionHolder)._selectionText.setTextColor(_context.getResources().getColor(R.color.crBlack));
                }
            }
        }

        ((SelectionContentViewHolder) selectionHolder)._selectionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(DEBUG_TAG, "id: " + id);
                // Category is single-choice: the tapped id replaces the list, which is sent as
                // "cat".
                if (_currentType == PaymentShopSearchActivity.SELECTION_CATEGORY) {
                    clearSelectList();
                    selectList.add(id);
                    ((PaymentShopSearchActivity) _context).selectSelection("cat", selectList);
                }
                // A district tap builds its area sublist at once and keeps the district as the
                // only choice, without calling selectSelection.
                if (_currentType == PaymentShopSearchActivity.SELECTION_DISTRICT){
                    ((PaymentShopSearchActivity)_context).createSubSelection(_listView, _subListView, id);
                    clearSelectList();
                    selectList.add(id);
                }
                if (_currentType == PaymentShopSearchActivity.SELECTION_AREA){
                    boolean isAdd = true;
                    // Reads the number after the first three characters, e.g. "ABC12" gives 12;
                    // index 0 is exclusive and clears all other picks.
                    int idIndex = Integer.parseInt(id.substring(3, id.length()));
                    if (idIndex == 0){
                        clearSelectList();
                        selectList.add(id);
                    }else{
                        // Drops any index-0 entry and, if the tapped id is already chosen, removes
                        // it so the tap toggles it off.
                        for (int i = 0; i < selectList.size(); i++){
                            String tempId = selectList.get(i);
                            int tempIdIndex = Integer.parseInt(tempId.substring(3, tempId.length()));
                            if (tempIdIndex == 0){
                                selectList.remove(i);
                            }
                            if (tempId.equals(id)){
                                selectList.remove(i);
                                isAdd = false;
                            }
                        }
                        // A new area is added only if this tap was not a toggle-off and fewer than
                        // three are chosen, so a fourth pick is ignored.
                        if (selectList.size() < 3 && isAdd){
                            selectList.add(id);
                        }
                        // If nothing is left, _regionId is sent instead, so the list passed on is
                        // not empty.
                        if (selectList.size() == 0){
                            selectList.add(_regionId);
                        }
                    }
                    ((PaymentShopSearchActivity) _context).selectSelection("district", selectList);
                }
                // Redraws every row so the colors follow the new selectList.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return _selection.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Swaps the data without notifying; the caller must refresh the view.
     */
    public void setSelection(HashMap<String, Object> newSelection){
        _selection = newSelection;
    }
    public void setSubListView(RecyclerView v){
        _subListView = v;
    }
    public void setListView(RecyclerView v){
        _listView = v;
    }
    /**
     * Clears in place, so a list given through setSelectList is emptied too.
     */
    public void clearSelectList(){
        Log.i(DEBUG_TAG, "clearSelectList");
        selectList.clear();
    }
    /**
     * Keeps the caller's list itself, so later taps change that same list.
     */
    public void setSelectList(List<String> select){
        selectList = select;
    }

    private class SelectionContentViewHolder extends RecyclerView.ViewHolder {
        TextView _selectionText;

        SelectionContentViewHolder(View itemView){
            super(itemView);
            _selectionText = (TextView)itemView.findViewById(R.id.selection_text);
        }
    }
}
