/*
 * Adds no behaviour; it only fixes the serial version for serialized cookie stores.
 */
package net.obdefen.util.network;

import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

/**
 * 保存できるクッキーストア(BasicCookieStoreはSerializable)
 */
public class SerializableCookieStore extends BasicCookieStore {
	private static final long serialVersionUID = 1L;
}
