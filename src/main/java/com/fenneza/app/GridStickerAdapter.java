package com.fenneza.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GridStickerAdapter extends ArrayAdapter<StickerItem> {

    private final Context context;
    boolean Local;
    String strUrl, packSlug, imageDirectory, imgFormat;
    int Column;


    public GridStickerAdapter(Context context, int textViewResourceId,
                              ArrayList<StickerItem> stickerItems, String packSlug, boolean local, int column) {
        super(context, textViewResourceId, stickerItems);
        this.context = context;
        // The format is read once, so a changed setting takes effect only in a new adapter.
        imgFormat = SaveUserSettings.getImageFormat(context);
        Local = local;
        this.packSlug = packSlug;
        Column = column;

        if (Local)
            imageDirectory = "file://" + AppController.SD_CARD + packSlug + File.separator;
        else
            imageDirectory = AppController.STICKERS_DIR_URL + imgFormat + File.separator + packSlug + File.separator;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        StickerItem stickerItem = getItem(position);
        // A 3-column grid gets the larger item layout; any other column count gets the small one.
        if (rowView == null)
            if(Column == 3)
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.sticker_item, parent, false);
            else
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.sticker_item_small, parent, false);

        // The holder is stored under R.id.id_holder, so findViewById runs once per recycled view.
        ViewHolder viewHolder = (ViewHolder) rowView.getTag(R.id.id_holder);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(R.id.id_holder, viewHolder);
        }

        String itemTitle = stickerItem.getName() + "." + imgFormat;

        // strUrl is shared and overwritten on every call, so it holds only the address of the most
        // recently bound item.
        strUrl = imageDirectory + itemTitle;

        Glide.with(context)
                .load(strUrl)
                .into(viewHolder.sticker);

        return rowView;
    }

    /**
     * Opens the file under the "stickers/" assets folder; on an IOException the error is printed
     * and decoding goes on with a null stream.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = getContext().getAssets();

        InputStream istr = null;
        try {
            istr = assetManager.open("stickers/" + strName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);

        return bitmap;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1; any exception makes it return null,
     * and the stream is left open for the caller to close.
     */
    public static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = null;
        try {
            buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                buffer = new byte[1024];
            }
            return os.toByteArray();
        } catch (Exception e) {
        }
        return null;
    }


    private class ViewHolder {
        ImageView sticker;

        public ViewHolder(View rowView) {
            sticker = (ImageView) rowView.findViewById(R.id.sticker_image);
        }
    }
}
