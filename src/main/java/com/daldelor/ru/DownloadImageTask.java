/*
 * Loads an image from a URL on a background thread and puts the decoded bitmap into the ImageView
 * given at construction. The request carries the Firebase instance token, read once in the
 * constructor, in an X-APPLICATION-SESSION header. doInBackground uses only the first URL
 * argument.
 */
package com.daldelor.ru;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    private String NotificationToken;

    public DownloadImageTask(ImageView imageView) {
        this.bmImage = imageView;
        this.NotificationToken = FirebaseInstanceId.getInstance().getToken();
    }

    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap;
        try {
            URLConnection connection = new URL(urls[0]).openConnection();
            connection.setDoInput(true);
            connection.setRequestProperty("X-APPLICATION-SESSION", this.NotificationToken);
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap bitmap) {
        this.bmImage.setImageBitmap(bitmap);
    }
}
