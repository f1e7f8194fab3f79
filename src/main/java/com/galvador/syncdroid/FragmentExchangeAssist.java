/*
 * Shows a screen with two buttons for exchanging data between phones: the receiver button starts
 * CloneClientActivity and the sender button starts CloneHostActivity. While building its view it
 * also sets the host activity's option text to the backup-to string and hides it.
 */
package com.galvador.syncdroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrorex.fileexplorer.widget.CloneClientActivity;
import com.calrorex.fileexplorer.widget.CloneHostActivity;
import com.galvador.panfone.R;

public class FragmentExchangeAssist  extends Fragment{
	/**
	 * Fully qualified class name, available to code that refers to this fragment by name.
	 */
	public static String className = FragmentExchangeAssist.class.getName();
	 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_exchang_assist, null);
        // Looked up in the host activity's views, not this fragment's, so the activity must
        // already contain R.id.optiontext when this view is created.
        final TextView optText = (TextView)getActivity().findViewById(R.id.optiontext);
        optText.setText(getString(R.string.menu_backup_to));
        optText.setVisibility(View.INVISIBLE);
        
        // The receiver side opens the client activity.
        LinearLayout receiverBtn = (LinearLayout)contentView.findViewById(R.id.btn_exchange_receiver);
        receiverBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
				intent.setClass(getActivity(), CloneClientActivity.class);
				startActivity(intent);
			}
		});
        
        
        // The sender side opens the host activity.
        LinearLayout senderBtn = (LinearLayout)contentView.findViewById(R.id.btn_exchange_sender);
        senderBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
		        intent.setClass(getActivity(), CloneHostActivity.class);
		        startActivity(intent);
			}
		});
        return contentView;
    }
}
