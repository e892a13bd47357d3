package com.obnorio.application.activity.prescription;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.capture.CapturePictureActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.backend.Backend;
import com.obnorio.backend.Data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the prescription and advice tests share: an account as the PIN screen leaves it active,
 * certified and known to the backend; pharmacies as the pharmacy service describes them; requests
 * the backend holds; the camera; and the taps on menus and toasts.
 */
public final class DocumentsHost {

    private DocumentsHost() {
    }

    /** Claire Martin, certified and active (see AppHost.certifiedAccount). */
    public static Account certifiedAccount(Backend backend) throws Exception {
        Account account = AppHost.certifiedAccount(backend, "patient-7", "2468");
        account.firstName = "Claire";
        account.lastName = "Martin";
        account.save();
        return account;
    }

    /** Louis Bernard, as the profile screen saves a new account: not yet associated nor certified. */
    public static Account newAccount() {
        Account account = new Account();
        account.firstName = "Louis";
        account.lastName = "Bernard";
        account.email = "louis@example.org";
        account.gender = "M";
        account.phone = "0612345678";
        account.birthDate = "14/03/1985";
        account.save();
        ObnorioApplication.getInstance().setLastActivity(account.getId());
        return account;
    }

    /** Once the backend has associated Louis, its enrolment refuses the login it gave him. The app
     * reads the association's reply only when the main looper runs, which this does not do. */
    public static void refuseEnrolment(Backend backend) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (backend) {
                JSONObject associated = Data.find(backend.data.list("accounts"), "email", "louis@example.org");
                if (associated != null && associated.has("password")) {
                    associated.put("password", "");
                    return;
                }
            }
        }
        throw new AssertionError("No association");
    }

    /** The pharmacy of that CIP stored on the phone as the pharmacy service describes it. */
    public static Pharmacy pharmacy(Backend backend, String cip) throws Exception {
        JSONArray pharmacies = backend.data.list("pharmacies");
        for (int i = 0; i < pharmacies.length(); i++) {
            JSONObject described = new JSONObject(pharmacies.getJSONObject(i).toString()).put("codecip", cip);
            if (described.getString("CIP").equals(cip)) {
                Pharmacy pharmacy = Pharmacy.fromJsonWithLocale(new JSONObject().put("pharmacies", new JSONArray().put(described)),
                        described.getString("id"), true);
                pharmacy.favorite = true;
                pharmacy.save();
                return pharmacy;
            }
        }
        throw new IllegalArgumentException(cip);
    }

    /** A request of the account kept by the backend in list, as the app's upload left it. */
    public static JSONObject held(Backend backend, String list, int id, Account account, Pharmacy pharmacy) throws Exception {
        JSONObject request = new JSONObject().put("id", id).put("uid", account.uid).put("statusCode", 3)
                .put("message", "Request " + id).put("date", System.currentTimeMillis() / 1000).put("read", false)
                .put("pharmacy", new JSONObject().put("CIP", pharmacy.cip).put("name", pharmacy.name));
        backend.data.list(list).put(request);
        return request;
    }

    /** Posts a form as the pharmacy's software does. */
    public static void post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.BASE + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    public static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static File photoFile(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), photo());
        return file;
    }

    /** Plays the camera app for the CapturePictureActivity that screen started, then hands its
     * result back to screen. */
    public static void takePhoto(Activity screen) throws IOException {
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        CapturePictureActivity camera = Robolectric.buildActivity(CapturePictureActivity.class, capture).setup().get();
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        Files.write(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo());
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
        shadowOf(screen).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Taps the action bar's menu item of that title. */
    public static void clickMenu(Activity activity, int title) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(title),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }
}
