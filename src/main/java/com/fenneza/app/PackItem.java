/*
 * Serializable data holder for one sticker pack: the constructor fills title, slug, about text,
 * enabled flag, sort order, length, price and header, and the getters read them back.
 * getHeadingUrl and getStringPrice derive a header image URL and a display price from the slug and
 * the price.
 */
package com.fenneza.app;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class PackItem implements Serializable{
    int Header;

    public int getSort() {
        return Sort;
    }

    public int getEnabled() {
        return Enabled;
    }

    int Sort;
        int Enabled;
        public String getTitle() {
            return Title;
        }

        public String getSlug() {
            return Slug;
        }

        public String getAbout() {
            return About;
        }

        public int getLength() {
            return Length;
        }

        public int getPrice() {
            return Price;
        }

        public Drawable getIcon() {
            return Icon;
        }

    public String getHeadingUrl(){
        // Appends the slug and ".jpg" to the shared headers base URL, so slug "cats" gives that
        // base followed by "cats.jpg".
        return AppController.STICKER_HEADERS_DIR_URL +this.Slug+".jpg";
    }


        public String getStringPrice(){
        String priceStr = "FREE";
        // Zero means free; any other price, negative included, is multiplied by 1000, so a price
        // of 5 becomes "5000 Tomans".
        if(this.Price == 0){
            priceStr = "FREE";
        }else{
            priceStr = String.valueOf(this.Price*1000) + " Tomans";
        }
        return priceStr;
    }


        String Title;
        String Slug;
        String About;
        int Length;
        int Price;
        Drawable Icon;

        public int getHeader() {
            return Header;
        }

        public PackItem(String title,String slug,String about,int enabled,int sort, int length, int price,int header) {
            this.Title = title;
            this.Slug = slug;
            this.About = about;
            this.Length = length;
            this.Price = price;
            this.Enabled = enabled;
            this.Sort = sort;
            this.Header = header;

        }
}
