package com.callalio.puzzlerpg;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Backs up and restores the saved player, the app-private file "player_entry".
 */
public class BackupHandler extends BackupAgentHelper {

    /**
     * Guards player_entry: every read and write of the file, and the backup and restore of it,
     * happen under this lock.
     */
    public static final Object lock = new Object();

    @Override
    public void onCreate() {
        addHelper("player", new FileBackupHelper(this, "player_entry"));
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        synchronized (lock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        synchronized (lock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
