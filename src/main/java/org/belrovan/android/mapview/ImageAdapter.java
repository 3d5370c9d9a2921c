package org.belrovan.android.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one accident for an AccidentImageView. getState() tells the grid what its empty
 * view says: 0 while the pictures are being downloaded, 1 when there is none, 3 when the server
 * could not be reached.
 */
public class ImageAdapter extends BaseAdapter {

    private final Context context;
    private final List<Bitmap> images = new ArrayList<>();
    private int state = 0;

    public ImageAdapter(Context context) {
        this.context = context;
    }

    public int getState() {
        return state;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        imageView.setImageBitmap(images.get(position));
        return imageView;
    }
}
