/*
 * Holds one public search hit as strings: name, URL, uploader, size and two preview URLs. Setters
 * fill it in, and getters read it back, with the size reformatted on read.
 */
package com.lanvilor.search;

import com.lanvilor.common.CommonFunctions;

public class PublicRemoteFile {
    private String _name = "";
    private String _size;
    private String _url = "";
    private String _user;
    private String _previewUrl;
    private String _flashPreviewUrl;

    /**
     * Every field starts as an empty string, so getters return "" rather than null before any
     * setter runs, and getSize can call toLowerCase at once.
     */
    public PublicRemoteFile() {
        _previewUrl = "";
        _flashPreviewUrl = "";
        _user = "";
        _size = "";
    }

    public String getFlashPreviewUrl() {
        return this._flashPreviewUrl;
    }

    public String getName() {
        return this._name;
    }

    public String getPreviewUrl() {
        return this._previewUrl;
    }

    /**
     * Only sizes ending in "kb", in any case, are converted. The text before "kb" goes through
     * CommonFunctions.removeString with ",", is trimmed and parsed. For example, "512 KB" becomes
     * 512 * 1024 = 524288 bytes and is formatted by CommonFunctions.getSizeAsString. The 1024L
     * makes the product a long. Any other suffix, or a number that fails to parse, returns the
     * stored text unchanged.
     */
    public String getSize() {
        String result = this._size;
        if (this._size.toLowerCase().endsWith("kb")) {
            String newFilesize = CommonFunctions.removeString(_size.substring(0, _size.toLowerCase().indexOf("kb")), ",");

            try {
                long size = (1024L) * Integer.parseInt(newFilesize.trim());
                result = CommonFunctions.getSizeAsString(size);
            } catch (NumberFormatException ex) { }
        }
        return result;
    }

    public String getUrl() {
        return this._url;
    }

    public String getUser() {
        return this._user;
    }

    public void setFlashPreviewUrl(String value) {
        this._flashPreviewUrl = value;
    }

    public void setName(String value) {
        this._name = value;
    }

    public void setPreviewUrl(String value) {
        this._previewUrl = value;
    }

    public void setSize(String value) {
        this._size = value;
    }

    public void setUrl(String value) {
        this._url = value;
    }

    public void setUser(String value) {
        this._user = value;
    }
}
