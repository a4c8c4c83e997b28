/*
 * Reads, writes and deletes named text files in the application's cache directory, building each
 * path from that directory, "/" and the given name. Writing replaces the content with the string's
 * bytes in the platform default charset, while reading joins the lines back without their line
 * breaks. I/O failures are printed or swallowed, never thrown.
 */
package com.elmevia.fileutil;

import com.elmevia.agenda.PHOAgendaApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PHOFileUtilManager {
    public static void writeFile(String filename, String data) {		
		try {
			String filepath = PHOAgendaApplication.getInstance().getCacheDir()+"/"+filename;
			FileOutputStream fos = new FileOutputStream(filepath);
			fos.write(data.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    public static void deleteFile(String filename) {
        String filepath = PHOAgendaApplication.getInstance().getCacheDir()+"/"+filename;
        File file = new File(filepath);
        // The result of delete is ignored, so a missing file passes silently.
        file.delete();
    }

    public static String readFile(String filename) {
		try {

            String filepath = PHOAgendaApplication.getInstance().getCacheDir()+"/"+filename;
			File file = new File(filepath);

			FileInputStream fIn = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fIn);

			BufferedReader buffreader = new BufferedReader(isr);
			StringBuilder total = new StringBuilder();
			String line = null;
			while ((line = buffreader.readLine()) != null) {
                // Line breaks are dropped: a file holding "a\nb" reads back as "ab".
                total.append(line);
			}
			buffreader.close();

			return total.toString();
			
		} catch (Exception e) { }
		
		// Reached on any failure, including a missing file, so callers get null rather than an
		// exception.
		return null;
	}
}
