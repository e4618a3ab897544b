/*
 * Adapts a list of PackItem objects into pack_item rows that show each pack's title, display price
 * and icon. Rows are recycled, and each inflated view keeps a ViewHolder under the R.id.id_holder
 * tag, so its child views are looked up only once. Icons load over the network through the
 * ImageLoader held by AppController.
 */
package com.fenneza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class PacksAdapter extends ArrayAdapter<PackItem> {
    ImageLoader aImageLoader = AppController.getInstance().getImageLoader();
    String thePackPrice;

    public PacksAdapter(Context context, int textViewResourceId, ArrayList<PackItem> Packs) {
        super(context, textViewResourceId, Packs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.pack_item, parent, false);
        }
        // The loader is taken when the adapter is built; if it was still null then, it is fetched
        // again before any icon is bound.
        if(aImageLoader == null){
            aImageLoader = AppController.getInstance().getImageLoader();
        }
        ViewHolder holder = (ViewHolder) convertView.getTag(R.id.id_holder);
        if (holder == null) {
            holder = new ViewHolder(convertView);
            convertView.setTag(R.id.id_holder, holder);
        }
        PackItem pack = getItem(position);
        holder.title.setText(pack.getTitle());
        holder.price.setText(pack.getStringPrice());

        // The icon is named after the slug with a ".png" suffix, so slug "cats" gives the icons
        // base URL followed by "cats.png".
        String picUrl = AppController.STICKER_ICON_DIR_URL + pack.getSlug() + ".png";
        holder.icon.setImageUrl(picUrl, aImageLoader);

        return convertView;
    }

    private class ViewHolder {

        TextView price;
        TextView title;
        NetworkImageView icon;

        public ViewHolder(View convertView) {
            price = (TextView) convertView.findViewById(R.id.pack_price);
            title = (TextView) convertView.findViewById(R.id.pack_title);
            icon = (NetworkImageView) convertView.findViewById(R.id.pack_icon);
        }
    }
}
