/*
 * Backs a ListView of rebate transaction details. Each row shows the creation time, a label chosen
 * by friend type, and the amount with "$" in front. The constructor copies the caller's list, so
 * later changes to that list do not change the rows. getView refills a recycled row when it gets
 * one and inflates a new row only when it does not.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.model.RebateTransactionDetail;

import java.util.ArrayList;
import java.util.List;

public class RebateTransactionDetailListAdapter extends BaseAdapter {
    private static final String DEBUG_TAG = "RebateTransListAdapter";

    private Context _context;
    private List<RebateTransactionDetail> _rebateTransactionDetailList;
    /**
     * This field and the ones below are overwritten on every getView call, so they only hold the
     * values of the most recently bound row.
     */
    private RebateTransactionDetail _rebateTransactionDetail;
    String _content;
    TextView dateContent,infoContent,amountContent;

    public RebateTransactionDetailListAdapter(Context context, List<RebateTransactionDetail> rebateTransactionDetailList){
        _context = context;
        _rebateTransactionDetailList = new ArrayList<RebateTransactionDetail>(rebateTransactionDetailList);
    }
    @Override
    public int getCount() {
        return _rebateTransactionDetailList.size();
    }

    @Override
    public RebateTransactionDetail getItem(int position) {
        return _rebateTransactionDetailList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position, so ids do not stay with an item when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        _rebateTransactionDetail = getItem(position);
        View rowView = convertView;
        // A new row is inflated only when no recycled row is passed in; otherwise the old row's
        // views are refilled.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_row_rebate_list,parent,false);
        }

        dateContent = (TextView) rowView.findViewById(R.id.rebate_row_date);
        infoContent = (TextView) rowView.findViewById(R.id.rebate_row_info);
        amountContent = (TextView) rowView.findViewById(R.id.rebate_row_amount);

        // Friend type "3" picks the own-transaction text, and any other value picks the friend
        // text.
        if(_rebateTransactionDetail.getFriendType().equals("3")){
            _content = _context.getResources().getString(R.string.REBATE_TRANSACTION_OWN);
        }else {
            _content = _context.getResources().getString(R.string.REBATE_TRANSACTION_FRIEND);
        }


        dateContent.setText(_rebateTransactionDetail.getCreateAt());
        infoContent.setText(_content);
        // The amount is shown as it is, with "$" in front.
        amountContent.setText("$" + _rebateTransactionDetail.getAmount());

        return rowView;
    }
}
