/*
 * Tests showPicker, which opens the plugin's own file-browsing screen, NativePageActivity. open
 * calls the method, takes the intent the page started for a result and builds the screen from it
 * by hand, because Robolectric does not launch a started activity. finishScreen then hands the
 * screen's result back to the page, which copies the chosen files and replies. Before each test,
 * all-files access is granted and the emptied storage root gets a small tree: Docs holds an empty
 * folder, two text files and a hidden file, and notes.md sits at the root. The helpers read only
 * rows the RecyclerView has laid out.
 */
package com.evlaza.fileselect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// A taller screen, so that every row of the small test folders is laid out.
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner.class)
public class ShowPickerTest {
    private PluginHost host;
    private File root;
    private Intent started;
    private NativePageActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        // Access must be granted before the call; without it showPicker replies 1001 and starts
        // nothing.
        host.setAllFilesAccess(true);
        root = host.storageRoot();
        File docs = new File(root, "Docs");
        new File(docs, "Empty").mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(docs, "b.txt").toPath(), "bravo".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(docs, ".hidden").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "notes.md").toPath(), "# notes".getBytes(StandardCharsets.UTF_8));
    }

    private void open(String options) throws Exception {
        host.call("showPicker", options);
        started = host.startedForResult();
        // The screen gets the same intent, options included, that the page started.
        screen = Robolectric.buildActivity(NativePageActivity.class, started).setup().get();
        // Lets queued AsyncTasks and main-thread messages run before any row is read.
        host.settle();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.lv1);
    }

    /**
     * Reads the laid-out children, not the adapter, so a row that has not been laid out is
     * missing; this is why the screen is made taller.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileName)).getText().toString());
        }
        return names;
    }

    /**
     * Fails with the names that are shown, so a missing row is easy to diagnose.
     */
    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.fileName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " is not shown in " + shownNames());
    }

    private void tap(View view) {
        view.performClick();
        host.settle();
    }

    private void finishScreen() {
        // The result code and intent the screen set before finishing are answered against the
        // original started intent, as the framework would do.
        host.answer(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void back() {
        screen.onBackPressed();
        host.settle();
    }

    /**
     * Each crumb child is itself a TextView; the root crumb is a separate view, so at the root
     * this list is empty.
     */
    private List<String> crumbs() {
        List<String> names = new ArrayList<>();
        RecyclerView crumbList = screen.findViewById(R.id.lvBreadCrumb);
        for (int i = 0; i < crumbList.getChildCount(); i++) {
            names.add(((TextView) crumbList.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void pickingTwoFilesReturnsTheirCopies() throws Exception {
        open("{\"multi\":\"yes\"}");
        tap(row("Docs"));
        // A long click starts selecting with a.txt; a tap then adds b.txt, and confirming finishes
        // the screen.
        row("a.txt").performLongClick();
        host.settle();
        tap(row("b.txt"));
        tap(screen.findViewById(R.id.confirmSelectedBtn));
        assertTrue(screen.isFinishing());
        finishScreen();

        // The loading dialog was a CustomDialog and has been dismissed once the reply came.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomDialog);
        assertFalse(loading.isShowing());
        JSONObject reply = host.lastReply();
        assertEquals(0, reply.getIntValue("code"));
        JSONArray files = reply.getJSONArray("files");
        assertEquals(2, files.size());
        // The order of the files is not checked, so the names are compared as a set.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            JSONObject file = files.getJSONObject(i);
            names.add(file.getString("fileName"));
            File copy = new File(file.getString("filePath"));
            assertEquals(screen.getExternalCacheDir(), copy.getParentFile());
            assertTrue(file.getString("fileRealName").endsWith("_" + file.getString("fileName")));
            assertArrayEquals(Files.readAllBytes(new File(root, "Docs/" + file.getString("fileName")).toPath()),
                    Files.readAllBytes(copy.toPath()));
        }
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), names);
    }

    @Test
    public void aFailedCopyAmongSeveralGivesAFailureReply() throws Exception {
        open("{\"multi\":\"yes\",\"pathScope\":\"/Docs\"}");
        row("a.txt").performLongClick();
        tap(row("b.txt"));
        tap(screen.findViewById(R.id.confirmSelectedBtn));
        // b.txt is deleted after confirming but before the result reaches the page, so its copy
        // fails, and one failure makes the reply code 1.
        new File(root, "Docs/b.txt").delete();
        finishScreen();
        assertEquals(1, host.lastReply().getIntValue("code"));
    }

    @Test
    public void withoutAllFilesAccessTheCallbackGets1001AtOnce() throws Exception {
        host.setAllFilesAccess(false);
        // Refused access is answered during the call itself with 1001, and no screen is started.
        assertEquals(1001, host.call("showPicker", "{}").getIntValue("code"));
        assertNull(shadowOf(host.page).getNextStartedActivityForResult());
    }

    @Test
    public void theScreenShowsTheOptionsAndListsFoldersFirst() throws Exception {
        open("{\"navTitle\":\"Pick\",\"navTextColor\":\"#FF0000\",\"navBarBgColor\":\"#00FF00\",\"theme\":\"dark\"}");
        // theme "dark" turns the screen's local night mode on.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, screen.getDelegate().getLocalNightMode());
        TextView title = screen.findViewById(R.id.navbartitle);
        assertEquals("Pick", title.getText().toString());
        // "#FF0000" and "#00FF00" are Color.RED and Color.GREEN.
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) screen.findViewById(R.id.navBarWrap).getBackground()).getColor());
        // The multi-select toggle stays hidden when multi was not asked for.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_cancelMultiMode).getVisibility());
        // Folders are listed before files, and .hidden is left out by default.
        assertEquals(Arrays.asList("Docs", "notes.md"), shownNames());
        tap(row("Docs"));
        assertEquals(Arrays.asList("Empty", "a.txt", "b.txt"), shownNames());
    }

    @Test
    public void hiddenFilesAreListedOnlyWithShowHideFile() throws Exception {
        // pathScope "/Docs" is taken from the storage root; showHideFile lists .hidden after the
        // folder and before the other files.
        open("{\"showHideFile\":\"yes\",\"pathScope\":\"/Docs\"}");
        assertEquals(Arrays.asList("Empty", ".hidden", "a.txt", "b.txt"), shownNames());
        // With externalStoragePath "yes", pathScope is a full path, and without showHideFile the
        // hidden file is left out.
        open("{\"pathScope\":\"" + root + "/Docs\",\"externalStoragePath\":\"yes\"}");
        assertEquals(Arrays.asList("Empty", "a.txt", "b.txt"), shownNames());
    }

    @Test
    public void foldersCrumbsUpLevelAndBackMoveThroughTheTree() throws Exception {
        open("{}");
        TextView rootCrumb = screen.findViewById(R.id.rootBreadCrumb);
        tap(row("Docs"));
        tap(row("Empty"));
        assertEquals(Arrays.asList("Docs", "Empty"), crumbs());
        // An empty folder shows its tip view and hides the list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyFolderTipsView).getVisibility());
        assertEquals(View.GONE, list().getVisibility());

        // Back goes up one folder, not out of the screen.
        back();
        assertEquals(Arrays.asList("Docs"), crumbs());
        assertEquals(Arrays.asList("Empty", "a.txt", "b.txt"), shownNames());
        // The up-level button also goes up one folder, here to the root, where no crumbs are
        // shown.
        tap(screen.findViewById(R.id.upLevelBtn));
        assertEquals(Arrays.asList(), crumbs());
        assertEquals(Arrays.asList("Docs", "notes.md"), shownNames());

        tap(row("Docs"));
        tap(row("Empty"));
        RecyclerView crumbList = screen.findViewById(R.id.lvBreadCrumb);
        // Tapping the first crumb goes back to Docs and drops the crumbs after it.
        tap(crumbList.getChildAt(0));
        assertEquals(Arrays.asList("Docs"), crumbs());
        assertEquals(Arrays.asList("Empty", "a.txt", "b.txt"), shownNames());
        tap(rootCrumb);
        assertEquals(Arrays.asList(), crumbs());
        assertEquals(Arrays.asList("Docs", "notes.md"), shownNames());
        // At the root, the root crumb is drawn in colorPrimary.
        assertEquals(screen.getResources().getColor(R.color.colorPrimary), rootCrumb.getCurrentTextColor());
    }

    @Test
    public void anUnreadableStartFolderShowsItsMessage() throws Exception {
        open("{\"pathScope\":\"/missing\"}");
        // A start folder that does not exist shows its full path in the empty view instead of a
        // list.
        assertEquals("文件夹不存在：" + root + "/missing", ((TextView) screen.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void aFileTheFilterRejectsIsTaggedAndATapOnlyToasts() throws Exception {
        // Only txt files pass the filter; the other files are tagged, and folders are not.
        open("{\"multi\":\"yes\",\"filterConfig\":{\"fileExtension\":[\"txt\"]}}");
        assertEquals(View.VISIBLE, row("notes.md").findViewById(R.id.fileItemTag).getVisibility());
        assertEquals(View.GONE, row("Docs").findViewById(R.id.fileItemTag).getVisibility());
        // Tapping a rejected file only shows a toast, and a long click does not select it either,
        // so the count stays 0.
        tap(row("notes.md"));
        assertEquals("该文件不符合要求", ShadowToast.getTextOfLatestToast());
        row("notes.md").performLongClick();
        host.settle();
        assertEquals("0", ((TextView) screen.findViewById(R.id.tv_selectedFilesCount)).getText().toString());
        tap(screen.findViewById(R.id.confirmSelectedBtn));
        // Confirming with nothing selected shows a toast and keeps the screen open.
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void multiSelectTogglesCountsAndNeedsAPick() throws Exception {
        open("{\"multi\":\"yes\",\"pathScope\":\"/Docs\"}");
        TextView count = screen.findViewById(R.id.tv_selectedFilesCount);
        // In multi mode, the toggle button shows the bottom bar, and a second tap hides it.
        tap(screen.findViewById(R.id.btn_cancelMultiMode));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomBarWrap).getVisibility());
        tap(screen.findViewById(R.id.confirmSelectedBtn));
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
        tap(row("a.txt"));
        assertEquals("1", count.getText().toString());
        // A second tap on a selected file unselects it.
        tap(row("a.txt"));
        assertEquals("0", count.getText().toString());
        // In selection mode, tapping a folder shows a toast instead of opening it.
        tap(row("Empty"));
        assertEquals("不能选择文件夹", ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.btn_cancelMultiMode));
        assertEquals(View.GONE, screen.findViewById(R.id.bottomBarWrap).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aSingleTapReturnsThatFileAfterProgressMessages() throws Exception {
        open("{\"pathScope\":\"/Docs\",\"loadingToast\":\"no\"}");
        // Without multi, one tap on a file picks it and finishes the screen.
        tap(row("b.txt"));
        finishScreen();
        assertNull(ShadowDialog.getLatestDialog());
        // Progress messages start with code 206, and the last one carries 100 as its data.
        assertEquals(206, host.keepAliveReplies.get(0).getIntValue("code"));
        assertEquals(100, host.keepAliveReplies.get(host.keepAliveReplies.size() - 1).getIntValue("data"));
        JSONObject reply = host.lastReply();
        assertEquals(0, reply.getIntValue("code"));
        JSONObject file = reply.getJSONArray("files").getJSONObject(0);
        assertEquals("b.txt", file.getString("fileName"));
        assertEquals("txt", file.getString("fileExtension"));
        assertEquals(5, file.getIntValue("fileSize"));
        // The copy holds the 5 bytes of b.txt.
        assertEquals("bravo", new String(Files.readAllBytes(new File(file.getString("filePath")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theBackArrowCancels() throws Exception {
        open("{}");
        // The back arrow finishes the screen as a cancel, so the reply is 1004, as for a cancelled
        // native pick.
        tap(screen.findViewById(R.id.back));
        finishScreen();
        assertEquals(1004, host.lastReply().getIntValue("code"));
    }
}
