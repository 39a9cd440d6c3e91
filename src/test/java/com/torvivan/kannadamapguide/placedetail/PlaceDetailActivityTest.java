/*
 * Robolectric tests start PlaceDetailActivity as the app does, with a JSON string and a fixed user
 * position, then read what PlaceDetailPreser put into the views. The show helper builds the
 * activity, waits for the background parse and drains the main looper, so every assertion sees the
 * finished screen. The tests cover a full response, a response with absent fields, unreadable
 * input, and the directions intent that the map icon sends with and without Google Maps.
 */
package com.torvivan.kannadamapguide.placedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.torvivan.kannadamapguide.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceDetailActivityTest {
    /**
     * This response has every field the screen shows, one photo reference, and a location about
     * 2.5 km from the position that show passes.
     */
    static final String FULL = "{\"result\":{\"name\":\"Lalbagh\",\"formatted_address\":\"Mavalli, Bengaluru\",\"rating\":4.5,"
            + "\"website\":\"http://lalbagh.example\",\"formatted_phone_number\":\"080 2657 8184\",\"opening_hours\":{\"open_now\":true},"
            + "\"photos\":[{\"photo_reference\":\"REF123\"}],\"geometry\":{\"location\":{\"lat\":12.9507,\"lng\":77.5848}}}}";

    /** Starts the screen as the app does and lets the parse finish and its result reach the views. */
    static PlaceDetailActivity show(String data) throws Exception {
        Intent intent = new Intent().putExtra("data", data).putExtra("latitude", 12.9716).putExtra("longitude", 77.5946);
        PlaceDetailActivity activity = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so once this empty task
        // completes, work queued before it by execute() has finished.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        // This runs the result posted back to the main thread, which fills the views and dismisses
        // the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(PlaceDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int image(PlaceDetailActivity a, int id) {
        // This only yields an id for drawables set from a resource, such as the open or close
        // icons.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsEveryFieldOfAFullResponse() throws Exception {
        List<Uri> asked = new ArrayList<>();
        // The fake downloader records each requested URI and returns a 4 by 4 bitmap, so no
        // network is used.
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(new Downloader() {
            @Override public Response load(Uri uri, int networkPolicy) {
                asked.add(uri);
                return new Response(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false, 64);
            }
            @Override public void shutdown() {}
        }).build());
        PlaceDetailActivity a = show(FULL);
        assertEquals("Lalbagh", text(a, R.id.place_name));
        // The text expected for 12.9716,77.5946 to 12.9507,77.5848 has the unit suffix and
        // trailing spaces exactly as the presenter writes them.
        assertEquals("2.54ಕಿ. ಮೀ   ", text(a, R.id.place_distance));
        assertEquals("Mavalli, Bengaluru", text(a, R.id.place_address));
        assertEquals("http://lalbagh.example", text(a, R.id.place_website));
        assertEquals("080 2657 8184", text(a, R.id.number));
        assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        assertEquals(R.drawable.open, image(a, R.id.open));
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        ImageView photo = a.findViewById(R.id.place_image);
        // Picasso decodes on its own threads, so the loop sleeps in real time and advances the
        // main looper until the photo arrives. It gives up after 250 rounds.
        for (int i = 0; i < 250 && photo.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // The photo is fetched by its photo_reference, passed in the query parameter
        // photoreference.
        assertEquals("REF123", asked.get(0).getQueryParameter("photoreference"));
        // A width of 320, not the downloaded bitmap's 4, shows the photo is displayed at the size
        // the screen asks for.
        assertEquals(320, photo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void missingFieldsShowTheirFallbacks() throws Exception {
        // With only a name, distance stays empty, the text fields show their fallback, the rating
        // is 0, the closed icon is shown, and an empty photos array gives the placeholder image.
        PlaceDetailActivity a = show("{\"result\":{\"name\":\"Lalbagh\",\"photos\":[]}}");
        assertEquals("Lalbagh", text(a, R.id.place_name));
        assertEquals("", text(a, R.id.place_distance));
        assertEquals(" ಲಭ್ಯವಿಲ್ಲ", text(a, R.id.place_address));
        assertEquals(" ಲಭ್ಯವಿಲ್ಲ", text(a, R.id.place_website));
        assertEquals(" ಲಭ್ಯವಿಲ್ಲ", text(a, R.id.number));
        assertEquals(0f, ((RatingBar) a.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals(R.drawable.close, image(a, R.id.open));
        assertEquals(R.drawable.sucesss, image(a, R.id.place_image));
    }

    @Test
    public void anUnreadableResponseFillsNothing() throws Exception {
        // Both inputs are tried: one is not JSON, and one is JSON whose result has no name. Each
        // gives the connection toast, leaves the views empty and still closes the dialog.
        for (String data : new String[] {"<html>", "{\"result\":{\"rating\":4}}"}) {
            ShadowToast.reset();
            PlaceDetailActivity a = show(data);
            assertEquals(" ನಿಮ್ಮ ಇಂಟರ್ನೆಟ್ ಸಂಪರ್ಕವನ್ನು ಪರೀಕ್ಷಿಸಿ ", ShadowToast.getTextOfLatestToast());
            assertEquals("", text(a, R.id.place_name));
            assertNull(((ImageView) a.findViewById(R.id.open)).getDrawable());
            assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void theMapIconOpensDirections() throws Exception {
        PlaceDetailActivity a = show("{\"result\":{\"name\":\"Lalbagh\",\"geometry\":{\"location\":{\"lat\":12.9507,\"lng\":77.5848}}}}");
        a.findViewById(R.id.map).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://maps.google.com/maps?saddr=12.9716,77.5946&daddr=12.9507,77.5848", started.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", started.getComponent().getClassName());

        // With activity checking on, starting an intent that no installed activity resolves fails,
        // and the screen answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.map).performClick();
        assertEquals("Please install a maps application", ShadowToast.getTextOfLatestToast());

        // Without Google Maps, another maps app takes the directions.
        ShadowToast.reset();
        ComponentName other = new ComponentName("org.example.maps", "org.example.maps.Route");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(other, filter);
        a.findViewById(R.id.map).performClick();
        assertNull(ShadowToast.getLatestToast());
        // A started intent with no component means the fallback intent let any matching maps app
        // handle the route.
        assertNull(shadowOf(a).getNextStartedActivity().getComponent());
    }
}
