/*
 * Wraps a remote file-storage SOAP service as plain Java calls. Most public methods start from
 * getRpc, which puts the stored login and password in arg0 and arg1. They then add their own
 * arguments from arg2 on, wrap the request in getEnvelope's SOAP 1.1 envelope and post it through
 * the subclass's getHttpTransport to SERVICE_URL plus "/" and the method name. The reply is either
 * parsed as a number or boolean, returned as text, checked as an error string, or mapped onto
 * RemoteFile objects by getAccountItem(s). The device login and signup path is separate: it uses
 * its own endpoint, namespace, transport and an MD5 request signature.
 */
package com.lanvilor.common;

import com.lanvilor.MyUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply only the transport; the only state is the endpoint and credentials fixed in
 * the constructor and read by every request, so one instance serves a single account.
 */
public abstract class RemoteApiBase {
	/**
	 * Namespace used only by authSamsung's device login and signup requests.
	 */
	protected static final String SAMSUNG_SERVICE_NAMESPACE = "http://samsung.soap.shared.pmstation.com/";
	/**
	 * Namespace for every request built by getRpc and for getUploadFormUrl.
	 */
	protected static final String SERVICE_NAMESPACE = "http://api.soap.shared.pmstation.com/";
	/**
	 * Built once from baseDomain by prefixing the api subdomain and appending a fixed path; each
	 * call appends "/" and its method name to form the SOAP action.
	 */
	protected String SERVICE_URL;
	/**
	 * Sent as arg0 on most requests; getUploadFormUrl is the one call that omits the credentials.
	 */
	protected String _login;
	protected String _password;

	/**
	 * No validation is done; a null baseDomain becomes the text "null" inside the URL through
	 * string concatenation.
	 */
	public RemoteApiBase(String baseDomain, String login, String password) {
		SERVICE_URL="https://api."+baseDomain+"/jax2/DesktopApp";
		_login = login;
		_password = password;
    }

    /**
     * The flag picks the remote method name, login or signup; both send the same four arguments. A
     * reply of empty text means success, and any other text is thrown as the RemoteApiException
     * message. The request goes through a fresh AndroidHttpTransport, not getHttpTransport, so
     * subclass transport settings do not apply here.
     */
    private void authSamsung(String deviceId, boolean signup) throws RemoteApiException, IOException, XmlPullParserException, NoSuchAlgorithmException {
		String methodName = "login";
		if(signup) {
			methodName = "signup";
		}

		// The SOAP action is the endpoint plus the method name, while the transport below posts to
		// the endpoint without that suffix.
		String url = "https://api2.4shared.com/samsung/LoginRegister/" + methodName;
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Request signature: MD5 over the login and device id mixed with fixed salts
		byte[] signInput = new StringBuilder("SIGN_SALT_1").append(_login).append("SIGN_SALT_2").append(deviceId)
				.append("SIGN_SALT_3").toString().getBytes();
		// The signature input is built only from the login and device id between the fixed salts;
		// the password is not part of it.
		md.update(signInput, 0, signInput.length);
		String signKey = MyUtils.digestToHexString(md);

		// Arguments are positional, arg0 to arg3: login, password, device id, then the signature.
		SoapObject rpc = new SoapObject(SAMSUNG_SERVICE_NAMESPACE, methodName);
		rpc.addProperty("arg0", _login);
		rpc.addProperty("arg1", _password);
		rpc.addProperty("arg2", deviceId);
		rpc.addProperty("arg3", signKey);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		AndroidHttpTransport httpTransport = new AndroidHttpTransport("https://api2.4shared.com/samsung/LoginRegister");
		// Forces an explicit UTF-8 XML declaration at the head of the posted body.
		httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		httpTransport.call(url, requestEnvelope);
		// A null response would fail here with a NullPointerException before the empty-text check.
		String result = (requestEnvelope.getResponse()).toString();
		if(!CommonFunctions.isEmptyString(result)) {
			throw new RemoteApiException(result);
		}
	}

	/**
	 * Copies each property of a SOAP object onto a new RemoteFile under its element name. On each
	 * pass getPropertyInfo fills the reused pInf with the name at index i; props is only scratch
	 * space for that call. Values go to setProperty as ksoap2 returned them, so any type
	 * conversion happens in RemoteFile.
	 */
	private RemoteFile getAccountItem(SoapObject item) {
		Hashtable<String, PropertyInfo> props = new Hashtable<String, PropertyInfo>();
		PropertyInfo pInf = new PropertyInfo();
		RemoteFile file = new RemoteFile();
		for (int i = 0; i < item.getPropertyCount(); i++) {
			item.getPropertyInfo(i, props, pInf);
			file.setProperty(pInf.name, item.getProperty(i));
		}
		return file;
	}

	/**
	 * Returns null when the response is null or not a SoapObject, so callers must check for null.
	 * Otherwise it returns one RemoteFile per child that is itself a SoapObject, skipping other
	 * children. For example, three children of which two are objects give an array of two, and
	 * zero children give an empty array.
	 */
	private RemoteFile[] getAccountItems(Object response) {
		if (response == null)
			return null;

		if (!(response instanceof SoapObject)) {
			return null;
		}

		Vector<RemoteFile> result = new Vector<RemoteFile>();
		SoapObject r = (SoapObject) response;
		for (int i = 0; i < r.getPropertyCount(); i++) {
			Object item = r.getProperty(i);
			if (item instanceof SoapObject) {
				SoapObject soapItem = (SoapObject) item;
				result.addElement(getAccountItem(soapItem));
			}
		}

        // Copies into an array of exactly the collected size, keeping the server's order.
        RemoteFile[] files = new RemoteFile[result.size()];
		result.copyInto(files);
		return files;
	}

	/**
	 * Shared by every request, including the device path: SOAP 1.1 with XSD encoding, and the rpc
	 * as the outgoing body.
	 */
	private SoapSerializationEnvelope getEnvelope(SoapObject rpc) {
		SoapSerializationEnvelope requestEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		requestEnvelope.bodyOut = rpc;
		requestEnvelope.encodingStyle = SoapSerializationEnvelope.XSD;
		return requestEnvelope;
	}

	/**
	 * Fixes the credential positions so callers number their own arguments from arg2.
	 */
	private SoapObject getRpc(String methodName) {
		SoapObject rpc = new SoapObject(SERVICE_NAMESPACE, methodName);
		rpc.addProperty("arg0", _login);
		rpc.addProperty("arg1", _password);
		return rpc;
	}

	/**
	 * Any reply that does not parse as a long is taken as the server's error text and rethrown as
	 * RemoteApiException; for example "42" returns 42.
	 */
	public long addToMyAccount(long id, String hash) throws IOException, XmlPullParserException, RemoteApiException {
		String methodName = "addToMyAccount";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(id));
		rpc.addProperty("arg3", hash);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		String result = (requestEnvelope.getResponse()).toString();
		
		try {
			return Long.parseLong(result);
		}catch(NumberFormatException ex) {
			throw new RemoteApiException(result);
		}
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so any other reply,
	 * including error text, reads as not premium.
	 */
	public boolean checkAccountPremium() throws IOException, XmlPullParserException {
		String methodName = "isAccountPremium";
		SoapObject rpc = getRpc(methodName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return Boolean.parseBoolean((requestEnvelope.getResponse()).toString());
	}

	/**
	 * Unlike addToMyAccount, a non-numeric reply escapes as an unchecked NumberFormatException.
	 */
	public long createFolder(long parentId, String folderName) throws IOException, XmlPullParserException, RemoteApiException {
		String methodName = "createNewFolder";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(parentId));
		rpc.addProperty("arg3", folderName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		String result = (requestEnvelope.getResponse()).toString();
		return Long.parseLong(result);
	}

	/**
	 * Returns the reply text unchanged; a null response throws NullPointerException on toString.
	 */
	public String createUploadSessionKey(long parentId) throws Exception {
		String methodName = "createUploadSessionKey";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(parentId));
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return (requestEnvelope.getResponse()).toString();
	}

	/**
	 * Picks deleteFolder or deleteFile from isDirectory and sends only the id.
	 */
	public void deleteItem(RemoteFile file) throws IOException, XmlPullParserException {
		String methodName;
		if (file.isDirectory())
			methodName = "deleteFolder";
		else
			methodName = "deleteFile";

		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(file.getId()));

		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		// The result is discarded; calling getResponse still makes ksoap2 throw a SOAP fault in
		// the reply as SoapFault, which is an IOException.
		requestEnvelope.getResponse();
	}

	/**
	 * Same send-and-discard pattern as deleteItem, with only the id as argument.
	 */
	public void downloadFinished(long id) throws IOException, XmlPullParserException {
		String method = "downloadFinished";
		SoapObject rpc = getRpc(method);
		rpc.addProperty("arg2", new Long(id));
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + method, requestEnvelope);
		requestEnvelope.getResponse();
	}

	/**
	 * Takes no arguments beyond the credentials; it returns null when the reply is not a SOAP
	 * object, as getAccountItems does.
	 */
	public RemoteFile[] getAllFolders() throws IOException, XmlPullParserException {
		String methodName = "getAllFolders";
		SoapObject rpc = getRpc(methodName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		Object result = requestEnvelope.getResponse();
		return getAccountItems(result);
	}

	/**
	 * Returns the reply's text as is, with no error-string check.
	 */
	public String getDirectLink(String hash) throws Exception {
		String methodName = "getDirectLink";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", hash);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return requestEnvelope.getResponse().toString();
	}

	public long getFreeSpace() throws IOException, XmlPullParserException {
		// Builds the same URL the other methods build inline.
		String url = SERVICE_URL + "/getFreeSpace";
		String methodName = "getFreeSpace";
		SoapObject rpc = getRpc(methodName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(url, requestEnvelope);
		Object result = requestEnvelope.getResponse();
		// A non-numeric reply surfaces as NumberFormatException.
		return Long.parseLong(result.toString());
	}

	/**
	 * Called once per request, so an implementation decides whether transports are fresh or
	 * reused.
	 */
	public abstract Transport getHttpTransport();

	/**
	 * isFolder is sent so the server knows which kind of id arg2 holds. A reply that is not a
	 * SoapObject fails the cast with ClassCastException, and a null reply passes the cast but
	 * fails inside getAccountItem.
	 */
	public RemoteFile getItemInfo(long id, boolean isFolder) throws Exception {
		String methodName = "getItemInfo";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(id));
		rpc.addProperty("arg3", new Boolean(isFolder));
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		Object result = requestEnvelope.getResponse();
		return getAccountItem((SoapObject) result);
	}

	/**
	 * Sends the folder id and maps the children through getAccountItems, so the result may be
	 * null.
	 */
	public RemoteFile[] getItems(long folderId) throws Exception {
		String methodName = "getItems";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(folderId));
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		Object result = requestEnvelope.getResponse();
		return getAccountItems(result);
	}

	/**
	 * Parses the reply as a long; non-numeric text throws NumberFormatException.
	 */
	public long getItemsCount(long id) throws IOException, XmlPullParserException {
		String methodName = "getItemsCount";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(id));
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		Object result = requestEnvelope.getResponse();
		return Long.parseLong(result.toString());
	}

	/**
	 * Offset and page size are sent as given with no range check; bounds are left to the server.
	 */
	public RemoteFile[] getItemsPartial(long id, int offset, int pageSize) throws IOException, XmlPullParserException {
		String methodName = "getItemsPartial";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(id));
		rpc.addProperty("arg3", new Integer(offset));
		rpc.addProperty("arg4", new Integer(pageSize));
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		Object result = requestEnvelope.getResponse();
		return getAccountItems(result);
	}

	/**
	 * Same single-number reply handling as getFreeSpace.
	 */
	public long getMaxFileSize() throws IOException, XmlPullParserException {
		String methodName = "getMaxFileSize";
		SoapObject rpc = getRpc(methodName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return Long.parseLong(requestEnvelope.getResponse().toString());
	}

	/**
	 * Parsed as int, so a reply beyond int range throws NumberFormatException.
	 */
	public int getNewFileDataCenter() throws Exception {
		String methodName = "getNewFileDataCenter";
		SoapObject rpc = getRpc(methodName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return Integer.parseInt(requestEnvelope.getResponse().toString());
	}

	/**
	 * Shares getItemInfo's cast behaviour: a non-object reply throws ClassCastException.
	 */
	public RemoteFile getRoot() throws Exception {
		String url = SERVICE_URL + "/getRoot";
		String methodName = "getRoot";
		SoapObject rpc = getRpc(methodName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(url, requestEnvelope);
		return getAccountItem((SoapObject) requestEnvelope.getResponse());
	}

	/**
	 * Builds its own request without credentials, so the data centre id and user id take arg0 and
	 * arg1.
	 */
	public String getUploadFormUrl(int dataCenterId, String userId) throws Exception {
		String methodName = "getUploadFormUrl";
		SoapObject rpc = new SoapObject(SERVICE_NAMESPACE, methodName);
		rpc.addProperty("arg0", new Integer(dataCenterId));
		rpc.addProperty("arg1", userId);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return requestEnvelope.getResponse().toString();
	}

	/**
	 * As in authSamsung, empty reply text means success and any other text becomes the exception
	 * message.
	 */
	public void login() throws Exception {
		String methodName = "login";
		SoapObject rpc = getRpc(methodName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		String result = (requestEnvelope.getResponse()).toString();
		if(!CommonFunctions.isEmptyString(result)) {
			throw new RemoteApiException(result);
		}
	}
	
	/**
	 * Delegates to authSamsung with the signup flag off.
	 */
	public void loginSamsung(String deviceId) throws NoSuchAlgorithmException, RemoteApiException, IOException, XmlPullParserException {
		authSamsung(deviceId, false);
	}

	/**
	 * Null or empty id arrays are sent as a null property rather than an empty list. srcId and
	 * force go in arg2 and arg3; the file and folder id lists follow in arg4 and arg5. Non-empty
	 * reply text is thrown as an error.
	 */
	public void moveItem(long srcId, long[] fileIds, long[] dirIds, boolean force) throws IOException, XmlPullParserException, RemoteApiException {
		String methodName = "pasteFilesDirs";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(srcId));
		rpc.addProperty("arg3", new Boolean(force));
		Vector<Long> files = null;
		Vector<Long> dirs = null;

		if (fileIds != null && fileIds.length > 0) {
			files = new Vector<Long>();
			for (long id : fileIds) {
				files.addElement(new Long(id));
			}
		}

		if (dirIds != null && dirIds.length > 0) {
			dirs = new Vector<Long>();
			for (long id : dirIds) {
				dirs.addElement(new Long(id));
			}
		}

		rpc.addProperty("arg4", files);
		rpc.addProperty("arg5", dirs);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		String result = (requestEnvelope.getResponse()).toString();
		if(!CommonFunctions.isEmptyString(result)) {
			throw new RemoteApiException(result);
		}
	}

	/**
	 * Chooses renameFolder or renameFile from isDirectory and returns the reply parsed as a long.
	 */
	public long renameItem(RemoteFile file, String newName) throws IOException, XmlPullParserException, RemoteApiException {
		String methodName;
		if (file.isDirectory()) {
			methodName = "renameFolder";
		} else {
			methodName = "renameFile";
		}

		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(file.getId()));
		rpc.addProperty("arg3", newName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return Long.parseLong(requestEnvelope.getResponse().toString());
	}

	/**
	 * The eight report fields go in arg2 through arg9 in parameter order; non-empty reply text is
	 * thrown as an error.
	 */
	public void reportAbuse(boolean signatureLegal, String signatureName, String copyrightOwner, String copyrightOwnerContactInfo,
			String descUrl, String description, String fileHash, String userName) throws Exception {
		String methodName = "reportAbuse";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Boolean(signatureLegal));
		rpc.addProperty("arg3", signatureName);
		rpc.addProperty("arg4", copyrightOwner);
		rpc.addProperty("arg5", copyrightOwnerContactInfo);
		rpc.addProperty("arg6", descUrl);
		rpc.addProperty("arg7", description);
		rpc.addProperty("arg8", fileHash);
		rpc.addProperty("arg9", userName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		String result = (requestEnvelope.getResponse()).toString();
		if(!CommonFunctions.isEmptyString(result)) {
			throw new RemoteApiException(result);
		}
	}
	
	/**
	 * Registers using the stored credentials, with the same empty-reply success rule as login.
	 */
	public void signup() throws IOException, XmlPullParserException, RemoteApiException {
		String methodName = "signup";
		SoapObject rpc = getRpc(methodName);
		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		String result = (requestEnvelope.getResponse()).toString();
		if(!CommonFunctions.isEmptyString(result)) {
			throw new RemoteApiException(result);
		}
	}
	
	/**
	 * Delegates to authSamsung with the signup flag on.
	 */
	public void signupSamsung(String deviceId) throws NoSuchAlgorithmException, RemoteApiException, IOException, XmlPullParserException {
		authSamsung(deviceId, true);
	}
	
	/**
	 * Same send-and-discard pattern as deleteItem.
	 */
	public void uploadCancelFile(long id) throws IOException, XmlPullParserException {
		String methodName = "uploadCancelFile";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(id));

		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		requestEnvelope.getResponse();
	}

	/**
	 * Returns the reply only when ksoap2 produced a String; any other response type, including
	 * null, yields null.
	 */
	public String uploadFinishFile(long id, String fileHash) throws Exception {
		String methodName = "uploadFinishFile";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(id));
		rpc.addProperty("arg3", fileHash);

		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		Object result = requestEnvelope.getResponse();
		if (result instanceof String) {
			return (String) result;
		} else {
			return null;
		}
	}

	/**
	 * dst is the target folder id; the reply is parsed as a long and returned.
	 */
	public long uploadStartFile(long dst, String fileName, long fileSize) throws Exception {
		String methodName = "uploadStartFile";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(dst));
		rpc.addProperty("arg3", fileName);
		rpc.addProperty("arg4", new Long(fileSize));

		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return Long.parseLong(requestEnvelope.getResponse().toString());
	}

	/**
	 * Same shape as uploadStartFile, but arg2 carries an existing item's id instead of a
	 * destination folder.
	 */
	public long uploadStartFileUpdate(long id, String fileName, long fileSize) throws Exception {
		String methodName = "uploadStartFileUpdate";
		SoapObject rpc = getRpc(methodName);
		rpc.addProperty("arg2", new Long(id));
		rpc.addProperty("arg3", fileName);
		rpc.addProperty("arg4", new Long(fileSize));

		SoapSerializationEnvelope requestEnvelope = getEnvelope(rpc);
		Transport httpTransport = getHttpTransport();
		httpTransport.call(SERVICE_URL + "/" + methodName, requestEnvelope);
		return Long.parseLong(requestEnvelope.getResponse().toString());
	}
}
