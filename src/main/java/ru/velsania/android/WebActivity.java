package ru.velsania.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the image of one event, given by the long extra "ImageEventID", as the server sends it
 * from /api/EventImage.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);

        final ImageView imageView = (ImageView)findViewById(R.id.event_imageview);
        final View statusView = findViewById(R.id.status);
        final TextView statusMessageView = (TextView)findViewById(R.id.status_message);
        statusMessageView.setText(R.string.progress);

        // A missing extra gives 0, and 0 or a negative ID skips the request and shows the
        // not-found message.
        final long imageEventID = getIntent().getLongExtra("ImageEventID", 0);
        SupportRequestActivity.addLogMessage("WebActivity.onCreate: imageEventID=" + imageEventID);

        // The image is fetched off the UI thread; the views are updated back on it.
        new Thread() {
            @Override
            public void run() {
                // A null result from getEventImage is treated as no image.
                final Bitmap bitmap = (imageEventID > 0) ? APIClient.getEventImage(imageEventID) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread is not tied to the activity, so a result arriving after the
                        // activity finishes is dropped.
                        if (isFinishing()) {
                            return;
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                            statusView.setVisibility(View.GONE);
                        } else {
                            // Without an image the spinner goes and the message stays.
                            findViewById(R.id.progressbar).setVisibility(View.GONE);
                            statusMessageView.setText(R.string.web_event_image_not_found);
                        }
                    }
                });
            }
        }.start();
    }
}
