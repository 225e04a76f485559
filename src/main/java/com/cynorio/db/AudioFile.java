/*
 * Tracks downloaded audio files in the AudioFiles table, keyed by a numeric id, with the source it
 * came from and a path. getFile works out where the file lives on external storage, and
 * getFileMd5Hash reads it back to produce an MD5 hex digest. The static queries look up a row by
 * id or list rows whose path is still empty.
 */
package com.cynorio.db;

import android.os.Build;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

@Table(name = "AudioFiles")
public class AudioFile extends Model {
    @Column(name = "AudioFileId")
    public int id;

    @Column(name = "AudioFileSource")
    public String source;

    @Column(name = "AudioFilePath")
    public String path;

    public AudioFile() {
        super()                      ;
    }

    public AudioFile(int id, String mp3, String path) {
        this.id = id;
        this.source = mp3;
        this.path = path;
    }

    public static void deleteAll() {
        new Delete().from(AudioFile.class).execute();
    }

    private static String convertHashToString(byte[]mdbytes ) {
        String hashtext = "";
        for (int i = 0; i < mdbytes.length; i++) {
            // Adding 0x100 before converting and then dropping the first character pads each byte
            // to two hex digits: 0x0a gives 266, which is "10a", and that becomes "0a".
            hashtext += Integer.toString( ( mdbytes[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return hashtext;
    }

    /**
     * On API 19 and above the last external files directory is used, which may be removable
     * storage when one is mounted; the primary one is used when the last is unavailable.
     */
    public File getFile(App app) {
        File dir;

        if (Build.VERSION.SDK_INT >= 19) {
            // getExternalFilesDirs returns one entry per storage volume, and an entry is null when
            // that volume is not available.
            File[]dirs=app.getBaseContext().getExternalFilesDirs(null);
            dir=dirs[dirs.length - 1];
            if (dir == null) dir = dirs[0];
        } else {
            dir = app.getBaseContext().getExternalFilesDir(null);
        }

        // Creates only the last directory level; mkdir does not create missing parents.
        if (!dir.exists()) dir.mkdir();

        // The name comes from id alone, not from path or source: id 42 gives "42.mp3".
        return new File(dir, id + ".mp3");
    }

    public String getFileMd5Hash(App app) {
        File file;
        InputStream is = null;
        int length = 0;

        try {
            file = getFile(app);
            is = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[1024];
            MessageDigest md = MessageDigest.getInstance("MD5");

            // length starts at 0 so the loop runs at least once, and it ends when read returns -1
            // at end of stream.
            while (length != -1) {
                length = is.read(buffer);

                if (length > 0) {
                    md.update(buffer, 0, length);
                }
            }

            // MD5 yields 16 bytes, so the result is a 32-character lowercase hex string.
            return convertHashToString(md.digest());
        } catch (Exception e) {
            // A missing file, a read error or any other exception gives null instead of a hash.
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {/*ignore*/}
        }
    }

    public static AudioFile getAudioById(int id) {
        return new Select().from(AudioFile.class).where("AudioFileId = " + id).executeSingle();
    }

    public static List<AudioFile> getAudioWithEmptyPath() {
        // SQL matches only the empty string here; rows whose path is NULL are not returned.
        return new Select().from(AudioFile.class).where("AudioFilePath = ''").execute();
    }
}
