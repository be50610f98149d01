package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the remote file-storage service, which is not reachable here. One HTTP server on
 * this machine, in memory: accounts, folders, files and their bytes, uploads, downloads, public
 * search and abuse reports. The app's own URLs reach it as the JVM's HTTP proxy
 * (-Dhttp.proxyHost/-Dhttp.proxyPort), its https URLs through {@link TlsProxy}; the upload form
 * URL it hands out points at it directly.
 *
 * Endpoints: SOAP 1.1 at POST /jax2/DesktopApp and /samsung/LoginRegister, the multipart upload
 * form at POST /upload, direct links at GET /download/ID and the search at GET
 * /network/searchXml.jsp.
 */
public class RemoteServiceStub {
    public static final String WRONG_LOGIN = "The Login and/or Password did not match our records";
    public static final String NOT_EMAIL = "You should specify email as your login.";
    public static final String ACCOUNT_EXISTS = "An account with this login already exists.";
    public static final String INVALID_LINK_PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<error><message>The file link that you requested is not valid.</message></error>";
    /** Storage of each account, and the largest file it may upload. */
    public static final long QUOTA = 4L * 1024 * 1024;
    public static final long MAX_FILE_SIZE = 1024L * 1024;
    static final int SEARCH_PAGE = 10;
    static final String[][] CATEGORIES = {
        {}, {"mp3", "wav", "wma", "ogg", "m4a", "aac"}, {"avi", "mp4", "3gp", "mov", "wmv"},
        {"jpg", "jpeg", "png", "gif", "bmp"}, {"zip", "rar", "7z", "gz"}, {"doc", "docx", "xls", "xlsx", "txt", "pdf", "odt", "ods"},
        {"exe", "apk", "jar", "msi"}, {"html", "htm", "css", "js"}
    };

    private static RemoteServiceStub sInstance;

    /** An account. */
    public static class Account {
        public final String login;
        String password;
        public boolean premium;
        public final long rootId;
        public final List<String[]> reports = new ArrayList<String[]>();

        Account(String login, String password, long rootId) {
            this.login = login;
            this.password = password;
            this.rootId = rootId;
        }
    }

    /** A folder or a file. A folder's size is its item count. */
    public static class Item {
        public final long id;
        public String name;
        public final boolean directory;
        public long parentId;
        public final String owner;
        public byte[] data = new byte[0];
        public int downloadCount;
        public boolean shared = true;
        final Date date = new Date();

        Item(long id, String name, boolean directory, long parentId, String owner) {
            this.id = id;
            this.name = name;
            this.directory = directory;
            this.parentId = parentId;
            this.owner = owner;
        }

        public String downloadLink() {
            return directory ? "" : "http://lanvilor.com/file/" + id + "/" + name;
        }
    }

    /** An upload between uploadStartFile and uploadFinishFile. */
    static class Upload {
        final long folderId;
        final String name;
        final long size;
        final long updateId;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(long folderId, String name, long size, long updateId) {
            this.folderId = folderId;
            this.name = name;
            this.size = size;
            this.updateId = updateId;
        }
    }

    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<Long, Item> mItems = new LinkedHashMap<Long, Item>();
    private final Map<Long, Upload> mUploads = new HashMap<Long, Upload>();
    private final Map<String, Long> mSessions = new HashMap<String, Long>();
    private long mNextId = 100;
    private final HttpServer mServer;
    /** The HTTPS proxy in front of this server. */
    public final TlsProxy tls;

    /**
     * Starts the stand-in once, on the ports of -Dhttp.proxyPort and -Dhttps.proxyPort, and returns
     * it.
     */
    public static synchronized RemoteServiceStub start() throws IOException {
        if (sInstance == null) {
            sInstance = new RemoteServiceStub(Integer.getInteger("http.proxyPort", 18089));
        }
        return sInstance;
    }

    RemoteServiceStub(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        mServer.createContext("/", this::handle);
        mServer.start();
        tls = new TlsProxy(Integer.getInteger("https.proxyPort", port + 1), getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        String type = "text/xml;charset=utf-8";
        byte[] reply;
        try {
            if (path.startsWith("/jax2/DesktopApp") || path.startsWith("/samsung/LoginRegister")) {
                reply = soap(body, path.startsWith("/samsung"));
            } else if (path.equals("/upload")) {
                reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                type = "text/plain";
            } else if (path.startsWith("/download/")) {
                reply = download(Long.parseLong(path.substring("/download/".length())), query(exchange).get("dd"));
                type = "application/octet-stream";
            } else if (path.equals("/network/searchXml.jsp")) {
                reply = search(query(exchange));
            } else {
                status = 404;
                reply = new byte[0];
            }
        } catch (SoapFaultException e) {
            status = 500;
            reply = envelope("<v:Fault><faultcode>v:Server</faultcode><faultstring>" + escape(e.getMessage())
                    + "</faultstring></v:Fault>");
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    static class SoapFaultException extends Exception {
        private static final long serialVersionUID = 1L;

        SoapFaultException(String message) {
            super(message);
        }
    }

    // ---- SOAP ----

    private byte[] soap(byte[] request, boolean samsung) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request));
        Element body = firstChild(document.getDocumentElement(), "Body");
        Element call = firstChild(body, null);
        Map<String, List<String>> args = new HashMap<String, List<String>>();
        for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element arg = (Element) node;
                List<String> values = args.computeIfAbsent(arg.getLocalName(), k -> new ArrayList<String>());
                if (!"true".equals(arg.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
                    values.add(arg.getTextContent());
                }
            }
        }
        String method = call.getLocalName();
        String result;
        synchronized (this) {
            result = samsung ? samsung(method, args) : call(method, args);
        }
        return envelope("<ns:" + method + "Response xmlns:ns=\"" + call.getNamespaceURI() + "\">" + result
                + "</ns:" + method + "Response>");
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        throw new IllegalArgumentException("no " + localName + " in " + parent.getLocalName());
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"><v:Body>"
                + body + "</v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static String value(Object value) {
        String type = value instanceof Long ? "long" : value instanceof Integer ? "int" : value instanceof Boolean ? "boolean" : "string";
        return "<return i:type=\"d:" + type + "\">" + escape(String.valueOf(value)) + "</return>";
    }

    private String item(Item item) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long size = item.directory ? children(item.id).size() : item.data.length;
        return "<date i:type=\"d:string\">" + format.format(item.date) + "</date>"
                + "<directory i:type=\"d:boolean\">" + item.directory + "</directory>"
                + "<downloadCount i:type=\"d:int\">" + item.downloadCount + "</downloadCount>"
                + "<downloadLink i:type=\"d:string\">" + escape(item.downloadLink()) + "</downloadLink>"
                + "<id i:type=\"d:long\">" + item.id + "</id>"
                + "<md5 i:type=\"d:string\">" + (item.directory ? "" : md5(item.data)) + "</md5>"
                + "<name i:type=\"d:string\">" + escape(item.name) + "</name>"
                + "<parentId i:type=\"d:long\">" + item.parentId + "</parentId>"
                + "<removed i:type=\"d:boolean\">false</removed>"
                + "<shared i:type=\"d:boolean\">" + item.shared + "</shared>"
                + "<size i:type=\"d:long\">" + size + "</size>";
    }

    private String items(List<Item> items) {
        StringBuilder result = new StringBuilder("<return>");
        for (Item item : items) {
            result.append("<item>").append(item(item)).append("</item>");
        }
        return result.append("</return>").toString();
    }

    private static String arg(Map<String, List<String>> args, int index) {
        List<String> values = args.get("arg" + index);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static long longArg(Map<String, List<String>> args, int index) {
        return Long.parseLong(arg(args, index).trim());
    }

    private String call(String method, Map<String, List<String>> args) throws SoapFaultException {
        if (method.equals("getUploadFormUrl")) {
            if (!mSessions.containsKey(arg(args, 1))) {
                throw new SoapFaultException("Unknown upload session");
            }
            return value("http://localhost:" + getPort() + "/upload?dc=" + arg(args, 0) + "&sid=" + arg(args, 1));
        }
        String login = arg(args, 0);
        String password = plainPassword(arg(args, 1));
        if (method.equals("signup")) {
            return value(signup(login, password));
        }
        Account account = mAccounts.get(login);
        boolean valid = account != null && account.password.equals(password);
        if (method.equals("login")) {
            return value(valid ? "" : WRONG_LOGIN);
        }
        if (!valid) {
            throw new SoapFaultException(WRONG_LOGIN);
        }
        switch (method) {
        case "isAccountPremium":
            return value(account.premium);
        case "getRoot":
            return "<return>" + item(mItems.get(account.rootId)) + "</return>";
        case "getItems":
            return items(children(own(account, longArg(args, 2)).id));
        case "getItemsPartial": {
            List<Item> children = children(own(account, longArg(args, 2)).id);
            int offset = Math.min(Integer.parseInt(arg(args, 3)), children.size());
            int count = Integer.parseInt(arg(args, 4));
            return items(children.subList(offset, Math.min(children.size(), offset + count)));
        }
        case "getItemsCount":
            return value((long) children(own(account, longArg(args, 2)).id).size());
        case "getAllFolders": {
            List<Item> folders = new ArrayList<Item>();
            collectFolders(mItems.get(account.rootId), folders);
            return items(folders);
        }
        case "getItemInfo":
            return "<return>" + item(own(account, longArg(args, 2))) + "</return>";
        case "createNewFolder":
            return value(createFolder(account, longArg(args, 2), arg(args, 3)));
        case "deleteFile":
        case "deleteFolder":
            delete(own(account, longArg(args, 2)));
            return value("");
        case "renameFile":
        case "renameFolder": {
            Item item = own(account, longArg(args, 2));
            item.name = arg(args, 3);
            return value(item.id);
        }
        case "pasteFilesDirs":
            return value(paste(account, longArg(args, 2), Boolean.parseBoolean(arg(args, 3)), args.get("arg4"), args.get("arg5")));
        case "getDirectLink":
            return value(directLink(arg(args, 2)));
        case "downloadFinished":
            return value(++own(account, longArg(args, 2)).downloadCount);
        case "getFreeSpace":
            return value(QUOTA - used(account));
        case "getMaxFileSize":
            return value(MAX_FILE_SIZE);
        case "createUploadSessionKey": {
            String key = UUID.randomUUID().toString().replace("-", "");
            mSessions.put(key, own(account, longArg(args, 2)).id);
            return value(key);
        }
        case "getNewFileDataCenter":
            return value(1);
        case "uploadStartFile":
        case "uploadStartFileUpdate": {
            boolean update = method.equals("uploadStartFileUpdate");
            Item target = own(account, longArg(args, 2));
            long id = update ? target.id : mNextId++;
            mUploads.put(id, new Upload(update ? target.parentId : target.id, update ? target.name : arg(args, 3),
                    longArg(args, 4), update ? target.id : 0));
            return value(id);
        }
        case "uploadCancelFile":
            mUploads.remove(longArg(args, 2));
            return value("");
        case "uploadFinishFile":
            return value(finishUpload(account, longArg(args, 2), arg(args, 3)));
        case "addToMyAccount":
            return value(addToMyAccount(account, longArg(args, 2), arg(args, 3)));
        case "reportAbuse": {
            String fileId = md5((arg(args, 3) + "String to add to abuse link for md5 calculation").getBytes(StandardCharsets.UTF_8));
            if (!fileId.equals(arg(args, 9))) {
                return value("Invalid file id");
            }
            String[] report = new String[8];
            for (int i = 0; i < 8; i++) {
                report[i] = arg(args, i + 2);
            }
            account.reports.add(report);
            return value("");
        }
        default:
            throw new SoapFaultException("Unknown method " + method);
        }
    }

    /**
     * The app sends its version before the password, as "!!!android1.0!!:password".
     */
    private static String plainPassword(String password) {
        return password == null ? null : password.replaceFirst("^!!!android[^!]*!!:", "");
    }

    private String samsung(String method, Map<String, List<String>> args) {
        String login = arg(args, 0);
        String sign = md5(("SIGN_SALT_1" + login + "SIGN_SALT_2" + arg(args, 2) + "SIGN_SALT_3").getBytes());
        if (!sign.equals(arg(args, 3))) {
            return value("Invalid signature");
        }
        String password = plainPassword(arg(args, 1));
        if (method.equals("signup")) {
            return value(signup(login, password));
        }
        Account account = mAccounts.get(login);
        return value(account != null && account.password.equals(password) ? "" : WRONG_LOGIN);
    }

    // ---- the service's rules, also used by tests to set up accounts ----

    /**
     * @return "" when the account is made, else the reason.
     */
    public synchronized String signup(String login, String password) {
        if (login == null || !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return NOT_EMAIL;
        }
        if (mAccounts.containsKey(login)) {
            return ACCOUNT_EXISTS;
        }
        Item root = new Item(mNextId++, "My files", true, -1, login);
        mItems.put(root.id, root);
        mAccounts.put(login, new Account(login, password, root.id));
        return "";
    }

    public synchronized Account account(String login) {
        return mAccounts.get(login);
    }

    public synchronized Item item(long id) {
        return mItems.get(id);
    }

    /**
     * The folder's items, folders first, then by name, as the service lists them.
     */
    public synchronized List<Item> children(long folderId) {
        List<Item> result = new ArrayList<Item>();
        for (Item item : mItems.values()) {
            if (item.parentId == folderId) {
                result.add(item);
            }
        }
        result.sort(Comparator.comparing((Item item) -> !item.directory).thenComparing(item -> item.name));
        return result;
    }

    private Item own(Account account, long id) throws SoapFaultException {
        Item item = mItems.get(id);
        if (item == null || !item.owner.equals(account.login)) {
            throw new SoapFaultException("No such item: " + id);
        }
        return item;
    }

    private void collectFolders(Item folder, List<Item> folders) {
        folders.add(folder);
        for (Item child : children(folder.id)) {
            if (child.directory) {
                collectFolders(child, folders);
            }
        }
    }

    /**
     * @return the new folder's id, -1 when the parent holds that name, -2 when there is no such
     *         parent.
     */
    public synchronized long createFolder(Account account, long parentId, String name) {
        Item parent = mItems.get(parentId);
        if (parent == null || !parent.directory || !parent.owner.equals(account.login)) {
            return -2;
        }
        for (Item child : children(parentId)) {
            if (child.name.equals(name)) {
                return -1;
            }
        }
        Item folder = new Item(mNextId++, name, true, parentId, account.login);
        mItems.put(folder.id, folder);
        return folder.id;
    }

    /**
     * Puts a file with these bytes into the folder, replacing one of the same name.
     */
    public synchronized Item addFile(Account account, long folderId, String name, byte[] data) {
        Item file = null;
        for (Item child : children(folderId)) {
            if (!child.directory && child.name.equals(name)) {
                file = child;
            }
        }
        if (file == null) {
            file = new Item(mNextId++, name, false, folderId, account.login);
            mItems.put(file.id, file);
        }
        file.data = data;
        return file;
    }

    private void delete(Item item) {
        for (Item child : children(item.id)) {
            delete(child);
        }
        mItems.remove(item.id);
    }

    private long used(Account account) {
        long used = 0;
        for (Item item : mItems.values()) {
            if (item.owner.equals(account.login)) {
                used += item.data.length;
            }
        }
        return used;
    }

    private String paste(Account account, long destinationId, boolean copy, List<String> fileIds, List<String> dirIds)
            throws SoapFaultException {
        Item destination = own(account, destinationId);
        List<String> ids = new ArrayList<String>();
        if (dirIds != null) {
            ids.addAll(dirIds);
        }
        if (fileIds != null) {
            ids.addAll(fileIds);
        }
        for (String id : ids) {
            Item item = own(account, Long.parseLong(id.trim()));
            for (Item parent = destination; parent != null; parent = mItems.get(parent.parentId)) {
                if (parent == item) {
                    return "A folder cannot be pasted into itself.";
                }
            }
        }
        for (String id : ids) {
            Item item = mItems.get(Long.parseLong(id.trim()));
            if (copy) {
                copy(item, destination.id, account.login);
            } else {
                item.parentId = destination.id;
            }
        }
        return "";
    }

    private Item copy(Item item, long parentId, String owner) {
        Item copy = new Item(mNextId++, item.name, item.directory, parentId, owner);
        copy.data = item.data;
        mItems.put(copy.id, copy);
        for (Item child : children(item.id)) {
            copy(child, copy.id, owner);
        }
        return copy;
    }

    private Item byLink(String link) {
        for (Item item : mItems.values()) {
            if (!item.directory && item.downloadLink().equals(link)) {
                return item;
            }
        }
        return null;
    }

    private String directLink(String link) {
        Item item = byLink(link);
        return "http://dc1.lanvilor.com/download/" + (item == null ? 0 : item.id) + "?sid=" + Long.toHexString(System.nanoTime());
    }

    private String finishUpload(Account account, long id, String md5) {
        Upload upload = mUploads.remove(id);
        if (upload == null) {
            return "No such upload";
        }
        byte[] data = upload.data.toByteArray();
        if (data.length != upload.size || !md5(data).equals(md5)) {
            return "The uploaded file is damaged";
        }
        if (upload.updateId != 0) {
            mItems.get(upload.updateId).data = data;
        } else {
            addFile(account, upload.folderId, upload.name, data);
        }
        return "";
    }

    private Object addToMyAccount(Account account, long folderId, String url) throws SoapFaultException {
        Item source = byLink(url);
        if (source == null || !source.shared) {
            return "The file is not available";
        }
        return copy(source, own(account, folderId).id, account.login).id;
    }

    // ---- upload form, direct links, search ----

    private synchronized byte[] upload(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]*).*", "$1");
        byte[] delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<String, String>();
        byte[] file = null;
        int start = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0) + boundary.length() + 2;
        while (start > boundary.length() + 1) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
            String name = headers.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                file = content;
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8).trim());
            }
            start = end + delimiter.length + 2;
        }
        Upload upload = mUploads.get(Long.parseLong(fields.get("resumableFileId")));
        if (upload == null || file == null) {
            throw new IOException("No such upload");
        }
        byte[] data = upload.data.toByteArray();
        int first = Integer.parseInt(fields.get("resumableFirstByte"));
        upload.data.reset();
        upload.data.write(data, 0, Math.min(first, data.length));
        upload.data.write(file);
        return "OK".getBytes(StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * The bytes when dd is the MD5 of "high_secret" and the owner's login, else the page that
     * tells the link is not valid.
     */
    private synchronized byte[] download(long id, String dd) {
        Item item = mItems.get(id);
        if (item == null || item.directory || !md5(("high_secret" + item.owner).getBytes()).equals(dd)) {
            return INVALID_LINK_PAGE.getBytes(StandardCharsets.UTF_8);
        }
        return item.data;
    }

    private synchronized byte[] search(Map<String, String> query) {
        String name = query.getOrDefault("searchName", "").toLowerCase();
        String extension = query.getOrDefault("searchExtention", "");
        boolean specifySize = "true".equals(query.get("specifySize"));
        String sizeValue = query.getOrDefault("sizevalue", "");
        long limit = specifySize && !sizeValue.isEmpty() ? Long.parseLong(sizeValue) * 1024 : -1;
        boolean atMost = "atmost".equals(query.get("sizeCriteria"));
        List<String> extensions = new ArrayList<String>();
        if (extension.startsWith("category:")) {
            extensions.addAll(Arrays.asList(CATEGORIES[Integer.parseInt(extension.substring(9))]));
        } else if (!extension.isEmpty()) {
            extensions.add(extension.toLowerCase());
        }
        List<Item> found = new ArrayList<Item>();
        for (Item item : mItems.values()) {
            String itemName = item.name.toLowerCase();
            String itemExtension = itemName.substring(itemName.lastIndexOf('.') + 1);
            if (item.directory || !item.shared || !itemName.contains(name)
                    || (!extensions.isEmpty() && (itemName.indexOf('.') < 0 || !extensions.contains(itemExtension)))
                    || (limit >= 0 && (atMost ? item.data.length > limit : item.data.length < limit))) {
                continue;
            }
            found.add(item);
        }
        Comparator<Item> order;
        switch (query.getOrDefault("sortType", "1")) {
        case "2":
            order = Comparator.comparing(item -> item.id);
            break;
        case "3":
            order = Comparator.comparing(item -> item.data.length);
            break;
        case "4":
            order = Comparator.comparing(item -> item.name.toLowerCase());
            break;
        default:
            order = Comparator.comparing(item -> item.downloadCount);
        }
        found.sort("1".equals(query.get("sortOrder")) ? order.reversed() : order);
        int start = Math.min(Integer.parseInt(query.getOrDefault("start", "0")), found.size());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><search-result>");
        xml.append("<files-approx-count>").append(found.size()).append("</files-approx-count>");
        xml.append("<pages-total>").append((found.size() + SEARCH_PAGE - 1) / SEARCH_PAGE).append("</pages-total><files>");
        for (Item item : found.subList(start, Math.min(found.size(), start + SEARCH_PAGE))) {
            xml.append("<file><name>").append(escape(item.name)).append("</name><url>").append(escape(item.downloadLink()))
                    .append("</url><user>").append(escape(item.owner)).append("</user><size>")
                    .append(String.format("%,d KB", (item.data.length + 1023) / 1024)).append("</size></file>");
        }
        return xml.append("</files></search-result>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
