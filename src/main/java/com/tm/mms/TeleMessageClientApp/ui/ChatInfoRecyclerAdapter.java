/*
 * Shows a list of phone number strings as RecyclerView rows, one row per entry, each inflated from
 * a single item layout. Every bind sets the row's text and a click listener. A click opens
 * ChatInfoActivity with that number as an intent extra, started from the context given at
 * construction.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;

import java.util.ArrayList;

public class ChatInfoRecyclerAdapter extends RecyclerView.Adapter<ChatInfoRecyclerAdapter.ViewHolder> {
    Context mContext;
    /**
     * Held by reference, so the adapter reads the caller's list directly; getItemCount returns its
     * size.
     */
    ArrayList<String> mListOfContactPhoneNumbers;

    ChatInfoRecyclerAdapter(Context context, ArrayList<String> arrayListOfContactPhoneNumbers){
        mContext = context;
        mListOfContactPhoneNumbers = arrayListOfContactPhoneNumbers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Passing false for attach lets RecyclerView add the row to the parent itself.
        View v = inf.inflate(R.layout.chat_info_phone_number_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final String phoneNumber = mListOfContactPhoneNumbers.get(position);
        holder.phoneNumberTextView.setText(phoneNumber);
        // Set again on every bind so a recycled row drops the listener for its earlier number; the
        // captured final phoneNumber is the number passed on click.
        holder.phoneNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleInfoButton(phoneNumber);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListOfContactPhoneNumbers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView phoneNumberTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            phoneNumberTextView = (TextView)itemView.findViewById(R.id.phone_number_chat_info_item_text_view);
        }
    }

    private void handleInfoButton(String num) {
        Intent intent = new Intent(mContext, ChatInfoActivity.class);
        // ChatInfoActivity must read the number under this exact key.
        intent.putExtra("PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY", num);
        mContext.startActivity(intent);
    }
}
