/*
 * Builds small EPUB zips in a temporary folder and checks what Publication and EpubManager make of
 * them: paths, manifest, spine, metadata and creator roles, a nested table of contents, XPath
 * queries, decryption, the on-disk cache, indexing and search, manifest filtering, manager ids,
 * and the errors for broken books and missing resources. book() gives the entries, write() zips
 * them in insertion order, and open() loads the zip by path with the test Driver. Each test gets
 * its own cache folder, so nothing one test caches is seen by another.
 */
package com.selmerel.epub.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublicationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Driver driver;

    @Before
    public void setUp() throws IOException {
        // Runs before every test; newFolder makes an empty cache folder each time, so cache files
        // written by one test never reach the next.
        driver = new Driver(tmp.newFolder("cache"));
    }

    /** A caller's driver: text made from the key and its arguments, keys from an MD5 of the seed. */
    static class Driver implements LocalDriver {
        final File cacheDir;

        Driver(File cacheDir) {
            this.cacheDir = cacheDir;
        }

        public void onCreate() {
        }

        public File getCacheDir() {
            return cacheDir;
        }

        public String getString(StringResource s) {
            return s.name();
        }

        /**
         * Gives the key's name followed by the arguments in brackets, e.g. malformed_not_epub with
         * a path becomes "malformed_not_epub[/path]"; the error-message assertions below depend on
         * this exact form.
         */
        public String getString(StringResource s, Object... args) {
            return s.name() + Arrays.asList(args);
        }

        public int log(LogType logType, String tag, String message) {
            return 0;
        }

        public int log(LogType logType, String tag, String message, Throwable throwable) {
            return 0;
        }

        public void onDestroy() {
        }

        public String getUniqueId() {
            return "test";
        }

        /**
         * MD5 always yields 16 bytes, the length of an AES-128 key, which is how
         * decryptsEncryptedResource builds its cipher key from the seed "key-1".
         */
        public byte[] generateKey(String seed) {
            try {
                return MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A source that is not a FileEpubSource: the book's bytes in memory. */
    static class BytesSource implements EpubSource {
        final byte[] bytes;

        BytesSource(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * A new stream on each call, so the same bytes can be read any number of times.
         */
        public InputStream openInputStream() {
            return new ByteArrayInputStream(bytes);
        }

        public String getExternal() {
            // This name shows up in the not-found message checked in
            // missingResourceFromOtherSourceIsNotFound.
            return "memory";
        }

        public void release() {
        }

        public boolean isCachingSupported() {
            return false;
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String chapter(String text) {
        return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body><p>" + text
                + "</p></body></html>";
    }

    /** Entries of a two-chapter EPUB 2 book; chapter two is nested under chapter one in the NCX. */
    static Map<String, byte[]> book(String title) {
        // LinkedHashMap keeps insertion order, so write() stores mimetype as the first zip entry;
        // callers may replace or remove entries before writing.
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put("mimetype", utf8("application/epub+zip"));
        entries.put("META-INF/container.xml", utf8(
                "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>"));
        // Two creators carry opf:role "aut" and one "ill", which the author, illustrator and
        // creator-count tests rely on; hrefs are relative to the OEBPS folder holding this file.
        entries.put("OEBPS/content.opf", utf8(
                "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
                + "<dc:title>" + title + "</dc:title><dc:language>en</dc:language>"
                + "<dc:creator opf:role=\"aut\">Ann Writer</dc:creator>"
                + "<dc:creator opf:role=\"aut\">Bob Author</dc:creator>"
                + "<dc:creator opf:role=\"ill\">Cy Painter</dc:creator></metadata>"
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>"));
        // np2 sits inside np1, so the table of contents has one top-level entry with one child.
        entries.put("OEBPS/toc.ncx", utf8(
                "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                + "<navPoint id=\"np1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel>"
                + "<content src=\"ch1.xhtml\"/>"
                + "<navPoint id=\"np2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel>"
                + "<content src=\"ch2.xhtml\"/></navPoint></navPoint></navMap></ncx>"));
        entries.put("OEBPS/ch1.xhtml", utf8(chapter("Whales swim")));
        entries.put("OEBPS/ch2.xhtml", utf8(chapter("Rivers flow")));
        return entries;
    }

    File write(String name, Map<String, byte[]> entries) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Writing under an existing name overwrites the file, which the cache test uses to change
        // a book in place.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            zos.putNextEntry(new ZipEntry(entry.getKey()));
            zos.write(entry.getValue());
            zos.closeEntry();
        }
        zos.close();
        return file;
    }

    Publication open(File file) throws Exception {
        return Publication.create(driver, file.getPath(), Publication.class);
    }

    @Test
    public void opensBook() throws Exception {
        Publication p = open(write("book.epub", book("A Small Book")));

        assertEquals("OEBPS/content.opf", p.getRootPath());
        assertEquals("OEBPS/toc.ncx", p.getTocPath());
        // The OPF href "ch2.xhtml" comes back joined to the OPF's folder, "OEBPS/" + "ch2.xhtml" =
        // "OEBPS/ch2.xhtml"; media types are keyed by that same full path.
        assertEquals("OEBPS/ch2.xhtml", p.getItems().get("ch2"));
        assertEquals("application/xhtml+xml", p.getMediaTypes().get("OEBPS/ch1.xhtml"));
        assertEquals(Arrays.asList("ch1", "ch2"), new ArrayList<String>(p.getSpine().values()));
        assertEquals("OEBPS/ch1.xhtml", p.firstResource());
    }

    @Test
    public void readsMetadata() throws Exception {
        Publication p = open(write("book.epub", book("A Small Book")));

        assertEquals("A Small Book", p.getTitle());
        assertEquals("en", p.getSingleMetadata(DublinCore.language));
        // An element absent from the metadata gives an empty string, not null.
        assertEquals("", p.getSingleMetadata(DublinCore.publisher));
    }

    @Test
    public void readsCreatorsByOpfRoleOnFirstAndCachedOpen() throws Exception {
        File file = write("book.epub", book("A Small Book"));

        // Opened twice: the second open finds the cache written by the first, and the roles must
        // come out the same both times.
        for (int i = 0; i < 2; i++) {
            Publication p = open(file);
            assertEquals("Ann Writer, Bob Author", p.getAuthors());
            assertEquals("Cy Painter", p.getIllustrators());
        }
    }

    @Test
    public void buildsTableOfContents() throws Exception {
        Publication p = open(write("book.epub", book("A Small Book")));

        List<Publication.TocItem> toc = p.getTableOfContents();
        // Only np1 is top level; np2 is its child, and the flat list counts both.
        assertEquals(1, toc.size());
        assertEquals("Chapter One", toc.get(0).getNavLabel());
        assertEquals("OEBPS/ch2.xhtml", toc.get(0).getItems().get(0).getContentSrc());
        assertEquals(2, p.getFlatTableOfContents().size());
        // Resource titles map each content path to its NCX label.
        assertEquals("Chapter Two", p.getResourceTitles().get("OEBPS/ch2.xhtml"));
    }

    @Test
    public void readsAndQueriesResources() throws Exception {
        Publication p = open(write("book.epub", book("A Small Book")));

        assertEquals(chapter("Whales swim"), p.readFullResource("OEBPS/ch1.xhtml", "utf-8"));
        assertEquals("Rivers flow", p.queryString("OEBPS/ch2.xhtml", "//*[local-name()='p']"));
        // Counts all three dc:creator elements, whatever their role; the query uses the opf and dc
        // prefixes on the OPF document.
        assertEquals(3, p.queryNodeList(p.getRootPath(), "/opf:package/opf:metadata/dc:creator").getLength());
    }

    @Test
    public void decryptsEncryptedResource() throws Exception {
        Map<String, byte[]> entries = book("Locked");
        // Encrypts chapter one with AES/CBC under the key the driver derives from "key-1", the id
        // named in the KeyInfo of encryption.xml below.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(driver.generateKey("key-1"), "AES"),
                new IvParameterSpec(new byte[16]));
        entries.put("OEBPS/ch1.xhtml", cipher.doFinal(utf8(chapter("Secret whales"))));
        // Two entries: the first ties OEBPS/ch1.xhtml to key-1, the second lists OEBPS/font.otf
        // under a different EncryptionMethod.
        entries.put("META-INF/encryption.xml", utf8(
                "<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\""
                + " xmlns:enc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " xmlns:de=\"http://ns.double-eye.com/epubdrm\"><enc:EncryptedData>"
                + "<ds:KeyInfo><de:resource>urn:uuid:key-1</de:resource></ds:KeyInfo>"
                + "<enc:CipherData><enc:CipherReference URI=\"OEBPS/ch1.xhtml\"/></enc:CipherData>"
                + "</enc:EncryptedData><enc:EncryptedData>"
                + "<enc:EncryptionMethod Algorithm=\"http://www.idpf.org/2008/embedding\"/>"
                + "<enc:CipherData><enc:CipherReference URI=\"OEBPS/font.otf\"/></enc:CipherData>"
                + "</enc:EncryptedData></encryption>"));
        entries.put("OEBPS/font.otf", utf8("obfuscated font"));
        Publication p = open(write("locked.epub", entries));

        assertEquals(chapter("Secret whales"), p.readFullResource("OEBPS/ch1.xhtml", "utf-8"));
        // The font is stored as plain bytes, and the test expects them back unchanged.
        assertEquals("obfuscated font", p.readFullResource("OEBPS/font.otf", "utf-8"));
        // XPath queries run on the decrypted text, not the stored ciphertext.
        assertEquals("Secret whales", p.queryString("OEBPS/ch1.xhtml", "//*[local-name()='p']"));
    }

    @Test
    public void secondOpenComesFromPublicationCache() throws Exception {
        File file = write("book.epub", book("First Title"));
        open(file);
        // The cache file is named after the book's path with each '/' turned into %2F, e.g.
        // /tmp/x/book.epub becomes %2Ftmp%2Fx%2Fbook.epub.
        assertTrue(new File(new File(driver.getCacheDir(), "publication-cache"), file.getPath().replace("/", "%2F"))
                .exists());

        // Same path, new content: the reopened publication still reports the first title, so the
        // cached data is not refreshed from the changed file.
        write("book.epub", book("Changed Title"));
        Publication cached = open(file);

        assertEquals("First Title", cached.getTitle());
        assertEquals("OEBPS/ch1.xhtml", cached.firstResource());
        // Chapter two is identical in both versions, so this holds whether its bytes come from the
        // cache or the rewritten zip.
        assertEquals(chapter("Rivers flow"), cached.readFullResource("OEBPS/ch2.xhtml", "utf-8"));
    }

    @Test
    public void indexesSpineAndSearches() throws Exception {
        Publication p = open(write("book.epub", book("A Small Book")));
        final List<String> events = new ArrayList<String>();
        // Records each event as its type, plus resource and progress/size for indexing events.
        p.setIndexEventListener(new IndexEventListener() {
            public void onIndexEvent(IndexEvent event) {
                events.add(event.getType() + (event.getType() == IndexEventType.indexing
                        ? " " + event.getResource() + " " + event.getProgress() + "/" + event.getSize() : ""));
            }
        });

        p.buildIndexIfNeeded();

        // One indexing event per spine item, with 1-based progress over the spine size (ch1 is
        // 1/2, ch2 is 2/2), between started and complete.
        assertEquals(Arrays.asList("started", "indexing OEBPS/ch1.xhtml 1/2", "indexing OEBPS/ch2.xhtml 2/2",
                "complete"), events);
        // Only chapter two holds "Rivers", so the lowercase query finds one hit, whose stored
        // "resource" field is its path.
        List<org.apache.lucene.document.Document> hits = p.search("rivers", 10);
        assertEquals(1, hits.size());
        assertEquals("OEBPS/ch2.xhtml", hits.get(0).get("resource"));
    }

    @Test
    public void failedIndexLeavesNoPartialIndex() throws Exception {
        Map<String, byte[]> entries = book("A Small Book");
        // ch2 stays in the manifest and spine but is gone from the zip, so indexing meets a
        // missing resource on the second item.
        entries.remove("OEBPS/ch2.xhtml");
        Publication p = open(write("book.epub", entries));
        final List<IndexEventType> events = new ArrayList<IndexEventType>();
        p.setIndexEventListener(new IndexEventListener() {
            public void onIndexEvent(IndexEvent event) {
                events.add(event.getType());
            }
        });

        p.buildIndexIfNeeded();

        assertEquals(IndexEventType.failed, events.get(events.size() - 1));
        // After the failure the book still needs indexing, so no partial index is kept.
        assertTrue(p.mustIndex());
    }

    @Test
    public void manifestFilterDropsItemFromSpineAndToc() throws Exception {
        File file = write("book.epub", book("A Small Book"));
        // The parser stores whatever string it gets under "id", and the filter rejects the map
        // whose id is "ch2"; the assertions show that this drops ch2 from the spine and the table
        // of contents.
        EpubManager manager = new EpubManager(driver, new ManifestInfoParser() {
            public Map<String, Object> parse(String manifest) {
                return Collections.<String, Object>singletonMap("id", manifest);
            }
        }) {
            @Override
            public ManifestInfoFilter buildFilter(EpubSource epubSource) {
                return new ManifestInfoFilter() {
                    public boolean filter(Map<String, Object> infoSet) {
                        return !"ch2".equals(infoSet.get("id"));
                    }
                };
            }
        };

        Publication p = manager.get(new FileEpubSource(file));

        assertEquals(Arrays.asList("ch1"), new ArrayList<String>(p.getSpine().values()));
        assertEquals(1, p.getFlatTableOfContents().size());
        // Chapter One keeps its place but loses its nested child.
        assertFalse(p.getTableOfContents().get(0).hasChildren());
    }

    @Test
    public void managerGivesEqualSourcesOneIdAndPublication() throws Exception {
        File file = write("book.epub", book("A Small Book"));
        EpubManager manager = new EpubManager(driver);

        int id = manager.id(new FileEpubSource(file));

        // An equal File makes an equal FileEpubSource, so it gets the same id, and get() returns
        // one shared Publication for both.
        assertEquals(id, manager.id(new FileEpubSource(new File(file.getPath()))));
        assertSame(manager.get(id), manager.get(new FileEpubSource(file)));
        assertEquals("A Small Book", manager.get(id).getTitle());
    }

    @Test
    public void managerCleanUpForgetsLoadedPublications() throws Exception {
        EpubManager manager = new EpubManager(driver);
        int id = manager.id(new FileEpubSource(write("a.epub", book("Book A"))));
        assertEquals("Book A", manager.get(id).getTitle());

        manager.cleanUp();
        // Puts a different book under the old id straight into the package-visible epubFiles map;
        // getting Book B back shows that cleanUp dropped the loaded Book A.
        manager.epubFiles.put(id, new FileEpubSource(write("b.epub", book("Book B"))));

        assertEquals("Book B", manager.get(id).getTitle());
    }

    @Test
    public void notAnEpubIsMalformed() throws Exception {
        File file = new File(tmp.getRoot(), "notes.epub");
        Files.write(file.toPath(), utf8("just some text"));

        try {
            open(file);
            fail();
        } catch (MalformedPublicationException e) {
            // Built by the driver's getString with the path as its argument.
            assertEquals("malformed_not_epub[" + file.getPath() + "]", e.getMessage());
        }
        try {
            new EpubManager(driver).get(new FileEpubSource(file));
            fail();
        } catch (RuntimeException e) {
            // Through the manager the same error arrives wrapped twice, as the cause of a cause of
            // a RuntimeException.
            assertTrue(e.getCause().getCause() instanceof MalformedPublicationException);
        }
        Map<String, byte[]> entries = book("No Mimetype");
        // A real zip without mimetype fails as malformed_publication instead of
        // malformed_not_epub.
        entries.remove("mimetype");
        try {
            open(write("no-mimetype.epub", entries));
            fail();
        } catch (MalformedPublicationException e) {
            assertTrue(e.getMessage().startsWith("malformed_publication"));
        }
    }

    @Test
    public void missingResourceFromOtherSourceIsNotFound() throws Exception {
        byte[] bytes = Files.readAllBytes(write("book.epub", book("In Memory")).toPath());
        // Loads from memory through BytesSource, which reports no caching support, rather than
        // from a file path.
        Publication p = Publication.create(driver, new BytesSource(bytes), Publication.class);
        assertEquals("In Memory", p.getTitle());

        try {
            p.getResource("OEBPS/missing.xhtml");
            fail();
        } catch (ResourceNotFoundException e) {
            // The message names the missing path and the source's getExternal() value.
            assertEquals("resource_does_next_exist[OEBPS/missing.xhtml, memory]", e.getMessage());
        }
    }

    @Test(expected = QueryException.class)
    public void queryOnMissingResourceFails() throws Exception {
        Publication p = open(write("book.epub", book("A Small Book")));

        // A missing resource under queryString surfaces as QueryException.
        p.queryString("OEBPS/missing.xhtml", "//*");
    }
}
