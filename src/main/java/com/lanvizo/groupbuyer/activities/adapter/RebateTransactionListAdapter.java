/*
 * Backs a ListView of rebate transactions, using the same row layout as the detail list to show
 * the creation date and the total amount with "$" in front. Tapping a row replaces whatever is in
 * rebate_container with a RebateTransactionDetailFragment that receives that row's date as
 * "create_date", and adds the change to the back stack. The first fragment transaction comes from
 * passFragmentTransaction. After each commit the adapter starts a fresh one from the context's
 * FragmentManager, so the context must be an Activity.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.RebateTransactionDetailFragment;
import com.lanvizo.groupbuyer.activities.model.RebateTransaction;

import java.util.ArrayList;
import java.util.List;

public class RebateTransactionListAdapter extends BaseAdapter {
    private static final String DEBUG_TAG = "RebateTransListAdapter";

    private Context _context;
    /**
     * passFragmentTransaction must set this before the first row is tapped; each tap commits it
     * and then replaces it with a new one.
     */
    private FragmentTransaction _fragmentTransaction;
    private List<RebateTransaction> _rebateTransactionList;
    private RebateTransaction _rebateTransaction;
    String _content;
    TextView dateContent,infoContent,amountContent;

    public RebateTransactionListAdapter(Context context, List<RebateTransaction> rebateTransactionList){
        _context = context;
        // The constructor copies the list, unlike updateRebateTransactionList, which keeps the
        // list it is given.
        _rebateTransactionList = new ArrayList<RebateTransaction>(rebateTransactionList);
    }
    @Override
    public int getCount() {
        return _rebateTransactionList.size();
    }

    @Override
    public RebateTransaction getItem(int position) {
        return _rebateTransactionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        _rebateTransaction = getItem(position);
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_row_rebate_list,parent,false);
        }

        dateContent = (TextView) rowView.findViewById(R.id.rebate_row_date);
        infoContent = (TextView) rowView.findViewById(R.id.rebate_row_info);
        amountContent = (TextView) rowView.findViewById(R.id.rebate_row_amount);

        dateContent.setText(_rebateTransaction.getCreateDate());
        infoContent.setText(_content);
        amountContent.setText("$" + _rebateTransaction.getTotalAmount());

        // A new listener is created on each bind and captures that bind's position, so a tap opens
        // the row the view is showing at that moment.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                // The date is read again from getItem(position), because _rebateTransaction only
                // holds the last row that was bound.
                bundle.putSerializable("create_date", getItem(position).getCreateDate());

                Fragment rebateTransactionDetailFragment = new RebateTransactionDetailFragment();
                rebateTransactionDetailFragment.setArguments(bundle);
                _fragmentTransaction.replace(R.id.rebate_container, rebateTransactionDetailFragment, RebateTransactionDetailFragment.class.getName());
                // With no back stack name given, Back undoes this replace and returns to the list.
                _fragmentTransaction.addToBackStack(null);
                _fragmentTransaction.commit();
                // A committed transaction can't be used again: the next tap gets one of its own.
                _fragmentTransaction = ((Activity) _context).getFragmentManager().beginTransaction();
            }
        });

        return rowView;
    }


    /**
     * Replaces the list reference without copying it, so notifyDataSetChanged must be called
     * afterwards for the ListView to redraw.
     */
    public void updateRebateTransactionList(List<RebateTransaction> rebateTransactionList){
        _rebateTransactionList = rebateTransactionList;
    }

    public void passFragmentTransaction (FragmentTransaction ft){
        _fragmentTransaction = ft;
    }


}
