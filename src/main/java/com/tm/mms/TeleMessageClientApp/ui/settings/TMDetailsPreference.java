/*
 * Custom preference row that shows the user's profile, including name, own number, optional
 * e-mail, initials, avatar colour and enterprise numbers. onCreateView inflates the layout and
 * fills it from CommonUtils static getters. getEnterpriseNumberState picks one of three layouts
 * for enterprise numbers. In the multiple-number case, a tap opens a separate list activity. The
 * avatar background colour is chosen from a hash of the full name, so the same name always gets
 * the same colour.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.MultipleEnterpriseNumbersActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.EnterpriseNumber;

import java.util.ArrayList;

public class TMDetailsPreference extends Preference {
    /**
     * Decides which of the two enterprise-number layouts is visible, or whether both are hidden.
     */
    private enum EnterpriseNumberState {
        NO_ENTERPRISE_NUMBER,
        SINGLE_ENTERPRISE_NUMBER,
        MULTIPLE_ENTERPRISE_NUMBERS,
    }

    public TMDetailsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public TMDetailsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMDetailsPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the Preference framework attaches the returned view
        // itself.
        View customView = inflater.inflate(R.layout.settings_personal_details, parent, false );
        TextView nameText = (TextView) customView.findViewById(R.id.name);
        // Text alignment follows the layout direction, right for RTL and left otherwise, and the
        // same rule is applied to the enterprise number and e-mail fields.
        nameText.setGravity(CommonUtils.isRTL()?Gravity.RIGHT:Gravity.LEFT);
        // phone number
        TextView phoneNumberText = (TextView) customView.findViewById(R.id.phone_number2);

        ViewGroup singleEnterpriseNumberLayout =
                (ViewGroup)customView.findViewById(R.id.single_enterprise_number_layout);
        TextView singleEnterpriseNumberText =
                (TextView) customView.findViewById(R.id.single_enterprise_number_text);
        singleEnterpriseNumberText.setGravity(CommonUtils.isRTL()?Gravity.RIGHT:Gravity.LEFT);

        ViewGroup multipleEnterpriseNumbersLayout =
                (ViewGroup)customView.findViewById(R.id.multiple_enterprise_numbers_layout);

        // Email
        ViewGroup emailLayout = (ViewGroup) customView.findViewById(R.id.email_layout);
        TextView emailText = (TextView) customView.findViewById(R.id.email2);
        emailText.setGravity(CommonUtils.isRTL()?Gravity.RIGHT:Gravity.LEFT);

        TextView initialsText = (TextView) customView.findViewById(R.id.contact_initials);
        ImageView imgaeview=(ImageView)customView.findViewById(R.id.avatar);

        nameText.setText(CommonUtils.getMyFirstName() + " " + CommonUtils.getMyLastName());
        phoneNumberText.setText(CommonUtils.getMyNum());
        // The e-mail row is collapsed with GONE when there is no address, so it takes no space.
        if (!TextUtils.isEmpty(CommonUtils.getMyEmail())) {
            emailLayout.setVisibility(View.VISIBLE);
            emailText.setText(CommonUtils.getMyEmail());
        }
        else {
            emailLayout.setVisibility(View.GONE);
        }

        EnterpriseNumberState enterpriseNumberState = getEnterpriseNumberState();
        switch (enterpriseNumberState) {
            case NO_ENTERPRISE_NUMBER: {
                singleEnterpriseNumberLayout.setVisibility(View.GONE);
                multipleEnterpriseNumbersLayout.setVisibility(View.GONE);
                break;
            }
            case SINGLE_ENTERPRISE_NUMBER: {
                singleEnterpriseNumberLayout.setVisibility(View.VISIBLE);
                multipleEnterpriseNumbersLayout.setVisibility(View.GONE);

                // The single case shows only the value from getEnterpriseNumber; no click handler
                // is attached.
                singleEnterpriseNumberText.setText(CommonUtils.getEnterpriseNumber(getContext()));
                break;
            }
            case MULTIPLE_ENTERPRISE_NUMBERS: {
                singleEnterpriseNumberLayout.setVisibility(View.GONE);
                multipleEnterpriseNumbersLayout.setVisibility(View.VISIBLE);
                multipleEnterpriseNumbersLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), MultipleEnterpriseNumbersActivity.class);
                        // The cast requires the preference to be hosted in an Activity context,
                        // since starting the list screen depends on it.
                        Activity activity = (Activity) getContext();
                        activity.startActivity(intent);
                    }
                });

                break;
            }
        }

        // Initials and avatar colour both derive from the same "first last" string used for the
        // name text.
        initialsText.setText(CommonUtils.getInstance(getContext()).getTwoLettersName(CommonUtils.getMyFirstName() + " " + CommonUtils.getMyLastName()));
        imgaeview.setBackgroundResource(getCircleHashBased(CommonUtils.getMyFirstName() + " " + CommonUtils.getMyLastName()));
        return customView;
    }

    /**
     * hasEnterpriseNumber is checked first. After that, the list decides the state. One entry
     * holding exactly one number gives SINGLE. One entry holding several numbers, or more than one
     * entry, gives MULTIPLE. An empty list gives NONE.
     */
    private EnterpriseNumberState getEnterpriseNumberState() {
        EnterpriseNumberState enterpriseNumberState;
        if (!CommonUtils.hasEnterpriseNumber(getContext())) {
            enterpriseNumberState = EnterpriseNumberState.NO_ENTERPRISE_NUMBER;
        }
        else {
            ArrayList<EnterpriseNumber> enterpriseNumbers =
                    CommonUtils.getEnterpriseNumbers(getContext());
            if (enterpriseNumbers.size() == 1) {
                if (enterpriseNumbers.get(0).getEnterpriseNumbers().length == 1) {
                    enterpriseNumberState = EnterpriseNumberState.SINGLE_ENTERPRISE_NUMBER;
                }
                else {
                    enterpriseNumberState = EnterpriseNumberState.MULTIPLE_ENTERPRISE_NUMBERS;
                }
            }
            else if (enterpriseNumbers.size() > 1) {
                enterpriseNumberState = EnterpriseNumberState.MULTIPLE_ENTERPRISE_NUMBERS;
            }
            else {
                enterpriseNumberState = EnterpriseNumberState.NO_ENTERPRISE_NUMBER;
            }
        }
        return enterpriseNumberState;
    }

    private int getCircleHashBased(String name) {
        int img = R.drawable.contact_infogreen;
        // Java's % keeps the sign of the hash, so index is between -4 and 4. For example, hash 7
        // gives 2, which is orange. A negative hash such as -3 matches no case and keeps the green
        // default.
        int index = name.hashCode() % 5;
        switch (index) {
            case 0:
                img = R.drawable.contact_infoyellow;
                break;
            case 1:
                img = R.drawable.contact_infogreen;
                break;
            case 2:
                img = R.drawable.contact_infoorange;
                break;
            case 3:
                img = R.drawable.contact_infored;
                break;
            case 4:
                img = R.drawable.contact_infopurple;
                break;
        }
        return img;
    }
}
