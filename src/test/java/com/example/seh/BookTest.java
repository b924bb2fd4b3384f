/*
 * Drives the exam study-book screens against the test server: the book list with its locks,
 * downloading catalog zips, the reader, its catalogue and the picture viewer. openBookList taps
 * grid cell 12 and waits until the expandable list has rows. row, status and lockIcon then read
 * the list's visible children by index. Robolectric neither passes activity results back nor
 * renders WebView pages, so returnTo hands over the result code and intent, and pageFinished fires
 * the page client's callback. page finds the pager's WebView by the base URL of the folder a
 * catalog unpacks into. The server's store is changed directly to lock books, grant VIP, alter
 * served files or give a wrong unpack password.
 */
package com.example.seh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.seh.common.CommonBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import sehserver.Store;

/** 软考资料: the list (73/75) with its VIP locks, downloading a book, reading it, its catalogue and its pictures. */
public class BookTest extends AppTestBase {

    /** Main screen → exam grid cell 软考资料 → the book list, loaded. */
    private static BookListActivity openBookList(String phone) {
        // Logs in first. The MainActivity overload lets a test reopen the list from a main screen
        // it already holds, so state kept by the app between openings is seen again.
        return openBookList(loginAs(phone));
    }

    private static BookListActivity openBookList(MainActivity main) {
        GridView grid = main.findViewById(R.id.exam_grid);
        // Position 12 of the exam grid is the 软考资料 cell. The grid must already have at least 13
        // laid-out children for getChildAt(12) to return one.
        grid.performItemClick(grid.getChildAt(12), 12, 12);
        BookListActivity list = follow(main, BookListActivity.class);
        // Both conditions are needed: the adapter alone does not mean rows exist yet, and row()
        // reads laid-out children.
        waitFor("the book list", () -> list.listViewEx.getExpandableListAdapter() != null && list.listViewEx.getChildCount() > 0);
        return list;
    }

    /**
     * n counts visible children, not books. Once a book is expanded, its catalog rows sit between
     * the book rows; for example, with the first book open, index 3 is the second book.
     */
    private static View row(BookListActivity list, int n) { return list.listViewEx.getChildAt(n); }

    private static String status(BookListActivity list, int n) {
        return ((TextView) row(list, n).findViewById(R.id.bookstatus)).getText().toString();
    }

    private static int lockIcon(View row) {
        // Compares by the resource id the drawable was made from. apply_total_icon marks an open
        // book and coach_passwd_lock a locked one.
        return shadowOf(((ImageView) row.findViewById(R.id.image_rigth)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a book in the list: opens it, or shows the VIP dialog. */
    private static void tapBook(BookListActivity list, int n) {
        list.listViewEx.performItemClick(row(list, n), n, n);
    }

    /** Hands the result of a finished screen back to the screen that started it, as Android would. */
    private static void returnTo(Activity to, Activity from) {
        // Passes on the finished screen's result code and result intent, with the intent that
        // started it as the request.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The page (WebView) of the book screen that shows catalog cid, once its index.html is loaded. */
    private static WebView page(BookContent2Activity book, int cid) {
        String base = "file://" + book.getFilesDir().getPath() + "/bookcatalog_" + cid + "/";
        // A one-element array carries the match out of the lambda, which may only capture
        // effectively final locals.
        WebView[] found = new WebView[1];
        waitFor("catalog " + cid + " on the page", () -> {
            ViewGroup pager = book.findViewById(R.id.bookcontent_pager);
            // The pager keeps several pages as children at once, so every child is checked; the
            // last match wins.
            for (int i = 0; i < pager.getChildCount(); i++) {
                WebView wv = pager.getChildAt(i).findViewById(R.id.web_view);
                ShadowWebView.LoadDataWithBaseURL d = shadowOf(wv).getLastLoadDataWithBaseURL();
                if (d != null && d.baseUrl.equals(base)) found[0] = wv;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What the WebView engine reports once it has rendered the page (Robolectric's WebView renders nothing). */
    private static void pageFinished(WebView wv) {
        // Reports the same base URL the page was loaded with; this callback is what hides the
        // loading hint.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog was shown or the latest one is dismissed, so
        // waiting for "" means no dialog is up.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    @Test
    public void bookListKeepsVipBookLockedUntilLocksRefresh() {
        BookListActivity list = openBookList("13800000002");
        String shown = screen(list);
        assertTrue(shown.contains("软件设计师考点精讲") && shown.contains("软件设计师历年真题解析"));
        assertFalse(shown.contains("系统架构设计师"));                // another subject's book
        // For a user without VIP, the first book is open and the second is locked.
        assertEquals(R.mipmap.apply_total_icon, lockIcon(row(list, 0)));
        assertEquals(R.mipmap.coach_passwd_lock, lockIcon(row(list, 1)));

        // the locked book neither opens nor downloads for a user without VIP
        tapBook(list, 1);
        assertTrue(dialogText().contains("书籍未解锁，请开通VIP会员！"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        assertNull(shadowOf(list).peekNextStartedActivity());
        // The download button of the locked row shows the same VIP dialog, and no zip for catalog
        // 21 is written.
        row(list, 1).findViewById(R.id.bookstatus).performClick();
        waitFor("the VIP dialog", () -> dialogText().contains("书籍未解锁"));
        assertFalse(new File(list.getFilesDir(), "bookcatalog_21.zip").exists());

        // OK leads to the VIP screen; once VIP is bought there (set on the server here), its result refreshes the locks (75)
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        android.content.Intent vip = shadowOf(list).getNextStartedActivity();
        assertEquals(AssociatorActivity.class.getName(), vip.getComponent().getClassName());
        // VIP is granted on the server, then the VIP screen's result code 1 makes the list fetch
        // the locks again and unlock the second book.
        server.getStore().userByPhone("13800000002").vipUntil = LocalDate.now().plusMonths(12);
        shadowOf(list).receiveResult(vip, 1, new android.content.Intent());
        waitFor("book 2 to unlock", () -> lockIcon(row(list, 1)) == R.mipmap.apply_total_icon);
        tapBook(list, 1);
        assertEquals("2020年下半年 基础知识解析",
                ((TextView) follow(list, BookContent2Activity.class).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void downloadingABookFetchesEveryCatalog() {
        // The first book is books.get(1) in the store, with catalogs 11 and 12 at indexes cid −
        // 11. Each downloaded zip must match the MD5 the store lists for it.
        BookListActivity list = openBookList("13800000001");
        assertEquals("下载", status(list, 0));
        row(list, 0).findViewById(R.id.bookstatus).performClick();
        waitFor("the download", () -> status(list, 0).equals("已下载"));
        for (int cid : new int[] {11, 12}) {
            String zip = list.getFilesDir() + "/bookcatalog_" + cid + ".zip";
            assertEquals(server.getStore().books.get(1).catalogs.get(cid - 11).md5, CommonBase.getFileMD5(zip));
        }
        // Downloading one book leaves the other book's status unchanged.
        assertEquals("下载", status(list, 1));
    }

    @Test
    public void tappingADownloadedEntryStartsNoDownload() {
        BookListActivity list = openBookList("13800000001");
        // The second book's catalog is downloaded first, so that a downloaded entry exists to tap
        // later.
        row(list, 1).findViewById(R.id.bookstatus).performClick();
        waitFor("the download", () -> status(list, 1).equals("已下载"));
        row(list, 0).findViewById(R.id.linearleft).performClick();          // the first book's catalogs open and close
        // Two book rows plus the first book's two catalogs make four children. Collapsing brings
        // the count back to two, and expanding the second book adds its single catalog for three.
        waitFor("the catalogs", () -> list.listViewEx.getChildCount() == 4);
        list.listViewEx.requestLayout();                                    // a layout pass, as each frame on a device brings
        waitFor("the layout", () -> !list.listViewEx.isLayoutRequested());
        row(list, 0).findViewById(R.id.linearleft).performClick();
        waitFor("the catalogs to close", () -> list.listViewEx.getChildCount() == 2);
        row(list, 1).findViewById(R.id.linearleft).performClick();          // the second book's downloaded catalog
        waitFor("its catalog", () -> list.listViewEx.getChildCount() == 3);
        assertEquals("已下载", status(list, 2));
        row(list, 2).findViewById(R.id.bookstatus).performClick();
        // Waiting until no dialog shows lets any work started by the tap finish before checking
        // that no other file was fetched.
        waitFor("the list to settle", () -> dialogText().isEmpty());
        assertFalse(new File(list.getFilesDir(), "bookcatalog_12.zip").exists());   // nothing of the other book is fetched
        assertEquals("下载", status(list, 0));
    }

    @Test
    public void downloadRejectsChangedOrShortFilesAndRetries() {
        BookListActivity list = openBookList("13800000001");
        // httpFiles maps each file name to the bytes the server sends for it, so replacing an
        // entry changes the next download.
        Map<String, byte[]> served = server.getStore().httpFiles;
        byte[] good = served.get("bookcatalog_12.zip");
        byte[] changed = good.clone();
        // Flipping one bit of the middle byte keeps the size but changes the digest, so only the
        // MD5 check can catch it.
        changed[changed.length / 2] ^= 1;

        served.put("bookcatalog_12.zip", changed);                    // digest differs: 更新
        row(list, 0).findViewById(R.id.bookstatus).performClick();
        waitFor("the digest check", () -> status(list, 0).equals("更新"));

        // Ten bytes short fails the size check; the app then keeps no file at all rather than a
        // partial one.
        served.put("bookcatalog_12.zip", Arrays.copyOf(good, good.length - 10));   // size short: 下载失败, nothing kept
        row(list, 0).findViewById(R.id.bookstatus).performClick();
        waitFor("the size check", () -> status(list, 0).equals("下载失败"));
        assertFalse(new File(list.getFilesDir(), "bookcatalog_12.zip").exists());

        served.put("bookcatalog_12.zip", good);
        // With the good bytes back, the same button downloads again and the book reaches 已下载.
        row(list, 0).findViewById(R.id.bookstatus).performClick();
        waitFor("the retry", () -> status(list, 0).equals("已下载"));
    }

    @Test
    public void readingABookUnpacksAndShowsItsPage() {
        MainActivity main = loginAs("13800000001");
        BookListActivity list = openBookList(main);
        tapBook(list, 0);
        BookContent2Activity book = follow(list, BookContent2Activity.class);
        assertTrue(screen(book).contains("第1章 计算机组成原理"));
        // Opening the book downloads catalog 11, unpacks it and loads its index.html; page waits
        // for all of this.
        WebView wv = page(book, 11);                                   // downloaded, unpacked with MD5(unpw), loaded
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("控制器中的程序计数器PC"));
        // The loading hint is a sibling of the WebView in the same page view, covering it until
        // pageFinished.
        View hint = ((View) wv.getParent()).findViewById(R.id.hintinfo);
        assertEquals(View.VISIBLE, hint.getVisibility());               // "正在加载数据……" over the page
        pageFinished(wv);
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(View.VISIBLE, wv.getVisibility());

        // back to the list (its result refreshes the locks); opened again, the list shows the book as read and downloaded
        // (Robolectric's WebView has no content height, so the read percentage stays 0)
        book.toBack(null);
        returnTo(list, book);
        waitFor("the lock refresh (75)", () -> dialogText().isEmpty());
        assertEquals("已读0%  3K", ((TextView) row(list, 0).findViewById(R.id.bookexplicit)).getText().toString());   // at once, from its result
        list.toBack(null);
        BookListActivity again = openBookList(main);
        assertEquals("已读0%  3K", ((TextView) row(again, 0).findViewById(R.id.bookexplicit)).getText().toString());
        assertEquals("已下载", status(again, 0));
    }

    @Test
    public void aCatalogThatFailedToUnpackIsUnpackedAgain() {
        MainActivity main = loginAs("13800000001");
        Store.Catalog c = server.getStore().books.get(1).catalogs.get(0);
        String unpw = c.unpw;
        // The list is loaded while the store holds a wrong password, so unpacking fails and the
        // reader shows 加载图书失败. After the right password returns and the list is reopened, catalog
        // 11 is unpacked again and loads, so a failed unpack is not kept as done.
        c.unpw = "sd-ch0";                                              // the list first carries a wrong password
        BookListActivity list = openBookList(main);
        tapBook(list, 0);
        BookContent2Activity book = follow(list, BookContent2Activity.class);
        waitFor("the failure", () -> texts(book.findViewById(R.id.bookcontent_pager)).contains("加载图书失败，请返回重新加载"));
        book.toBack(null);
        list.toBack(null);
        c.unpw = unpw;                                                  // corrected, the chapter opens
        BookListActivity again = openBookList(main);
        tapBook(again, 0);
        page(follow(again, BookContent2Activity.class), 11);
    }

    @Test
    public void catalogueJumpsToTheChosenChapter() {
        BookListActivity list = openBookList("13800000001");
        tapBook(list, 0);
        BookContent2Activity book = follow(list, BookContent2Activity.class);
        book.findViewById(R.id.img_catalog).performClick();
        BookCatalogActivity catalog = follow(book, BookCatalogActivity.class);
        // Each chapter is listed with its read state and size, 未读 and 1K for the first.
        assertTrue(screen(catalog).contains("[第1章 计算机组成原理] [未读  1K] [第2章 数据结构]"));
        ListView lv = catalog.findViewById(R.id.bookcatalog_list);
        // Picking the second chapter finishes the catalogue at once. Its result moves the pager to
        // item 1 and loads catalog 12.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertTrue(catalog.isFinishing());
        returnTo(book, catalog);
        assertTrue(screen(book).contains("第2章 数据结构"));
        assertEquals(1, ((android.support.v4.view.ViewPager) book.findViewById(R.id.bookcontent_pager)).getCurrentItem());
        page(book, 12);
    }

    @Test
    public void aPictureInTheBookOpensFullSize() throws Exception {
        BookListActivity list = openBookList("13800000001");
        tapBook(list, 0);
        BookContent2Activity book = follow(list, BookContent2Activity.class);
        WebView wv = page(book, 11);
        pageFinished(wv);
        // Robolectric's WebView runs no JavaScript: the page's script that the fragment injects calls this interface on a tap
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains("window.imagelistner.openImage(this.src)"));
        String src = "file://" + book.getFilesDir().getPath() + "/bookcatalog_11/fig.png";
        Object js = shadowOf(wv).getJavascriptInterface("imagelistner");
        js.getClass().getMethod("openImage", String.class).invoke(js, src);
        ShowWebImageActivity image = follow(book, ShowWebImageActivity.class);
        ImageView photo = image.findViewById(R.id.show_webimage_imageview);
        waitFor("the picture", () -> photo.getDrawable() != null);
        // 240 by 120 is the size of the catalog's fig.png, so the viewer shows the picture
        // unscaled.
        assertEquals(240, photo.getDrawable().getIntrinsicWidth());     // the book's fig.png, full size
        assertEquals(120, photo.getDrawable().getIntrinsicHeight());
        photo.performClick();
        assertTrue(image.isFinishing());
    }
}
