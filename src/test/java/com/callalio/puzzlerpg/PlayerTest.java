/*
 * Checks the player profile that Main keeps: saving it, announcing it to the engine, requesting
 * backups and reading it back on the next launch. It follows how the INSTALLATION file and a saved
 * player together set newInstall, shouldTryRestore and the UID across launches. It checks that
 * BackupHandler's backup and restore both block on its shared lock. It also checks the rules for
 * user strings, user values, message ids and patch info kept in the "defaults" preferences.
 */
package com.callalio.puzzlerpg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void profileIsSavedBackedUpAndReachesTheEngine() {
        Main m = Game.start();
        assertNull(m.renderer.getPlayerId());
        assertNull(m.renderer.getPlayerAlias());
        m.setupOnlineProfile("pid", "Ann", "a@b", false);
        m.setPlayerAlias("Bob");
        m.updatePlayerFacebookId("fb");
        // Setup and the alias change each notify the engine with the alias current at that moment.
        assertTrue(Game.engineCalls().containsAll(List.of("playerAccountDidChange(1, pid, Ann, false)",
                "playerAccountDidChange(1, pid, Bob, false)")));
        // Each of the three profile edits asks the backup manager for a backup once.
        assertEquals(3, shadowOf(m.backupManager).getDataChangedCount());
        Game.pause();
        // A fresh launch after pausing reads the profile back from storage, so all four fields
        // survive.
        Player p = Game.launch().player;
        assertEquals(List.of("pid", "Bob", "a@b", "fb"), List.of(p.playerId, p.alias, p.email, p.facebookId));
        assertEquals("Bob", Game.controller.get().renderer.getPlayerAlias());
    }

    @Test
    public void installIdentityFollowsTheSavedPlayer() throws Exception {
        Main m = Game.launch();
        File f = new File(m.getFilesDir(), "INSTALLATION");
        String uid = m.renderer.getUID();
        // The first launch has no INSTALLATION file, so it counts as new and a restore is worth
        // trying; the file then holds the UID.
        assertTrue(m.newInstall && m.renderer.shouldTryRestore());
        assertEquals(new String(Files.readAllBytes(f.toPath())), uid);
        m = Game.launch(); // no player on an old install: data lost, new id
        assertTrue(m.newInstall);
        assertFalse(m.renderer.shouldTryRestore());
        // The assignment inside the assertion keeps the new id for the checks that follow.
        assertNotEquals(uid, uid = m.renderer.getUID());
        f.delete();
        m = Game.launch();
        // Here the fourth argument alone drives shouldTryRestore: true sets it even though the
        // install is not new, and false clears it.
        m.setupOnlineProfile("pid", "Ann", null, true);
        assertTrue(!m.newInstall && m.renderer.shouldTryRestore());
        m.setupOnlineProfile("pid", "Ann", null, false);
        assertFalse(m.renderer.shouldTryRestore());
        // Unlike the first test, these profile setups send no playerAccountDidChange call to the
        // engine.
        assertFalse(Game.engineCalls().stream().anyMatch(c -> c.startsWith("playerAccountDidChange")));
        uid = m.renderer.getUID();
        m = Game.launch();
        // With both the file and a saved player present, the next launch is neither new nor
        // restoring, and the UID is unchanged.
        assertFalse(m.newInstall || m.renderer.shouldTryRestore());
        assertEquals(uid, m.renderer.getUID());
        f.delete(); // a player on a new install was restored from backup
        m = Game.launch();
        // A missing file with a saved player counts as a new install that should try to restore,
        // and the saved player id is kept.
        assertTrue(m.newInstall && m.renderer.shouldTryRestore());
        assertEquals("pid", m.getPlayerId());
    }

    @Test
    public void backupAndRestoreWaitForThePlayerLock() throws Exception {
        BackupHandler h = BackupAgentController.of(new BackupHandler()).create().get();
        ParcelFileDescriptor s = ParcelFileDescriptor.open(File.createTempFile("state", null), ParcelFileDescriptor.MODE_READ_WRITE);
        // Both calls share one state descriptor; empty data is enough because the test only checks
        // that they block.
        FutureTask<?> b = new FutureTask<>(() -> { h.onBackup(null, BackupDataOutputFactory.newInstance(), s); return 0; });
        FutureTask<?> r = new FutureTask<>(() -> { h.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, s); return 0; });
        Thread tb = new Thread(b), tr = new Thread(r);
        // The test holds the lock before starting the threads, so both threads block on it. Seeing
        // both BLOCKED, with neither future done, shows that they wait. Leaving the block releases
        // them, and get() rethrows anything they threw.
        synchronized (BackupHandler.lock) {
            tb.start();
            tr.start();
            Game.waitFor(() -> tb.getState() == Thread.State.BLOCKED && tr.getState() == Thread.State.BLOCKED);
            assertFalse(b.isDone() || r.isDone());
        }
        b.get();
        r.get();
    }

    @Test
    public void userValuesFollowTheirRules() {
        Renderer r = Game.launch().renderer;
        SharedPreferences p = r.activity.getSharedPreferences("defaults", 0);
        // A missing string reads as empty and a missing value reads as -1.
        assertEquals("", r.readUserString("s"));
        assertTrue(r.saveUserString("s", "Abc"));
        // The save returns false when the stored string equals the new one ignoring case, and the
        // stored casing is kept.
        assertFalse(r.saveUserString("s", "aBC"));
        assertEquals("Abc", r.readUserString("s"));
        assertEquals(-1, r.readUserValue("n"));
        // Saving -1 returns false and leaves the key absent.
        assertFalse(r.saveUserValue("n", -1) || p.contains("n"));
        assertTrue(r.saveUserValue("n", 5));
        // Saving the value that is already stored returns false.
        assertFalse(r.saveUserValue("n", 5));
        assertEquals(5, r.readUserValue("n"));
        // -1 is rejected, and any other id is accepted only the first time it is seen.
        assertFalse(r.checkMsgId(-1));
        assertTrue(r.checkMsgId(7));
        assertFalse(r.checkMsgId(7));
        // Patch info is stored under three separate keys in the same preferences.
        r.savePatchInfo("p.dat", 3, 42);
        assertEquals("p.dat 3 42", p.getString("patchfile_fname", "") + " " + p.getInt("patchfile_max_version", 0)
                + " " + p.getInt("patchfile_hash", 0));
    }
}
