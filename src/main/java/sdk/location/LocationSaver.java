/*
 * Asks a camera app to write a photo to a file in external storage. The file is named from the
 * current time and, when given, the location. If no camera app answers the intent, the activity is
 * told through ErrorListener.
 */
package sdk.location;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import otl.uhf.R;

/**
 * Takes a photo with the camera app (request code 1) into external storage. The location, when
 * there is one, is kept in the photo's file name: date_latitude_longitude.jpeg.
 */
public class LocationSaver {

    public void save(final Activity activity, Location location) {
        // Locale.US keeps the digits ASCII. The name has one-second resolution, so two saves in
        // the same second and place target the same file.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        String name = dateFormat.format(new Date());
        if (location != null) {
            // Coordinates are printed by Double's toString: 12.5 and -3.25 add _12.5_-3.25.
            name += "_" + location.getLatitude() + "_" + location.getLongitude();
        }
        File photo = new File(Environment.getExternalStorageDirectory(), name + ".jpeg");

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        try {
            // The result comes back to the activity's onActivityResult with request code 1.
            activity.startActivityForResult(captureIntent, 1);
        } catch (ActivityNotFoundException e) {
            // Posted, so the caller has marked the camera busy before it is freed here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof ErrorListener) {
                        ((ErrorListener) activity).onFailure(activity.getString(R.string.camera_not_found));
                    }
                }
            });
        }
    }
}
