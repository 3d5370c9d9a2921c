/*
 * Builds the list of medicines for the registration result, with the same Wikipedia title
 * suggestions used for allergies. Typing while the page is visible queries the opensearch service
 * through the shared Volley queue and fills the field's dropdown with the returned titles. The add
 * button appends the text to the grid with a flag telling whether a dropdown item was picked. When
 * the page becomes visible it reloads rows from the activity's stored medicines and wires the
 * shared next button, which saves the rows as newline-separated text and moves the pager on.
 */
package org.belrovan.android.signin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.belrovan.android.R;
import org.belrovan.android.utils.MyVolleySingleton;

public class Signin10bisFragment extends Fragment {

    private Button back, next;
    private RegistrationActivity regActivity;
    public List<String> suggest;
    /**
     * True only while this page is the visible one; it controls request sending and whether late
     * responses touch the adapter.
     */
    private boolean visible = false;
    public String data;
    public AutoCompleteTextView autoComplete;
    public ArrayAdapter<String> aAdapter;
    private Button add;
    private GridView grid;
    private MyGridAdapter myGridAdapter;
    /**
     * Grid rows, each {text, "true" or "false"}, shared with the grid adapter, so changes show
     * after invalidating the grid.
     */
    private ArrayList<String[]> array;
    /**
     * Set by a dropdown click and reset by every edit and every add, so it only describes the
     * current text.
     */
    private boolean suggested = false;
    private String[] temp;
    private String[] meds;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.signin_tenthbis, container, false);

        regActivity = (RegistrationActivity) getActivity();

        // Buttons of the hosting activity, shared by all pages; this page re-registers its click
        // handler on each visible hint.
        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);
        add = (Button) root.findViewById(R.id.add_btn);

        array = new ArrayList<>();
        myGridAdapter = new MyGridAdapter(getContext(), array);
        suggest = new ArrayList();
        autoComplete = (AutoCompleteTextView) root.findViewById(R.id.search_txt);

        autoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(visible) {

                    suggested = false;

                    String query;
                    try {
                        // URL-encodes the trimmed text, for example "vitamin d" becomes
                        // "vitamin+d". The fallback only replaces spaces.
                        query = URLEncoder.encode(s.toString().trim(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        query = s.toString().trim().replace(" ","+");
                    }
                    // The language subdomain comes from the device locale, and the limit parameter
                    // asks for at most six titles.
                    String wikiurl = "https://"+ Locale.getDefault().getLanguage()+".wikipedia.org/w/api.php?action=opensearch&search=" + query + "&limit=6&namespace=0&format=json";
                    StringRequest jreq = new StringRequest(Request.Method.GET, wikiurl, new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Replaced before parsing, so on a JSON error the dropdown gets an
                                // empty list.
                                suggest = new ArrayList();
                                JSONArray object = new JSONArray(response);

                                // Element 1 of the opensearch reply array holds the suggested
                                // titles.
                                for (int i = 0; i < object.getJSONArray(1).length(); i++) {
                                    suggest.add(object.getJSONArray(1).getString(i));
                                }
                            } catch (JSONException e) {
                                //don`t worry about this
                                e.printStackTrace();
                            }
                            // Responses that arrive after the page is hidden are not applied.
                            if(visible) {
                                regActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        aAdapter = new ArrayAdapter<>(getContext(),
                                                R.layout.pat_all_item, suggest);

                                        autoComplete.setAdapter(aAdapter);
                                        aAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    // Access the RequestQueue through your singleton class.
                    MyVolleySingleton.getInstance(getContext()).addToRequestQueue(jreq);
                }

                return;
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });


        grid = (GridView) root.findViewById(R.id.medicines_grid);

        grid.setAdapter(myGridAdapter);

        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //suggestion is true
                suggested = true;
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty text is ignored. After adding, the field is cleared, which also fires a
                // text change and an empty query.
                if(!autoComplete.getText().toString().equals("")){
                    temp = new String[2];
                    temp[0] = autoComplete.getText().toString();
                    // "true" only if a dropdown item was clicked after the last edit.
                    temp[1] = String.valueOf(suggested);
                    array.add(temp);
                    autoComplete.setText("");
                    grid.invalidateViews();
                    suggested = false;
                    temp = null;
                }


                return;
            }
        });


        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Skips the work when the fragment is not attached, as regActivity and the views may not
        // exist then.
        if ((isVisibleToUser && getActivity()!= null) && isAdded()) {


            // Only a non-empty stored value replaces the grid contents. Otherwise the current rows
            // stay.
            if(!regActivity.result.getMedicines().equals("")){
                meds = null;
                array.clear(); grid.invalidateViews(); grid.invalidate(); myGridAdapter.notifyDataSetChanged();
                // Reverses the newline join from the next handler; each reloaded row is marked
                // "false".
                meds = regActivity.result.getMedicines().split("\n");
                for(int i = 0; i<meds.length; i++) {
                    String[] entry = new String[2];
                    entry[0] = meds[i];
                    entry[1] = "false";
                    array.add(entry);
                    grid.invalidateViews();
                }
            }

            next.setEnabled(true);

            visible = true;

            next.setTextColor(Color.WHITE);

            // Runs after visible is set, since setNext does nothing while visible is false.
            setNext();

        } else {

            // Stops suggestion requests for this page while another page is shown.
            visible = false;
            meds = null;

        }
    }

    private void setNext() {

        if (visible) {

            next.setBackgroundResource(R.drawable.login_buttonstyle);
            next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Blocks repeated taps until the page is shown again and re-enables the
                    // button.
                    next.setEnabled(false);

                    // Reset before joining, so removed rows do not linger. Two rows x and y give
                    // "x\ny", and an empty grid gives "".
                    regActivity.result.setMedicines("");
                    for (int i = 0; i < myGridAdapter.getCount(); i++) {
                        regActivity.result.setMedicines(regActivity.result.getMedicines().concat(myGridAdapter.getItem(i).toString()));
                        if(i<(myGridAdapter.getCount()-1)) regActivity.result.setMedicines(regActivity.result.getMedicines().concat("\n"));
                    }

                    // Advances one page only after the medicines string is stored.
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                }
            });


        }
    }


}
