/*
 * Non-cancellable progress dialog for a multi-file upload or download. The constructor sets the
 * header and the overall size text. For each file, the caller calls updateFile or
 * updateSkippedFile to advance the counter and reset the byte count, then updateFileProgress as
 * bytes move. createDirectory shows a directory step. The bar shows the percentage of the current
 * file, not of the whole transfer.
 */
package com.ValtaLix.AirCruzer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.R;

import java.util.Locale;

public class FileTransferDialog extends Dialog
{
    /**
     * _currentFile starts at 0 and rises when each file begins, so the first file reads as 1 of N.
     */
    private int _totalFiles = 0;
    private int _currentFile = 0;
    /**
     * Byte size of the current file only; the constructor's total size feeds only the overall
     * text.
     */
    private long _totalSize = 0;
    private long _currentSize = 0;

    public FileTransferDialog(Activity parent,
                              boolean isUpload,
                              int totalFiles,
                              long totalSize)
    {
        super(parent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_transfer);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if (isUpload)
        {
            getHeaderText().setText(R.string.uploadingToDriveTitle);
            getTotalFilesSize().setText(getContext().getString(R.string.uploadingTotal, formatMB(totalSize)));
        }
        else
        {
            getHeaderText().setText(R.string.downloadingToDriveTitle);
            getTotalFilesSize().setText(getContext().getString(R.string.downloadingTotal, formatMB(totalSize)));
        }

        getCancelText().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });

        _totalFiles = totalFiles;
        updateFileCount();
    }

    /**
     * Counts a file that is not transferred. The counter advances and the byte count resets, but
     * the file name and size label keep their previous values.
     */
    public void updateSkippedFile(long totalSize)
    {
        _totalSize = totalSize;
        _currentSize = 0;

        _currentFile++;
        getCurrentSizeText().setText(formatMB(_currentSize));

        updateProgress();
        updateFileCount();
    }

    /**
     * Starts the next file: it shows its name and size, resets the byte count to zero and advances
     * the counter.
     */
    public void updateFile(String fileName,
                           long totalSize)
    {
        getFileName().setText(fileName);
        getCurrentTotalSizeText().setText(formatMB(totalSize));

        _totalSize = totalSize;
        _currentSize = 0;

        _currentFile++;
        getCurrentSizeText().setText(formatMB(_currentSize));

        updateProgress();
        updateFileCount();
    }

    /**
     * Resets only what is shown; counters and stored sizes are left as they were.
     */
    public void createDirectory()
    {
        getCurrentTotalSizeText().setText(formatMB(0));
        getCurrentSizeText().setText(formatMB(0));
        getProgressBar().setProgress(0);
        getFileName().setText(R.string.creatingDirectory);
    }

    /**
     * currentSize is the bytes done so far of the file last passed to updateFile or
     * updateSkippedFile.
     */
    public void updateFileProgress(long currentSize)
    {
        _currentSize = currentSize;

        getCurrentSizeText().setText(formatMB(_currentSize));
        updateProgress();
    }

    /**
     * Truncated percentage of the current file: 250000 of 1000000 bytes gives 0.25, shown as 25.
     */
    private void updateProgress()
    {
        float percent = (float)_currentSize / (float)_totalSize;
        int ip = (int)(percent * 100.0);
        getProgressBar().setProgress(ip);
    }

    private String formatMB(long size)
    {
        // Decimal megabytes with two places: 1500000 bytes gives "1.50MB", with the decimal
        // separator following the default locale.
        return String.format(Locale.getDefault(), "%.2fMB", size / Math.pow(1000, 2));
    }

    private void updateFileCount()
    {
        // Shows the current file number against the total, for example 3 of 10.
        getTotalFilesText().setText(getContext().
                                    getString(R.string.fileCount, _currentFile, _totalFiles));
    }

    private TextView getHeaderText()
    {
        return (TextView)findViewById(R.id.headerText);
    }

    private TextView getFileName()
    {
        return (TextView)findViewById(R.id.fileName);
    }

    private ProgressBar getProgressBar()
    {
        return (ProgressBar)findViewById(R.id.progressBar);
    }

    private TextView getCurrentSizeText()
    {
        return (TextView)findViewById(R.id.textCurrentSize);
    }

    private TextView getCurrentTotalSizeText()
    {
        return (TextView)findViewById(R.id.textFileSize);
    }

    private TextView getTotalFilesText()
    {
        return (TextView)findViewById(R.id.textTotalFiles);
    }

    private TextView getTotalFilesSize()
    {
        return (TextView)findViewById(R.id.textTotalSize);
    }

    private TextView getCancelText()
    {
        return (TextView)findViewById(R.id.cancelText);
    }
}
