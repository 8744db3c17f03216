/*
 * Keeps FolderAdapter's behavior and only replaces the row layout, assigned after the super
 * constructor so it overrides whatever value that left.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;

import java.util.ArrayList;

/**
 * FolderAdapter's rows for ChooseIgnoreFolders: a tap on a row opens that folder, and there is no
 * remove button.
 */
public class FileListAdapter extends FolderAdapter {
    public FileListAdapter(Context c, ArrayList<String> folders) {
        super(c, folders);
        rowLayout = R.layout.filelist_layout;
    }
}
