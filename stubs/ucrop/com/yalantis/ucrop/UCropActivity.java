// Stand-in for uCrop's crop screen (com.yalantis:ucrop, not served by Maven Central). No gestures:
// it shows the picture and, on "Done", cuts the largest centred piece of the requested aspect
// ratio, scales it down to the requested maximum size, writes it to the output URI in the
// options' format and quality, and returns that URI. Its views carry the ids the app looks up
// (toolbar, ucrop_frame, wrapper_controls, wrapper_states).
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {
    public static final int ALL = 3;

    private Bundle options = new Bundle();
    private Uri inputUri;
    private Uri outputUri;

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle given = intent.getBundleExtra(UCrop.EXTRA_OPTIONS);
        if (given != null) options = given;
        inputUri = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        outputUri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);

        RelativeLayout root = new RelativeLayout(this);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(id("toolbar"));
        toolbar.setBackgroundColor(options.getInt(UCrop.Options.EXTRA_TOOL_BAR_COLOR, 0xFF303030));
        toolbar.setTitleTextColor(options.getInt(UCrop.Options.EXTRA_UCROP_TITLE_COLOR_TOOLBAR, 0xFFFFFFFF));
        toolbar.setTitle(options.getString(UCrop.Options.EXTRA_UCROP_TITLE_TEXT_TOOLBAR, ""));
        MenuItem done = toolbar.getMenu().add("Done");
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        done.setOnMenuItemClickListener(item -> {
            cropAndFinish();
            return true;
        });
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(toolbar, toolbarParams);

        LinearLayout controls = new LinearLayout(this);
        controls.setId(id("wrapper_controls"));
        RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(controls, controlsParams);

        LinearLayout states = new LinearLayout(this);
        states.setId(id("wrapper_states"));
        RelativeLayout.LayoutParams statesParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statesParams.addRule(RelativeLayout.ABOVE, controls.getId());
        root.addView(states, statesParams);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(id("ucrop_frame"));
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        frameParams.addRule(RelativeLayout.ABOVE, states.getId());
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // decoded as "Done" decodes it (bounded by the maximum size); an unreadable picture leaves the preview empty
        if (inputUri != null) try { preview.setImageBitmap(decode()); } catch (Exception e) { preview.setImageDrawable(null); }
        frame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(frame, frameParams);

        setContentView(root);
    }

    private void cropAndFinish() {
        try {
            Bitmap cropped = crop(decode());
            String formatName = options.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, Bitmap.CompressFormat.JPEG.name());
            int quality = options.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);
            try (OutputStream out = getContentResolver().openOutputStream(outputUri)) {
                cropped.compress(Bitmap.CompressFormat.valueOf(formatName), quality, out);
            }
            // The result carries only the output URI, while uCrop's own activity also returns the
            // crop's aspect ratio, width, height and offsets as extras.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri).setData(outputUri));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    /** Decodes the input, halving the sample size until both sides fit the options' max bitmap size. */
    private Bitmap decode() throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(inputUri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // A missing or zero max bitmap size means no limit here, so the picture decodes at full
        // size, whereas uCrop works out a limit from the device when none is given.
        int maxSize = options.getInt(UCrop.Options.EXTRA_MAX_BITMAP_SIZE, 0);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (maxSize > 0 && (bounds.outWidth / decode.inSampleSize > maxSize || bounds.outHeight / decode.inSampleSize > maxSize)) {
            decode.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(inputUri)) {
            // The picture decodes as stored, with no EXIF orientation applied, whereas uCrop turns
            // it upright before showing and cropping it.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decode);
            if (bitmap == null) throw new IllegalArgumentException("cannot decode " + inputUri);
            return bitmap;
        }
    }

    /** The largest centred piece of the intent's aspect ratio, scaled down to its max size. */
    private Bitmap crop(Bitmap source) {
        Intent intent = getIntent();
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        int width = source.getWidth();
        int height = source.getHeight();
        if (ratioX > 0 && ratioY > 0) {
            if (width * ratioY > height * ratioX) {
                width = Math.round(height * ratioX / ratioY);
            } else {
                height = Math.round(width * ratioY / ratioX);
            }
        }
        Bitmap piece = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        int maxX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        if (maxX > 0 && maxY > 0 && (width > maxX || height > maxY)) {
            float scale = Math.min((float) maxX / width, (float) maxY / height);
            piece = Bitmap.createScaledBitmap(piece, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }
        return piece;
    }
}
