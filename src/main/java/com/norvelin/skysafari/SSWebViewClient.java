/*
 * Answers WebView requests for URLs under ZIP_ASSET_PREFIX from the expansion zip, when one is
 * open. The part after the prefix has any query or fragment cut off, is URL-decoded, and is looked
 * up in the zip. A found entry is returned with a MIME type picked from its extension. A missing
 * entry, a read error, or any other URL falls through to the default loading.
 */
package com.norvelin.skysafari;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves file:///zip_asset/<path> URLs (the help pages and their pictures and videos) from the
 * expansion zip; every other URL loads as usual.
 */
public class SSWebViewClient extends WebViewClient
	{
	public static final String ZIP_ASSET_PREFIX = "file:///zip_asset/";
	
	public SSWebViewClient()
		{
		super();
		}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
		if (url != null && url.startsWith(ZIP_ASSET_PREFIX) && Utility.expansionZipResourceFile != null)
			{
			// The query (the style sheet choice) and the fragment name no file in the zip.
			String path = url.substring(ZIP_ASSET_PREFIX.length());
			// The cut is at whichever of '?' and '#' comes first: "help/a%20b.html?x#y" becomes
			// "help/a%20b.html", then decodes to "help/a b.html".
			int end = path.length();
			int ix = path.indexOf('?');
			if (ix >= 0)
				end = ix;
			ix = path.indexOf('#');
			if (ix >= 0 && ix < end)
				end = ix;
			path = Uri.decode(path.substring(0, end));
			
			try
				{
				InputStream stream = Utility.expansionZipResourceFile.getInputStream(path);
				if (stream != null)
					{
					String mimeType = mimeTypeForPath(path);
					// A charset is given only for text types.
					return new WebResourceResponse(mimeType, mimeType.startsWith("text/") ? "UTF-8" : null, stream);
					}
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			}
		
		return super.shouldInterceptRequest(view, url);
		}
	
	static String mimeTypeForPath(String path)
		{
		String ext = "";
		// The extension is lower-cased so "PNG" matches; a name with no dot keeps ext empty and
		// gets the default type.
		int ix = path.lastIndexOf('.');
		if (ix >= 0)
			ext = path.substring(ix + 1).toLowerCase();
		
		switch (ext)
			{
			case "html":
			case "htm": return "text/html";
			case "css": return "text/css";
			case "js": return "application/javascript";
			case "png": return "image/png";
			case "jpg":
			case "jpeg": return "image/jpeg";
			case "gif": return "image/gif";
			case "svg": return "image/svg+xml";
			case "mp4":
			case "m4v": return "video/mp4";
			default: return "application/octet-stream";
			}
		}
	}
