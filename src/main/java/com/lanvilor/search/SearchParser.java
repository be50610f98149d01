/*
 * Collects public search results from SAX parser events. Each file element opens a new
 * PublicRemoteFile, text inside its name, url, user and size children is appended to it, and the
 * file's end tag adds it to the results. The approximate file count and the page total are
 * gathered from their own elements wherever they appear. getResults and the two count getters
 * return whatever has been gathered so far.
 */
package com.lanvilor.search;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchParser extends DefaultHandler {
    /**
     * The tag whose text is being read, set on each start tag and cleared on each end tag.
     */
    private String _currentElement;
    private PublicRemoteFile _currentFile = null;
    /**
     * Finished files in document order.
     */
    private Vector _results = new Vector();
    private String _totalFiles;

    private String _totalPages;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so each call appends instead of
        // replacing. For example, "rep" then "ort.pdf" gives "report.pdf".
        if (_currentElement != null) {
            if (this._currentFile != null) {
                if (_currentElement.equals("name")) {
                    this._currentFile.setName(this._currentFile.getName() + new String(ch, start, length));
                }
                if (_currentElement.equals("url")) {
                    this._currentFile.setUrl(this._currentFile.getUrl() + new String(ch, start, length));
                }
                if (_currentElement.equals("user")) {
                    this._currentFile.setUser(this._currentFile.getUser() + new String(ch, start, length));
                }
                if (_currentElement.equals("size")) {
                    this._currentFile.setSize(this._currentFile.getSize() + new String(ch, start, length));
                }
            }
            if (_currentElement.equals("files-approx-count")) {
                this._totalFiles = (this._totalFiles != null ? this._totalFiles : "") + new String(ch, start, length);
            }
            if (_currentElement.equals("pages-total")) {
                this._totalPages = (this._totalPages != null ? this._totalPages : "") + new String(ch, start, length);
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // A file's end tag with no open file adds nothing.
        if (localName.equals("file")) {
            if (this._currentFile != null) {
                this._results.addElement(_currentFile);

                _currentFile = null;
            }
        }

        // Clearing the current element after every end tag keeps whitespace between tags from
        // being appended to the last field.
        _currentElement = null;
    }

    public PublicRemoteFile[] getResults() {
        // Copies the collected files into a new array of exactly their count, in document order.
        PublicRemoteFile[] results = new PublicRemoteFile[_results.size()];
        _results.copyInto(results);
        return results;
    }

    public int getTotalFilesCount() {
        try {
            return Integer.parseInt(_totalFiles);
        } catch (NumberFormatException ex) {
            // A missing count leaves _totalFiles null, and parseInt then throws
            // NumberFormatException, so a missing or non-numeric count returns -1.
            return -1;
        }
    }

    public int getTotalPages() {
        return Integer.parseInt(_totalPages);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("file")) {
            // A file start while a file is still open keeps the open one, so its gathered fields
            // are not lost.
            if (this._currentFile == null) {
                this._currentFile = new PublicRemoteFile();
            }
        }

        _currentElement = qName;
    }
}
