package com.mitemex.android.bibleis.widgets;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.mitemex.android.bibleis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Autocomplte to suggest email addresses.
 * Pulls user email from their device based on Patterns.EMAIL_ADDRESS pattern.
 *
 */
public class AutoCompleteEmailTextView extends AutoCompleteTextView {

    private Context m_context              = null;
    private InterfaceListener m_interface_listener = null;

    public AutoCompleteEmailTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The listener is optional and is set only when the hosting Context implements
        // InterfaceListener; otherwise dropdown clicks are ignored.
        if(context instanceof InterfaceListener) {
            m_interface_listener = (InterfaceListener)context;
        }
        m_context = context;
        getUserEmails();
    }

    /**
     * Same setup as the two-argument constructor.
     */
    public AutoCompleteEmailTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context = context;
        if(context instanceof InterfaceListener) {
            m_interface_listener = (InterfaceListener)context;
        }
        getUserEmails();
    }

    /**
     * Offers only account names that match Patterns.EMAIL_ADDRESS, in account order, each once. If
     * none match, the view gets no adapter, no text and no click listener.
     */
    private void getUserEmails() {

        //Get email list
        final List<String> email_list = new ArrayList<String>();
        Pattern email_pattern = Patterns.EMAIL_ADDRESS;
        // Any failure while reading accounts is swallowed. Addresses collected before the failure
        // are still offered.
        try {
            if(m_context != null) {
                AccountManager user_accounts = AccountManager.get(m_context);
                Account[] accounts = user_accounts.getAccounts();
                for(Account account : accounts) {
                    String possible_email = account.name;
                    if(email_pattern.matcher(possible_email).matches()) {
                        // Skipping duplicates keeps the first occurrence in its place, so adapter
                        // positions stay unique.
                        if(!email_list.contains(possible_email)) {
                            email_list.add(possible_email);
                        }
                    }
                }
            }
        } catch(Exception e) {
            //Accounts could not be read; continue without suggestions.
        }

        // With an empty list the field keeps whatever text it already had.
        if(m_context != null && email_list.size() > 0) {
            //Setup auto complete to display email list
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_context, R.layout.autocomplete_dropdown_item, email_list);
            setAdapter(adapter);

            //Fill the field with the first email by default
            setText(email_list.get(0));

            //Pass up item selection events to parent via interface
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (m_interface_listener != null) {
                        // The position indexes the filtered adapter; report the email_list index instead.
                        m_interface_listener.onAutocompleteItemSelected(email_list.indexOf(parent.getItemAtPosition(position)));
                    }
                }
            });
        }
    }

    public interface InterfaceListener {
        public void onAutocompleteItemSelected(int position);
    }
}
