package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.monitoringV3.sqlobjects.MonViewsManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Monitoring views as the view editor builds and checks them before saving: a new view with its
 * main frame and an events list fed by the access points passes the editor's checks, is saved and
 * read back with its item; overlapping items and an events list without an event source are
 * reported; a new view shared to all users is saved without leaving a database connection open
 * (Linux). Logs in as the client does: needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class MonitoringViewTest {

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    /** A new view as the tab's add button makes it: one main frame of 1024x768. */
    private static MonView newView(String name) {
        MonView view = MonViewsManager.get().addView();
        view.setName(name);
        MonFrame frame = view.addFrame();
        frame.setName("Main window");
        frame.setBorders(new Rectangle(0, 0, 1024, 768));
        frame.setMainFrame(true);
        return view;
    }

    private static int errors(MonView view, StringBuilder text) {
        int n = view.checkView(text, 0);
        for (int i = 0; i < view.getFrameCount(); i++)
            n = view.getFrame(i).checkFrame(text, n);
        return n;
    }

    @Test
    void anEventsListOnTheAccessPointsIsSavedAndReadBack() {
        MonView view = newView("Monitoring view test");
        MonItem events = view.getFrame(0).addItem(MonItem.ItemType.EVENTS_LIST);
        events.setBorders(new Rectangle(60, 5, 35, 30));
        events.setEvSourceType(MonItem.EvSourceType.ACCESS_POINT);
        StringBuilder text = new StringBuilder();
        assertEquals(0, errors(view, text), text.toString());

        view.saveToSql();
        try {
            MonViewsManager.get().reload();
            MonView loaded = null;
            for (int i = 0; i < MonViewsManager.get().getViewsCount(); i++)
                if (MonViewsManager.get().getView(i).getId() == view.getId())
                    loaded = MonViewsManager.get().getView(i);
            assertNotNull(loaded);
            loaded.readSubDataFromSql();
            assertEquals(1, loaded.getFrameCount());
            assertTrue(loaded.getFrame(0).isMainFrame());
            assertEquals(1, loaded.getFrame(0).getItemCount());
            MonItem item = loaded.getFrame(0).getItem(0);
            assertEquals(MonItem.ItemType.EVENTS_LIST, item.getItemType());
            assertEquals(MonItem.EvSourceType.ACCESS_POINT, item.getEvSourceType());
            assertEquals(new Rectangle(60, 5, 35, 30), item.getBorders());
            assertEquals(new HashSet<>(RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getAllEventsTypes()),
                    item.getFilterMask());
        } finally {
            MonViewsManager.get().removeView(view);
            MonViewsManager.get().reload();
        }
    }

    /** This process's open connections to the database port 3306 (Linux: its sockets in /proc/net/tcp). */
    private static long databaseConnections() throws IOException {
        Set<String> sockets = new HashSet<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                String target = Files.isSymbolicLink(fd) ? Files.readSymbolicLink(fd).toString() : "";
                if (target.startsWith("socket:["))
                    sockets.add(target.substring(8, target.length() - 1));
            }
        }
        long n = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
            for (String line : Files.readAllLines(Path.of(table))) {
                String[] f = line.trim().split("\\s+");     // local, remote (port 0CEA = 3306), state 01 = open, ..., inode
                if (f[2].endsWith(":0CEA") && f[3].equals("01") && sockets.contains(f[9]))
                    n++;
            }
        return n;
    }

    @Test
    void aNewViewSharedToAllUsersLeavesNoDatabaseConnectionOpen() throws Exception {
        SqlPool.release(SqlPool.alloc());     // the pooled connection the save takes is already open
        long before = databaseConnections();
        MonView view = newView("Monitoring view shared");
        view.saveToSql(true);
        try {
            assertEquals(before, databaseConnections());
        } finally {
            MonViewsManager.get().removeView(view);
            MonViewsManager.get().reload();
        }
    }

    @Test
    void overlappingItemsAndAnEventsListWithoutSourceAreReported() {
        MonView view = newView("Monitoring view check");
        view.getFrame(0).addItem(MonItem.ItemType.CLOCK).setBorders(new Rectangle(5, 5, 40, 40));
        view.getFrame(0).addItem(MonItem.ItemType.EVENTS_LIST).setBorders(new Rectangle(30, 30, 40, 40));
        StringBuilder text = new StringBuilder();
        assertEquals(2, errors(view, text), text.toString());
        MonViewsManager.get().reload(); // drops the unsaved view
    }
}
