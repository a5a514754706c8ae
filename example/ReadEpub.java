/*
 * Command-line reader that is also the LocalDriver the library calls back into: main hands an
 * instance of itself to EpubManager, loads the file named by args[0], and prints the title,
 * authors, the flattened table of contents and the spine. When more arguments follow, they are
 * joined into one query, the index is built and up to 20 matching resource paths are printed. The
 * driver methods give the library a cache folder under the system temp directory, text made from a
 * StringResource's name, logging to standard error and a fixed id.
 */
import com.selmerel.epub.core.EpubManager;
import com.selmerel.epub.core.FileEpubSource;
import com.selmerel.epub.core.LocalDriver;
import com.selmerel.epub.core.LogType;
import com.selmerel.epub.core.Publication;
import com.selmerel.epub.core.StringResource;

import java.io.File;
import java.util.Arrays;

/**
 * Reads an EPUB through EpubManager: prints its title, authors, table of contents and spine,
 * and, when words follow the file, indexes it and prints the resources that match them.
 *
 * Usage: ReadEpub book.epub [word ...]
 */
public class ReadEpub implements LocalDriver {

    public static void main(String[] args) throws Exception {
        EpubManager manager = new EpubManager(new ReadEpub());
        // args[0] must be present; run with no arguments, this line throws
        // ArrayIndexOutOfBoundsException.
        Publication publication = manager.get(new FileEpubSource(new File(args[0])));

        System.out.println("Title: " + publication.getTitle());
        System.out.println("Authors: " + publication.getAuthors());
        System.out.println("Table of contents:");
        for (Publication.TocItem item : publication.getFlatTableOfContents()) {
            System.out.println("  " + item.getPlayOrder() + ". " + item.getNavLabel() + " -> " + item.getContentSrc());
        }
        System.out.println("Spine:");
        for (String id : publication.getSpine().values()) {
            // The spine holds manifest ids, so each one is turned into its path through
            // getItems().
            System.out.println("  " + publication.getItems().get(id));
        }

        if (args.length > 1) {
            String words = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            // The index is built before search runs, so search has something to look in.
            publication.buildIndexIfNeeded();
            System.out.println("Matches for \"" + words + "\":");
            // The second argument caps the hits at 20; each hit's stored "resource" field is
            // printed.
            for (org.apache.lucene.document.Document document : publication.search(words, 20)) {
                System.out.println("  " + document.get("resource"));
            }
        }
    }

    public void onCreate() {
    }

    public File getCacheDir() {
        // Same folder for every run, so anything cached there is seen again on the next run.
        return new File(System.getProperty("java.io.tmpdir"), "read-epub-cache");
    }

    public String getString(StringResource s) {
        return s.name();
    }

    public String getString(StringResource s, Object... args) {
        return s.name() + " " + Arrays.toString(args);
    }

    public int log(LogType logType, String tag, String message) {
        System.err.println(logType + "/" + tag + ": " + message);
        return 0;
    }

    public int log(LogType logType, String tag, String message, Throwable throwable) {
        // Folds the throwable into the message and reuses the three-argument log.
        return log(logType, tag, message + " (" + throwable + ")");
    }

    public void onDestroy() {
    }

    public String getUniqueId() {
        return "read-epub";
    }

    /** This platform holds no keys, so encrypted books cannot be read here. */
    public byte[] generateKey(String seed) {
        throw new UnsupportedOperationException("No key for " + seed + " on this platform");
    }
}
