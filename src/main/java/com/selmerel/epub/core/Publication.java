/*
 * Loads an EPUB archive into a serializable model. It checks the mimetype, finds the package file
 * through container.xml, records entry sizes and encryption data, then builds manifest items,
 * media types, spine, Dublin Core metadata, the NCX table of contents and resource titles. create
 * either reads a cached copy from the driver's cache directory or instantiates and opens a new one
 * and writes it back. In both cases create sets the transient driver, source and parser fields and
 * calls setupTransientState before anything is queried. Resources are read through getResource,
 * which decrypts entries listed in encryptedResources, and XPath queries on resources go through a
 * Guava cache. A Lucene index of the spine documents can be built under the cache directory and
 * searched afterwards.
 */
package com.selmerel.epub.core;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Serializable so create can store an opened publication in its cache file. Only the non-transient
 * fields are written, and every transient field is set again by create and setupTransientState
 * after each load.
 */
public class Publication implements Serializable {
    
    /**
     * Host services for logging, localized messages, the cache directory and key generation. It is
     * assigned only by create, so an instance must not be used before create has set it.
     */
    protected transient LocalDriver localDriver;    
    /**
     * Supplies the archive bytes. getResource opens it as a ZipFile when it is a FileEpubSource;
     * otherwise it rescans a fresh stream from openInputStream on every read.
     */
    transient EpubSource source;
    /**
     * Optional. When set, populateMediatypesAndItems stores its parse result for each manifest id
     * in manifestInfo.
     */
    transient ManifestInfoParser manifestInfoParser;
    /**
     * Optional. When set, it decides per manifest id which spine entries and table-of-contents
     * points are kept.
     */
    transient ManifestInfoFilter manifestInfoFilter;
    /**
     * Receives indexing events. When it is null, no events are sent.
     */
    transient IndexEventListener indexEventListener;
    transient NamespaceContext namespaceContext;
    /**
     * Maps prefix to namespace URI. It is a BiMap so that namespaceContext can resolve in both
     * directions.
     */
    transient BiMap<String, String> namespaces;
    /**
     * Caches XPath results per ResourceQuery without a size limit, so results stay for the life of
     * this object.
     */
    transient LoadingCache<ResourceQuery, Object> queryCache;
    /**
     * Holds up to 100 resources as decrypted bytes, each loaded through getResource.
     */
    transient LoadingCache<String, byte[]> resourceBytesCache;
    /**
     * Opened lazily by getResource for file sources and kept open for later reads.
     */
    transient ZipFile zipFile;
   
    /**
     * Maps manifest id to the resource path, already resolved against the package file's
     * directory. It is a BiMap so buildTocItems can find an id from a path.
     */
    BiMap<String, String> items;
    /**
     * Maps resolved resource path to the media-type attribute of its manifest item.
     */
    Map<String, String> mediaTypes;
    Map<String, Map<String, Object>> manifestInfo;
    /**
     * Maps spine position to manifest id. Positions start at 0 and count only the itemrefs the
     * filter kept.
     */
    BiMap<Integer, String> spine;
    Map<Integer, Map<Integer, Object>> spineManifestInfo;
    /**
     * Maps resource path to its table-of-contents label. A TreeMap keeps iteration sorted by path.
     */
    Map<String, String> resourceTitles;
    List<TocItem> tableOfContents;
    /**
     * Maps key id to the key bytes from localDriver.generateKey. Each id is generated only once.
     */
    Map<String, byte[]> encryptionKeys;
    /**
     * Maps resource path to key id. Presence of a path here is what makes getResource decrypt that
     * resource.
     */
    Map<String, String> encryptedResources;
    /**
     * Maps each Dublin Core element kind to detached copies of its elements, in document order.
     */
    Map<DublinCore, List<WrappedElement>> metadata;
    /**
     * Maps zip entry name to entry size cast to int. The value is -1 when the stream does not
     * record the size. exists() relies on its keys.
     */
    Map<String, Integer> sizes;
    /**
     * Full path of the package file inside the archive, taken from container.xml. Manifest hrefs
     * are resolved against its directory.
     */
    String rootPath;
    /**
     * Path of the NCX file named by the spine's toc attribute, or null when that id is not in the
     * manifest.
     */
    String tocPath;
    /**
     * Set by mustIndex or buildIndexIfNeeded. search needs it to point at a built index.
     */
    File indexDirectory;
    /**
     * True when the archive holds META-INF/encryption.xml. open reads encryption data only when it
     * is set.
     */
    private boolean encrypted;
   
    /**
     * Hydrate the transience state
     */
    protected void setupTransientState() {
        
        // Map the namespaces
        namespaces = HashBiMap.create();
        // A fresh map is built on every call, so prefixes added at runtime through getNamespaces
        // are not kept across a reload from cache.
        buildInitialNamespaces();

        // XPath resolves the prefixes used in query expressions through this context. getPrefixes
        // ignores its argument and yields every known prefix.
        namespaceContext = new NamespaceContext() {
            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                return namespaces.keySet().iterator();
            }
            @Override
            public String getPrefix(String namespaceURI) {
                return namespaces.inverse().get(namespaceURI);
            }
            @Override
            public String getNamespaceURI(String prefix) {
                return namespaces.get(prefix);
            }
        };
        
        // On a miss, the loader parses the whole resource again for that one expression. Failures
        // surface from get as ExecutionException, which query converts. concurrencyLevel is only a
        // sizing hint for concurrent updates.
        queryCache = CacheBuilder.newBuilder().concurrencyLevel(4).build(new CacheLoader<ResourceQuery, Object>() {
            @Override
            public Object load(ResourceQuery query) throws Exception {
            // A new XPath is made per load because XPath objects are not thread-safe and loads may
            // run concurrently.
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespaceContext);
            InputStream in = getResource(query.resource);
            try {
                // For NODE and NODESET, the cached DOM nodes are shared by every later caller of
                // the same query. For a NODE query that matches nothing, evaluate returns null,
                // which Guava rejects as InvalidCacheLoadException.
                return xpath.evaluate(query.expression, new InputSource(in), query.returnType);
            } finally {
                in.close();
            }
            }
        });
        
        // maximumSize counts entries, not bytes. When a 101st resource is loaded, one of the older
        // entries is evicted.
        resourceBytesCache = CacheBuilder.newBuilder().concurrencyLevel(4).maximumSize(100).build(new CacheLoader<String, byte[]>() {
            @Override
            public byte[] load(String resource) throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                InputStream in = getResource(resource);
                try {
                    ByteStreams.copy(in, baos);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Logs the failure and rethrows it, so the cache stores nothing for this resource
                // and a later get tries the load again.
                localDriver.log(LogType.e, "Publication", "Cannot convert resource to bytes: " + e.getMessage(), e);                
                throw e;
            }
            return baos.toByteArray();
            }
        });
    }
    
    /**
     * On a hit, callers receive the same array instance, so changing its contents changes what
     * later callers read.
     */
    public LoadingCache<String, byte[]> getResourceBytesCache() {
        return resourceBytesCache;
    }
   

    
    /**
     * Create a publication. This also loads it's own cache
     * 
     * @param localDriver
     * @param source
     *            The source of input stream for this publication, which may not
     *            have been opened
     * @param infoParser
     * @param manifestInfoFilter
     * @param publicationClass
     * @return
     * @throws PublicationException
     */
    public static <T extends Publication> T create(LocalDriver localDriver, EpubSource source, ManifestInfoParser infoParser,
            ManifestInfoFilter manifestInfoFilter, Class<T> publicationClass) throws PublicationException {
    	
    	System.out.println("start of create in Publication: "+localDriver);
    	
        boolean loadedFromCache = false;
        T publication = null;
        File cacheDir = new File(localDriver.getCacheDir(), "publication-cache");
        cacheDir.mkdirs();
        // The cache file name is the URL-encoded external name, giving one file per distinct
        // source. For example, "/books/a b.epub" becomes "%2Fbooks%2Fa+b.epub".
        File cacheFile = new File(cacheDir, URLEncoder.encode(source.getExternal()));
        
        // Any read or class failure is only logged and leaves publication null, so the code falls
        // through to building a fresh instance.
        if (source.isCachingSupported() && cacheFile.exists()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(cacheFile));
                // The cast is unchecked, so the restored object's class is not compared with
                // publicationClass here.
                publication = (T) ois.readObject();
                loadedFromCache = true;       
            } catch (IOException e) {               
                localDriver.log(LogType.e, "Publication", "Reading publication from cache failed: " + e.getMessage(), e);
            } catch (ClassNotFoundException e) {
            	localDriver.log(LogType.e, "Publication", "Reading publication from cache failed: " + e.getMessage(), e);
            } finally {
                if (ois != null) {
                    try { 
                        ois.close(); 
                    } catch (Exception e) {
                     // Best effort
                    }
                }
            }
        }
        
        if (publication == null) {
            try {
                // Requires publicationClass to have an accessible no-argument constructor.
                publication = publicationClass.newInstance();
            } catch (InstantiationException ex) {
                throw new PublicationException(ex.getMessage(), ex);
            } catch (IllegalAccessException ex) {
                throw new PublicationException(ex.getMessage(), ex);
            }
        }
        System.out.println("setting the localDriver on the publication--1--: "+localDriver);
        // These fields must be assigned before setupTransientState, because the cache loaders call
        // getResource and log through localDriver.
        publication.localDriver = localDriver;
        publication.source = source;
        publication.manifestInfoParser = infoParser;
        publication.manifestInfoFilter = manifestInfoFilter;
        // This runs for cached copies too, because deserialization leaves the namespace map,
        // context and both caches null.
        publication.setupTransientState();
        
        if (!loadedFromCache) {
            try {
                // Fills all serialized state. The object is written to the cache only after open
                // returns normally, so a failed open writes nothing.
                publication.open();
                
                // Cache
                if (source.isCachingSupported()) {
                    ObjectOutputStream oos = null;
                    try {
                        oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
                        // Only non-transient fields are written. A write failure is logged and the
                        // opened publication is still returned.
                        oos.writeObject(publication);
                        oos.flush();
                        oos.close();
                    } catch(IOException e) {
                    	localDriver.log(LogType.e, "Publication", "Error loading publication from file: " + e.getMessage(), e);
                    } finally {
                        if(oos != null) {
                            try {
                                oos.close();
                            } catch(Exception e) {
                             // Best effort
                            }
                        }
                    }
                }
            } catch (IOException e) {
            	e.printStackTrace();
                // Each checked failure from open becomes a MalformedPublicationException whose
                // localized message names the source.
                throw new MalformedPublicationException(localDriver.getString(StringResource.malformed_io_error, source.getExternal(), e.getMessage()), e);
            } catch (ResourceNotFoundException e) {
                throw new MalformedPublicationException(localDriver.getString(StringResource.malformed_publication, source.getExternal(), e.getMessage()), e);
            } catch (QueryException e) {
                throw new MalformedPublicationException(localDriver.getString(StringResource.malformed_initialisation_failed, source.getExternal(), e.getMessage(), e));   
            } catch (XPathExpressionException e) {
                throw new MalformedPublicationException(localDriver.getString(StringResource.malformed_initialisation_failed, source.getExternal(), e.getMessage(), e));    
            } catch (NoSuchAlgorithmException e) {
                throw new MalformedPublicationException(localDriver.getString(StringResource.malformed_io_error, source.getExternal(), e.getMessage()), e);   
            } catch (InvalidKeySpecException e) {
                throw new MalformedPublicationException(localDriver.getString(StringResource.malformed_io_error, source.getExternal(), e.getMessage()), e);   
            }
        }
        
        return publication;
    }
    
    /**
     * With no parser and no filter, manifestInfo stays empty and every spine item and
     * table-of-contents point is kept.
     */
    public static <T extends Publication> T create(LocalDriver localDriver, EpubSource source, Class<T> publicationClass) throws PublicationException {
        return create(localDriver, source, null, null, publicationClass);
    }
    
    public static <T extends Publication> T create(LocalDriver localDriver, String publicationFileName, ManifestInfoParser infoParser,
            ManifestInfoFilter manifestInfoFilter, Class<T> publicationClass) throws MalformedURLException, PublicationException {
        // Wraps the file name in a FileEpubSource, so later reads use a ZipFile rather than
        // rescanning a stream.
        return create(localDriver, new FileEpubSource(new File(publicationFileName)), infoParser, manifestInfoFilter, publicationClass);
    }
    
    public static <T extends Publication> T create(LocalDriver localDriver, String publicationFileName, Class<T> publicationClass) throws PublicationException {
        return create(localDriver, new FileEpubSource(new File(publicationFileName)), publicationClass);
    }   
    public void loadSizes() throws IOException {
        // Reads the whole archive from a fresh stream, visiting every entry once. sizes must
        // already exist, so this runs after init.
        ZipInputStream zis = new ZipInputStream(source.openInputStream());
        ZipEntry ze;

        while ((ze = zis.getNextEntry()) != null) {
            sizes.put(ze.getName(), (int) ze.getSize());

            if(ze.getName().equals("META-INF/encryption.xml")) {
                // Marks the archive as encrypted when the descriptor entry is found.
                // checkForEncryption, called next in open, sets the flag again.
                encrypted = true;
            }
        }

        zis.close();
        source.release();
    }
    
    /**
     * Checks whether this publication contains an encryption descriptor.
     *
     * @throws IOException
     */
    public void checkForEncryption() throws IOException {
        // Opens the descriptor and closes it at once, only to learn whether it exists. For a
        // streamed source, this scans the archive up to that entry.
        try {
            getResource("META-INF/encryption.xml").close();
            encrypted = true;
        } catch(ResourceNotFoundException e) {
            encrypted = false;
        }
    }
    
    public List<Document> search(String queryStr, int maxHits) throws IOException, ParseException {
        // Opens the index afresh on each call and closes it before returning, so the index must
        // already exist at indexDirectory.
        Directory directory = SimpleFSDirectory.open(indexDirectory);
        IndexReader reader = IndexReader.open(directory, true);
        IndexSearcher searcher = new IndexSearcher(reader);
        // Parses against the "contents" field with the same SimpleAnalyzer used when indexing.
        // That analyzer lowercases and splits on non-letters, so matching ignores case.
        QueryParser parser = new QueryParser(Version.LUCENE_35, "contents", new SimpleAnalyzer(Version.LUCENE_35));
        Query query = parser.parse(queryStr);
        TopDocs topDocs = searcher.search(query, maxHits);
        ScoreDoc[] hits = topDocs.scoreDocs;
        List<Document> documents = new ArrayList<Document>();
        // There are at most maxHits hits, ordered by score. Each returned Document holds only
        // stored fields, so "resource" is available and "contents" is not.
        for(int i=0;i<hits.length;i++) {
            int docId = hits[i].doc;
            Document d = searcher.doc(docId);
            documents.add(d);
            log(LogType.i, "Publication", d.get("resource"));
        }
        log(LogType.i, "Publication", "Found " + hits.length);
        searcher.close();
        reader.close();
        directory.close();
        return documents;
    }
    
    private void buildInitialNamespaces() {
        // These prefixes are the ones this class's XPath expressions use. HashBiMap.put rejects a
        // URI already bound to a different prefix, so each URI must appear once.
        namespaces.put("container", "urn:oasis:names:tc:opendocument:xmlns:container");
        namespaces.put("opf", "http://www.idpf.org/2007/opf");
        namespaces.put("dc", "http://purl.org/dc/elements/1.1/");
        namespaces.put("ncx", "http://www.daisy.org/z3986/2005/ncx/");
        namespaces.put("enc", "http://www.w3.org/2001/04/xmlenc#");
        namespaces.put("ds", "http://www.w3.org/2000/09/xmldsig#");
        namespaces.put("adept", "http://ns.adobe.com/adept");
        namespaces.put("de", "http://ns.double-eye.com/epubdrm");
    }
    
    /**
     * Resolves a path against the directory of start. For example, "OEBPS/content.opf" with
     * "text/ch1.xhtml" gives "OEBPS/text/ch1.xhtml". If start has no slash, the index is -1 + 1 =
     * 0, so the path is returned unchanged. Paths starting with "/" are returned as they are, and
     * ".." segments are kept as written.
     */
    private String relative(String start, String relative) {
        if(relative.startsWith("/")) {
            return relative;
        } else {
            return start.substring(0, start.lastIndexOf("/") + 1) + relative;
        }
    }

    /**
     * Checks the zip entry names recorded by loadSizes, so it answers false before loadSizes has
     * run.
     */
    private boolean exists(String resource) {
        return sizes.containsKey(resource);
    }

    private boolean isAdeptDRMed(){
        try {
            return exists("/META-INF/rights.xml") &&
                queryElement("/META-INF/rights.xml", "/adept:rights") != null;
        } catch(QueryException e) {
            return false;
        }
    }
            
    
    /**
     * Get a flat list of the toc - good for rendering a treeview.
     * @return A list of the toc entries for this publication. Never null.
     */
    public List<TocItem> getFlatTableOfContents() {
        // Flattens depth-first in pre-order, so a parent comes before its children. For example, A
        // with children A1 and A2, followed by B, gives A, A1, A2, B.
        List<TocItem> items = new ArrayList<TocItem>();
        List<TocItem> toc = getTableOfContents();
        if(toc != null) {
            addItems(items, 0, toc);
        }
        return items;
    }

    private static void addItems(List<TocItem> items, int depth, List<TocItem> tocItems) {
        for(TocItem item:tocItems) {
            items.add(item);

            if(item.items != null) {
                addItems(items, depth + 1, item.items);
            }
        }
    }
    
    /**
     * Resets every serialized field so open rebuilds the whole model. tableOfContents stays null
     * unless populateTableOfContents finds an NCX file.
     */
    private void init() {
        items = HashBiMap.create();
        mediaTypes = new HashMap<String, String>();
        manifestInfo = new HashMap<String, Map<String, Object>>();
        spine = HashBiMap.create();
        spineManifestInfo = new HashMap<Integer, Map<Integer, Object>>();
        tableOfContents = null;
        resourceTitles = new TreeMap<String, String>();
        encryptionKeys = new HashMap<String, byte[]>();
        encryptedResources = new HashMap<String, String>();
        metadata = new HashMap<DublinCore, List<WrappedElement>>();
        sizes = new HashMap<String, Integer>();
        rootPath = null;
        tocPath = null;
        indexDirectory = null;
    }
    
    /**
     * Open the publication: reads the container, encryption data, manifest,
     * spine, metadata, table of contents and resource titles.
     *
     * @throws IOException
     * @throws PublicationException
     * @throws javax.xml.xpath.XPathExpressionException
     */
    protected void open() throws IOException, PublicationException, XPathExpressionException, NoSuchAlgorithmException, InvalidKeySpecException { 
        init();

        // trim lets a mimetype followed by a newline still match. A missing entry reads as "",
        // which is then rejected as not an EPUB.
        String mimeType = readFullResource("mimetype", "utf-8").trim();
        log(LogType.i, "Publication", "mimetype: [" + mimeType + "]");
        if("application/epub+zip".equals(mimeType)) {
            /*
             * Root path from within the container file.
             */
            rootPath = queryString("META-INF/container.xml",
                "//container:rootfile[@media-type='application/oebps-package+xml']/@full-path");
            log(LogType.i, "Publication", "Found rootfile " + rootPath);
            
            // Encryption data is loaded before any package-file reads, because getResource decides
            // whether to decrypt by looking in encryptedResources. The following steps depend on
            // each other in order: spine filtering uses manifestInfo, the table of contents uses
            // items, and titles use the table of contents.
            loadSizes();
            checkForEncryption();
            System.out.println("encrypted--> "+ encrypted );
            if(encrypted) {
                populateEncryption();
            }

            populateMediatypesAndItems();

            populateSpine();

            populateMetadata();

            populateTableOfContents();

            populateResourceTitles();            
        } else {
            throw new MalformedPublicationException(localDriver.getString(StringResource.malformed_not_epub, source.getExternal()));            
        }
    }

    private String populateKeyByRetrievalMethod(Element encryptionElement, String uri) throws XPathExpressionException {
        if(uri.startsWith("#")) {
            String id = uri.substring(1);
            Element keyElem = queryElement(encryptionElement,
                "./EncryptedKey[ID='" + id + "']");
            queryString(keyElem,
                "./enc:EncryptionMethod/@Algorithm");

            queryString(keyElem,
                "./ds:KeyInfo/ds:KeyName");

            queryString(keyElem,
                "./enc:CipherData/enc:CipherValue");

            return id;
        } else {
            throw new RuntimeException("Unsupported retrieval method");
        }
    }
    
    private void generateSecretKey(String uuid) throws NoSuchAlgorithmException, InvalidKeySpecException{
    	System.out.println("generateSecretKey uuid-->"+uuid);
        // The key is derived by the driver from the key id alone, and it is stored under that id.
        byte[] key = localDriver.generateKey(uuid);
        encryptionKeys.put(uuid, key);
    }
    
    private void populateEncryption() throws QueryException, XPathExpressionException, NoSuchAlgorithmException, InvalidKeySpecException {
        log(LogType.i, "Publication", "populateEncryption()");
        // A NODE query that matches nothing makes query throw QueryException, so a descriptor
        // without this root element aborts open.
        Element encryptionElement = queryElement("META-INF/encryption.xml", "/container:encryption");

        if(encryptionElement != null) {
            NodeList encryptedDatas = queryNodeList(encryptionElement, "./enc:EncryptedData");
            log(LogType.i, "Publication", "encryptedDatas length:" + encryptedDatas.getLength());
            for(int i = 0; i < encryptedDatas.getLength(); i++) {
                System.out.println("i--> "+ i );
                Element encryptedData = (Element)encryptedDatas.item(i);

                // The URI is used verbatim as the key in encryptedResources. It must equal the
                // exact entry name later passed to getResource, because no base-path resolution is
                // applied.
                String resourceName = queryString(encryptedData,
                    "./enc:CipherData/enc:CipherReference/@URI");
                System.out.println("resourceName--> "+ resourceName );

                // Entries without a key resource (such as obfuscated fonts) are not ours to decrypt
                if(queryNode(encryptedData, "./ds:KeyInfo/de:resource") == null) {
                    continue;
                }

                // The key id follows a fixed 9-character prefix
                String uuid = queryString(encryptedData,
                    "./ds:KeyInfo/de:resource").substring(9);
            
                // If the same URI appears twice, the later entry's key id replaces the earlier
                // one.
                encryptedResources.put(resourceName, uuid);

                // Several resources may share one key id. Their key is generated once and then
                // reused.
                if(!encryptionKeys.containsKey(uuid)) {
                    generateSecretKey(uuid);
                }
            }
        }
    }

    public boolean mustIndex()
    {
        // Sets indexDirectory as a side effect, so search works even when no build is needed.
        // Returns true only when the directory is absent.
        indexDirectory = new File(new File(localDriver.getCacheDir(), "indexes"), URLEncoder.encode(source.getExternal()));
        if(indexDirectory.exists()) {
                return false;
            }
        return true;
    } 
    
    public void buildIndexIfNeeded()
    {   
        // The started event is sent even when an index already exists. In that case it is followed
        // directly by complete.
        doIndexEvent(IndexEventType.started);   
        IndexWriter indexWriter = null;
        try {
            indexDirectory = new File(new File(localDriver.getCacheDir(), "indexes"), URLEncoder.encode(source.getExternal()));
            if(!indexDirectory.exists()) {
                // Uses the same analyzer as search so that indexed terms and query terms are split
                // the same way.
                IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_35, new SimpleAnalyzer(Version.LUCENE_35));
                indexWriter = new IndexWriter(new SimpleFSDirectory(indexDirectory, NoLockFactory.getNoLockFactory()), config);
                
                // counter starts at 1, so progress runs from 1 to size. For example, three spine
                // items report 1/3, 2/3 and 3/3. The resource path is reported as both resource
                // and title.
                int size = spine.size(), counter = 1;
                for(String item:spine.values()) {
                    String resource = items.get(item);
                    doIndexEventIndexing(resource, resource, counter++, size);
                    Document document = new Document();
                    // A Reader-based field is tokenized and indexed but not stored. The reader
                    // decodes with the platform default charset and is consumed when the document
                    // is added.
                    document.add(new Field("contents", new InputStreamReader(getResource(resource))));
                    
                    // Stored so search results can report which resource matched.
                    document.add(new Field("resource", resource, Field.Store.YES, Field.Index.ANALYZED));
                    indexWriter.addDocument(document);
                }
                indexWriter.close();
                // Clearing the writer marks the build as finished, so the cleanup below leaves the
                // new index in place.
                indexWriter = null;
            } 
            if(indexEventListener != null) {
                doIndexEvent(IndexEventType.complete);
            }
        } catch(ResourceNotFoundException e) {
            log(LogType.e, "Publication", e.getMessage(), e);
            doIndexEvent(IndexEventType.failed);
        } catch(CorruptIndexException e) {
            log(LogType.e, "Publication", e.getMessage(), e);
            doIndexEvent(IndexEventType.failed);
        } catch (LockObtainFailedException e) {
            log(LogType.e, "Publication", e.getMessage(), e);
            doIndexEvent(IndexEventType.failed);
        } catch(IOException e) {
            log(LogType.e, "Publication", e.getMessage(), e);
            doIndexEvent(IndexEventType.failed);
        } finally {
            // A failed build leaves no partial index behind, so the next call builds it again
            if(indexWriter != null && indexDirectory.exists()) {
                try {
                    // Rollback discards uncommitted changes. The files are then deleted one level
                    // deep, and the directory is removed after them.
                    indexWriter.rollback();
                } catch(IOException e) {
                    log(LogType.e, "Publication", e.getMessage(), e);
                }
                for(File file:indexDirectory.listFiles()) {
                    file.delete();
                }
                indexDirectory.delete();
            }
        }
        
       
    }
    
    private void doIndexEvent(IndexEventType type)
    {
        if(indexEventListener != null)
        {
            IndexEvent event = new IndexEvent(this, type);
            indexEventListener.onIndexEvent(event);
        }
    }
    
    
    private void doIndexEventIndexing(String resource, String title, int progress, int size)
    {
        if(indexEventListener != null)
        {
            IndexEvent event = new IndexEvent(this, IndexEventType.indexing, resource, title, progress, size);
            indexEventListener.onIndexEvent(event);
        }
    }
   
    private void populateMetadata() throws QueryException, XPathExpressionException {

        // Selects every Dublin Core child of the package metadata, in document order.
        NodeList nodeList = queryNodeList(rootPath,
            "/opf:package/opf:metadata/dc:*");

        for(int i = 0; i < nodeList.getLength(); i++) {
            // Clones so the stored elements are detached copies, not the DOM nodes shared through
            // queryCache.
            Element el = (Element)nodeList.item(i).cloneNode(true);

            // Enum.valueOf throws IllegalArgumentException for a local name with no matching
            // constant, which aborts open.
            DublinCore dublinCore = DublinCore.valueOf(el.getLocalName());

            List<WrappedElement> elements = metadata.get(dublinCore);

            if(elements == null) {
                elements = new ArrayList<WrappedElement>();
                metadata.put(dublinCore, elements);
            }

            elements.add(new WrappedElement(el));

            log(LogType.i, "Publication", el.getLocalName() + ": " + elements.toString());
            log(LogType.i, "Publication", "Is list empty: " + elements.isEmpty());
        }
    }


    public String getSingleMetadata(DublinCore dublinCore) {
        return getSingleMetadata(dublinCore, null);
    }

    /**
     * Joins the text of the elements of one kind that pass the filter, or of all of them when the
     * filter is null, with ", ". For example, creators "A" and "B" give "A, B". Returns "" when
     * there are none.
     */
    public String getSingleMetadata(DublinCore dublinCore, ElementFilter filter) {
        boolean first = true;
        List<WrappedElement> elements = metadata.get(dublinCore);
        StringBuilder builder = new StringBuilder();
        if(elements == null) {
            return builder.toString();
        }

        for(WrappedElement welement:elements) {
            Element element = welement.getElement();
            if(filter != null && filter.match(element)) {
                if(!first) {
                    builder.append(", ");
                }
                first = false;
                builder.append(element.getTextContent());
            } else if(filter == null) {
                if(!first) {
                    builder.append(", ");
                }
                first = false;
                builder.append(element.getTextContent());
            }
        }

        return builder.toString();
    }


    public String getTitle() {
        return getSingleMetadata(DublinCore.title);
    }

    public String getCreatorWithRole(String role) {
        return getSingleMetadata(DublinCore.creator, new ElementFilter() {
            public boolean match(Element element) {
                // Reads the attribute by its literal qualified name "opf:role", so an attribute
                // written with another prefix is not matched. A missing attribute reads as "" and
                // does not match.
                return role.equals(element.getAttribute("opf:role"));
            }
        });
    }

    public String getAuthors() {
        return getCreatorWithRole("aut");
    }

    public String getIllustrators() {
        return getCreatorWithRole("ill");
    }

    private void populateTableOfContents() throws QueryException, XPathExpressionException {
        // The spine's toc attribute is a manifest id, which items maps to a path. If the id is
        // missing or unknown, tocPath stays null and there is no table of contents.
        Element spineEl = queryElement(rootPath,
            "/opf:package/opf:spine");

        tocPath = items.get(spineEl.getAttribute("toc"));

        if(tocPath != null) {
            buildTocItems();
        }
    }
       
    private void populateResourceTitles() throws QueryException {
        Map<String,String> tocs = new TreeMap<String,String>();
        List<TocItem> tocItems = getFlatTableOfContents();
        for(int i = 0; i < tocItems.size(); i++) {
            TocItem tocItem = tocItems.get(i);
            // If several entries share a source, the last one in flattened order sets the label.
            tocs.put(tocItem.getContentSrc(), tocItem.getNavLabel());
        }

        BiMap<String,String> items = getItems();
        String[] keys = new String[items.size()];
        items.keySet().toArray(keys);
        for(int i = 0; i < keys.length; i++) {
            String resource = items.get(keys[i]);
            // Only exact path matches get a title. An entry such as "OEBPS/ch1.xhtml#s2" does not
            // match the manifest path "OEBPS/ch1.xhtml", so only fragment-free entries produce
            // titles.
            if(tocs.containsKey(resource) && !resourceTitles.containsKey(resource)) {
                resourceTitles.put(resource, tocs.get(resource));
            }
        }
    }

    private void populateSpine() throws QueryException {
        NodeList spineItems = queryNodeList(rootPath,
            "/opf:package/opf:spine/opf:itemref");

        int c = 0;

        for(int i = 0; i < spineItems.getLength(); i++) {
            Element e = (Element)spineItems.item(i);

            String id = e.getAttribute("idref");

            boolean include = true;
            if(manifestInfoFilter != null) {
                // The filter receives null when no parser filled manifestInfo for this id.
                include = manifestInfoFilter.filter(manifestInfo.get(id));
            }

            if(include) {
                // c counts only kept items, so positions stay contiguous. For example, with three
                // itemrefs and the middle one filtered out, the kept ones get 0 and 1. An idref
                // repeated in the spine makes BiMap.put throw IllegalArgumentException.
                spine.put(c++, id);
            }
        }
    }
        
    private void populateMediatypesAndItems() throws QueryException {
        NodeList itemNodes = queryNodeList(rootPath,
            "/opf:package/opf:manifest/opf:item");

        for(int i = 0; i < itemNodes.getLength(); i++) {
            Element e = (Element)itemNodes.item(i);

            String itemPath = relative(rootPath, e.getAttribute("href"));

            String id = e.getAttribute("id");

            // A repeated id replaces the earlier path. Two ids with the same resolved path make
            // BiMap.put throw IllegalArgumentException.
            items.put(id, itemPath);

            mediaTypes.put(itemPath, e.getAttribute("media-type"));
            
            if(manifestInfoParser != null) {
                // The parser is called once per manifest item, with only the item id.
                manifestInfo.put(id, manifestInfoParser.parse(id));
            }
        }
    }
    
    public String readFullResource(String resource, String encoding) throws IOException, PublicationException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            InputStream in = getResource(resource);

            try {
                ByteStreams.copy(in, baos);
            } finally {
                in.close();
            }
        } catch(IOException e) {
            // Normal if it doesn't exist
        }
        // An unsupported encoding name throws UnsupportedEncodingException.
        return new String(baos.toByteArray(), encoding);
    }
    	
    private InputStream handleResource(String resource, InputStream is, boolean encrypted) throws IOException  {
        // The AES variant follows the length of the key bytes. The returned stream decrypts as it
        // is read, in CBC mode with PKCS5 padding removed at the end.
        if(encrypted) {
            try {
                byte[] key = encryptionKeys.get(encryptedResources.get(resource));

                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

                // Can both AES128 and AES256 be implemented using the same algorithm?
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));

                return new CipherInputStream(is, cipher);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(localDriver.getString(StringResource.resource_decryption_failed, source.getExternal()));            
            } catch (NoSuchPaddingException e) {
                throw new IOException(localDriver.getString(StringResource.resource_decryption_failed, source.getExternal()));
            } catch (InvalidKeyException e) {
                throw new IOException(localDriver.getString(StringResource.resource_decryption_failed, source.getExternal()));
            } catch (InvalidAlgorithmParameterException e) {
                throw new IOException(localDriver.getString(StringResource.resource_decryption_failed, source.getExternal()));
            }
        } else {
            return is;
        }
    }
    

  public InputStream getResource(String resource) throws IOException, ResourceNotFoundException {
      // resource must be the exact zip entry name. There is no normalization of leading slashes or
      // of relative segments.
      boolean encrypted = encryptedResources.containsKey(resource);

      if(source instanceof FileEpubSource) {
          if(zipFile == null) {
              // The ZipFile is opened once and reused by later calls, so the archive file stays
              // open.
              zipFile = new ZipFile(source.getExternal());
          }

          ZipEntry entry = zipFile.getEntry(resource);

          if(entry == null) {
              throw new ResourceNotFoundException(localDriver.getString(StringResource.resource_does_next_exist, resource, source.getExternal()));
          } 
          return handleResource(resource, zipFile.getInputStream(entry), encrypted);  
      } else {
          ZipInputStream zis = new ZipInputStream(source.openInputStream());
          ZipEntry ze;

          while ((ze = zis.getNextEntry()) != null) {
              if(ze.getName().equals(resource)) {
                  // Returns the ZipInputStream positioned at the entry. Reads stop at the end of
                  // that entry, and closing the returned stream closes the whole source stream.
                  return handleResource(resource, zis, encrypted);
              }
          }

          source.release();
          // The source is released only on this not-found path. On success, the caller closes the
          // stream it receives.
          throw new ResourceNotFoundException(localDriver.getString(StringResource.resource_does_next_exist, resource, source.getExternal()));
      }
  }
    

  /**
   * Evaluates against a node already in memory, with no caching. A new XPath is created per call.
   */
  private Object query(Node node, String expression, QName returnType) throws XPathExpressionException {
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    xpath.setNamespaceContext(namespaceContext);

	    return xpath.evaluate(expression, node, returnType);
	  }

  private String queryString(Node node, String expression) throws XPathExpressionException {
      return (String)query(node, expression, XPathConstants.STRING);
  }

  private Node queryNode(Node node, String expression) throws XPathExpressionException {
      return (Node)query(node, expression, XPathConstants.NODE);
  }

  private Element queryElement(Node node, String expression) throws XPathExpressionException {
      return (Element)query(node, expression, XPathConstants.NODE);
  }

  private NodeList queryNodeList(Node node, String expression) throws XPathExpressionException {
      return (NodeList)query(node, expression, XPathConstants.NODESET);
  }
  

  /**
   * Results are cached per resource, expression and return type. A NODE query that matches nothing
   * raises InvalidCacheLoadException, so the resource-based queryNode and queryElement never
   * return null and throw QueryException instead.
   */
  public Object query(String resource, String expression, QName returnType) throws QueryException {
      try {
          return queryCache.get(new ResourceQuery(resource, expression, returnType));
      } catch (ExecutionException e) {
          throw new QueryException(localDriver.getString(StringResource.resource_query_failed, expression, resource, returnType.toString(), e.getMessage()));
      } 
      catch(CacheLoader.InvalidCacheLoadException e) {
          throw new QueryException(localDriver.getString(StringResource.resource_query_failed, expression, resource, returnType.toString(), e.getMessage()));
      }		
  }
  
  /**
   * A STRING query that matches nothing returns "", not null.
   */
  public String queryString(String resource, String expression) throws QueryException {
      return (String)query(resource, expression, XPathConstants.STRING);
  }

  public Node queryNode(String resource, String expression) throws QueryException {
      return (Node)query(resource, expression, XPathConstants.NODE);
  }

  public Element queryElement(String resource, String expression) throws QueryException {
      return (Element)query(resource, expression, XPathConstants.NODE);
  }

  public NodeList queryNodeList(String resource, String expression) throws QueryException {
      return (NodeList)query(resource, expression, XPathConstants.NODESET);
  }

  public Map<String, Map<String, Object>> getManifestInfo() {
      return manifestInfo;
  }

  public Map<Integer, Map<Integer, Object>> getSpineManifestInfo() {
      return spineManifestInfo;
  }
     

  /**
   * Cache key for queryCache. Its fields are public and mutable, but a key must not change after
   * insertion or its hash no longer finds the entry.
   */
  private class ResourceQuery {
      public String resource;
      public String expression;
      public QName returnType;

      public ResourceQuery(String resource, String expression, QName returnType) {
          this.resource = resource;
          this.expression = expression;
          this.returnType = returnType;
      }

      @Override
      public int hashCode() {
          final int prime = 31;
          int result = 1;
          result = prime * result + getOuterType().hashCode();
          result = prime * result + ((expression == null) ? 0 : expression.hashCode());
          result = prime * result + ((resource == null) ? 0 : resource.hashCode());
          result = prime * result + ((returnType == null) ? 0 : returnType.hashCode());
          return result;
      }

      @Override
      public boolean equals(Object obj) {
          if(this == obj) {
              return true;
          }

          if(obj == null) {
              return false;
          }

          if(getClass() != obj.getClass()) {
              return false;
          }

          ResourceQuery other = (ResourceQuery)obj;

          // Publication does not override equals, so this compares instance identity. Keys from
          // one publication's cache always pass this check.
          if(!getOuterType().equals(other.getOuterType())) {
              return false;
          }

          if(expression == null) {
              if(other.expression != null) {
                  return false;
              }
          } else if(!expression.equals(other.expression)) {
              return false;
          }

          if(resource == null) {
              if(other.resource != null) {
                  return false;
              }
          } else if(!resource.equals(other.resource)) {
              return false;
          }

          if(returnType == null) {
              if(other.returnType != null) {
                  return false;
              }
          } else if(!returnType.equals(other.returnType)) {
              return false;
          }

          return true;
      }

      private Publication getOuterType() {
          return Publication.this;
      }
  }

  private void buildTocItems() throws QueryException, XPathExpressionException {
      // Builds from the first navMap in the NCX file. A file without a navMap makes queryElement
      // throw QueryException.
      tableOfContents = buildTocItems(queryElement(tocPath, "//ncx:navMap"));
  }

  private List<TocItem> buildTocItems(Element element) throws XPathExpressionException {
      List<TocItem> tocItems = new ArrayList<TocItem>();
      // Selects only direct navPoint children. Nested points are gathered by the recursive call on
      // each kept point.
      NodeList elements = queryNodeList(element, "./ncx:navPoint");

      for(int i = 0;i < elements.getLength();i ++) {
          Element np = (Element)elements.item(i);

          // Resolves against the NCX file's directory. For example, tocPath "OEBPS/toc.ncx" with
          // src "ch1.xhtml#s2" gives "OEBPS/ch1.xhtml#s2".
          String src = relative(tocPath, queryString(np, "./ncx:content/@src"));

          boolean include = true;
          if(manifestInfoFilter != null) {
              String resource;
              if(src.indexOf('#') == -1) {
                  resource = src;
              } else {
                  resource = src.substring(0, src.indexOf('#'));
              }

              // The fragment is stripped before the reverse lookup. Points whose file is not in
              // the manifest are always kept.
              String id = items.inverse().get(resource);

              if(id != null) {
                  include = manifestInfoFilter.filter(manifestInfo.get(id));
              }
          }

          if(include) {
              // Children are built only for kept points, so filtering out a point drops its whole
              // subtree. A missing or non-numeric playOrder makes Integer.valueOf throw
              // NumberFormatException.
              tocItems.add(new TocItem(np.getAttribute("id"), Integer.valueOf(np.getAttribute("playOrder")),
                  queryString(np, "./ncx:navLabel/ncx:text"), src, buildTocItems(np)));
          }
      }

      if(tocItems.isEmpty()) {
          // Returns null rather than an empty list, so leaf items have items set to null. addItems
          // and hasChildren check for that null.
          return null;
      } else {
          return tocItems;
      }
  }

	/**
	 * Serializable because tableOfContents is written with the publication's cached state.
	 */
	public static class TocItem implements Serializable {
		public String id;
		public Integer playOrder;
        public String navLabel;
        public String contentSrc;
        public List<TocItem> items;

		
		
		/**
		 * Leaves items null until addItem creates the list.
		 */
		public TocItem(String id, int playOrder, String navLabel, String contentSrc){
            this.id = id;
            this.playOrder = playOrder;
            this.navLabel = navLabel;
            this.contentSrc = contentSrc;
            
        }
	public TocItem(String id, Integer playOrder, String navLabel, String contentSrc, List<TocItem> items) {
            this.id = id;
            this.playOrder = playOrder;
            this.navLabel = navLabel;
            this.contentSrc = contentSrc;
            this.items = items;
        }
        
        

		public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Integer getPlayOrder() {
            return playOrder;
        }

        public void setPlayOrder(Integer playOrder) {
            this.playOrder = playOrder;
        }

		public String getNavLabel() {
			return navLabel;
		}

		public void setNavLabel(String navLabel) {
			this.navLabel = navLabel;
		}

		public String getContentSrc() {
			return contentSrc;
		}

		public void setContentSrc(String contentSrc) {
			this.contentSrc = contentSrc;
		}

		public List<TocItem> getItems() {
			return items;
		}

		public void setItems(List<TocItem> items) {
			this.items = items;
		}

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 29 * hash + (this.id != null ? this.id.hashCode() : 0);
            hash = 29 * hash + (this.playOrder != null ? this.playOrder.hashCode() : 0);
            hash = 29 * hash + (this.navLabel != null ? this.navLabel.hashCode() : 0);
            hash = 29 * hash + (this.contentSrc != null ? this.contentSrc.hashCode() : 0);
            hash = 29 * hash + (this.items != null ? this.items.hashCode() : 0);
            return hash;
        }
                                
        public boolean hasChildren() {
            return items != null && !items.isEmpty();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final TocItem other = (TocItem) obj;
            if ((this.id == null) ? (other.id != null) : !this.id.equals(other.id)) {
                return false;
            }
            // The identity test covers the case where both values are null, which counts as equal.
            if (this.playOrder != other.playOrder && (this.playOrder == null || !this.playOrder.equals(other.playOrder))) {
                return false;
            }
            if ((this.navLabel == null) ? (other.navLabel != null) : !this.navLabel.equals(other.navLabel)) {
                return false;
            }
            if ((this.contentSrc == null) ? (other.contentSrc != null) : !this.contentSrc.equals(other.contentSrc)) {
                return false;
            }
            if (this.items != other.items && (this.items == null || !this.items.equals(other.items))) {
                return false;
            }
            return true;
        }
		
        

        

        /**
         * Creates the child list on first use, matching the null-means-leaf rule used by
         * buildTocItems.
         */
        public void addItem(TocItem item) {
            if(this.items == null) {
                this.items = new ArrayList<TocItem>();
            }
            this.items.add(item);
        }
	}
    

    /**
     * Chooses which metadata elements getSingleMetadata joins.
     */
    public interface ElementFilter {
        public boolean match(Element element);
    }

    /**
     * Follows spine position 0 to its manifest path. Returns null when the spine is empty,
     * including when every itemref was filtered out.
     */
    public String firstResource() {
        if(spine.isEmpty()) {
            return null;
        } else {
            return items.get(spine.get(0));
        }
    }
    

    public EpubSource getSource() {
      return source;
  }

  /**
   * namespaceContext reads this map directly, so a prefix added here is available to later XPath
   * queries.
   */
  public BiMap<String, String> getNamespaces() {
      return namespaces;
  }

  /**
   * These getters return the internal collections themselves, not copies, so changes made by
   * callers alter this publication's state.
   */
  public BiMap<String, String> getItems() {
      return items;
  }

  public Map<String, String> getMediaTypes() {
      return mediaTypes;
  }

  public BiMap<Integer, String> getSpine() {
      return spine;
  }

  public Map<String, String> getResourceTitles() {
      return resourceTitles;
  }


  public String getRootPath() {
      return rootPath;
  }

  public String getTocPath() {
      return tocPath;
  }
 
  public Map<String, Integer> getSizes() {
      return sizes;
  }

  public Map<DublinCore, List<WrappedElement>> getMetadata() {
      return metadata;
  }  
  
  private int log(LogType t, String tag, String msg) {
       return localDriver.log(t, tag, msg);
  }
  
  private int log(LogType t, String tag, String msg, Throwable throwable) {
      return localDriver.log(t, tag, msg, throwable);
  }
  
  public IndexEventListener getIndexEventListener() {
    return indexEventListener;
}

/**
 * Must be set before buildIndexIfNeeded to receive events. It is transient, so every instance
 * returned by create starts with no listener.
 */
public void setIndexEventListener(IndexEventListener indexEventListener) {
    this.indexEventListener = indexEventListener;
}
     
  /**
   * Returns null when no NCX file was found or when the navMap has no kept points.
   */
  public List<TocItem> getTableOfContents() {
      return tableOfContents;
  }
  public NamespaceContext getNamespaceContext() {
      return namespaceContext;
  }
  
}
