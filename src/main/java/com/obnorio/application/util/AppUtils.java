/*
 * Static helpers for an Android app that convert screen units, build EXIF- or MediaStore-rotated
 * picture thumbnails and save them as JPEG, format and parse dates, build common request
 * parameters, and create a client-certificate SSL socket factory. The picture path runs from
 * createPictureFile through createThumbnailFromUri or createThumbnailFromFile, both of which call
 * rotateBitmap. Most helpers catch exceptions, log them under TAG and return a fallback (null, an
 * empty string or the current time) instead of throwing. No state is shared between calls; each
 * date helper builds its own SimpleDateFormat.
 */
package com.obnorio.application.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.R;
import com.obnorio.application.model.Pharmacy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;

public class AppUtils {
    private final static String TAG = AppUtils.class.getSimpleName();

    /**
     * Builds two Location objects only so that distanceTo can compute the straight-line distance
     * in meters; the provider strings given to them play no part in the result.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        Location loc1 = new Location("First");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);
        Location loc2 = new Location("point B");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);

        // distanceTo returns meters
        return loc1.distanceTo(loc2);
    }

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Android's baseline density is 160 dpi, so at 480 dpi the factor is 3.0 and 10 dp becomes
        // 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public static int getImageOrientation(Context context, Uri imageUri) {
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        // Reads the rotation in degrees from the MediaStore orientation column; orientation stays
        // 0 unless the query returns exactly one row.
        Cursor crc = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
        int orientation = 0;
        if (crc.getCount() == 1) {
            crc.moveToFirst();
            orientation = crc.getInt(0);
        }
        return orientation;
    }

    public static Bitmap createThumbnailFromUri(Context context, Uri picture, File pictureFile, boolean thumbnail) {
        Bitmap pictureBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension while decoding, so a 4000x3000 image is
            // decoded as 2000x1500, which cuts memory use by four.
            options.inSampleSize = 2;
            InputStream pictureStream = context.getContentResolver().openInputStream(picture);
            pictureBitmap = BitmapFactory.decodeStream(pictureStream, null, options);
            pictureStream.close();
            // The orientation from getImageOrientation is in degrees (0, 90, 180 or 270) and goes
            // straight to rotateBitmap.
            int orientation = getImageOrientation(context, picture);
            pictureBitmap = rotateBitmap(pictureBitmap, orientation);
            // extractThumbnail scales and center-crops to a 256x256 square, so non-square pictures
            // lose their edges.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(pictureBitmap, 256, 256);
            // The flag only decides which bitmap is written to pictureFile; the method returns the
            // 256x256 thumbnail either way.
            if (thumbnail) {
                FileOutputStream fos = new FileOutputStream(pictureFile.getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } else {
                FileOutputStream fos = new FileOutputStream(pictureFile.getAbsolutePath());
                pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            }
            // The full-size bitmap is recycled only after it may have been written, and the
            // thumbnail replaces it as the return value.
            pictureBitmap.recycle();
            pictureBitmap = bitmap;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        return pictureBitmap;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // postRotate turns about the origin, but createBitmap recomputes the bounds of the
        // transformed rectangle, so the result is not clipped and width and height swap for 90 and
        // 270. The final true turns on bilinear filtering.
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap createThumbnailFromFile(File filePicture, boolean thumbnail) {
        Bitmap pictureBitmap;
        try {
            FileInputStream fd = new FileInputStream(filePicture);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            pictureBitmap = BitmapFactory.decodeStream(fd, null, options);
            fd.close();
            try {
                // The EXIF tag is read from the same path that was just decoded; a tag that is
                // missing or unknown falls through with rotate at 0.
                ExifInterface exif = new ExifInterface(filePicture.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotate = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
                pictureBitmap = rotateBitmap(pictureBitmap, rotate);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // This path crops to 512x512, twice the size of the URI path.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(pictureBitmap, 512, 512);
            if (thumbnail) {
                // The output overwrites the source file itself, so after a call with thumbnail
                // true only the 512x512 crop remains on disk.
                FileOutputStream fos = new FileOutputStream(filePicture.getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } else {
                FileOutputStream fos = new FileOutputStream(filePicture.getAbsolutePath());
                pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            }
            pictureBitmap.recycle();
            pictureBitmap = bitmap;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        return pictureBitmap;
    }

    public static RequestParams buildRequestParams(Context context) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("language", String.valueOf(Locale.getDefault().getLanguage().toLowerCase()));
        requestParams.put("os", "android");
        // Combines the lower-case language with the upper-case country, for example "en" and "US"
        // giving "en_US".
        requestParams.put("locale_identifier", Locale.getDefault().getLanguage().toLowerCase() + "_" + Locale.getDefault().getCountry().toUpperCase());
        // "0" is sent when the package version cannot be read.
        String version = "0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        requestParams.put("version", version);
        requestParams.put("app_id", "1");
        return requestParams;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive, so a model that repeats the manufacturer's exact
        // spelling is used alone and the manufacturer is not doubled.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as given; null or empty input
     * returns an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String formatDateWithWeekday(Context context, String date) {
        String weekDay = "";
        try {

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            // The input must be "yyyy/MM/dd", the same pattern formatDay writes. A parse failure
            // jumps to the catch before anything is appended, so the method returns an empty
            // string.
            calendar.setTime(sdf.parse(date));

            // Maps the calendar day to a localized string resource; the switch covers all seven
            // values, so every parsed date gets a weekday name.
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    weekDay += (context.getString(R.string.monday));
                    break;
                case Calendar.TUESDAY:
                    weekDay += (context.getString(R.string.tuesday));
                    break;
                case Calendar.WEDNESDAY:
                    weekDay += (context.getString(R.string.wednesday));
                    break;
                case Calendar.THURSDAY:
                    weekDay += (context.getString(R.string.thursday));
                    break;
                case Calendar.FRIDAY:
                    weekDay += (context.getString(R.string.friday));
                    break;
                case Calendar.SATURDAY:
                    weekDay += (context.getString(R.string.saturday));
                    break;
                case Calendar.SUNDAY:
                    weekDay += (context.getString(R.string.sunday));
                    break;
            }
            // The date is parsed a second time and appended in the system's long date format after
            // a space, giving for example a weekday name followed by the long form of the date.
            weekDay += " " + DateFormat.getLongDateFormat(context).format(sdf.parse(date));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return weekDay;
    }

    public static String formatDateLocalized(Context context, Date date) {
        // The pattern comes from the date_formatter resource, so each locale can supply its own
        // layout.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.date_formatter), Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatDateTime(Date date) {
        // The pattern "yyyy/MM/dd HHmm" puts no separator between hours and minutes, so 9:05 in
        // the evening becomes "2105". parseDateTime reads the same pattern back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HHmm", Locale.getDefault());
        String outputDate = "";
        try {
            outputDate = sdf.format(date);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return outputDate;
    }

    public static Date parseDateTime(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HHmm", Locale.getDefault());
        // Defaults to the current time, so an unparsable string returns now, not null, and callers
        // cannot tell that parsing failed.
        Date outputDate = new Date();
        try {
            outputDate = sdf.parse(date);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return outputDate;
    }

    public static SSLSocketFactory createSslSocketFactory(String certificate, String key) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        // Registers the BouncyCastle provider, which PEMParser and the certificate converter rely
        // on; this runs on every call.
        Security.addProvider(new BouncyCastleProvider());
        PEMParser pemReader = new PEMParser(new InputStreamReader(new ByteArrayInputStream(certificate.getBytes())));
        // Only the first PEM object is read, and it must be a certificate; any other kind of
        // object fails the cast.
        X509CertificateHolder pemObject = (X509CertificateHolder) pemReader.readObject();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        X509Certificate cert = converter.getCertificate(pemObject);
        pemReader.close();
        // The key must be Base64 text of an unencrypted PKCS#8 DER RSA private key, that is,
        // without PEM header lines.
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = kf.generatePrivate(spec);
        KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty in-memory keystore without reading any stream.
        clientKeyStore.load(null);
        // Stores the key with a one-certificate chain under a fixed alias and no password,
        // matching the null password given to the socket factory below.
        clientKeyStore.setKeyEntry("alias", privateKey, null, new Certificate[]{cert});
        // The keystore is passed as key material, so connections made with this factory present
        // this certificate as the client certificate.
        return new SSLSocketFactory(clientKeyStore, null);
    }

    public static float spToPx(Context context, float sp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // scaledDensity includes the user's font-size setting, so at density 2.0 with font scale
        // 1.15, 10 sp becomes 23 px, unlike dpToPx.
        return sp * metrics.scaledDensity;
    }

    public static File createPictureFile(Context context, String name) {
        try {
            // Builds a folder under the app's directory in external storage, named by the name
            // argument; mkdirs also creates any missing parent folders.
            File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/" + name);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The millisecond timestamp keeps names distinct between calls, and createNewFile
            // makes an empty file that the thumbnail helpers can later overwrite.
            File pictureFile = new File(folder.getAbsolutePath(), "picture_" + System.currentTimeMillis() + ".jpg");
            pictureFile.createNewFile();
            return pictureFile;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static String formatHour(Context context, Date date) {
        // Like formatDateLocalized, the hour pattern is taken from resources.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.hour_formatter), Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatDay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String outputDate = "";
        try {
            outputDate = sdf.format(date);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return outputDate;
    }

    /**
     * Reads the "yyyy/MM/dd" form written by formatDay; like parseDateTime, it returns the current
     * time when parsing fails.
     */
    public static Date parseDay(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        Date outputDate = new Date();
        try {
            outputDate = sdf.parse(date);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return outputDate;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available, and no active network gives
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void requestCameraPermissions(Context context) {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int permissionCameraCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        boolean permissionCamera = permissionCameraCheck != PackageManager.PERMISSION_GRANTED;
        int permissionWriteStorageCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean permissionWrite = permissionWriteStorageCheck != PackageManager.PERMISSION_GRANTED;
        int permissionReadStorageCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean permissionReadStorage = permissionReadStorageCheck != PackageManager.PERMISSION_GRANTED;
        // If any one of the three permissions is missing, all three are requested together.
        if (permissionCamera | permissionWrite | permissionReadStorage) {
            // The context must be an Activity because of this cast; the result comes back to that
            // Activity with request code 88.
            ActivityCompat.requestPermissions((Activity) context, permissions, 88);
        }
    }

    public static void deleteRecursively(String path) {
        File directory = new File(path);
        // Deletes each direct entry of a directory but leaves the directory itself in place; a
        // plain file is deleted, and a path that does not exist is ignored.
        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                new File(directory, children[i]).delete();
            }
        } else if (directory.isFile()) {
            directory.delete();
        }
    }

    /**
     * Only all-digit values are looked up as a pharmacy CIP; anything else, or a CIP of no stored
     * pharmacy, is returned unchanged. An empty string also matches the pattern.
     */
    public static String getNameByCip(String cip) {
        if (cip.matches("^[0-9]*$")) {
            // executeSingle yields at most one row, or null when no pharmacy has this CIP.
            Pharmacy pharmacy = new Select().from(Pharmacy.class).where("CIP = ?", cip).executeSingle();
            if (pharmacy != null) cip = pharmacy.name;
        }
        return cip;
    }
}
