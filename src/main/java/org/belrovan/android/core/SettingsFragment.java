package org.belrovan.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.belrovan.android.R;

/**
 * The Settings entry of the drawer. It writes the preferences that the dashboard, the biometrics
 * screens and the reminders read from "lightbringer2Prefs": "units" ("international" for °C,
 * "imperial" for °F), "show_service" (ask the activity type at each start), "show_not" (reminders
 * during an activity) and "graph_entries" (points shown at once on the graphs). The defaults are
 * the ones their readers assume.
 */
public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        final SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);

        RadioGroup units = rootView.findViewById(R.id.units_group);
        units.check(prefs.getString("units", "international").equals("international") ? R.id.units_international : R.id.units_imperial);
        units.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                prefs.edit().putString("units", checkedId == R.id.units_international ? "international" : "imperial").apply();
            }
        });

        bindSwitch((SwitchCompat) rootView.findViewById(R.id.show_service_switch), prefs, "show_service");
        bindSwitch((SwitchCompat) rootView.findViewById(R.id.show_not_switch), prefs, "show_not");

        EditText graphEntries = rootView.findViewById(R.id.graph_entries_edit);
        graphEntries.setText("" + prefs.getInt("graph_entries", 25));
        graphEntries.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a whole number above 0 is stored; the field accepts digits only.
                if (s.length() > 0 && s.length() < 6 && Integer.parseInt(s.toString()) > 0) {
                    prefs.edit().putInt("graph_entries", Integer.parseInt(s.toString())).apply();
                }
            }
        });
        return rootView;
    }

    private void bindSwitch(SwitchCompat view, final SharedPreferences prefs, final String key) {
        view.setChecked(prefs.getBoolean(key, true));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                prefs.edit().putBoolean(key, checked).apply();
            }
        });
    }
}
