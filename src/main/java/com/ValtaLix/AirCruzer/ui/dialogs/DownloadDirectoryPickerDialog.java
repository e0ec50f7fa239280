/*
 * Browses the local file system from a starting path so the user can choose a directory.
 * _currentPath is the only navigation state. doNavigation changes it, and updateFileEntries
 * reloads the adapter entries and the title from it. The caller attaches its own handler to
 * getSelectButton and reads the chosen path through getSelectedPath. Only cancel is wired here.
 */
package com.ValtaLix.AirCruzer.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.DirectoryListAdapter;
import com.ValtaLix.AirCruzer.ui.IDirectoryAdapterHandler;
import com.lorberia.sdk.data.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadDirectoryPickerDialog extends Dialog implements
                                                        IDirectoryAdapterHandler
{
    private DirectoryListAdapter _adapter = null;
    /**
     * Absolute path being listed; rewritten by doNavigation and returned as the selection.
     */
    private String _currentPath = null;

    public DownloadDirectoryPickerDialog(Context context,
                                         String startingPath)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_picker);
        setCancelable(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        _currentPath = startingPath;

        _adapter = new DirectoryListAdapter(this);
        // Entries are loaded before the adapter is attached to the list view.
        updateFileEntries();

        getDirList().setAdapter(_adapter);

        getCancelButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });
    }

    public String getSelectedPath()
    {
        return _currentPath;
    }

    private TextView getTitleText()
    {
        return (TextView)findViewById(R.id.titleText);
    }

    private ListView getDirList()
    {
        return (ListView)findViewById(R.id.download_list_view);
    }

    private Button getCancelButton()
    {
        return (Button)findViewById(R.id.cancelButton);
    }

    public Button getSelectButton()
    {
        return (Button)findViewById(R.id.selectButton);
    }

    /**
     * Derives the parent label from the split path. "/sdcard" splits into two parts, giving "/".
     * "/sdcard/Download" gives three, giving "sdcard". "/" splits into no parts, leaving
     * parentName null.
     */
    private void updateFileEntries()
    {
        String parentName = null;
        String[] parts = _currentPath.split("/");

        if (parts.length == 2)
        {
            parentName = "/";
        }
        else if (parts.length > 2)
        {
            parentName = parts[parts.length - 2];
        }

        _adapter.setEntries(getLocalFileEntries(), parentName);
        _adapter.notifyDataSetChanged();
        // The leading space pads the path inside the title view.
        getTitleText().setText(" " + _currentPath);
    }

    /**
     * Builds one FileEntry for each item in _currentPath, in listFiles order. listFiles returns
     * null when the path is not a readable directory, which gives an empty list.
     */
    private List<FileEntry> getLocalFileEntries()
    {
        ArrayList<FileEntry> results = new ArrayList<>();

        File rootDir = new File(_currentPath);
        File[] items = rootDir.listFiles();

        if (items != null)
        {
            for (File file : items)
            {
                String url = file.getAbsolutePath();
                FileEntry entry = new FileEntry();

                entry.setFullUrl(url, false, true);
                entry.setLastModifiedDate(file.lastModified());
                // java.io.File has no creation-time accessor, so the modification time fills both
                // dates.
                entry.setCreationDate(file.lastModified());
                if (file.isDirectory())
                {
                    // Directories get a marker content type and a length of zero.
                    entry.setContentType("text/directory");
                    entry.setContentLength(0);
                }
                else
                {
                    entry.setContentLength(file.length());
                    entry.setContentType(getMimeType(url));
                }

                results.add(entry);
            }
        }

        return results;
    }

    /**
     * Looks up the lowercased extension in the platform MIME table; m4a falls back to audio/m4a
     * when the table has no entry. Unknown extensions return null.
     */
    private String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null)
        {
            extension = extension.toLowerCase(Locale.US);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);

            if (type == null && extension.equals("m4a"))
            {
                type = "audio/m4a";
            }
        }

        return type;
    }

    // ---------------------------------------------------
    // Interface IDirectoryAdapterHandler implementation.
    // ---------------------------------------------------
    @Override
    public Context getActivityContext()
    {
        return getContext();
    }

    @Override
    public void doNavigation(FileEntry entry)
    {
        // Going up cuts at the last slash: "/sdcard/Download" becomes "/sdcard", and "/sdcard"
        // becomes empty, which is replaced by the root "/".
        if (entry == null)
        {
            // User want to go up one level
            _currentPath = _currentPath.substring(0, _currentPath.lastIndexOf("/"));
            if (_currentPath.length() == 0)
            {
                _currentPath = "/";
            }
        }
        else
        {
            // User want to go down one level
            if (!_currentPath.endsWith("/"))
            {
                _currentPath += "/";
            }
            _currentPath += entry.getDisplayName();
        }

        updateFileEntries();
    }
}
