package com.mitemex.android.bibleis.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.event.DownloadAgreementAcceptedEvent;
import com.mitemex.android.bibleis.event.DownloadAgreementLoginEvent;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.RestClient;

import de.greenrobot.event.EventBus;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TextDownloadContractFragment extends Fragment implements View.OnClickListener {

	private TextView copyright;
	private TextView email;
	private TextView versionCode;
	private TextView versionName;
	private TextView termsConditionsLink;
	private TextView sharedInfo;
	private Button loginAccept;
	private String damId;
	private Volume volume;

	/**
	 * Volume must be Serializable. Both values are read back from the arguments in onViewCreated,
	 * so they survive the fragment being recreated.
	 */
	public static Fragment newInstance(Volume item, String damId) {
		Bundle args = new Bundle();
		args.putSerializable("VOLUME_KEY", item);
		args.putString("DAM_KEY", damId);
		Fragment f = new TextDownloadContractFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_text_download_contract,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		volume = (Volume)getArguments().getSerializable("VOLUME_KEY");
		damId = getArguments().getString("DAM_KEY", "");

		copyright = (TextView) view.findViewById(R.id.text_download_copyright);
		email = (TextView) view.findViewById(R.id.text_download_email);
		versionCode = (TextView) view.findViewById(R.id.text_download_version_code);
		versionName = (TextView) view.findViewById(R.id.text_download_version_name);
		loginAccept = (Button) view.findViewById(R.id.text_download_is_logged_button);
		sharedInfo = (TextView) view.findViewById(R.id.text_download_share_when_signed);
		termsConditionsLink = (TextView) view.findViewById(R.id.text_download_accept_link);
		if (volume != null) {
			// Characters 3 to 5 of the initial id are shown as the version code. The id must be at
			// least six characters long or substring throws.
			versionCode.setText(volume.getInitialDamId().substring(3, 6));
			versionName.setText(volume.getDisplayName());
			// The listener is attached only when a Volume was passed; without one the button does
			// nothing.
			Button accept = (Button)view.findViewById(R.id.text_download_is_logged_button);
			accept.setOnClickListener(this);
		}

		CopyrightTask task = new CopyrightTask();
		task.execute();

		if (AccountInstance.isLoggedIn(getActivity())) {
			termsConditionsLink.setMovementMethod(LinkMovementMethod.getInstance());
			String emailStr = AccountInstance.getAccount(getActivity()).email;
			email.setText(emailStr);
			loginAccept.setText(R.string.i_accept);
		} else {
			termsConditionsLink.setVisibility(View.GONE);
			sharedInfo.setText(R.string.login_optional);
			loginAccept.setText(R.string.make_account);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeats the login check after onViewCreated. It also shows the terms link again and sets
		// the license text, so returning logged in after sign-up shows the accept state.
		if(AccountInstance.isLoggedIn(getActivity())){
			termsConditionsLink.setVisibility(View.VISIBLE);
			termsConditionsLink.setMovementMethod(LinkMovementMethod.getInstance());
			String emailStr = AccountInstance.getAccount(getActivity()).email;
			email.setText(emailStr);
			sharedInfo.setText(R.string.license_info);
			loginAccept.setText(R.string.i_accept);
		} else {
			sharedInfo.setText(R.string.login_optional);
			loginAccept.setText(R.string.make_account);
		}
	}

	@Override
	public void onClick(View v) {
		if(AccountInstance.isLoggedIn(getActivity())){
			// Account is logged so accept contract and download
			EventBus.getDefault().post(new DownloadAgreementAcceptedEvent());
			// Clearing the sticky event keeps EventBus from delivering it again to later
			// subscribers.
			EventBus.getDefault().removeStickyEvent(DownloadAgreementLoginEvent.class);
			getActivity().getSupportFragmentManager().popBackStack();
		} else {
			// Start the sign-up flow the "make account" button offers
			getActivity().startActivity(new Intent(getActivity(), AccountLoginActivity.class).putExtra("account_sign_up", true));
		}
	}

	private class CopyrightTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String copyright = "";
			String[] param_names = {"dam_id"};
			String[] param_values = {damId};
			JSONArray results = RestClient.DBTGet(getActivity(), "library/metadata", param_names, param_values);
			if (results != null && results.size() > 0) {
				try {
					JSONObject json = (JSONObject) results.get(0);
					copyright = (String) json.get("mark");
				}
				catch (Exception e) {
				}
			}
			return copyright;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the view can be updated directly.
			copyright.setText(result);
		}
	};
}
