/*
 * Offers common file operations on string paths by building a File from each argument and passing
 * it to Apache Commons IO FileUtils. Relative paths resolve against the JVM's working directory,
 * not the directory given to the constructor. That directory is only reported by local(), so
 * callers join paths to it themselves, as in local() + slash + "conf". The listing methods return
 * absolute path strings in an array.
 */
package com.syvevio.packager.api.impl.script.executors.model;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

//@formatter:off
@SuppressWarnings("unused")
public class ScriptFileUtil {
    private File localDir;
    /**
     * The platform's name separator, "/" on Unix-like systems and a backslash on Windows, for
     * joining paths onto local() by hand.
     */
    public static final String slash = File.separator;

    public ScriptFileUtil(File localDir) {
        this.localDir = localDir;
    }

    public String local() {
        return localDir.getAbsolutePath();
    }

    public String tmp() {
        // The value of the java.io.tmpdir system property.
        return FileUtils.getTempDirectoryPath();
    }

    public String user() {
        return FileUtils.getUserDirectoryPath();
    }

    public String byteCountToDisplaySize(long size) {
        // Scales to the largest whole unit using integer division, so 1536 gives "1 KB" and
        // 1048575 gives "1023 KB".
        return FileUtils.byteCountToDisplaySize(size);
    }

    public void touch(String file) throws IOException {
        // Creates an empty file if the path is absent, otherwise updates its modification time.
        FileUtils.touch(new File(file));
    }

    @Nonnull
    public Object ls(String directory, boolean recursive) {
        // A null extension filter lists every file; FileUtils.listFiles returns files only, not
        // the directories themselves.
        return filesToJS(FileUtils.listFiles(new File(directory), null, recursive));
    }

    @Nonnull
    private Object filesToJS(@Nonnull Collection<File> files) {
        return filesToStrings(files);
    }

    @Nonnull
    private String[] filesToStrings(@Nonnull Collection<File> files) {
        String[] strings = new String[files.size()];
        int i = 0;
        for (File file : files) {
            // Fills the array in the collection's iteration order; its length was fixed from
            // files.size() before the loop.
            strings[i++] = file.getAbsolutePath();
        }
        return strings;
    }

    @Nonnull
    public Object ls(String directory) {
        return filesToJS(FileUtils.listFiles(new File(directory), null, false));
    }

    @Nonnull
    public Object ls(String directory, String[] extensions, boolean recursive) {
        // Extensions are given without the dot, as in {"xml", "properties"}; null again means all
        // files.
        return filesToJS(FileUtils.listFiles(new File(directory), extensions, recursive));
    }

    public boolean same(String file1, String file2) throws IOException {
        return FileUtils.contentEquals(new File(file1), new File(file2));
    }

    public void cp(String srcFile, String dest) throws IOException {
        // An existing directory as dest receives srcFile inside it, whole if srcFile is a
        // directory; otherwise dest is taken as the target file path. So cp("a.txt", "out") gives
        // out/a.txt when out is a directory and a file named out when it is not.
        if (new File(dest).isDirectory()) {
            if (new File(srcFile).isDirectory()) {
                FileUtils.copyDirectoryToDirectory(new File(srcFile), new File(dest));
            } else {
                FileUtils.copyFileToDirectory(new File(srcFile), new File(dest));
            }
        } else {
            FileUtils.copyFile(new File(srcFile), new File(dest));
        }
    }

    public void rmdir(String directory) throws IOException {
        FileUtils.deleteDirectory(new File(directory));
    }

    public boolean rm(String file) {
        // Unlike del, never throws: returns false when the path is missing or cannot be deleted,
        // and removes a directory together with its contents.
        return FileUtils.deleteQuietly(new File(file));
    }

    public void clean(String directory) throws IOException {
        // Deletes everything inside the directory but keeps the directory itself.
        FileUtils.cleanDirectory(new File(directory));
    }

    public boolean waitFor(String file, int seconds) {
        // Polls until the file exists or the given number of seconds has passed, and returns
        // whether it appeared.
        return FileUtils.waitFor(new File(file), seconds);
    }

    public String read(String file) throws IOException {
        // Decodes with the platform default character set; use lines(file, encoding) where the
        // encoding matters.
        return FileUtils.readFileToString(new File(file));
    }

    public Object[] lines(String file, String encoding) throws IOException {
        // Returns the lines as an Object[] rather than the List that the other overload returns.
        return FileUtils.readLines(new File(file), encoding).toArray();
    }

    public List<String> lines(String file) throws IOException {
        return FileUtils.readLines(new File(file));
    }

    public void write(String file, CharSequence data) throws IOException {
        // Overwrites the file, not appends, using the platform default encoding.
        FileUtils.write(new File(file), data);
    }

    public void write(String file, Collection<?> lines) throws IOException {
        FileUtils.writeLines(new File(file), lines);
    }

    public void write(String file, Collection<?> lines, String lineEnding) throws IOException {
        FileUtils.writeLines(new File(file), lines, lineEnding);
    }

    public void del(String file) throws IOException {
        // Throws if the path is missing or cannot be deleted, and deletes directories recursively.
        FileUtils.forceDelete(new File(file));
    }

    public void delOnExit(String file) throws IOException {
        FileUtils.forceDeleteOnExit(new File(file));
    }

    public void mkdir(String directory) throws IOException {
        // Creates missing parent directories too; does nothing if the directory already exists,
        // but throws if a plain file is in the way.
        FileUtils.forceMkdir(new File(directory));
    }

    public long size(String file) {
        return FileUtils.sizeOf(new File(file));
    }

    public long dirsize(String directory) {
        return FileUtils.sizeOfDirectory(new File(directory));
    }

    public boolean newer(String file, String reference) {
        // Compares last-modified times strictly, so a file with the same time as the reference
        // counts as neither newer nor older.
        return FileUtils.isFileNewer(new File(file), new File(reference));
    }

    public boolean newer(String file, Date date) {
        return FileUtils.isFileNewer(new File(file), date);
    }

    public boolean newer(String file, long timeMillis) {
        return FileUtils.isFileNewer(new File(file), timeMillis);
    }

    public boolean older(String file, String reference) {
        return FileUtils.isFileOlder(new File(file), new File(reference));
    }

    public boolean older(String file, Date date) {
        return FileUtils.isFileOlder(new File(file), date);
    }

    public boolean older(String file, long timeMillis) {
        return FileUtils.isFileOlder(new File(file), timeMillis);
    }

    public long checksum(String file) throws IOException {
        // CRC32 over the whole file contents, an unsigned 32-bit value held in a long.
        return FileUtils.checksumCRC32(new File(file));
    }

    public void mv(String src, String destDir, boolean createDestDir) throws IOException {
        // Moves src into destDir; with createDestDir false, a missing destDir makes the move
        // throw.
        FileUtils.moveToDirectory(new File(src), new File(destDir), createDestDir);
    }

    public boolean isSymlink(File file) throws IOException {
        // Takes a File, not a path string like the other methods.
        return FileUtils.isSymlink(file);
    }
}
//@formatter:on
