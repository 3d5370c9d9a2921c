/*
 * Builds the list of allergies for the registration result, suggesting Wikipedia article titles as
 * the user types. While the page is visible, each text change sends an opensearch request through
 * the shared Volley queue and puts the returned titles in the field's dropdown. The add button
 * appends the typed text to the grid as a row of text plus whether a suggestion was picked.
 * setUserVisibleHint sets the visible flag, reloads rows from the activity's result and wires the
 * shared next button, whose click writes the rows back as newline-separated text and moves the
 * pager on.
 */
package org.belrovan.android.signin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

public class Signin10Fragment extends Fragment {

    private Button back, next;
    private RegistrationActivity regActivity;
    public List<String> suggest;
    /**
     * Gates both the sending of suggestion requests and the applying of late responses. It is true
     * only between a visible hint and the next hidden one.
     */
    private boolean visible = false;
    public String data;
    public AutoCompleteTextView autoComplete;
    public ArrayAdapter<String> aAdapter;
    private Button add;
    private GridView grid;
    private MyGridAdapter myGridAdapter;
    /**
     * Backing list of the grid adapter: each row is {text, "true" or "false"}, the second being
     * the suggested flag at the time of adding.
     */
    private ArrayList<String[]> array;
    /**
     * Becomes true when a dropdown item is clicked and is cleared by every later edit and by each
     * add, so it marks only the current text.
     */
    private boolean suggested = false;
    private String[] temp;
    private String[] alls;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.signin_tenth, container, false);

        regActivity = (RegistrationActivity) getActivity();

        // next and back belong to the activity, not this page's layout, so every page that becomes
        // visible must rewire next itself.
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

                // Clearing the field after an add also passes through here while visible, sending
                // a request with an empty search.
                if(visible) {

                    suggested = false;

                    String query;
                    try {
                        // Percent-encodes the trimmed text, so "peanut butter" becomes
                        // "peanut+butter". The catch branch only swaps spaces for '+' and leaves
                        // other characters raw.
                        query = URLEncoder.encode(s.toString().trim(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        query = s.toString().trim().replace(" ","+");
                    }
                    // The Wikipedia host is chosen from the device language, for example "fr" for
                    // a French locale. Results are capped at six titles.
                    String wikiurl = "https://"+ Locale.getDefault().getLanguage()+".wikipedia.org/w/api.php?action=opensearch&search=" + query + "&limit=6&namespace=0&format=json";
                    StringRequest jreq = new StringRequest(Request.Method.GET, wikiurl, new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("response ", "" + response);
                            try {
                                // A fresh list is made before parsing, so a malformed response
                                // leaves the dropdown empty rather than showing stale titles.
                                suggest = new ArrayList();
                                JSONArray object = new JSONArray(response);

                                // An opensearch reply is a JSON array whose element 1 holds the
                                // matching titles; the other elements are not read.
                                for (int i = 0; i < object.getJSONArray(1).length(); i++) {
                                    suggest.add(object.getJSONArray(1).getString(i));
                                }
                            } catch (JSONException e) {
                                //don`t worry about this
                                Log.w("warning",e);
                            }
                            // A response arriving after the page was hidden is dropped, so it
                            // never replaces the adapter of a page that is off screen.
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
                        // Network errors are ignored, leaving the previous suggestion adapter in
                        // place.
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


        grid = (GridView) root.findViewById(R.id.allergies_grid);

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

                // Blank text adds nothing. Text of only spaces is still added, as the check does
                // not trim.
                if(!autoComplete.getText().toString().equals("")){
                    temp = new String[2];
                    temp[0] = autoComplete.getText().toString();
                    // Stored as the string "true" or "false"; rows reloaded from the result are
                    // always "false".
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

    private void setNext() {

        // Only wires the button while visible, so a hidden page cannot replace the handler that
        // the visible page installed.
        if (visible) {

            next.setBackgroundResource(R.drawable.login_buttonstyle);
            next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Disabled at once so a second tap cannot join the list twice or skip two
                    // pages; setUserVisibleHint enables it again.
                    next.setEnabled(false);

                    // Rebuilds the stored value from scratch: with three rows a, b, c it ends as
                    // "a\nb\nc", with a newline only between rows. With no rows it stays empty.
                    regActivity.result.setAllergies("");
                    for (int i = 0; i < myGridAdapter.getCount(); i++) {
                        regActivity.result.setAllergies(regActivity.result.getAllergies().concat(myGridAdapter.getItem(i).toString()));
                        if(i<(myGridAdapter.getCount()-1)) regActivity.result.setAllergies(regActivity.result.getAllergies().concat("\n"));
                    }

                    // Runs after the result is written, so the next page already sees the updated
                    // list.
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                }
            });


        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive while the fragment is detached; the checks keep getActivity and
        // regActivity from being used then.
        if ((isVisibleToUser && getActivity()!= null) && isAdded()) {


            // An empty stored value leaves the grid as it is, so rows added but not yet saved are
            // kept.
            if(!regActivity.result.getAllergies().equals("")){
                alls = null;
                array.clear(); grid.invalidateViews(); grid.invalidate();
                myGridAdapter.notifyDataSetChanged();
                // Splitting on "\n" reverses the join done by the next handler, turning "a\nb"
                // back into two rows.
                alls = regActivity.result.getAllergies().split("\n");
                for(int i = 0; i<alls.length; i++) {
                    String[] entry = new String[2];
                    entry[0] = alls[i];
                    entry[1] =  "false";
                    array.add(entry);
                    grid.invalidateViews();
                }
            }

            next.setEnabled(true);

            visible = true;

            // White is set first, but setNext then sets the text color again whenever visible is
            // true.
            next.setTextColor(Color.WHITE);

            setNext();

        } else {

            // Clearing the flag stops new requests and makes pending responses skip the adapter
            // update.
            visible = false;
            alls = null;

        }
    }


}
