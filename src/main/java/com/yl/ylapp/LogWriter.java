/*
 * Appends one timestamped line to a log file on external storage. writeLog formats the current
 * time, makes sure the app directory exists, opens the file in append mode and writes the entry,
 * then closes the writer in finally.
 */
package com.yl.ylapp;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {


    public static boolean writeLog(String logs) {
        FileWriter fw = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String logDate = formatter.format(new Date());

        try {
            // When external storage is not mounted, nothing is written, yet the method still
            // reports true.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return true;
            }

            String path = Environment.getExternalStorageDirectory() + "/ylapp/";

            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File inputFile = new File(path, "yl_logs.txt");
            if (inputFile.exists()) {
                inputFile.createNewFile();
            }

            // The true flag opens the file for appending, so each call adds to earlier entries;
            // each entry reads "<yyyy/MM/dd HH:mm:ss>: <text>" followed by CRLF.
            fw = new FileWriter(inputFile.getAbsolutePath(), true);

            fw.write(logDate + ": " + logs + "\r\n");
        } catch (IOException ex) {
            ex.printStackTrace();
            // False comes only from an IOException while preparing or writing; a failure in close
            // is printed but leaves the result unchanged.
            return false;
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ex) {

                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

}
