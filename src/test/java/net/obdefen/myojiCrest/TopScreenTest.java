package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Top news, popup, banner, famous kamon, basic knowledge and family-tree links. */
public class TopScreenTest extends AppTestBase {

    static final String NEWS = "https://www.app-studio.example/news/index.html";

    /** Asserts that the activity's next started intent views url. */
    static void assertOpened(Activity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** The newest analytics event written by the stand-in's log. */
    static String lastEvent() {
        String last = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            last = item.msg.startsWith("event:") ? item.msg : last;
        }
        return last;
    }

    static boolean hasPicture(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    @Test
    public void newsMarqueesOpenTheirLinksAndSignsFollowTheServer() throws Exception {
        TopActivity activity = startTop();
        TextView info = activity.findViewById(R.id.infoTextView);
        TextView info2 = activity.findViewById(R.id.info2TextView);
        await(() -> info2.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("New: the crest of the month is the Tokugawa hollyhock, Maru ni Mitsu Aoi.", info.getText().toString());
        assertEquals("Try our other apps about Japanese family names.", info2.getText().toString());

        info.performClick();
        assertOpened(activity, NEWS);
        assertTrue(lastEvent(), lastEvent().matches("event: select_content .*item_id=Message[,}].*"));
        info2.performClick();
        assertOpened(activity, "https://www.app-studio.example/apps/index.html");
        assertTrue(lastEvent(), lastEvent().contains("item_id=Message2"));

        // Server signs: 1, 2, 3, 0, "", 1.
        int[] signs = {R.id.signImageView01, R.id.signImageView02, R.id.signImageView03,
                R.id.signImageView04, R.id.signImageView05, R.id.signImageView06};
        int[] expected = {R.drawable.new_sign, R.drawable.update_sign, R.drawable.recommend_sign, 0, 0, R.drawable.new_sign};
        for (int i = 0; i < signs.length; i++) {
            ImageView sign = activity.findViewById(signs[i]);
            assertEquals("sign " + (i + 1), expected[i] == 0 ? View.GONE : View.VISIBLE, sign.getVisibility());
            if (expected[i] != 0) {
                assertEquals("sign " + (i + 1), expected[i], shadowOf(sign.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void popupShowsOncePerIdOpensItsLinkAndCloses() throws Exception {
        TopActivity activity = startTop();
        FrameLayout frame = activity.findViewById(R.id.topFrameLayout);
        await(() -> frame.getChildCount() == 2
                && frame.getChildAt(1).findViewById(R.id.popupImageButton).getVisibility() == View.VISIBLE);
        View popup = frame.getChildAt(1);
        ImageView image = popup.findViewById(R.id.popupImageButton);
        assertTrue(hasPicture(image));
        assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("20261201", prefs().getString("lastPopupId", ""));

        image.performClick();
        assertOpened(activity, NEWS);
        popup.findViewById(R.id.popupCloseImageButton).performClick();
        assertEquals(1, frame.getChildCount());

        // The same popupId again: no popup on the next start.
        TopActivity again = startTop();
        await(() -> again.findViewById(R.id.bannerButton).getVisibility() == View.VISIBLE);
        StartApp.runFor(300);
        assertEquals(1, ((FrameLayout) again.findViewById(R.id.topFrameLayout)).getChildCount());
    }

    @Test
    public void bannerShowsOneOfTheServerBannersAndOpensItsLink() throws Exception {
        TopActivity activity = startTop();
        TopFragment top = (TopFragment) shown(activity);
        ImageView banner = activity.findViewById(R.id.bannerButton);
        await(() -> hasPicture(banner));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

        String[] urls = {NEWS, "https://www.app-studio.example/apps/index.html", "https://www.maker.example/shop/index.html"};
        banner.performClick();
        assertOpened(activity, urls[top.rand]);
        assertTrue(lastEvent(), lastEvent().contains("item_id=BannerTop" + (top.rand + 1)));

        // A later start's choice does not change what the banner shown opens.
        int shownBanner = top.rand;
        top.rand = (shownBanner + 1) % urls.length;
        banner.performClick();
        assertOpened(activity, urls[shownBanner]);
    }

    @Test
    public void famousKamonButtonShowsItsPage() throws Exception {
        TopActivity activity = startTop();
        activity.findViewById(R.id.imageButton02).performClick();
        StartApp.runFor(100);
        Fragment shown = shown(activity);
        assertEquals(FamousKamonFragment.class, shown.getClass());
        WebView web = shown.getView().findViewById(R.id.basicKnowledgeWebView);
        assertEquals("file:///android_asset/html/famousKamon.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void basicKnowledgeFromTopAndDetailKeepsLocalLinksAndOpensWebLinks() throws Exception {
        TopActivity activity = startTop();
        activity.findViewById(R.id.imageButton03).performClick();
        StartApp.runFor(100);
        assertEquals(KamonBasicKnowledgeFragment.class, shown(activity).getClass());
        WebView web = shown(activity).getView().findViewById(R.id.basicKnowledgeWebView);
        assertEquals("file:///android_asset/html/kamonBasicKnowledge.html", shadowOf(web).getLastLoadedUrl());

        String local = "file:///android_asset/html/famousKamon.html";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, local));
        assertEquals(local, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        String wiki = "https://en.wikipedia.org/wiki/Mon_(emblem)";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, wiki));
        assertOpened(activity, wiki);
        assertEquals(local, shadowOf(web).getLastLoadedUrl());

        KamonDetailFragment detail = open(activity, detailOf("Kikusui"), 100);
        detail.getView().findViewById(R.id.kamonBasicKnowledgeLinearLayout).performClick();
        StartApp.runFor(100);
        assertEquals(KamonBasicKnowledgeFragment.class, shown(activity).getClass());
    }

    @Test
    public void familyTreeButtonsOpenTheBrowser() throws Exception {
        TopActivity activity = startTop();
        activity.findViewById(R.id.imageButton04).performClick();
        assertOpened(activity, "https://family-portal.example/familyTree/applicationManageVer2/en/");

        KamonDetailFragment detail = open(activity, detailOf("Mitsu Uroko"), 100);
        detail.getView().findViewById(R.id.familyTreeAMButton).performClick();
        assertOpened(activity, "https://familytree.example/familyTree/applicationManageVer2/en/");
    }
}
