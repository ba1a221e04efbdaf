/*
 * Builds ListView rows for Transaction objects, showing date and time, transaction number, shop
 * name, amount and a localized status. Status codes "1" down to "-3" map to completed, pending,
 * cancel, fail and void, and any other code shows as completed. A row tap opens
 * TransactionDetailFragment in transaction_container through the FragmentTransaction given by
 * passFragmentTransaction, which must be set before the first tap. After committing, the tap
 * starts a new transaction from the activity's FragmentManager, so the context must be an
 * Activity.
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
import com.lanvizo.groupbuyer.activities.TransactionDetailFragment;
import com.lanvizo.groupbuyer.activities.model.Transaction;

import java.util.List;

public class TransactionListAdapter extends BaseAdapter {
    private static final String DEBUG_TAG =  "TransactionListAdapter";

    /**
     * Transaction used by the next row tap; replaced after each commit.
     */
    private FragmentTransaction _fragmentTransaction;
    private Context _context;
    private List<Transaction> _list;
    /**
     * These view fields are reassigned on every getView call, so they only ever point at the most
     * recently bound row.
     */
    TextView dateContent;
    TextView infoContent;
    TextView amountContent;
    TextView shopContent;
    TextView statusContent;

    public TransactionListAdapter(Context context, List<Transaction> list) {
        _context = context;
        _list = list;
    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public Transaction getItem(int position) {
        return  _list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused; only new rows are inflated.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_row_transaction_list, parent, false);
        }

        // Turns the string code into a rank from 0 to 4, e.g. "-1" gives 2, which picks
        // STATUS_CANCEL; any other string gives -1.
        int status = -1;
        switch (getItem(position).getStatus()){
            case "1":
                status = 4;
                break;
            case "0":
                status =3;
                break;
            case "-1":
                status = 2;
                break;
            case "-2":
                status = 1;
                break;
            case "-3":
                status = 0;
                break;
            default:
                status = -1;
        }

        String statusText;
        switch (status){
            case 0:
                statusText = _context.getResources().getString(R.string.STATUS_VOID);
                break;
            case 1:
                statusText = _context.getResources().getString(R.string.STATUS_FAIL);
                break;
            case 2:
                statusText = _context.getResources().getString(R.string.STATUS_CANCEL);
                break;
            case 3:
                statusText = _context.getResources().getString(R.string.STATUS_PENDING);
                break;
            case 4:
                statusText = _context.getResources().getString(R.string.STATUS_COMPLETED);
                break;
            // Codes outside the known set are shown as completed.
            default:
                statusText = _context.getResources().getString(R.string.STATUS_COMPLETED);
                break;
        }

        // Looked up on every call, since no holder caches these views.
        dateContent = (TextView)row.findViewById(R.id.transaction_row_date);
        infoContent = (TextView)row.findViewById(R.id.transaction_row_info);
        amountContent = (TextView)row.findViewById(R.id.transaction_row_amount);
        shopContent = (TextView)row.findViewById(R.id.transaction_row_shop);
        statusContent = (TextView)row.findViewById(R.id.transaction_row_status);

        dateContent.setText(
                getItem(position).getDate() + " " + getItem(position).getTime());

        infoContent.setText(_context.getResources().getString(R.string.HISTORY_TRANSACTION_NUMBER)
                + ":"+ getItem(position).getTransactionNumber());

        shopContent.setText(_context.getResources().getString(R.string.HISTORY_SHOP_NAME)
                + ":" + getItem(position).getShopName());

        // The amount is shown as stored, with only a dollar sign in front.
        amountContent.setText("$" + getItem(position).getAmount());

        statusContent.setText(statusText);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Passes the ids the detail fragment is given; "lang" is always 1 here.
                bundle.putSerializable("transaction_number", getItem(position).getTransactionNumber());
                bundle.putSerializable("shop_id", getItem(position).getShopId());
                bundle.putSerializable("company_id", getItem(position).getCompanyId());
                bundle.putSerializable("lang", Integer.valueOf(1));
                Fragment subFragment = new TransactionDetailFragment();
                subFragment.setArguments(bundle);
                _fragmentTransaction.replace(R.id.transaction_container,
                        subFragment, TransactionDetailFragment.class.getName());
                // Back navigation pops the detail and returns to the list.
                _fragmentTransaction.addToBackStack(null);
                _fragmentTransaction.commit();
                // A committed transaction can't be used again: the next tap gets one of its own.
                _fragmentTransaction = ((Activity) _context).getFragmentManager().beginTransaction();
            }
        });

        return row;
    }

    /**
     * Swaps the data without notifying; the caller must refresh the list.
     */
    public void updateTransactionList(List<Transaction> newList){
        _list = newList;
    }

    /**
     * Must be called before any row is tapped, since the click handler commits this transaction.
     */
    public void passFragmentTransaction(FragmentTransaction fragmentTransaction) {
        _fragmentTransaction = fragmentTransaction;
    }
}
