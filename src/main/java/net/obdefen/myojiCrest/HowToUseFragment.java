package net.obdefen.myojiCrest;

/**
 * Shows the bundled page of how to use the app and its FAQ, in the same way as
 * KamonBasicKnowledgeFragment.
 */
public class HowToUseFragment extends KamonBasicKnowledgeFragment {

    @Override
    String pageUrl() {
        return "file:///android_asset/html/howToUse.html";
    }

    @Override
    String title() {
        return "How to use & FAQ";
    }
}
