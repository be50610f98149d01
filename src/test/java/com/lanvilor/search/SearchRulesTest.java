/*
 * Checks SearchParser on search-result XML and checks PublicRemoteFile's size text. parse runs a
 * string through a SAX reader built by XMLReaderFactory with the XmlPull driver, with SearchParser
 * as the content handler. The tests then read back the files and counts.
 */
package com.lanvilor.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    /** Parses the way SearchRequest does, with the platform's pull parser as SAX driver. */
    private static SearchParser parse(String xml) throws Exception {
        // XMLReaderFactory loads the class this property names, so the property must be set before
        // createXMLReader.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        XMLReader reader = XMLReaderFactory.createXMLReader();
        SearchParser parser = new SearchParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(xml)));
        return parser;
    }

    @Test
    public void parserCollectsFilesAndCounts() throws Exception {
        // The &amp; entity must come back as a plain ampersand in the name.
        SearchParser parser = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<search-result>\n"
                + "  <files-approx-count>2</files-approx-count>\n  <pages-total>1</pages-total>\n  <files>\n"
                + "    <file>\n      <name>Tom &amp; Jerry.avi</name><url>http://lanvilor.com/file/1/t.avi</url>\n"
                + "      <user>ann</user><size>1,024 KB</size>\n    </file>\n"
                + "    <file><name>b.txt</name><size>12 MB</size></file>\n  </files>\n</search-result>");
        PublicRemoteFile[] files = parser.getResults();
        assertEquals(2, files.length);
        assertEquals("Tom & Jerry.avi", files[0].getName());
        assertEquals("http://lanvilor.com/file/1/t.avi", files[0].getUrl());
        assertEquals("ann", files[0].getUser());
        // 1,024 KB is 1024 KB, shown as 1.0 Mb; a size already in MB is kept as sent.
        assertEquals("1.0 Mb", files[0].getSize());
        assertEquals("b.txt", files[1].getName());
        // A file without a url element gets an empty string, not null.
        assertEquals("", files[1].getUrl());
        assertEquals("12 MB", files[1].getSize());
        assertEquals(2, parser.getTotalFilesCount());
        assertEquals(1, parser.getTotalPages());
    }

    @Test
    public void parserCountsMissingOrNotNumbers() throws Exception {
        SearchParser parser = parse("<search-result><files/></search-result>");
        assertEquals(0, parser.getResults().length);
        // A missing approximate count gives -1, but a missing page total throws.
        assertEquals(-1, parser.getTotalFilesCount());
        try {
            parser.getTotalPages();
            fail();
        } catch (NumberFormatException expected) {
        }
        assertEquals(-1, parse("<search-result><files-approx-count>many</files-approx-count></search-result>").getTotalFilesCount());
    }

    @Test
    public void sizesInKilobytesAreShownInTheirUnit() {
        PublicRemoteFile file = new PublicRemoteFile();
        String[][] cases = {
            {"1,024 KB", "1.0 Mb"}, {"3 kb", "3.0 Kb"}, {"12 MB", "12 MB"}, {"many KB", "many KB"}, {"", ""}
        };
        for (String[] c : cases) {
            file.setSize(c[0]);
            // The input is the assert message, so a failure names its case.
            assertEquals(c[0], c[1], file.getSize());
        }
    }
}
