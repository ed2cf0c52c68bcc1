package net.obdefen.myojiCrest;

/**
 * Shows the bundled page of famous kamon, in the same way as KamonBasicKnowledgeFragment.
 */
public class FamousKamonFragment extends KamonBasicKnowledgeFragment {

    @Override
    String pageUrl() {
        return "file:///android_asset/html/famousKamon.html";
    }

    @Override
    String title() {
        return "Famous kamon";
    }
}
