// Stand-in for the newer support-v4's FileProvider (support-v4 r7 has none): a ContentProvider that
// shares the app's own files as content://<authority>/<root name>/<relative path>. The roots come from
// the provider's meta-data "android.support.FILE_PROVIDER_PATHS" (<files-path>, <cache-path>,
// <external-files-path> entries with name/path attributes); openFile resolves such a uri back to the file.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This stub only honours files-path, cache-path and external-files-path entries and ignores any
 * other tag. It also skips the library's check that the provider is not exported and grants uri
 * permissions.
 */
public class FileProvider extends ContentProvider {

	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	@Override
	public boolean onCreate() {
		return true;
	}

	public static Uri getUriForFile(Context context, String authority, File file) {
		String strPath = getCanonicalPath(file);
		String strBestName = null;
		String strBestRoot = null;
		// 取包含该文件的最长根目录
		for (Map.Entry<String, File> entry : getRoots(context, authority).entrySet()) {
			String strRoot = getCanonicalPath(entry.getValue());
			if (isUnder(strPath, strRoot) && (strBestRoot == null || strRoot.length() > strBestRoot.length())) {
				strBestName = entry.getKey();
				strBestRoot = strRoot;
			}
		}
		if (strBestName == null) {
			throw new IllegalArgumentException("Failed to find configured root that contains " + strPath);
		}
		String strRelative = strPath.substring(strBestRoot.length());
		if (strRelative.startsWith("/")) {
			strRelative = strRelative.substring(1);
		}
		return Uri.parse("content://" + authority + "/" + Uri.encode(strBestName) + "/" + Uri.encode(strRelative, "/"));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFileForUri(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		File file = getFileForUri(getContext(), uri);
		String strName = file.getName();
		int nDot = strName.lastIndexOf('.');
		if (nDot >= 0) {
			String strMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strName.substring(nDot + 1).toLowerCase());
			if (strMime != null) {
				return strMime;
			}
		}
		return "application/octet-stream";
	}

	// 只提供文件读写，不提供表格数据
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// This returns null, unlike the library's FileProvider, which answers a cursor with
		// display name and size columns.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// This stub throws, unlike the library's FileProvider, which deletes the file and returns
		// 1 or 0.
		throw new UnsupportedOperationException("No external deletes");
	}

	private static File getFileForUri(Context context, Uri uri) {
		String strPath = uri.getEncodedPath();
		int nSplit = strPath == null ? -1 : strPath.indexOf('/', 1);
		if (nSplit < 0) {
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		}
		String strName = Uri.decode(strPath.substring(1, nSplit));
		File root = getRoots(context, uri.getAuthority()).get(strName);
		if (root == null) {
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		}
		File file = new File(root, Uri.decode(strPath.substring(nSplit + 1)));
		String strFile = getCanonicalPath(file);
		if (!isUnder(strFile, getCanonicalPath(root))) {
			throw new SecurityException("Resolved path jumped beyond configured root");
		}
		return new File(strFile);
	}

	// 读取 meta-data 中的路径配置: 根名称 -> 目录
	private static Map<String, File> getRoots(Context context, String authority) {
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null) {
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		}
		XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
		if (parser == null) {
			throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
		}
		Map<String, File> mapRoots = new HashMap<>();
		try {
			int nType;
			while ((nType = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (nType != XmlPullParser.START_TAG) {
					continue;
				}
				String strTag = parser.getName();
				String strName = parser.getAttributeValue(null, "name");
				String strPath = parser.getAttributeValue(null, "path");
				File base = null;
				if ("files-path".equals(strTag)) {
					base = context.getFilesDir();
				} else if ("cache-path".equals(strTag)) {
					base = context.getCacheDir();
				} else if ("external-files-path".equals(strTag)) {
					base = context.getExternalFilesDir(null);
				}
				if (base != null && strName != null && !strName.isEmpty()) {
					mapRoots.put(strName, strPath == null ? base : new File(base, strPath));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
		} finally {
			parser.close();
		}
		return mapRoots;
	}

	private static boolean isUnder(String strPath, String strRoot) {
		return strPath.equals(strRoot) || strPath.startsWith(strRoot.endsWith("/") ? strRoot : strRoot + "/");
	}

	private static String getCanonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
		}
	}
}
