/*
 * Adds only a fixed serialVersionUID to BasicCookieStore; its cookie handling is inherited
 * unchanged.
 */
package net.obdefen.util.network;

import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

/**
 * シリアライズできるクッキーストア。HttpClientに渡してセッションのクッキーを保持する。
 */
public class SerializableCookieStore extends BasicCookieStore
{
    private static final long serialVersionUID = 1L;
}
