/*
 * Backs a grid whose rows are String pairs. Index 0 is the label shown on a button, and index 1 is
 * "true" when that label should get an info icon that opens a lookup page. getView inflates a
 * fresh row each time and wires two buttons: the label button builds a dialog holding a WebView,
 * and the cancel button deletes the row. Removals act directly on the list passed to the
 * constructor.
 */
package org.belrovan.android.signin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.belrovan.android.R;

public class MyGridAdapter extends BaseAdapter {

    private ArrayList<String[]> list;
    private Context mContext;
    private Button pat_all;
    private  Button canc;
    private AlertDialog dial;
    private LayoutInflater inflater;
    public String data;
    public List<String> suggest;

    //constructor
    public MyGridAdapter(Context context, ArrayList<String[]> l) {
        mContext = context;
        list = l;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    // getView method is called for each item of GridView
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so a new row is inflated on every call.
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflater.inflate(R.layout.grid_item,parent,false);

         pat_all = (Button) myView.findViewById(R.id.patology);
        canc = (Button) myView.findViewById(R.id.cancel);

        pat_all.setText(list.get(position)[0]);
        pat_all.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        pat_all.setTextSize(14);
        pat_all.setPadding(10,0,10,0);

        // The icon and click handler are set only when the second entry is exactly "true". On
        // other rows the label button does nothing when clicked.
        if(list.get(position)[1].equals("true")){
            pat_all.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_white_24dp, 0);
            // Tinting compound drawables needs API 23, so older devices keep the icon's own color.
            if(Build.VERSION.SDK_INT >=23) {
                pat_all.setCompoundDrawableTintList(ColorStateList.valueOf(Color.parseColor("#0097a7")));
            }

            pat_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Spaces become underscores to form the page title. For example, "heart
                    // attack" gives /wiki/heart_attack on the Wikipedia subdomain for the device
                    // language, such as en.
                    String parole = list.get(position)[0].toString().replace(" ","_");
                    String uri = "https://"+ Locale.getDefault().getLanguage()+".wikipedia.org/wiki/"+parole;


                    final View r = inflater.inflate(R.layout.web_dictionary,null);
                    WebView scheda = (WebView) r.findViewById(R.id.web);
                    scheda.loadUrl(uri);
                    // Links open inside the same WebView instead of another app. The dialog is
                    // shown only when a page finishes loading, so it appears once content is
                    // there.
                    scheda.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }


                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            dial.show();

                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.MyNumberPickerStyle);
                    builder.setView(r);
                    builder.setCancelable(true);
                    builder.setPositiveButton(mContext.getString(R.string.close_txt), null);
                    dial = builder.create();
                }
            });
        }


        canc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured when this row was built. Invalidating the data
                // set makes the grid rebuild every row with fresh positions.
                list.remove(position);
                notifyDataSetInvalidated();
            }
        });
        return myView;

    }

    @Override
    public Object getItem(int position) {
        return list.get(position)[0];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }
}
